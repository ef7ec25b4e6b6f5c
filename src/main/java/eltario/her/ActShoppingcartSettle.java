/*
 * Checkout screen that turns the application's settle bean into an order request. onCreate takes
 * the bean from the application and, for a logged-in user, the stored address, then builds a view
 * showing item count, amount and address. Taps on the address row open either the address chooser
 * or an add/edit dialog that reports back through the handler, and the delivery-time radios set
 * shpMsg. Submitting sends a request on a URL data thread whose JSON reply arrives in
 * inflateByJson, which posts messages that handleMessage turns into navigation or a toast.
 * initViews reads bean directly, so the application must hold a settle bean when this screen
 * starts.
 */
package eltario.her;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.bean.SettleBean;
import eltario.her.db.AddressBean;
import eltario.her.db.DBHelper;
import eltario.her.ui.DialogAddressEdit;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.ObfuseTableBase64;
import eltario.her.util.Tools;

/**
 * 用于购物车结算
 */
public class ActShoppingcartSettle extends ParentActivity implements View.OnClickListener, JsonInflater{

	/**
	 * Application-wide state shared with other screens: login flag, account, settle bean, base URL
	 * parameters and the cart badge and exit flags.
	 */
	private SoftApplication application;
	
	private ScrollView scrollView;
	private LinearLayout layoutBody;
	private TextView txtTitleView;
	private Button btnTitlebarRight;
	
	private TextView txtTotalFee, txtFeeDetail, txtDelivery, txtTotal, txtPaymenMsg;// 总金额
	
	private RadioButton rdoWorkDay; // 平日
	private RadioButton rdoEveryTime; // 任何时间
	private RadioButton rdoWeekend; // 周末

	private TextView txtReceiverAddress; // 地址
	private LinearLayout layAddress, layAddressDetail;
	private TextView txtAddressHint, txtPayWay;
	private EditText edtMsg; // 配送要求

	private Button btnCommit;// 提交

	/**
	 * totalPay is the formatted goods amount, shpMsg is the label text of the chosen delivery-time
	 * radio sent with the order, and orderid is read from the server reply before the success
	 * message is posted.
	 */
	private String totalPay, shpMsg, orderid;
	/**
	 * Copied from bean.goods_amount in initViews and passed unchanged to the success screen.
	 */
	private double amount; // 总额
	
	private Button btnGo2Order, btnGo2Look;
	private Dialog dialogSuccess;
	/**
	 * Starts false; once a TYPE_ADD message arrives it turns true, so later taps on the address
	 * row open the dialog in edit mode with addBean instead of add mode.
	 */
	private boolean fastAddEdit; // 快速下单时，第一次添加地址，后面的就是编辑来的
	
	/**
	 * Built with this activity as callback, so messages posted from inflateByJson and from
	 * DialogAddressEdit are all processed in handleMessage.
	 */
	private Handler handler;
	private DBHelper dbHelper;
	/**
	 * Same object the application holds; its address field is filled from the database or the
	 * dialogs and must be non-null before an order can be submitted.
	 */
	private SettleBean bean;

	private AddressBean addBean;
	
