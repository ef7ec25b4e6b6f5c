/*
 * Runs the home screen of a shopping client: it loads a home ad feed and a category list, shows
 * the ads in a swipeable gallery with position dots, and lists the categories as tappable rows.
 * Each network request goes through startURLDataThread with a `what` code; inflateByJson parses
 * the JSON reply for that code, keeps partial results in fields, and either starts the next
 * request or posts a message to `handler`. handleMessage then does the UI work on the main thread.
 * The home load runs home.json, then sort.json, then ACT$HOME_INFLATE builds the views; a gallery
 * tap runs goodsinfo, goodsimage and goodscomment before message 3 opens the detail screen. Fields
 * such as title, parent_id and goodsIDSelected carry a user's choice across these asynchronous
 * steps.
 */
package eltario.her;

import android.app.Dialog;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.GoodsListAdapter;
import eltario.her.bean.GoodsBean;
import eltario.her.bean.TreasureItemBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;

/**
 * Registers itself as the JSON callback, as the click, selection and touch listener for the
 * gallery and tab bar, and as the click listener for every dialog button, so onClick tells sources
 * apart by comparing the view with the stored button fields.
 */
public class ActHome extends ParentActivity implements JsonInflater,
		OnItemClickListener, OnClickListener, OnItemSelectedListener,
		OnDismissListener, android.view.View.OnTouchListener {

	/**
	 * SHORTCUT is the key in the "log" preferences; the other three are its values. Only
	 * SHORTCUT_NOASK, which is also the default when the key is absent, makes
	 * createDesktopShortcut show its dialog, so storing agree or refuse stops further prompts.
	 */
	public static final String SHORTCUT = "shortcut";
	public static final String SHORTCUT_AGREE = "agree";
	public static final String SHORTCUT_NOASK = "noask";
	public static final String SHORTCUT_REFUSE = "refuse";

	private Button btnBack, btnUpgrade, btnCancel, btnAddShortcut,
			btnCancelShortcut;

	private Dialog dialogShortcut;
	private SharedPreferences pre;

	private TextView txtView, txtIcon;
	private Dialog dialogShutdown;
	private Button btnExitShutdown, btnCancelShutdown;

	private GoodsListAdapter listAdAdapter;
	private Gallery gallery;
	private Dialog dlgUpgrade;
	private SoftApplication application;
	private Handler handler;
	private ProgressBar progressBar;
	private RadioButton btnHomeTreasure, btnTreasureSearch, btnShoppingcart,
			btnAccount, btnMore;

	private Vector<GoodsBean> adGoodsBeans;

	private LinearLayout layoutBody;
	private LinearLayout listLayout, viewBody;
	private TreasureItemBean[] tFirstItems;
	private TextView[] txtName;

	private View[] layout_view;
	/* --------------------用于Gallery签名切换效果------------------ */
	private LinearLayout vADIndicator;
	/**
	 * Set by onItemSelected when the first or the last ad is selected; onTouch reads them to shake
	 * the gallery when the user swipes past either end.
	 */
	private boolean picHead, picEnd;
	/**
	 * X positions of the last touch-down and touch-up on the gallery; their difference is the
	 * swipe distance checked in onTouch.
	 */
	private float x1 = 0;
	private float x2 = 0;
	private String goodsIDSelected;// 用于记录向详细页传送的goodSID
	private String goodsIconUrlSelected;// 用于记录跳往详细页传送的商品图标

	/**
	 * Replies of the three detail requests, stored one by one so that message 3 can pass all of
	 * them to the detail screen at once.
	 */
	private String jsonDetail, jsonImage, jsonComment;
	/**
	 * Set by a category row click before go2GoodsList runs, and read when the list reply reaches
	 * handleMessage. upgradeUrl is set only when the server reports a newer version.
	 */
	private long parent_id;
	private String title, upgradeUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		application = (SoftApplication) getApplication();
		// Clears the exit and register flags on the shared application object, so an exit chosen
		// in an earlier session does not make onResume finish this screen.
		application.setIsExit(false);
		application.setIsNeed2ShowRegister(false);
		Tools.countShoppingcartNum(this, application);
		// Messages posted to this handler are passed to this activity's handleMessage on the main
		// thread.
		handler = new Handler(this);
		initViews();
		// Must be assigned before createDesktopShortcut below, which reads the stored shortcut
		// choice from these preferences.
		pre = getSharedPreferences("log", MODE_PRIVATE);

		// The shortcut prompt and the upgrade check run only once per process, because the flag is
		// cleared right after them.
		if (application.getIsFristRun()) {
			createDesktopShortcut();
			checkUpgrade();
			application.setIsFristRun(false);
		}

		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("home.json"), url);
		// Assigned before the request starts, because both the reply path (initHomeList) and
		// handleMessage hide this bar.
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		startURLDataThread(url, Const.ACT$HOME_INFLATE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the "results" array of the sort.json reply into category beans holding name and id. If
	 * "results" is missing, it returns null. If one element fails to parse, the array is returned
	 * as far as it got: with three entries and the second lacking sort_id, arr[0] is set and
	 * arr[1] and arr[2] stay null.
	 */
	private TreasureItemBean[] initFirstary(String dataStr) {
		TreasureItemBean[] arr = null;
		try {
			JSONObject obj = new JSONObject(dataStr);
			JSONArray objArr = obj.getJSONArray("results");
			int size = objArr.length();
			arr = new TreasureItemBean[size];
			for (int i = 0; i < size; i++) {
				JSONObject dataObj = (JSONObject) objArr.get(i);
				TreasureItemBean itemBean = new TreasureItemBean();
				itemBean.itemName = dataObj.getString("sort_name");
				itemBean.cat_id = dataObj.getLong("sort_id");
				arr[i] = itemBean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arr;
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Const.REFRESH_NETWORK_IMG:
			// Posted when a gallery image finishes loading, so the adapter redraws with the new
			// bitmap.
			listAdAdapter.notifyDataSetChanged();
			break;

		case Const.ACT$TREASURE_LIST:// 进入商品列表
			// title and parent_id come from the category row tapped before go2GoodsList, not from
			// the message; msg.obj holds the list reply JSON.
			Intent intent = new Intent(this, ActTreasureList.class);
			intent.putExtra("title", title);
			intent.putExtra("parent_id", parent_id);
			intent.putExtra("json", msg.obj.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;

		// Posted only after both adGoodsBeans (home.json) and tFirstItems (sort.json) have been
		// filled by inflateByJson, so both can be read here.
		case Const.ACT$HOME_INFLATE:
			LinearLayout home_layout = (LinearLayout) viewBody
					.findViewById(R.id.home_layout);
			home_layout.setVisibility(View.VISIBLE);
			gallery = (Gallery) viewBody.findViewById(R.id.goodsGalleryPic);
			gallery.setFadingEdgeLength(0);
			gallery.setOnTouchListener(this);
			listAdAdapter = new GoodsListAdapter(this, handler, adGoodsBeans, GoodsListAdapter.TYPE_HOME,
					null);
			gallery.setAdapter(listAdAdapter);
			gallery.setSpacing(3);
			gallery.setOnItemSelectedListener(this);
			gallery.setOnItemClickListener(this);

			vADIndicator = (LinearLayout) viewBody
					.findViewById(R.id.actMainADIndicator);
			// Adds one dot per ad, in gallery order, so that child index i of vADIndicator matches
			// gallery position i in onItemSelected.
			for (int i = 0; i < adGoodsBeans.size(); i++) {
				ImageView tmp = new ImageView(this);
				tmp.setImageResource(R.drawable.act_main_indicator_normal);
				vADIndicator.addView(tmp);
			}
			initHomeList();
			break;

		case Const.ACT$TREASURE_SECONDARY_DATA:// 进入商品详细信息界面
			Intent intent2 = new Intent(this, ActTreasureItem.class);
			intent2.putExtra("json", msg.obj.toString());
			intent2.putExtra("title", title);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent2);
			overridePendingTransition(0, 0);
			break;

		case 3:// 进入商品细节
			// Posted as code 3 after the comment reply; the three JSON fields and the selected
			// goods id and icon were saved during the request chain started by onItemClick.
			Intent intentDetail = new Intent(this, ActTreasureDetail.class);
			intentDetail.putExtra("jsonDetail", jsonDetail);
			intentDetail.putExtra("jsonImage", jsonImage);
			intentDetail.putExtra("jsonComment", jsonComment);
			intentDetail.putExtra("goodsIconUrl", goodsIconUrlSelected);
			intentDetail.putExtra("goods_id", goodsIDSelected);
			intentDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentDetail.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentDetail);
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			overridePendingTransition(0, 0);
			break;

		case Const.ACT$SHOPPINGDOWN:// 购物车添加商品失败
			Tools.showToast(this, getString(R.string.shoppingdown));
			break;

		case Const.ACT$HOME_DISMISS_LOADING_CIRCLE:
			progressBar.setVisibility(View.GONE);
			break;

		case Const.APP_CHECK_UPGRADE:
			showUpgradeDialog();
			break;
		case Const.ACT$ACCOUNT_MY_ORDER: {
			Intent orderAccount = new Intent(this, ActAccountOrder.class);
			orderAccount.putExtra("json", msg.obj.toString());
			orderAccount.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			orderAccount.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(orderAccount);
			overridePendingTransition(0, 0);

			break;
		}
		default:
			break;
		}
		// Every message, whether handled above or not, is also passed to the superclass handler.
		// Codes such as SHOW_LOADING_DIALOG or FETCH_SERVER_FAIL, which have no case here, reach
		// only that handler.
		return super.handleMessage(msg);
	}

	private void initViews() {
		application.setDensityValue(ActHome.this);
		initTitlebar();
		initActionBar();

		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);

		// The home body is inflated here but is attached to layoutBody only at the end of
		// initHomeList, once the data has arrived.
		viewBody = (LinearLayout) getLayoutInflater().inflate(
				R.layout.l_home_layout, null);
		initActionBar();
	}

	private void initHomeList() {
		// Builds one clickable row per category from tFirstItems, which initFirstary must already
		// have filled.
		listLayout = (LinearLayout) viewBody.findViewById(R.id.list_layout);
		int length = tFirstItems.length;
		layout_view = new View[length];
		txtName = new TextView[length];
		for (int i = 0; i < length; i++) {
			// The loop index is copied to a final local so that each anonymous listener keeps its
			// own row index.
			final int num = i;
			layout_view[i] = getLayoutInflater().inflate(R.layout.home_list,
					null);
			layout_view[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saves the category name and id before the request so that the
					// ACT$TREASURE_LIST case of handleMessage can pass them to the list screen.
					title = tFirstItems[num].itemName;
					parent_id = tFirstItems[num].cat_id;
					go2GoodsList(String.valueOf(tFirstItems[num].cat_id));
				}
			});
			txtName[i] = (TextView) layout_view[i].findViewById(R.id.listText);
			txtName[i].setText(tFirstItems[i].itemName);

			// Each row has a fixed height of 60 pixels and fills the width.
			LinearLayout.LayoutParams listparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 60);
			listLayout.addView(layout_view[i], listparams);
		}

		LinearLayout.LayoutParams layParamsGallery = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layParamsGallery.rightMargin = 0;
		layParamsGallery.leftMargin = 0;
		// Attaching viewBody only now keeps the home content hidden until both the ads and the
		// categories are ready.
		layoutBody.addView(viewBody, layParamsGallery);
		progressBar.setVisibility(View.GONE);
		/* 将所有组件添加到一个LinearLayout中 */
	}

	private void createDesktopShortcut() {
		// Shows the dialog only when the stored choice is still noask; the answer is saved by the
		// btnAddShortcut and btnCancelShortcut branches of onClick.
		String status = pre.getString(SHORTCUT, SHORTCUT_NOASK);
		if (SHORTCUT_NOASK.equals(status)) {
			dialogShortcut = new Dialog(this, R.style.myDialogStyle);
			dialogShortcut.setContentView(R.layout.dialog_body_custom);

			dialogShortcut.setTitle(R.string.hint);
			TextView txtHint = (TextView) dialogShortcut
					.findViewById(R.id.dialogBodyText);
			txtHint.setTextSize(20);
			txtHint.setText(R.string.askAddShortcut);
			btnAddShortcut = (Button) dialogShortcut
					.findViewById(R.id.dialogBtnOK);
			btnCancelShortcut = (Button) dialogShortcut
					.findViewById(R.id.dialogBtnCancel);
			btnAddShortcut.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnCancelShortcut.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnAddShortcut.setText(R.string.add);
			btnCancelShortcut.setText(R.string.cancel);
			btnAddShortcut.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, -1));
			btnCancelShortcut.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, -1));

			btnAddShortcut.setOnClickListener(this);
			btnCancelShortcut.setOnClickListener(this);

			dialogShortcut.show();
		}
	}

	public void showUpgradeDialog() {

		// No prompt is shown once the user has confirmed exit, since that sets the exit flag
		// checked here.
		if (!application.getIsExit()) {

			dlgUpgrade = new Dialog(this, R.style.myDialogStyle);
			dlgUpgrade.setContentView(R.layout.dialog_body_custom);

			dlgUpgrade.setTitle(R.string.hint);

			TextView txtBody = (TextView) dlgUpgrade
					.findViewById(R.id.dialogBodyText);
			txtBody.setText(R.string.upgradeHint);
			txtBody.setTextSize(20);
			btnUpgrade = (Button) dlgUpgrade.findViewById(R.id.dialogBtnOK);
			btnCancel = (Button) dlgUpgrade.findViewById(R.id.dialogBtnCancel);
			btnUpgrade.setOnClickListener(this);
			btnUpgrade.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, -1));
			btnUpgrade.setText(R.string.ensure);
			btnCancel.setOnClickListener(this);
			btnCancel.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, -1));
			btnCancel.setText(R.string.cancel);
			dlgUpgrade.show();
		}
	}

	/**
	 * Sends the version request; the reply is handled in the APP_CHECK_UPGRADE branch of
	 * inflateByJson, which posts back to showUpgradeDialog only for a newer version.
	 */
	private void checkUpgrade() {

		HashMap<String, String> map = application.getBaseUrlParams();
		map.put("flag", "0");

		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.NS_NEWSTAT_URL, url);
		startURLDataThread(url, Const.APP_CHECK_UPGRADE);
	}

	private void initActionBar() {

		btnHomeTreasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		// Marks the home tab as the current one; the other tabs open their screens from onClick.
		btnHomeTreasure.setChecked(true);

		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);

		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);

		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);

		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		txtIcon = (TextView) findViewById(R.id.txtIcon);
		// The cart badge is only made visible here and never hidden, so it keeps its state when
		// the flag is false.
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application
					.getIsNeed2ShowShoppingNumCount()));
		}

	}

	private void initTitlebar() {
		btnBack = (Button) findViewById(R.id.titlebarBack);
		btnBack.setVisibility(View.INVISIBLE);
		txtView = (TextView) findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.app_name);
	}

	@Override
	public void inflateByJson(int type, String json, int what) {
		// JSON数据或连接问题
		if (type == JsonInflater.TYPE_OK) {
			try {

				JSONObject result = new JSONObject(json);
				// Every branch reads "code" first; a reply without it throws, is caught below, and
				// posts nothing, which also leaves any loading dialog up.
				int code = result.getInt("code");
				// 获取首页购物和首页快栏
				if (what == Const.ACT$HOME_INFLATE) {
					if (code == 1) {
						JSONArray jsonArr = result.getJSONArray("results");
						jsonArr.length();
						adGoodsBeans = new Vector<GoodsBean>();
						adGoodsBeans = GoodsBean.initHomeAdGoods(jsonArr);
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(Tools.getUrlShopping("sort.json"),
								url);
						// Chains the category request, so the two home requests always run one
						// after the other.
						startURLDataThread(url, Const.ACT$TREASURE_FRIST_DATA);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$TREASURE_FRIST_DATA) {
					if (code == 1) {
						// initFirstary parses the same reply string again to extract the category
						// array.
						tFirstItems = initFirstary(json);
						Message msg = new Message();
						msg.what = Const.ACT$HOME_INFLATE;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				}else if (what == Const.ACT$HOME_LOAD_DETAIL) {// 获取goodsinfo
					if (code == 1) {
						jsonDetail = json;
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						// goodsIDSelected was set by onItemClick and stays fixed through all three
						// detail requests.
						map.put("goodsid", String.valueOf(goodsIDSelected));
						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(
								Tools.getUrlShopping("goodsimage.json"), url);
						startURLDataThread(url, Const.ACT$TREASURE_IMAGE);

					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$TREASURE_IMAGE) {// 获取goodsimage

					if (code == 1) {
						jsonImage = json;
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid", String.valueOf(goodsIDSelected));
						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(
								Tools.getUrlShopping("goodscomment.json"), url);
						startURLDataThread(url, Const.ACT$GOODS_COMMENT);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$GOODS_COMMENT) {// 获取goodscomment
					// The comment reply is stored whatever its code is, so the detail screen opens
					// even when the comments failed.
					jsonComment = json;
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				} else if (what == Const.ACT$TREASURE_SECONDARY_DATA) {
					if (code == 1) {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = Const.ACT$TREASURE_SECONDARY_DATA;
						msg.obj = json;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.NO_SUCH_LIST);
					}
				} else if (what == Const.ACT$TREASURE_LIST) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					if (code == 1) {
						Message msg = new Message();
						msg.what = Const.ACT$TREASURE_LIST;
						msg.obj = json;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.APP_CHECK_UPGRADE) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					// Both keys are required. Example: server version 12 with an installed
					// versionCode of 10 stores downurl and posts APP_CHECK_UPGRADE, which shows
					// the dialog; a version of 10 or lower does nothing.
					if (!result.isNull("version") && !result.isNull("downurl")) {
						int versionServer = result.getInt("version");
						String downurl = result.getString("downurl");
						PackageManager packageManager = this
								.getPackageManager();
						PackageInfo packageInfo = null;
						try {
							packageInfo = packageManager.getPackageInfo(
									this.getPackageName(), 0);
							int nowVersionCode = packageInfo.versionCode;
							if (versionServer > nowVersionCode) {
								upgradeUrl = downurl;
								// Here `what` equals APP_CHECK_UPGRADE, so this reaches
								// showUpgradeDialog through handleMessage.
								handler.sendEmptyMessage(what);
							}
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}

					}

				} else if (what == Const.ACT$ACCOUNT_MY_ORDER) {// 订单查询
					// The order reply is forwarded without checking its code; the order screen
					// receives it as is.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					Message msg = new Message();
					msg.what = Const.ACT$ACCOUNT_MY_ORDER;
					msg.obj = json;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type == JsonInflater.TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (type == JsonInflater.TYPE_SERVER_ERROR) {
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// arg1 carries the request code of the failed call, so the handler can tell which
			// request hit the server error.
			msg.arg1 = what;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// The loading dialog is requested for any list, but only the gallery starts a request that
		// later dismisses it.
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		if (av == gallery) {
			// pos indexes adGoodsBeans directly because the gallery adapter was built over that
			// same vector.
			goodsIDSelected = adGoodsBeans.elementAt(pos).goods_id;
			goodsIconUrlSelected = adGoodsBeans.elementAt(pos).imgPath;
			HashMap<String, String> map = application
					.getBaseShoppingUrlParams();
			map.put("goodsid", String.valueOf(goodsIDSelected));
			String url = Tools.getUrlSubfix(map);
			url = Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"), url);
			startURLDataThread(url, Const.ACT$HOME_LOAD_DETAIL);

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens an exit confirmation and consumes the key; the real exit happens in onClick
		// when the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialogShutdown = new Dialog(this, R.style.myDialogStyle);
			dialogShutdown.setContentView(R.layout.dialog_body_custom);

			dialogShutdown.setTitle(R.string.hint);
			TextView titleView = (TextView) dialogShutdown
					.findViewById(android.R.id.title);
			titleView.setTextColor(Color.BLACK);

			TextView txtHint = (TextView) dialogShutdown
					.findViewById(R.id.dialogBodyText);
			txtHint.setTextSize(20);
			txtHint.setText(R.string.app_messg03);
			btnExitShutdown = (Button) dialogShutdown
					.findViewById(R.id.dialogBtnOK);
			btnCancelShutdown = (Button) dialogShutdown
					.findViewById(R.id.dialogBtnCancel);
			btnExitShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnCancelShutdown.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnExitShutdown.setText(R.string.str_ok);
			btnCancelShutdown.setText(R.string.cancel);
			btnExitShutdown.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, -1));
			btnCancelShutdown.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_normal, R.drawable.btn_selected,
					R.drawable.btn_selected, -1));

			btnExitShutdown.setOnClickListener(this);
			btnCancelShutdown.setOnClickListener(this);

			dialogShutdown.show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			// Search opens the search screen but does not return, so the key also reaches the
			// superclass.
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);

		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View v) {

		if (v == btnExitShutdown) {
			// The exit flag makes showUpgradeDialog skip its prompt and makes onResume finish this
			// screen if it comes back.
			application.setIsExit(true);
			dialogShutdown.dismiss();
			application.setIsExit(true);
			finish();
		} else if (v == btnCancelShutdown) {
			dialogShutdown.dismiss();
		} else if (v == btnHomeTreasure) {
			// Already on the home screen

		} else if (v == btnTreasureSearch) {

			// Each tab button starts its screen and then finishes this one, so the home screen is
			// not left in the back stack.
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);

		} else if (v == btnAccount) {
			Intent intent = new Intent(this, ActAccount.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);

		} else if (v == btnShoppingcart) {

			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {

			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);

		} else if (v == btnUpgrade) {
			// upgradeUrl is set only in the APP_CHECK_UPGRADE branch, before the dialog that holds
			// this button is shown.
			Uri upgradeUri = Uri.parse(this.upgradeUrl);

			Intent intent = new Intent(Intent.ACTION_VIEW, upgradeUri);
			startActivity(intent);
			if (dlgUpgrade != null) {
				dlgUpgrade.dismiss();
			}

		} else if (v == btnCancel) {
			if (dlgUpgrade != null) {
				dlgUpgrade.dismiss();
			}

		} else if (v == btnAddShortcut) {// 添加快捷方式

			dialogShortcut.dismiss();
			Editor editor = pre.edit();
			// Saving agree or refuse means createDesktopShortcut will not ask again on later first
			// runs.
			editor.putString(SHORTCUT, SHORTCUT_AGREE);
			editor.commit();
			Tools.addShortcut(this, getPackageName());
		} else if (v == btnCancelShortcut) {// 取消添加快捷方式
			dialogShortcut.dismiss();
			Editor editor = pre.edit();
			editor.putString(SHORTCUT, SHORTCUT_REFUSE);
			editor.commit();
		}

	}

	/**
	 * Requests page 1 of the category's goods, 18 per page; the reply comes back as
	 * ACT$TREASURE_LIST.
	 */
	public void go2GoodsList(String sortId) {
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		map.put("sortid", sortId);
		map.put("size", String.valueOf(18));
		map.put("page", String.valueOf(1));
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodslist.json"), url);
		startURLDataThread(url, Const.ACT$TREASURE_LIST);
	}

	@Override
	public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {

		if (av == gallery) {
			// Highlights the dot at the selected position and records whether it is the first or
			// last ad. With 5 ads, pos 0 sets picHead, pos 4 sets picEnd and pos 2 clears both;
			// with a single ad the first branch wins, so only picHead is set.
			int size = vADIndicator.getChildCount();
			for (int i = 0; i < size; i++) {
				ImageView img = (ImageView) vADIndicator.getChildAt(i);
				if (i == pos) {
					if (pos == 0) {
						picHead = true;
						picEnd = false;
					} else if (pos == size - 1) {
						picHead = false;
						picEnd = true;

					} else {
						picEnd = false;
						picHead = false;
					}
					img.setImageResource(R.drawable.act_main_indicator_selected);
				} else
					img.setImageResource(R.drawable.act_main_indicator_normal);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == gallery) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// On touch-down both coordinates are equal, and move events do not update x2, so
				// the distance checks below can only pass on touch-up.
				x1 = x2 = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				break;
			default:
				break;

			}

			// Example: down at x=300 and up at x=380 gives -80, a rightward swipe; on the first ad
			// this shakes the gallery because there is nothing before it. A leftward swipe of more
			// than 50 on the last ad does the same.
			if (((x1 - x2) < -50) && picHead) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.goodsGalleryPic).startAnimation(shake);
			} else if (((x1 - x2) > 50) && picEnd) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.goodsGalleryPic).startAnimation(shake);
			}
		}
		// Returns false so the gallery still receives the event and scrolls normally.
		return false;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Finishes at once if exit was chosen; otherwise refreshes the cart badge, which may have
		// changed on another screen.
		if (application.getIsExit()) {
			finish();
		} else {
			if (application.getIsNeed2ShowShoppingNum()) {
				txtIcon.setVisibility(View.VISIBLE);
				txtIcon.setText(String.valueOf(application
						.getIsNeed2ShowShoppingNumCount()));
			}
		}
	}

}
