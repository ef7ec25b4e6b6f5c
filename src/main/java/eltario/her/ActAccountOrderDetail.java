/*
 * Shows one account order: a header with id, time, receiver, phone, address, total price and goods
 * count, then one tappable row per ordered item. onCreate first merges every entry of the "json"
 * extra array whose order_id equals the ORDER_ID extra into one OrderBean, and only then does
 * initViews build the screen from that bean. Tapping a row starts three requests in a chain
 * (goodsinfo.json, goodsimage.json, goodscomment.json), each started from inflateByJson when the
 * previous reply arrives. When the last reply is in, handleMessage opens ActTreasureDetail with
 * all three replies. The bottom bar buttons open the other top-level screens and finish this one.
 */
package eltario.her;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.bean.OrderBean;
import eltario.her.bean.OrderGoodsBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

/**
 * Acts as the click listener for the bottom bar, as the JsonInflater that receives replies for
 * requests started with startURLDataThread, and as the handler callback.
 */
public class ActAccountOrderDetail extends ParentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, JsonInflater,
		DialogInterface.OnDismissListener {

	/**
	 * Intent extra key; its value is matched against order_id of each entry in the "json" extra
	 * array.
	 */
	public static final String ORDER_ID = "order_id";// 订单编号

	private LinearLayout layoutBody;
	private TextView txtTitleView;// 标题

	private RadioButton btnHomeTreasure;
	private RadioButton btnTreasureSearch;
	private RadioButton btnShoppingcart;
	private RadioButton btnAccount;
	private RadioButton btnMore;

	private Button btnTitlebarRight;

	private LinearLayout goods_layout;

	private SoftApplication application;
	private LayoutInflater inflater;

	/**
	 * Parallel arrays indexed by goods position in bean.vecOrderGoodsBeans, sized in initViews to
	 * the number of goods.
	 */
	private TextView txtName[];
	private TextView txtPiece[];
	private TextView txtGoodPrice[];
	private TextView txtGoodsColor[];
	private TextView txtGoodsSize[];
	private ImageView imgView[];
	private View[] cat_view;

	/**
	 * Merged order shown on screen; stays null until inflateOrderBean finds an entry matching the
	 * order id.
	 */
	private OrderBean bean;

	/**
	 * Built with this activity as its callback, so messages sent through it are dispatched to
	 * handleMessage.
	 */
	private Handler handler;

	private URLImageManager urlImgMag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Display display;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		display = getWindowManager().getDefaultDisplay();

		@SuppressWarnings("unused")
		Integer integerWidth = display.getWidth();

		application = ((SoftApplication) (this.getApplication()));
		urlImgMag = application.getURLImageManager();

		// Runs before initActionBar, which reads the cart badge flag and count from the
		// application.
		Tools.countShoppingcartNum(this, application);

		Intent intent = this.getIntent();
		// Must run before initViews, which reads bean to fill every text and goods row.
		inflateOrderBean(intent.getStringExtra(ORDER_ID),
				intent.getStringExtra("json"));

		// Created before initViews because initViews passes it to loadImg for goods images that
		// are not cached yet.
		handler = new Handler(this);

		initViews();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Const.REFRESH_NETWORK_IMG:
			ImageView imgView = (ImageView) msg.obj;
			String tagStr = String.valueOf(imgView.getTag());
			// Rows whose bitmap was cached had their tag set to null, and String.valueOf(null)
			// gives "null" with length 4, so the > 4 test skips them and only updates views still
			// tagged with a URL.
			if ((tagStr != null) && tagStr.length() > 4) {
				Bitmap bitmap = urlImgMag.isUrlLoaded(tagStr, true);
				imgView.setImageBitmap(bitmap);
			}
			break;
		// Sent by inflateByJson after the comment reply, so jsonDetail, jsonImage and jsonComment
		// are all set here.
		case Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL:
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActTreasureDetail.class);
			intent.putExtra("jsonDetail", jsonDetail);
			intent.putExtra("jsonImage", jsonImage);
			intent.putExtra("jsonComment", jsonComment);
			intent.putExtra("goods_id", goods_idSelected);
			intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		}
		// Every message is also passed on to the parent activity's handleMessage, including the
		// loading dialog and error messages sent from this class.
		return super.handleMessage(msg);
	}

	/**
	 * 获取OderBean
	 * 
	 * @param orderId
	 *            订单ID
	 * @param jsonStr
	 *            json数据
	 */
	private void inflateOrderBean(String orderId, String jsonStr) {
		// With no order id nothing is parsed and bean stays null.
		if (orderId == null)
			return;
		try {
			// A parse failure is only logged; entries merged before the failing one stay in bean.
			JSONArray objArr = new JSONArray(jsonStr);
			int size = objArr.length();
			for (int i = 0; i < size; i++) {
				JSONObject tmpObj = objArr.getJSONObject(i);
				OrderBean tmpBean = OrderBean.inflateByJson(tmpObj);
				// Only matching entries are kept; for entries with ids A, B, A both A entries are
				// merged and B is dropped.
				if (tmpBean.order_id.equals(orderId)) {
					// 起作用的Json数据
					addOrderBean(tmpBean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将获得的Bean添加到当前Bean中
	 * 
	 * @param tmBean
	 *            添加的OderBean
	 */
	private void addOrderBean(OrderBean tmBean) {
		if (bean == null)
			bean = new OrderBean();
		// Goods of each matching entry are appended, so goods from several entries with the same
		// order id end up in one list.
		int size = tmBean.vecOrderGoodsBeans.size();
		for (int i = 0; i < size; i++) {
			OrderGoodsBean tmpGoodsBean = tmBean.vecOrderGoodsBeans.get(i);
			bean.vecOrderGoodsBeans.add(tmpGoodsBean);
			bean.goodsCount += tmBean.goodsCount;
		}
		// Scalar fields are overwritten on each call, so the last matching entry decides what is
		// shown.
		bean.order_id = tmBean.order_id;
		bean.order_address = tmBean.order_address;
		bean.order_name = tmBean.order_name;
		bean.order_tel = tmBean.order_tel;
		bean.order_status = tmBean.order_status;
		bean.order_time = tmBean.order_time;
		bean.order_amount = tmBean.order_amount;
		bean.goods_color = tmBean.goods_color;
		bean.goods_size = tmBean.goods_size;
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		LinearLayout.LayoutParams layParams;
		layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		inflater = getLayoutInflater();
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		initTitlebar();

		initActionBar();

		// Inflated with no parent; layParams supply the full width and wrapped height when the
		// view is added to layoutBody.
		View view = inflater.inflate(R.layout.account_order_detail, null);
		LinearLayout layOrderItem = (LinearLayout) view
				.findViewById(R.id.accountOrderItem);
		layOrderItem.setBackgroundResource(R.drawable.dialog_bg);
		layOrderItem.setPadding(6, 6, 6, 6);

		TextView txtID = (TextView) view.findViewById(R.id.accountOrderID);
		TextView txtTime = (TextView) view.findViewById(R.id.accountOrderTime);
		TextView txtPrice = (TextView) view
				.findViewById(R.id.accountOrderPriece);
		TextView txtAmount = (TextView) view
				.findViewById(R.id.accountOrderAmount);
		TextView txtNum = (TextView) view.findViewById(R.id.txtNum);
		txtID.setText(getString(R.string.accountOrderID,
				String.valueOf(bean.order_id), 1));
		txtTime.setText(getString(R.string.accountOrderTime,
				String.valueOf(bean.order_time), 1));

		TextView txtReceiver = (TextView) view
				.findViewById(R.id.accountOrderReceiver);
		TextView txtTel = (TextView) view.findViewById(R.id.accountOrderTel);
		TextView txtAddress = (TextView) view
				.findViewById(R.id.accountOrderAddress);

		txtReceiver
				.setText(getString(R.string.shopping_name) + bean.order_name);
		txtTel.setText(getString(R.string.shopping_tel) + bean.order_tel);
		txtAddress.setText(getString(R.string.shopping_address)
				+ bean.order_address);

		// Colors everything after the full-width colon black; if no such colon exists, indexOf
		// gives -1, idx becomes 0 and the whole text turns black.
		String idColor = txtID.getText().toString();
		SpannableStringBuilder styID = new SpannableStringBuilder(idColor);
		int idx = idColor.indexOf("：") + 1;
		styID.setSpan(new ForegroundColorSpan(Color.BLACK), idx,
				idColor.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		txtID.setText(styID);

		String timeColor = txtTime.getText().toString();
		SpannableStringBuilder styTIME = new SpannableStringBuilder(timeColor);
		idx = timeColor.indexOf("：") + 1;
		styTIME.setSpan(new ForegroundColorSpan(Color.BLACK), idx,
				timeColor.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		txtTime.setText(styTIME);

		double amountOrder = bean.order_amount;
		txtPrice.setText(Tools.formatePrice(amountOrder));

		txtAmount.setText(getString(R.string.accountOrderAmount,
				String.valueOf(bean.goodsCount), 1));

		txtNum.setText(String.valueOf(bean.goodsCount));
		// One row is inflated per goods item, so an order with three goods fills each array with
		// three views.
		int list_size = bean.vecOrderGoodsBeans.size();
		goods_layout = (LinearLayout) view.findViewById(R.id.order_list_layout);
		txtName = new TextView[list_size];
		txtPiece = new TextView[list_size];
		txtGoodPrice = new TextView[list_size];
		txtGoodsColor = new TextView[list_size];
		txtGoodsSize = new TextView[list_size];
		imgView = new ImageView[list_size];
		cat_view = new View[list_size];
		for (int i = 0; i < list_size; i++) {
			// A final copy of i is needed for the anonymous listener; each row opens the detail of
			// its own item.
			final int num = i;
			cat_view[i] = this.getLayoutInflater().inflate(
					R.layout.account_order_goods_item, null);
			cat_view[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					go2GoodsDetail(num);
				}
			});
			imgView[i] = (ImageView) cat_view[i]
					.findViewById(R.id.accountOrderGoodsPreview);
			String iconUrl = bean.vecOrderGoodsBeans.elementAt(i).imgPath;
			// A cached bitmap is shown at once; otherwise the view gets a placeholder and is
			// tagged with the URL so handleMessage can fill it later.
			Bitmap bitmap = urlImgMag.isUrlLoaded(iconUrl, true);
			if (bitmap == null) {
				imgView[i].setTag(iconUrl);
				imgView[i].setImageResource(R.drawable.default_preview);
				urlImgMag.loadImg(iconUrl, imgView[i], handler, this);
			} else {
				// A null tag makes the REFRESH_NETWORK_IMG case skip this view.
				imgView[i].setTag(null);
				imgView[i].setImageBitmap(bitmap);
			}
			txtName[i] = (TextView) cat_view[i]
					.findViewById(R.id.accountOrderGoodsName);
			txtPiece[i] = (TextView) cat_view[i]
					.findViewById(R.id.accountOrderDesc);
			txtGoodPrice[i] = (TextView) cat_view[i]
					.findViewById(R.id.accountOrderGoodsPrice);
			txtGoodsColor[i] = (TextView) cat_view[i]
					.findViewById(R.id.goods_color);
			txtGoodsSize[i] = (TextView) cat_view[i]
					.findViewById(R.id.goods_size);

			txtName[i].setText(bean.vecOrderGoodsBeans.elementAt(num).name);
			txtPiece[i].setText("共计：" + bean.vecOrderGoodsBeans.elementAt(num).num
					+ "件");
			txtGoodPrice[i].setText("单件："
					+ Tools.formatePrice(bean.vecOrderGoodsBeans.elementAt(num).price)
					+ "元");
			txtGoodsColor[i].setText(getString(R.string.order_goods_color,
					bean.vecOrderGoodsBeans.elementAt(num).color, 1));
			txtGoodsSize[i].setText(getString(R.string.order_goods_size,
					bean.vecOrderGoodsBeans.elementAt(num).size, 1));
			goods_layout.addView(cat_view[i]);
		}
		// The built order view is added only after all goods rows are in goods_layout.
		layoutBody.addView(view, layParams);
		layoutBody.setPadding(0, 0, 0, 0);
	}

	/**
	 * 跳转到商品详情去
	 * 
	 * @param position
	 *            选中列表位置
	 */
	public void go2GoodsDetail(int position) {
		// Shows the loading dialog, stores the chosen goods id and icon URL for the later steps,
		// then requests goodsinfo.json; the reply comes back to inflateByJson tagged with
		// ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL.
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		OrderGoodsBean tmpBean = bean.vecOrderGoodsBeans.elementAt(position);
		goods_idSelected = tmpBean.goods_id;
		goodsIconUrlSelected = tmpBean.imgPath;

		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		// The goods id is added to the application's base shopping parameters before they are
		// turned into the query suffix.
		map.put("goodsid", String.valueOf(goods_idSelected));
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"),
				url);
		startURLDataThread(url, Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitlebar() {
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountOrderDetail);

		btnTitlebarRight = (Button) findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setText(R.string.search);
		// The right title button gets a label but is hidden on this screen.
		btnTitlebarRight.setVisibility(View.INVISIBLE);
	}

	/**
	 * 初始化导航栏
	 */
	private void initActionBar() {
		// 主页
		btnHomeTreasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		// 搜索
		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		// 购物车
		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		// 我
		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		// The Account tab is checked because this screen belongs to the account section.
		btnAccount.setChecked(true);
		// 更多
		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		// 数字
		TextView txtIcon = (TextView) findViewById(R.id.txtIcon);
		// The cart badge is made visible and filled only when the application flag is set;
		// otherwise it keeps the visibility from the layout.
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab clears the back-home flag, opens its screen without animation and finishes this
		// activity.
		if (v == btnHomeTreasure) {
			// 首页
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			// 搜索
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			// 购物车
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if (v == btnAccount) {
			// 我
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			// 更多
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Does the same as go2GoodsDetail, using the adapter position as the index into the goods
	 * list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		OrderGoodsBean tmpBean = bean.vecOrderGoodsBeans.elementAt(position);
		goods_idSelected = tmpBean.goods_id;
		goodsIconUrlSelected = tmpBean.imgPath;

		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		map.put("goodsid", String.valueOf(goods_idSelected));
		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"),
				url);
		startURLDataThread(url, Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL);
	}

	/**
	 * Set by go2GoodsDetail or onItemClick and reused by every later request in the chain.
	 */
	private String goods_idSelected, goodsIconUrlSelected;
	/**
	 * Raw replies of the three chained requests, handed to ActTreasureDetail as extras.
	 */
	private String jsonDetail, jsonImage, jsonComment;

	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		// Each step with code 1 stores its reply and starts the next request; any other code
		// dismisses the dialog and reports FETCH_SERVER_FAIL, ending the chain.
		if (type == JsonInflater.TYPE_OK) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				if (what == Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL) {
					int code = obj.getInt("code");
					if (code == 1) {
						jsonDetail = jsonStr;
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid",
								String.valueOf(goods_idSelected));
						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(
								Tools.getUrlShopping("goodsimage.json"),
								url);
						startURLDataThread(url, Const.ACT$TREASURE_IMAGE);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$TREASURE_IMAGE) {
					int code = obj.getInt("code");
					if (code == 1) {
						jsonImage = jsonStr;
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid",
								String.valueOf(goods_idSelected));
						String url = Tools.getUrlSubfix(map);
						url = Tools
								.getUrl(Tools
										.getUrlShopping("goodscomment.json"),
										url);
						startURLDataThread(url, Const.ACT$GOODS_COMMENT);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$GOODS_COMMENT) {
					// The comment step does not check code; whatever it returns is stored and the
					// detail screen is opened.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					jsonComment = jsonStr;
					Message msg = new Message();
					msg.what = Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				// A parse failure at any step sends FETCH_SERVER_FAIL.
				e.printStackTrace();
				handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
			}
		} else if (type == JsonInflater.TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (type == JsonInflater.TYPE_SERVER_ERROR) {
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// arg1 carries which request failed, so the receiver can tell the three steps apart.
			msg.arg1 = what;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = true;
		// Back finishes this screen and reports the key handled; other keys go to the parent, and
		// the search key first opens the search screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(0, 0);
		} else {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				Intent intent = new Intent(this, ActTreasureSearch.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				this.finish();
				overridePendingTransition(0, 0);
			}
			isHandle = super.onKeyDown(keyCode, event);
		}
		return isHandle;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the application is marked as exiting, this screen closes itself as soon as it comes
		// to the front.
		if (application.getIsExit())
			finish();
	}
}