	/**
	 * Bottom bar tabs; each one opens its screen and closes this one in onClick.
	 */
	private RadioButton btnHomeTreasure;
	private RadioButton btnTreasureSearch;
	private RadioButton btnShoppingcart;
	private RadioButton btnAccount;
	private RadioButton btnMore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		// Opened on the "address" table and used only by initAddressBean.
		dbHelper = new DBHelper(this, "address");
		application = (SoftApplication) getApplication();
		// Refreshes the cart count before initActionBar reads the badge flags.
		Tools.countShoppingcartNum(ActShoppingcartSettle.this, application);
        getIntent().getLongExtra("fastuserid", -1L);
		// Must run before initAddressBean, which writes into bean.address, and before initViews,
		// which reads bean's amount and count.
		bean = application.getSettleBean();
		// Guests have no stored address; they type one into the dialog instead.
		if (application.isLogin()) {
			initAddressBean();
		}
		// Created before the views so click handling can hand it to DialogAddressEdit.
		handler = new Handler(this);
		initViews();
	}

	@Override
	public boolean handleMessage(final android.os.Message msg) {
		switch (msg.what) {
		// First address entered by a guest: the detail block replaces the hint.
		case DialogAddressEdit.TYPE_ADD:
			// 第一次快速下单,此操作后，原来的地址新建和编辑改为编辑
			txtAddressHint.setVisibility(View.GONE);
			layAddressDetail.setVisibility(View.VISIBLE);
			layAddressDetail.setBackgroundDrawable(null);

			// msg.obj is the AddressBean built by the dialog; storing it in bean.address is what
			// lets the submit check in onClick pass.
			addBean = (AddressBean) msg.obj;
			bean.address = addBean;
			// Four lines (receiver, zip, tel, address); the last line joins province, city, region
			// and street with no separators.
			String address = getString(R.string.accountOrderReceiver)
					+ addBean.name
					+ "\n"
					+ getString(R.string.zip_code)
					+ addBean.zipcode
					+ "\n"
					+ getString(R.string.accountOrderTel)
					+ addBean.tel
					+ "\n"
					+ getString(R.string.accountOrderAddress)
					+ addBean.province + addBean.city + addBean.region
					+ addBean.address;
			txtReceiverAddress.setText(address);
			layAddress.setFocusable(false);
			// 快速下单时，第一次添加地址，后面的就是编辑来的
			fastAddEdit = true;
			break;
		// Same text update as TYPE_ADD, without touching visibility, since the add step already
		// showed the detail block.
		case DialogAddressEdit.TYPE_EDIT:
			// 编辑地址操作
			addBean = (AddressBean) msg.obj;
			bean.address = addBean;
			String address2 = getString(R.string.accountOrderReceiver)
					+ addBean.name
					+ "\n"
					+ getString(R.string.zip_code)
					+ addBean.zipcode
					+ "\n"
					+ getString(R.string.accountOrderTel)
					+ addBean.tel
					+ "\n"
					+ getString(R.string.accountOrderAddress)
					+ addBean.province + addBean.city + addBean.region
					+ addBean.address;
			txtReceiverAddress.setText(address2);
			layAddress.setFocusable(false);
			break;
		// msg.obj is the raw myorder.json reply, forwarded as the "json" extra to the order list.
		case Const.ACT$ACCOUNT_MY_ORDER:
			// 账户的历史订单
			Intent intent = new Intent(ActShoppingcartSettle.this, ActAccountOrder.class);
			intent.putExtra("json", msg.obj.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Bundle bundle = new Bundle();
			// The "stitle" extra is passed as the fixed value "y".
			final String title = "y";
			bundle.putString("stitle", title);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		// orderid is set in inflateByJson before this message is sent, so the success screen gets
		// both amount and order id; finish keeps back navigation from returning to the settled
		// order.
		case Const.ACT$SHOPPING_SETTLE_DO:
			// 结算成功,跳转到成功页面
			Intent intentSuccess = new Intent(application,
					ActShoppingSuccess.class);
			intentSuccess.putExtra("amount", amount);
			intentSuccess.putExtra("orderid", orderid);
            intentSuccess.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentSuccess.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intentSuccess);
			finish();
			overridePendingTransition(0, 0);
			break;

		// msg.obj is the "message" text from the server's results object.
		case Const.ACT$SHOPPING_SETTLE_DO_FAIL:
			// 结算出错
			String tmpstr = msg.obj.toString();
			Tools.showToast(ActShoppingcartSettle.this, tmpstr);
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Loads the address row DBHelper returns for the current user id into both addBean and
	 * bean.address; a null result leaves the screen in its choose-an-address state.
	 */
	private void initAddressBean() {
		dbHelper.openReadableDatabase();
		addBean = dbHelper.getNewsAddressBean(String.valueOf(application
				.getAccountBean().userID));
		bean.address = addBean;
		dbHelper.close();
	}

	private void initViews() {
		initTitlebar();
		initActionBar();
		final LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);

		final View view = getLayoutInflater().inflate(
				R.layout.shoppingcart_settle, null);

		// The edit link and arrow in the settle layout are hidden on this screen.
		view.findViewById(R.id.accountAddressEdit).setVisibility(View.GONE);

		view.findViewById(R.id.address_arrow).setVisibility(View.GONE);

		scrollView = (ScrollView) view.findViewById(R.id.ScrollView01);
		btnCommit = (Button) view.findViewById(R.id.btnDoSettle);
		btnCommit.setBackgroundDrawable(Tools.newSelector(
				ActShoppingcartSettle.this, R.drawable.btn_normal,
				R.drawable.btn_selected, R.drawable.btn_selected, -1));
		btnCommit.setOnClickListener(this);

		layAddress = (LinearLayout) view
				.findViewById(R.id.shoppingcartSettleAddress);
		layAddress.setBackgroundDrawable(Tools.newSelector(
				ActShoppingcartSettle.this, -1, R.drawable.bg_focused,
				R.drawable.bg_focused, -1));
		layAddress.setOnClickListener(this);
		rdoWorkDay = (RadioButton) view.findViewById(R.id.radio1to5one); // 平日
		rdoWorkDay.setOnClickListener(this);
		rdoWorkDay.getText().toString();

		rdoWeekend = (RadioButton) view.findViewById(R.id.radioWE1); // 周末
		rdoWeekend.setOnClickListener(this);

		rdoEveryTime = (RadioButton) view.findViewById(R.id.radioAny1); // 任何时间
		rdoEveryTime.setOnClickListener(this);

		txtReceiverAddress = (TextView) view
				.findViewById(R.id.accountAddressName);
		layAddressDetail = (LinearLayout) view
				.findViewById(R.id.shoppingcartSettleAddressDetail);
		txtAddressHint = (TextView) view.findViewById(R.id.shoppingcartSettleHint);
		txtAddressHint.getPaint().setFakeBoldText(true);
		txtPayWay = (TextView) view.findViewById(R.id.pay_way);
		txtPayWay.getPaint().setFakeBoldText(true);
		// The formatted address is shown only when a stored address with a street field exists;
		// otherwise the row is focused and the user is prompted to choose one.
		if (addBean != null && addBean.address != null) {
			txtAddressHint.setVisibility(View.GONE);
			layAddressDetail.setVisibility(View.VISIBLE);
			layAddressDetail.setBackgroundDrawable(null);

			String address = getString(R.string.accountOrderReceiver)
					+ addBean.name
					+ "\n"
					+ getString(R.string.zip_code)
					+ addBean.zipcode
					+ "\n"
					+ getString(R.string.accountOrderTel)
					+ addBean.tel
					+ "\n"
					+ getString(R.string.accountOrderAddress)
					+ addBean.province + addBean.city + addBean.region
					+ addBean.address;
			txtReceiverAddress.setText(address);
		} else {
			// Focusable in touch mode plus requestFocus makes the row take its bg_focused state,
			// highlighting where the user must tap.
			layAddress.setFocusable(true);
			layAddress.setFocusableInTouchMode(true);
			layAddress.requestFocus();
			layAddress.requestFocusFromTouch();
			Tools.showToast(ActShoppingcartSettle.this,
					getString(R.string.pleaseChoiceAddress));
		}

		edtMsg = (EditText) view.findViewById(R.id.edt_msg);
		edtMsg.setBackgroundDrawable(Tools.newSelector(
				ActShoppingcartSettle.this, R.drawable.edt_box_normal,
				R.drawable.edt_box_selected, R.drawable.edt_box_selected, -1));
		txtFeeDetail = (TextView) view.findViewById(R.id.orderFeeDetail1);
		txtTotalFee = (TextView) view.findViewById(R.id.totalPay1);
		txtTotalFee.setText(Tools.formatePrice(bean.goods_amount));
		txtDelivery = (TextView) view.findViewById(R.id.Delivery01);
		txtDelivery.setText(R.string.deliveryDay);
		txtDelivery.getPaint().setFakeBoldText(true);
		txtTotal = (TextView) view.findViewById(R.id.TotalID01);
		txtTotal.setText(R.string.totalFee);
		txtTotal.getPaint().setFakeBoldText(true);
		txtPaymenMsg = (TextView) view.findViewById(R.id.paymentID01);
		txtPaymenMsg.setText(R.string.paymentMsg);
		txtPaymenMsg.getPaint().setFakeBoldText(true);

		// The inflated view is attached only after all its children are set up.
		layoutBody.addView(view, layParams);

		// 订单金额
		txtFeeDetail.setText(String.valueOf(bean.num) + "件");
		// amount feeds the success screen; totalPay is the same value formatted for display.
		amount = bean.goods_amount;
		totalPay = Tools.formatePrice(bean.goods_amount);
		txtTotalFee.setText(totalPay);

		// 配送时间
		shpMsg = rdoWorkDay.getText().toString();
	}

	private void initTitlebar() {
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.fastSettleTitle);
		btnTitlebarRight = (Button) findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setVisibility(View.GONE);
	}
	
	private void initActionBar() {
		btnHomeTreasure = (RadioButton) findViewById(R.id.barBtnHome);
		btnHomeTreasure.setOnClickListener(this);
		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		// Marks the cart tab as the current one.
		btnShoppingcart.setChecked(true);
		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		
		final TextView txtIcon = (TextView) findViewById(R.id.txtIcon);
    	// The badge is shown only while the application flag asks for it, with the stored count as
    	// text.
    	if (application.getIsNeed2ShowShoppingNum()) {
    		txtIcon.setVisibility(View.VISIBLE);
    		txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
    	}
	}

	@Override
	public void onClick(View v) {
		// Logged-in users pick from saved addresses in ActAccountAddress; guests enter or edit one
		// in the dialog, whose result returns as a TYPE_ADD or TYPE_EDIT message.
		if (v == layAddress) {
			if (application.isLogin()) {
				Intent intent = new Intent(ActShoppingcartSettle.this, ActAccountAddress.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("choiceAddress", true);
				application.setNeed2Suggestion(true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				// Add mode starts with no bean; edit mode reuses addBean so the dialog is
				// pre-filled.
				if (!fastAddEdit) {
					DialogAddressEdit diaAdd = new DialogAddressEdit(
							ActShoppingcartSettle.this, R.style.myDialogStyle,
							DialogAddressEdit.TYPE_ADD, -1L);
					diaAdd.setAddressBean$Handler(null, handler);
					diaAdd.show();
				} else {
					DialogAddressEdit diaAdd = new DialogAddressEdit(
							ActShoppingcartSettle.this, R.style.myDialogStyle,
							DialogAddressEdit.TYPE_EDIT, -1L);
					diaAdd.setAddressBean$Handler(addBean, handler);
					diaAdd.show();
				}
			}
		} else if (v == rdoWorkDay) {// 平日
			// Each radio stores its own label text as the delivery time sent with the order.
			shpMsg = rdoWorkDay.getText().toString();
		} else if (v == rdoWeekend) {// 周末
			shpMsg = rdoWeekend.getText().toString();
		} else if (v == rdoEveryTime) {// 任何时间
			shpMsg = rdoEveryTime.getText().toString();
		} else if (v == rdoWorkDay || v == rdoEveryTime || v == rdoWeekend) {

		} else if (v == btnCommit) { // 提交 快速结算
			// An order can be submitted only once bean.address is set, from the database or from
			// the dialog.
			if (bean.address != null) {
				HashMap<String, String> map = application.getBaseShoppingUrlParams();
    			// userid is sent only for logged-in users; guest orders rely on the address in
    			// propertyid.
    			if (application.isLogin()) {
    				map.put("userid", String.valueOf(application.getAccountBean().userID));
    			}
    			map.put("imei", application.getIMEI());
    			// cert is the IMEI bytes passed through ObfuseTableBase64.encode.
    			map.put("cert", new String(ObfuseTableBase64.encode(application.getIMEI().getBytes())));
    			map.put("cid", application.getChannel());
    			map.put("from", String.valueOf(3));
    			// Delivery time and note are joined with a comma before getURLSuffix, e.g. radio
    			// text "Weekdays" and note "leave at door" give "Weekdays,leave at door".
    			map.put("propertyid", bean.getURLSuffix(shpMsg + "," + edtMsg.getText().toString()));
    			String urlSubfix = Tools.getUrlSubfix(map);
    			String url = Tools.getUrl(Tools.getUrlShopping("addorder.json"), urlSubfix);
    			// Loading dialog is shown before the thread starts; inflateByJson dismisses it for
    			// every result type.
    			handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
    			// The tag routes the reply to the order-result branch of inflateByJson.
    			startURLDataThread(url, Const.ACT$SHOPPING_SETTLE_DO);
			} else {
				// Scrolls to the top so the highlighted address row is visible.
				scrollView.scrollTo(0, 0);
				layAddress.setFocusable(true);
				layAddress.setFocusableInTouchMode(true);
				layAddress.requestFocus();
				layAddress.requestFocusFromTouch();
				Tools.showToast(ActShoppingcartSettle.this, getString(R.string.pleaseChoiceAddress));
			}
		} else if (v == btnGo2Look) {
			dialogSuccess.dismiss();
			Intent intent = new Intent(application, ActTreasure.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnGo2Order) {
			dialogSuccess.dismiss();
			// Requests the user's order list; the reply comes back through inflateByJson as an
			// ACT$ACCOUNT_MY_ORDER message.
			HashMap<String, String> map = application.getBaseShoppingUrlParams();
			map.put("userid", String.valueOf(application.getAccountBean().userID));
			map.put("from", String.valueOf(3));
			String urlSubfix = Tools.getUrlSubfix(map);
			String url = Tools.getUrl(Tools.getSearchUrl("myorder.json"), urlSubfix);
			startURLDataThread(url, Const.ACT$ACCOUNT_MY_ORDER);
		} else if (v == btnHomeTreasure) {
			// Tab navigation starts the target screen without animation and finishes this one.
			Intent intent = new Intent(ActShoppingcartSettle.this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			Intent intent = new Intent(ActShoppingcartSettle.this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			Intent intent = new Intent(ActShoppingcartSettle.this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnAccount) {
			Intent intent = new Intent(ActShoppingcartSettle.this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			Intent intent = new Intent(ActShoppingcartSettle.this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void inflateByJson(int result, String jsonStr, int tag) {
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		if (result == JsonInflater.TYPE_OK) {
			// 请求快速下单的结果
			if (tag == Const.ACT$SHOPPING_SETTLE_DO) {
				try {
					JSONObject obj = new JSONObject(jsonStr);
					int retcode = obj.getInt("code");
					// Code 1 means the order was placed; any other code reads results.message and
					// shows it as a toast.
					if (retcode == 1) {
						// 快速下单成功
						application.setSettleBean(null);
						application.setNeed2Settle(false);
						DBHelper helper = new DBHelper(ActShoppingcartSettle.this, "shoppingcart");
						helper.openWritableDatabase();
						helper.clearAllRecord();
						helper.close();
						
						// Hides the cart badge now that the cart is empty.
						application.setIsNeed2ShowShoppingNum(false, -1);
						JSONObject results = obj.getJSONObject("results");
						// orderid must be stored before the success message is sent, because
						// handleMessage reads it when starting ActShoppingSuccess.
						orderid = results.getString("orderid");
						handler.sendEmptyMessage(tag);
					} else {
						// 快速下单出错,给出错误原因
						Message msg = new Message();
						msg.what = Const.ACT$SHOPPING_SETTLE_DO_FAIL;
						JSONObject results = obj.getJSONObject("results");
						String message = results.getString("message");
						msg.obj = message;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (tag == Const.ACT$ACCOUNT_MY_ORDER) {
				// 结算成功后，点击完成，返回到订单
				try {
					// Parsing only checks that the reply is valid JSON; the raw string is what
					// gets forwarded.
					new JSONObject(jsonStr);
					Message msg = new Message();
					msg.obj = jsonStr;
					msg.what = Const.ACT$ACCOUNT_MY_ORDER;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if (result == JsonInflater.TYPE_NETWORK_ERROR) {
			// The parent handler shows the no-network notice.
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (result == JsonInflater.TYPE_SERVER_ERROR) {
			final Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// arg1 carries the request tag so the parent handler knows which request failed.
			msg.arg1 = tag;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent(ActShoppingcartSettle.this, ActShoppingcart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			res = true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	Intent intent = new Intent(ActShoppingcartSettle.this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			res = super.onKeyDown(keyCode, e);
        } else {
        	res = super.onKeyDown(keyCode, e);
        }
        return res;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (application.getIsExit()) {
			finish();
		}
	}
}
