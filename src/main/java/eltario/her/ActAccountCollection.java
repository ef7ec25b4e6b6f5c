/*
 * Shows the signed-in user's saved goods from the local "collection" table as a list, or, when
 * there are none, an empty-state picture with a button to the home screen. Tapping a row opens a
 * three-choice dialog: view details, copy the item into the local shopping cart table, or delete
 * it from the collection. Viewing details chains three network requests through inflateByJson
 * (details, then images, then comments), each started only after the previous reply passes, and
 * each reply is kept in a field. The last step posts a message whose handler packs the three
 * replies into an Intent for the detail screen.
 */
package eltario.her;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.AccountCollectionAdapter;
import eltario.her.db.CollectionBean;
import eltario.her.db.DBHelper;
import eltario.her.db.ShoppingcartBean;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

/**
 * 我的收藏
 */
public class ActAccountCollection extends ParentActivity implements
		DialogInterface.OnDismissListener, OnClickListener,
		OnItemClickListener, JsonInflater {

	private Button btnTitlebarRight;
	private TextView txtTitleView;

	private RadioButton // 底部操作栏
			btnHomeTreasure, btnTreasureSearch, btnShoppingcart, btnAccount,
			btnMore;

	private TextView txtIcon;
	private LinearLayout layoutBody;

	private ListView listView;
	/**
	 * Loaded once in onCreate and handed to the adapter, so removing an entry here and calling
	 * notifyDataSetChanged is what updates the visible list.
	 */
	private Vector<CollectionBean> vecCollectionBean;
	private AccountCollectionAdapter adapter;
	private DBHelper dbHelper;
	private Handler handler;

	private Button btnGo2Look;

	private SoftApplication application;
	private URLImageManager urlImgMag;

	/**
	 * Row index saved by onItemClick and read later by the dialog callback to pick the bean; it
	 * must still match the vector when a choice is made.
	 */
	private int poisiton;

	/**
	 * Set when a dialog choice runs, then reused by each later request in the detail chain to
	 * build its URL, and finally passed to the detail screen.
	 */
	private String goods_idSelected;
	private String goodsIconUrlSelected;

	/**
	 * Raw JSON replies of the three detail requests, filled in order by inflateByJson and read
	 * together by handleMessage when the chain ends.
	 */
	private String jsonDetail;
	private String jsonImage;
	private String jsonComment;

	/**
	 * Item order matters: the dialog callback maps index 0, 1 and 2 to view, move to cart and
	 * delete.
	 */
	private String[] opition = new String[] { "查看商品详情", "移入购物车", "从收藏夹中删除" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication) getApplication();
		urlImgMag = application.getURLImageManager();
		// Bound to the "collection" table and opened and closed around each use rather than held
		// open.
		dbHelper = new DBHelper(this, "collection");

		// Must run before initViewsHandler, which chooses between the list and the empty view from
		// the loaded vector.
		initCollectionBeans();
		Tools.countShoppingcartNum(this, application);

		// Created before initViewsHandler because the adapter is given this handler for its image
		// refresh messages.
		handler = new Handler(this);
		initViewsHandler();
	}

	private void initCollectionBeans() {
		dbHelper.openReadableDatabase();
		vecCollectionBean = dbHelper.getAllCollectionBeans(String
				.valueOf(application.getAccountBean().userID));
		dbHelper.close();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		// The view's tag holds the image URL; String.valueOf turns a missing tag into "null" (4
		// characters), so the length > 4 test skips untagged views.
		case Const.REFRESH_NETWORK_IMG:
			ImageView imgView = (ImageView) msg.obj;
			String tag = String.valueOf(imgView.getTag());
			if (tag != null && tag.length() > 4) {
				Bitmap bitmap = urlImgMag.isUrlLoaded(tag, true);
				imgView.setImageBitmap(bitmap);
			}
			break;

		// Posted only by the comment step of inflateByJson, so by now jsonDetail, jsonImage and
		// jsonComment are all set for the selected goods.
		case Const.ACT$ACCOUNT_COLLECTION_LOAD_DETAIL:

			// 先获取商品的所有信息，然后在把所有信息传给ActTreasureDetail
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
		// Every message also goes to the parent, so the codes this class sends but does not handle
		// here (loading dialog, failure notices) can only be acted on there.
		return super.handleMessage(msg);
	}

	private void initViewsHandler() {
		initTitlebar();

		initActionBar();

		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);

		// A null or empty vector both lead to the empty-state view instead of the list.
		if (vecCollectionBean != null && vecCollectionBean.size() > 0) {

			listView = new ListView(this);
			adapter = new AccountCollectionAdapter(this, handler,
					vecCollectionBean);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
			// A transparent cache colour hint stops the list from painting a solid background
			// while it scrolls.
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setPadding(0, 0, 0, 0);
			listView.setVerticalScrollBarEnabled(false);
			LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Removing the divider drawable and then setting a height of 5 leaves a 5-pixel gap
			// between rows with no line drawn.
			listView.setDivider(null);
			listView.setDividerHeight(5);
			listView.setLayoutParams(layParams);

			layoutBody.addView(listView);
			layoutBody.setPadding(0, 0, 0, 0);
		} else {
			showCollectionEmpty();
		}
	}

	private void initTitlebar() {
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountMyFavorite);

		btnTitlebarRight = (Button) findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setVisibility(View.INVISIBLE);
	}

	private void initActionBar() {
		btnHomeTreasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		btnAccount.setChecked(true);
		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		txtIcon = (TextView) findViewById(R.id.txtIcon);

		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application
					.getIsNeed2ShowShoppingNumCount()));
		}
	}

	private void showCollectionEmpty() {
		// Clearing first matters because this is also called after the last item is deleted, while
		// the ListView is still inside layoutBody.
		layoutBody.removeAllViews();

		layoutBody.setOrientation(LinearLayout.VERTICAL);
		ImageView imgEmpty = new ImageView(this);
		imgEmpty.setScaleType(ScaleType.CENTER);
		imgEmpty.setImageResource(R.drawable.account_collection_empty);

		btnGo2Look = new Button(this);
		btnGo2Look.setText(R.string.go2look);
		btnGo2Look.setOnClickListener(this);
		btnGo2Look.setTextSize(Const.BUTTON_TEXT_SIZE);
		btnGo2Look.setTextColor(Color.BLACK);
		btnGo2Look.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected, R.drawable.btn_normal));
		
		// Fixed 200 by 60 pixel button, centred, with 100-pixel side margins.
		LayoutParams layParams = new LayoutParams(200, 60);
		layParams.gravity = Gravity.CENTER;
		layParams.rightMargin = 100;
		layParams.leftMargin = 100;

		LayoutParams layParamsEmpty = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layParamsEmpty.topMargin = 20;
		// Button sits 30 pixels below the picture, which itself sits 20 pixels below the top.
		layParams.topMargin = 30;

		btnGo2Look.setLayoutParams(layParams);

		layoutBody.addView(imgEmpty, layParamsEmpty);
		layoutBody.addView(btnGo2Look, layParams);
	}

	public void onClick(View view) {
		// btnGo2Look stays null until the empty state is shown; this branch returns home with
		// CLEAR_TOP and, unlike the bar buttons, does not finish this screen.
		if (view == btnGo2Look) {
			Intent intent = new Intent(this, ActHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);

		} else if (view == btnHomeTreasure) {
			// The back-to-home flag is cleared before leaving by the bottom bar, so the next
			// screen's back key does not send the user home.
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (view == btnTreasureSearch) {
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (view == btnShoppingcart) {
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (view == btnAccount) {
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (view == btnMore) {
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The dialog answers later on its own callback, so the tapped row must be remembered here.
		poisiton = position;
		showOperationDialog();
	}

	private void showOperationDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.dialog_operation));

		alertDialog.setItems(opition, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int position) {
				// Here position is the dialog item index; the list row comes from the saved
				// poisiton field.
				if (position == 0) { // 查看商品详情
					// The loading dialog shown here is dismissed by inflateByJson, either on a
					// failed step or when the comment reply arrives.
					handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);

					CollectionBean bean = vecCollectionBean.get(poisiton);
					goods_idSelected = bean.goods_id;
					goodsIconUrlSelected = bean.imgPath;

					HashMap<String, String> map = application
							.getBaseShoppingUrlParams();
					map.put("goodsid",
							String.valueOf(goods_idSelected));
					String strUrl = Tools.getUrlSubfix(map);
					strUrl = Tools.getUrl(Tools
							.getUrlShopping("goodsinfo.json"), strUrl);

					// The what code tags the reply so inflateByJson knows this is the first step
					// of the chain.
					startURLDataThread(strUrl, Const.ACT$ACCOUNT_COLLECTION_LOAD_DETAIL);
				} else if (position == 1) {// 移入购物车
					CollectionBean bean = vecCollectionBean.get(poisiton);
					goods_idSelected = bean.goods_id;
					goodsIconUrlSelected = bean.imgPath;

					// A separate helper for the "shoppingcart" table, shadowing the field that
					// stays bound to the collection table.
					DBHelper dbHelper = new DBHelper(ActAccountCollection.this,
							"shoppingcart");
					dbHelper.openWritableDatabase();
					// The goods id is given for both of the first two arguments, and the quantity
					// is fixed at 1.
					ShoppingcartBean tmpBean = ShoppingcartBean
							.createShoppingcartBean(goods_idSelected,
									goods_idSelected, bean.name, bean.price,
									bean.mark_price, 1, bean.size, bean.color,
									goodsIconUrlSelected);
					dbHelper.addShoppingcart(tmpBean);
					dbHelper.close();

					// Recounts the cart, then refreshes the badge: a count of 5 shows "5", 120
					// shows "N+"; a count of 0 leaves the badge as it was.
					Tools.countShoppingcartNum(ActAccountCollection.this,
							application);
					if (application.getIsNeed2ShowShoppingNumCount() > 0) {
						txtIcon.setVisibility(View.VISIBLE);
						if (application.getIsNeed2ShowShoppingNumCount() > 99) {
							txtIcon.setText("N+");
						} else {
							txtIcon.setText(String.valueOf(application
									.getIsNeed2ShowShoppingNumCount()));
						}
					}

					Tools.showToast(ActAccountCollection.this, "已经成功加入购物车！");
				} else if (position == 2) { // 从收藏夹中删除收藏
					CollectionBean bean = vecCollectionBean.get(poisiton);
					// The row is deleted from the database first, then dropped from the vector at
					// the same index so the list and table stay in step.
					dbHelper.openWritableDatabase();
					dbHelper.deleteCollectionBean(bean);
					dbHelper.close();

					vecCollectionBean.remove(poisiton);
					// Once the last entry is gone, the list is replaced by the empty-state view
					// rather than left blank.
					if (vecCollectionBean.size() > 0) {
						adapter.notifyDataSetChanged();
					} else {
						showCollectionEmpty();
					}
				}

			}
		});
		alertDialog.create().show();
	}

	// 依次请求商品详情、图片、评论，全部成功后打开详情页
	public void inflateByJson(int type, String json, int what) {
		// Only TYPE_OK replies are parsed; each of the first two steps starts the next request
		// only when the reply's code is 1.
		if (type == JsonInflater.TYPE_OK) {
			try {
				JSONObject json_obj = new JSONObject(json);
				// Step one: the details reply is kept and the images request is started for the
				// same goods id.
				if (what == Const.ACT$ACCOUNT_COLLECTION_LOAD_DETAIL) {
					int code = json_obj.getInt("code");
					if (code == 1) {
						jsonDetail = json;
						// 加载图片
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid",
								String.valueOf(goods_idSelected));
						String strUrl = Tools.getUrlSubfix(map);
						strUrl = Tools.getUrl(Tools
								.getUrlShopping("goodsimage.json"),
								strUrl);

						startURLDataThread(strUrl, Const.ACT$TREASURE_IMAGE);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$TREASURE_IMAGE) {
					int code = json_obj.getInt("code");
					if (code == 1) {
						jsonImage = json;
						// 加载评论
						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid",
								String.valueOf(goods_idSelected));
						String strUrl = Tools.getUrlSubfix(map);
						strUrl = Tools.getUrl(Tools
								.getUrlShopping("goodscomment.json"),
								strUrl);

						startURLDataThread(strUrl, Const.ACT$GOODS_COMMENT);

					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$GOODS_COMMENT) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					jsonComment = json;
					Message msg = new Message();
					msg.what = Const.ACT$ACCOUNT_COLLECTION_LOAD_DETAIL;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				// A reply that cannot be parsed, or lacks a code field, is reported as a server
				// fetch failure.
				e.printStackTrace();
				handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
			}
		} else if (type == JsonInflater.TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (type == JsonInflater.TYPE_SERVER_ERROR) {
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			Message msg = new Message();
			// arg1 carries the step code so the receiver can tell which request failed.
			msg.what = Const.NETWORK_SERVERERROR;
			msg.arg1 = what;
			handler.sendMessage(msg);
		}
	}

	/** 重写回退操作 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back goes to the home screen when the application flag asks for it (clearing the flag),
		// otherwise to the account screen; either way this screen finishes and the key is
		// consumed.
		if (((KeyEvent.KEYCODE_BACK == keyCode))) {
			if (application.getIsNeed2BackHome()) {
				application.setIsNeed2BackHome(false);
				Intent intent = new Intent(this, ActHome.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else {
				Intent intent = new Intent(this, ActAccount.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}

			flag = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			flag = super.onKeyDown(keyCode, event);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the application is marked as exiting, this screen closes itself as soon as it comes
		// back to the front.
		if(application.getIsExit()) {
			finish();
		}
	}
}
