/*
 * Shows the user's order list from the JSON passed in the "json" extra. inflateOrderBeans reads
 * its "results" array from last to first and merges entries that share an order_id into one
 * OrderBean. initViews then shows either a ListView backed by AccountOrderAdapter or an
 * empty-state picture with a button back to the home screen. Tapping an order opens the detail
 * screen with the whole results array and that order's id. The bottom bar and the back and search
 * keys move to other screens and clear the application's back-home flag, and onResume closes the
 * screen once the application's exit flag is set.
 */
package eltario.her;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.adapter.AccountOrderAdapter;
import eltario.her.bean.OrderBean;
import eltario.her.bean.OrderGoodsBean;
import eltario.her.util.Const;
import eltario.her.util.Tools;

public class ActAccountOrder extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 所有对象声明
	private SoftApplication application;
	// 界面对象
	private TextView txtTitleView;
	private Button btnTitlebarRight;
	private LinearLayout layoutBody;
	private RadioButton btnHome, btnTreasureSearch, btnShoppingcart, btnAccount, btnMore;
	private Button btnGo2Look;
	private ListView listOrder;
	// 数据对象
	private Vector<OrderBean> vecBeans;
	/**
	 * Raw text of the whole "results" array, kept so it can be handed unchanged to the detail
	 * screen, which receives an order_id alongside it.
	 */
	private String jsonAllOrderData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		application = (SoftApplication)this.getApplication();
		
		// Runs before initViews, whose action bar reads the cart-count flag and count from
		// application to decide the badge.
		Tools.countShoppingcartNum(ActAccountOrder.this, application);
		// Must come before initViews, since initViews picks the list or the empty view by whether
		// vecBeans holds any entry.
		inflateOrderBeans(getIntent().getStringExtra("json"));
		initViews();
	}
	
	/**
	 * @Description 获取json数据，并转化为OrderBean
	 * @return void
	 */
	private void inflateOrderBeans(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = jsonObject.getJSONArray("results");
			// Captured before the loop, so the detail screen gets every raw entry, including ones
			// later merged together here.
			jsonAllOrderData = jsonArray.toString();
			int length = jsonArray.length();
			
			// 倒序遍历，逐个转换为OrderBean
			for (int i = length - 1; i >= 0; i--) {
				// 将json字符串转换成json对象，然后通过json对象获取里面的属性
				OrderBean tmpBean = OrderBean.inflateByJson(jsonArray.getJSONObject(i));
				// Walking backwards puts later results first. Example: results [A, B, A2] where A
				// and A2 share an order_id: i=2 adds A2, i=1 adds B, i=0 merges A's goods into A2,
				// giving the list [A2, B].
				addOrderBean(tmpBean);
			}
		} catch (JSONException e) {
			// On a parse error vecBeans keeps whatever was merged before the failure, or stays
			// null, and initViews shows that or the empty view.
			e.printStackTrace();
			Tools.showToast(this, getString(R.string.server_error));
		}
	}
	
	/**
	 * @Description 将OrderBean添加到vector中
	 * @param bean
	 * @return void
	 */
	private void addOrderBean(OrderBean bean) {
		// Created lazily, so an empty results array leaves vecBeans null; initViews checks for
		// null before using it.
		if (vecBeans == null) {
			vecBeans = new Vector<OrderBean>();
		}
		boolean beenAdd = false;
		int beanSize = vecBeans.size();
		for (int i = 0; i < beanSize; i++) {
			OrderBean original = vecBeans.elementAt(i);
			// Linear scan by order_id; since merging keeps each id once in vecBeans, at most one
			// entry can match.
			if (bean.order_id.equals(original.order_id)) {
				// 如果是一个订单
				int size = bean.vecOrderGoodsBeans.size();
				for (int j = 0; j < size; j++) {
					OrderGoodsBean tmpOrderGoodsBean = bean.vecOrderGoodsBeans.elementAt(j);
					original.vecOrderGoodsBeans.add(tmpOrderGoodsBean);
					// The count grows by each merged item's num, not by the incoming bean's
					// goodsCount. Example: an existing count of 2 plus merged items with num 1 and
					// 3 gives 6.
					original.goodsCount += tmpOrderGoodsBean.num;
				}
				
				beenAdd = true;
				break;
			}
		}
		// No entry with this order_id yet, so the bean is appended as a new row.
		if (!beenAdd) {
			vecBeans.add(bean);
		}
	}
	
	/**
	 * @Description 初始化当前view中所有控件对象
	 * @return void
	 */
	private void initViews() {
		initTitlebar();
		initActionBar();
		
		layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);
		if (vecBeans != null && vecBeans.size() > 0) {
			listOrder = new ListView(ActAccountOrder.this);
			listOrder.setAdapter(new AccountOrderAdapter(ActAccountOrder.this, vecBeans));
			listOrder.setVerticalScrollBarEnabled(false); // 无滚动条
			listOrder.setOnItemClickListener(this); // 添加事件监听器
			// A transparent cache hint stops the list background turning black while it is
			// dragged.
			listOrder.setCacheColorHint(Color.TRANSPARENT); // 设置背景色，防止拖动时背景色变成黑色
			LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			listOrder.setDivider(null);
			listOrder.setLayoutParams(layParams);
			layoutBody.addView(listOrder);
		} else {
			// Clears any children of the body layout before the empty-state views are added.
			layoutBody.removeAllViews();
			layoutBody.setOrientation(LinearLayout.VERTICAL);
			// 若无订单
			ImageView imgEmpty = new ImageView(ActAccountOrder.this);
			imgEmpty.setScaleType(ImageView.ScaleType.CENTER);
			imgEmpty.setImageResource(R.drawable.account_order_empty);
			btnGo2Look = new Button(ActAccountOrder.this);
			btnGo2Look.setText(R.string.go2look);
			btnGo2Look.setTextSize(Const.BUTTON_TEXT_SIZE);
			btnGo2Look.setOnClickListener(this);
			btnGo2Look.setTextColor(Color.BLACK);
			btnGo2Look.setBackgroundDrawable(Tools.newSelector(ActAccountOrder.this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected, R.drawable.btn_normal));
			// Button size and margins are raw pixel values, as LinearLayout.LayoutParams takes
			// them.
			LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(200, 60);
			layParams.gravity = Gravity.CENTER;
			layParams.rightMargin = 100;
			layParams.leftMargin = 100;
			layParams.topMargin = 30;
			
			LinearLayout.LayoutParams layParamsEmpty = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layParamsEmpty.topMargin = 20;
			btnGo2Look.setLayoutParams(layParams);
			layoutBody.addView(imgEmpty, layParamsEmpty);
			layoutBody.addView(btnGo2Look, layParams);
		}
	}
	
	/**
	 * @Description 初始化标题栏
	 * @return void
	 */
	private void initTitlebar() {
		txtTitleView = (TextView) this.findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountMyOrder);
		
		btnTitlebarRight = (Button) this.findViewById(R.id.titlebarBtnRight);
		// INVISIBLE hides the right title button but keeps its space, so the title stays in place.
		btnTitlebarRight.setVisibility(View.INVISIBLE);
	}

	/**
	 * @Description 初始化切换栏
	 * @return void
	 */
	private void initActionBar() {
		btnHome = (RadioButton) this.findViewById(R.id.barBtnHome);
		btnHome.setOnClickListener(this);
		btnTreasureSearch = (RadioButton) this.findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnShoppingcart = (RadioButton) this.findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		btnAccount = (RadioButton) this.findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		// The account tab is checked because this screen belongs to the account section.
		btnAccount.setChecked(true);
		btnMore = (RadioButton) this.findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);
		
		TextView txtIcon = (TextView) this.findViewById(R.id.txtIcon);
		// The badge is only made visible here; when the flag is false it keeps whatever visibility
		// the layout gives it.
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(TextView.VISIBLE);
			txtIcon.setText(String.valueOf(application.getIsNeed2ShowShoppingNumCount()));
		}
	}
	
	/**
	 * @Description 事件监听
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Every branch clears the back-home flag first. The go-look button opens home with
		// CLEAR_TOP and does not finish this screen, while each tab button finishes it.
		if (v == btnGo2Look) {
			// 去看看
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(ActAccountOrder.this, ActHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			// Together with FLAG_ACTIVITY_NO_ANIMATION this removes the transition animation.
			overridePendingTransition(0, 0);
		} else if (v == btnHome) {
			// 商城
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(ActAccountOrder.this, ActHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			// 寻宝
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(ActAccountOrder.this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			// 购物车
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(ActAccountOrder.this, ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnAccount) {
			// 我的账户
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(ActAccountOrder.this, ActAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			// 更多
			application.setIsNeed2BackHome(false);
			Intent intent = new Intent(ActAccountOrder.this, ActMore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 去往订单详情页
		OrderBean bean = vecBeans.elementAt(position);
		Intent intent = new Intent(ActAccountOrder.this, ActAccountOrderDetail.class);
		// The detail screen gets the full array plus this order_id rather than one parsed order.
		intent.putExtra("json", jsonAllOrderData);
		intent.putExtra("order_id", bean.order_id);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes home when the flag is set, otherwise to the account screen; either way
			// flag stays true, so the key event is consumed.
			if (application.getIsNeed2BackHome()) {
				application.setIsNeed2BackHome(false);
				Intent intent = new Intent(ActAccountOrder.this, ActHome.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else {
				Intent intent = new Intent(ActAccountOrder.this, ActAccount.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// 寻宝
			Intent intent = new Intent(ActAccountOrder.this, ActTreasureSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			// The search key opens the search screen and finishes this one, then still passes the
			// key to the parent's handler.
			flag = super.onKeyDown(keyCode, event);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so that this screen closes once the application has been marked
		// as exiting.
		if (application.getIsExit()) {
			finish();
		}
	}
}
