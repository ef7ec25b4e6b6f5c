/*
 * Shows the shopping cart kept in a local SQLite table, builds one row view per stored item, and
 * lets the user switch into an edit mode where quantities can be typed and items deleted. onCreate
 * loads the beans into vecShoppingcartBean, and initViews rebuilds the whole screen from that
 * vector. Deletes and the end of an edit go through handleMessage: it writes to the database,
 * recounts totals in doStatistic and calls initViews again. Opening a product runs three requests
 * in turn through inflateByJson before the detail screen is started. Checkout builds a SettleBean
 * on the application object; which screen opens next depends on the login state.
 */
package eltario.her;

import android.app.Dialog;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.her.bean.AmountBean;
import eltario.her.bean.SettleBean;
import eltario.her.db.DBHelper;
import eltario.her.db.ShoppingcartBean;
import eltario.her.ui.DialogSettleStyle;
import eltario.her.util.Const;
import eltario.her.util.JsonInflater;
import eltario.her.util.Tools;
import eltario.her.util.URLImageManager;

/**
 *         <p>
 *         此Activity界面为购物车界面。
 *         </p>
 */
public class ActShoppingcart extends ParentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, JsonInflater,
		DialogInterface.OnDismissListener {

	private TextView txtTitleView; // 标题显示的TextView对象
	private Button btnTitlebarRight; // 右上角的完成或者编辑按钮对象
	private RadioButton btnHome, btnTreasureSearch, btnShoppingcart,
			btnAccount, btnMore; // 底部导航栏按钮对象
	private TextView txtIcon; // 提示购物车中有多少件商品的TextView界面
	private LinearLayout layoutBody; // 产品展示界面的LinearLayout对象(ListView)
	private Button btnGo2Look, btnSettle; // 去逛下，去结算
	// 所要使用的XML列表布局文件
	private int list_size;
	/**
	 * Container inside viewBody that receives one inflated row per cart item.
	 */
	private LinearLayout listLayout;
	/**
	 * These per-row arrays run parallel to vecShoppingcartBean: index i always holds the views for
	 * bean i. They are reallocated with list_size entries on every rebuild.
	 */
	private View cat_view[];
	private ImageView imgView[];
	private TextView txtName[];
	private TextView txtPrice[];
	private TextView txtGoodsColor[];
	private TextView txtGoodsSize[];
	private EditText edtPiece[]; 	// 购车车数量文本框对象
	private Button btnEdit[];
	private TextView txtAllAmount, txtAllFees; // 需要完成的变量
	private View viewBody; // 所要使用的XML文件对象
	private URLImageManager urlImgMag; 	// 图片管理对象

	private Handler handler; // 处理类默认构造函数，此Handler绑定当前线程的消息队列

	private Vector<ShoppingcartBean> vecShoppingcartBean; // 购物车信息对象
	/**
	 * Grows by one AmountBean for each ACT$SHOPPINGCART_AMOUNT message; nothing in this class
	 * clears it.
	 */
	private Vector<AmountBean> tmpAmount; // 每个列表对象的数据
	/**
	 * onClick keeps editable and edt_close opposite to each other. When edt_close is true, rows
	 * open the product detail, delete buttons are invisible and quantity fields cannot take focus.
	 */
	private boolean editable = false; 		// 标识当前是否可编辑
	private boolean edt_close = true;

	/**
	 * Both totals are recomputed from scratch by doStatistic.
	 */
	private int allAmount; // 所有商品的数量
	private double allFees; // 所有商品的价格

	private Dialog dialogShutdown; // 关闭时所显示的Dialog对话框对象
	private Button btnExitShutdown, btnCancelShutdown; // 退出应用程序的确定与取消的按钮

	private SoftApplication application; // 当前全局的应用程序对象

	private DBHelper dbHelper;

	public static final String FAST_USER_ID = "fastuserid";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication) getApplication();
		urlImgMag = application.getURLImageManager();

		dbHelper = new DBHelper(this, "shoppingcart");

		tmpAmount = new Vector<AmountBean>();

		// The cart must be loaded before initViews, which decides between the list and the empty
		// screen from vecShoppingcartBean.
		initShoppingcartBeans();

		// Must exist before initViews, which passes this handler to the image loader for rows
		// whose icon is not yet cached.
		handler = new Handler(this); // 绑定当前Handle给当前的线程

		initViews();
	}

	/**
	 * 初始化购物车里所有商品记录。
	 */
	private void initShoppingcartBeans() {
		// list_size is taken from the loaded vector because it sizes the row arrays built later;
		// the database is closed again right after the read.
		dbHelper.openReadableDatabase();
		vecShoppingcartBean = dbHelper.getAllShoppingcartBeans();
		list_size = vecShoppingcartBean.size();

		// 关闭数据库对象
		dbHelper.close();
	}

	/**
	 * 统计购物车里的所有商品
	 */
	private void doStatistic() {
		// 循环所有的商品信息，统计出所有的商品价格与数量
		allAmount = 0;
		// Totals are summed over the beans; for example, amounts 2 at 10.5 and 1 at 3.0 give
		// allAmount 3 and allFees 24.0. This writes into txtAllAmount and txtAllFees, so initViews
		// must have found them first. An empty cart shows the empty screen instead, and the badge
		// count is not updated in that case.
		allFees = 0.00;
		if (vecShoppingcartBean != null && vecShoppingcartBean.size() > 0) {
			int size = vecShoppingcartBean.size();
			for (int i = 0; i < size; i++) {
				ShoppingcartBean tmp = vecShoppingcartBean.get(i);
				allAmount += tmp.amount;
				allFees += tmp.amount * tmp.price;
			}
			txtAllAmount.setText(this.getString(R.string.accountOrderAmount,
					String.valueOf(allAmount), 1));
			txtAllFees.setText(Tools.formatePrice(allFees));

			// 使得需要显示出正确的数字
			application.setIsNeed2ShowShoppingNum(true, allAmount);
		} else {
			showShoppingcartEmpty();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Sent when the user leaves edit mode. The first doStatistic still sees the old amounts;
		// initViews at the end of this case runs it again after the beans are updated.
		case Const.ACT$SHOPPINGCART_REFRESH_AMOUNT:
			// 编辑按钮所执行的事件
			// 需要更新该字段的内容，另外还要保存到SQLite数据库中
			// 先进行统计
			doStatistic();

			for (int i = 0; i < vecShoppingcartBean.size(); i++) {
				int tmpCount;
				// Reads the typed quantity from row i, which matches bean i. A blank or
				// non-numeric field parses to 0, and only a result of 0 is replaced by 1. For
				// example, "" becomes 1, "0" becomes 1 and "3" stays 3.
				try {
					tmpCount = Integer.parseInt(edtPiece[i].getText()
							.toString());
				} catch (NumberFormatException e) {
					// 输入为空或不是数字时按1件处理
					tmpCount = 0;
				}
				if (tmpCount == 0) {
					tmpCount = 1;
				}
				ShoppingcartBean bean = vecShoppingcartBean.elementAt(i);
				// 需要把最终引用值传递至bean对象中
				bean.amount = tmpCount;
				// Each bean is written separately, so the database is opened and closed once per
				// row.
				upgradeShoppingcartBean(bean);
			}

			// 重新统计购物车的内容
			Tools.countShoppingcartNum(this, application);

			// 当前调用initViews();方法即可
			initViews();
			break;
		// msg.obj must print as a plain integer; anything else makes parseInt throw.
		case Const.ACT$SHOPPINGCART_AMOUNT:
			AmountBean abean = new AmountBean();
			abean.amount = Integer.parseInt(msg.obj.toString());
			tmpAmount.add(abean);
			break;
		// The delete listener has already cleared layoutBody. The bean is removed by equality from
		// the vector, and list_size is refreshed so that initViews allocates arrays of the new
		// size. Only after that is the row deleted from the database.
		case Const.ACT$SHOPPINGCART_DELETE:
			// 点击删除所触发的事件
			ShoppingcartBean bean = (ShoppingcartBean) msg.obj;
			// 删除ShoppingcartBean对象
			vecShoppingcartBean.removeElement(bean);
			list_size = vecShoppingcartBean.size();

			doStatistic();

			// 同时还要把记录从数据库中删除
			deleteShoppingcartBean(bean);

			// 重新统计购物车的内容
			Tools.countShoppingcartNum(this, application);

			// 当前调用initViews();方法完成
			initViews();
			break;
		// Sent by inflateByJson once the detail, image and comment JSON strings are all stored.
		// The three strings and the selected goods are handed to the detail screen as extras.
		case Const.ACT$SHOPPINGCART_LOAD_DETAIL:
			// 初步对获取的数据进行传递
			Intent intent = new Intent(this, ActTreasureDetail.class);
			intent.putExtra("jsonDetail", jsonDetail);
			intent.putExtra("jsonImage", jsonImage);
			intent.putExtra("jsonComment", jsonComment);

			intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
			intent.putExtra("goods_id", goodsIDSelected);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		// If the user is not logged in, a DialogSettleStyle is shown and given this handler. If
		// the user is logged in, a SettleBean is built with the account's user ID and the settle
		// screen opens directly.
		case Const.ACT$SHOPPING_SETTLE_STYLE_LOGIN:
			// 到账号中去验证是否已经登陆了
			if (!application.isLogin()) {
				DialogSettleStyle diaSS = new DialogSettleStyle(this,
						R.style.myDialogStyle, handler);
				diaSS.show();
			} else {
				// 直接生成SettleBean对象
				SettleBean settleBean = SettleBean.initByShoppingcartBeans(
						application.getAccountBean().userID,
						vecShoppingcartBean);
				application.setSettleBean(settleBean);

				// 直接跳到结算页面
				Intent settleIntent = new Intent(this,
						ActShoppingcartSettle.class);
				settleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				settleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(settleIntent);
				overridePendingTransition(0, 0);
			}
			break;
		// Builds a SettleBean without a user and sets the need-to-settle flag on the application,
		// then opens the account screen.
		case Const.ACT$SHOPPING_SETTLE_STYLE_LOGIN_BY_DIALOG:
			// 快速结算
			// *设置到全局应用程序中
			SettleBean fastSettleBean = SettleBean
					.initByShoppingcartBeans(vecShoppingcartBean);
			application.setSettleBean(fastSettleBean);
			// *然后设置一个属性，让账号登陆后直接跳转到SettleBox中
			application.setNeed2Settle(true);
			// *最后跳转到登陆界面中
			Intent loginIntent = new Intent(this, ActAccount.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(loginIntent);
			overridePendingTransition(0, 0);
			break;
		// msg.obj is the ImageView to refresh, and its tag carries the icon URL. String.valueOf on
		// a null tag yields "null", which has length 4, so the length check skips untagged views.
		case Const.REFRESH_NETWORK_IMG:
			ImageView imgView = (ImageView) msg.obj;
			String tagStr = String.valueOf(imgView.getTag());
			if (tagStr != null && tagStr.length() > 4) {
				Bitmap bitmap = urlImgMag.isUrlLoaded(tagStr, true);
				imgView.setImageBitmap(bitmap);
			}
			break;
		// Settles with -1L as the user ID and opens the settle screen directly.
		case Const.ACT$TREASURE_BUY_WITOUTLOGIN:
			// 去结算按钮所产生的事件需要在此完成
			SettleBean settleBean = SettleBean.initByShoppingcartBeans(-1L,
					vecShoppingcartBean);
			application.setSettleBean(settleBean);

			// 直接跳到结算页面
			Intent settleIntent = new Intent(this, ActShoppingcartSettle.class);
			settleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			settleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settleIntent);
			overridePendingTransition(0, 0);
			break;
		}
		// Every message, including the ones handled above, is also passed to the parent's
		// handleMessage, and its result is returned.
		return super.handleMessage(msg);
	}

	/**
	 * 初始化Activity里的所有的View界面
	 */
	private void initViews() {
		// 初始化标题栏
		initTitlebar();
		// 初始化底部导航栏
		initActionBar();

		// 获取LinearLayout对象
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		// initList$ButtonView only adds views, so layoutBody must already be empty. The edit
		// toggle and the delete listener both clear it before a rebuild starts.
		if (vecShoppingcartBean != null && vecShoppingcartBean.size() > 0) {
			viewBody = this.getLayoutInflater().inflate(
					R.layout.listview_detail, null);

			// 初始化购物车列表项界面
			initList$ButtonView();

			// 对所有的价格进行处理
			txtAllAmount = (TextView) viewBody
					.findViewById(R.id.statisticAllAmount);
			// These texts first show the previous totals; the doStatistic call below overwrites
			// them with fresh values.
			txtAllAmount.setText(this.getString(R.string.accountOrderAmount,
					String.valueOf(allAmount), 1));
			txtAllFees = (TextView) viewBody
					.findViewById(R.id.statisticAllFees);
			txtAllFees.setText(Tools.formatePrice(allFees));

			// 需要先把TextView显示完成之后，再去处理统计
			doStatistic();
		} else {
			// 购物车内容为空界面处理
			showShoppingcartEmpty();
		}

	}

	/**
	 * 产品列表所加载的所有内容
	 */
	private void initList$ButtonView() {
		
		// 设置LinearLayout.LayoutParams相关属性
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		// Each call inflates a new viewBody, so the views from an earlier rebuild are never
		// reused.
		listLayout = (LinearLayout) viewBody.findViewById(R.id.lvDetail);

		// list_size must equal vecShoppingcartBean.size(), or the index-based lookups below fail.
		cat_view = new View[list_size];
		imgView = new ImageView[list_size];
		txtName = new TextView[list_size];
		txtPrice = new TextView[list_size];
		txtGoodsColor = new TextView[list_size];
		txtGoodsSize = new TextView[list_size];
		edtPiece = new EditText[list_size];
		btnEdit = new Button[list_size];

		for (int i = 0; i < list_size; i++) {
			// The loop index is copied into a final local so the click listeners can capture it.
			final int num = i;
			cat_view[i] = this.getLayoutInflater().inflate(
					R.layout.shoppingcart_item, null);	
			// Rows can be tapped to open a product only outside edit mode.
			if (edt_close) {
				cat_view[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 点击之后跳转到此商品的详细信息页
						go2Detail(num);
					}
				});
			}
			// 获取此控件对应的ImageView
			imgView[i] = (ImageView) cat_view[i].findViewById(R.id.shopping_img);
			txtName[i] = (TextView) cat_view[i]
					.findViewById(R.id.shoppingcartName);
			txtPrice[i] = (TextView) cat_view[i]
					.findViewById(R.id.shoppingcartPrice);
			txtGoodsColor[i] = (TextView) cat_view[i]
					.findViewById(R.id.goods_color);
			txtGoodsSize[i] = (TextView) cat_view[i]
					.findViewById(R.id.goods_size);

			edtPiece[i] = (EditText) cat_view[i]
					.findViewById(R.id.shoppingcartPiece);
			edtPiece[i].setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.edt_box_normal, R.drawable.edt_box_selected,
					R.drawable.edt_box_selected, -1));
			
			btnEdit[i] = (Button) cat_view[i]
					.findViewById(R.id.shoppingcartEdit);
			btnEdit[i].setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_modify_normal, R.drawable.btn_modify_selected, 
					R.drawable.btn_modify_selected, -1));
			// The bean is looked up by index when the button is clicked, not when it is built. The
			// body is cleared first so the rebuild after the delete message starts empty.
			btnEdit[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 执行删除操作
					layoutBody.removeAllViews();
					Message msg = new Message();
					msg.obj = vecShoppingcartBean.elementAt(num);
					msg.what = Const.ACT$SHOPPINGCART_DELETE;
					handler.sendMessage(msg);
				}
			});

			// In edit mode the title button, which initTitlebar has just reset, is relabelled as
			// the finish button. This happens once per row.
			if (!edt_close) {
				// 编辑状态下显示删除按钮
				btnTitlebarRight.setText("完成");
				btnEdit[i].setVisibility(View.VISIBLE);
			} else {
				// 非编辑状态下隐藏删除按钮
				btnEdit[i].setVisibility(View.INVISIBLE);
			}

			String iconUrl = vecShoppingcartBean.elementAt(i).goodsIconUrl;
			// A cached bitmap is shown at once. Otherwise a placeholder is shown, and the loader
			// is given the view, this handler and this activity.
			Bitmap bitmap = urlImgMag.isUrlLoaded(iconUrl, true);
			if (bitmap == null) {
				imgView[i].setImageResource(R.drawable.default_preview);
				urlImgMag.loadImg(iconUrl, imgView[i], handler, this);
			} else {
				imgView[i].setImageBitmap(bitmap);
			}

			txtName[i].setText(vecShoppingcartBean.elementAt(i).goodsName);
			// 取得单价
			txtPrice[i].setText(this.getString(R.string.baigw_price,
					Tools.formatePrice(vecShoppingcartBean.elementAt(i).price), 
					1));

			// 需要把baigw_price尾部的部分设置颜色为红色
			String tmpPrice = txtPrice[i].getText().toString();
			// Colours everything after the full-width colon red. For example, in "Price：9.90" the
			// colon sits at index 5, so the span covers indexes 6 to 10, which is "9.90". With no
			// colon, indexOf returns -1 and the whole text turns red.
			int priIdx = tmpPrice.indexOf("：");
			SpannableStringBuilder priSp = new SpannableStringBuilder(tmpPrice);
			priSp.setSpan(new ForegroundColorSpan(Color.RED), priIdx + 1,
					tmpPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			// 已经完成对字体颜色的处理
			txtPrice[i].setText(priSp);

			// Color and size are optional; a null value hides the label rather than leaving it
			// blank.
			if (vecShoppingcartBean.elementAt(i).goods_color != null) {
				txtGoodsColor[i].setText(this.getString(R.string.color)
						+ vecShoppingcartBean.elementAt(i).goods_color);
			}else{
				txtGoodsColor[i].setVisibility(View.GONE);
			}

			if (vecShoppingcartBean.elementAt(i).goods_size != null) {
				txtGoodsSize[i].setText(this.getString(R.string.size)
						+ vecShoppingcartBean.elementAt(i).goods_size);
			}else{
				txtGoodsSize[i].setVisibility(View.GONE);
			}

			edtPiece[i]
					.setText(String.valueOf(vecShoppingcartBean.elementAt(i).amount));
			// Quantities can receive focus, and so can be typed, only in edit mode.
			edtPiece[i].setFocusable(editable);
			listLayout.addView(cat_view[i]);
		}


		// The settle button lives in the freshly inflated viewBody, so its listener is attached
		// again on every rebuild.
		btnSettle = (Button) viewBody.findViewById(R.id.myButton);
		btnSettle.setOnClickListener(this);

		btnSettle.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected, 
				R.drawable.btn_selected, -1));

		layoutBody.addView(viewBody, layParams);

		layoutBody.setPadding(0, 0, 0, 0);
	}

	/**
	 * 初始化顶部标题栏<br>
	 * 类中的成员变量<br>
	 * TextView txtTitleView<br>
	 * Button btnTitlebarRight
	 */
	private void initTitlebar() {
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.shoppingcart);

		// 初始化titlebar右边按钮的相关属性
		btnTitlebarRight = (Button) findViewById(R.id.titlebarBtnRight);
		btnTitlebarRight.setVisibility(View.VISIBLE);
		btnTitlebarRight.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_modify_normal, R.drawable.btn_modify_selected,
				R.drawable.btn_modify_selected, -1));
		// The label is reset to the edit label on every rebuild; initList$ButtonView changes it
		// when edit mode is on.
		btnTitlebarRight.setText("编辑");
		btnTitlebarRight.setOnClickListener(this);

		// 判断，如果当前shoppingcart为空，则右上角Button不可用
		if (vecShoppingcartBean == null || vecShoppingcartBean.size() == 0) {
			btnTitlebarRight.setEnabled(false);
		}
	}

	/**
	 * 初始化底部导航栏所显示的内容。<br>
	 * 类中的成员变量<br>
	 * RadioButton btnHome,btnTreasureSearch,btnShoppingcart,btnAccount,btnMore
	 */
	private void initActionBar() {
		btnHome = (RadioButton) findViewById(R.id.barBtnHome);
		btnHome.setOnClickListener(this);
		btnTreasureSearch = (RadioButton) findViewById(R.id.barBtnSearch);
		btnTreasureSearch.setOnClickListener(this);
		btnShoppingcart = (RadioButton) findViewById(R.id.barBtnShoppingCart);
		btnShoppingcart.setOnClickListener(this);
		// 选中购物车
		btnShoppingcart.setChecked(true);
		btnAccount = (RadioButton) findViewById(R.id.barBtnAccount);
		btnAccount.setOnClickListener(this);
		btnMore = (RadioButton) findViewById(R.id.barBtnMore);
		btnMore.setOnClickListener(this);

		txtIcon = (TextView) findViewById(R.id.txtIcon);
		// The badge count comes from the application, which doStatistic updates whenever the cart
		// is not empty.
		if (application.getIsNeed2ShowShoppingNum()) {
			txtIcon.setVisibility(View.VISIBLE);
			txtIcon.setText(String.valueOf(application
					.getIsNeed2ShowShoppingNumCount()));
		} else {
			txtIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 用来显示购物车是空的要执行的方法
	 */
	private void showShoppingcartEmpty() {
		// 需要把所有view对象remove
		layoutBody.removeAllViews();

		// 设置显示的图片
		layoutBody.setOrientation(LinearLayout.VERTICAL);

		// Builds the empty-cart screen in code: a centred image, then a 200 by 60 button with a
		// top margin of 30, both in pixels.
		ImageView imgEmpty = new ImageView(this);
		imgEmpty.setScaleType(ImageView.ScaleType.CENTER);
		imgEmpty.setImageResource(R.drawable.shoppingcart_empty);

		// 把标题栏右边的按钮隐藏
		btnTitlebarRight.setVisibility(View.GONE);

		// 创建去逛下按钮及其相应的事件
		btnGo2Look = new Button(this);
		btnGo2Look.setText(R.string.go2look);
		btnGo2Look.setTextColor(Color.BLACK);
		btnGo2Look.setTextSize(Const.BUTTON_TEXT_SIZE);
		btnGo2Look.setOnClickListener(this);
		btnGo2Look.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected, 
				R.drawable.btn_selected, R.drawable.btn_normal));
		btnGo2Look.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				200, 60);
		layParams.topMargin = 30;
		LinearLayout.LayoutParams layParamsEmpty = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layParamsEmpty.topMargin = 20;
		layParams.gravity = Gravity.CENTER;
		btnGo2Look.setLayoutParams(layParams);
		
		layoutBody.addView(imgEmpty, layParamsEmpty);
		layoutBody.addView(btnGo2Look);
	}

	/**
	 * 更新所有记录项
	 * 
	 * @param bean
	 */
	private void upgradeShoppingcartBean(ShoppingcartBean bean) {
		// Opens the writable database for this single update and closes it again straight away.
		dbHelper.openWritableDatabase();
		dbHelper.upgradeShoppingcartBean(bean);

		dbHelper.close();
	}

	/**
	 * 删除记录项
	 * 
	 * @param bean
	 */
	private void deleteShoppingcartBean(ShoppingcartBean bean) {
		// Opens the writable database for this single delete and closes it again straight away.
		dbHelper.openWritableDatabase();
		dbHelper.deleteShoppingcartBean(bean);

		dbHelper.close();
	}

	@Override
	public void onClick(View v) {
		// 点击去结算按钮之后触发的事件
		if (v == btnSettle) {
			// 需要判断是否登陆了
			handler.sendEmptyMessage(Const.ACT$SHOPPING_SETTLE_STYLE_LOGIN);
		} else if (v == btnGo2Look) {
			// 点击去逛下按钮所触发的事件
			Intent intent = new Intent(this, ActHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnExitShutdown) {
			// The global exit flag is the same one onResume checks, so this activity finishes if
			// it ever resumes.
			application.setIsExit(true);
			dialogShutdown.dismiss();
			finish();
		} else if (v == btnCancelShutdown) {
			dialogShutdown.dismiss();
		} else if (v == btnTitlebarRight) {
			// 执行编辑或者完成编辑的方法

			// 如果是点击编辑时，首先隐藏键盘
			Tools.hideKeyboard(this);

			// Entering edit mode rebuilds the list with focusable quantity fields. Leaving it
			// clears the body and sends REFRESH_AMOUNT. The detached EditTexts are still held in
			// edtPiece, so the typed quantities can still be read.
			if (edt_close) {
				// 使其执行编辑操作
				editable = true;
				edt_close = false;

				layoutBody.removeAllViews();

				initViews();
			} else {
				// 使其执行完成操作
				editable = false;
				edt_close = true;

				layoutBody.removeAllViews();

				handler.sendEmptyMessage(Const.ACT$SHOPPINGCART_REFRESH_AMOUNT);
			}
		} else if (v == btnHome) {
			Intent intent = new Intent(this, ActHome.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnTreasureSearch) {
			Intent intent = new Intent(this, ActTreasureSearch.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnAccount) {
			Intent intent = new Intent(this, ActAccount.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			Intent intent = new Intent(this, ActMore.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * 根据点击以后跳转到相应的详细信息页<br>
	 * 商品的内容列表，实现点击后的处理
	 * 
	 * @param id
	 */
	private void go2Detail(int id) {
		// 先执行打开等待对话框的方法
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);
		// The selected icon URL and goods ID are stored in fields because inflateByJson and the
		// LOAD_DETAIL case read them later.
		this.goodsIconUrlSelected = vecShoppingcartBean.get(id).goodsIconUrl;
		this.goodsIDSelected = vecShoppingcartBean.get(id).goods_id;
		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		map.put("goodsid", String.valueOf(this.goodsIDSelected));

		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"), url);
		// Starts the first of three chained requests; inflateByJson receives its result under
		// ACT$SHOPPINGCART_LOAD_DETAIL.
		startURLDataThread(url, Const.ACT$SHOPPINGCART_LOAD_DETAIL);
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 先执行打开等待对话框的方法
		handler.sendEmptyMessage(Const.SHOW_LOADING_DIALOG);

		// Does the same work as go2Detail, using the clicked position as the cart index.
		this.goodsIconUrlSelected = vecShoppingcartBean.get(position).goodsIconUrl;
		this.goodsIDSelected = vecShoppingcartBean.get(position).goods_id;

		HashMap<String, String> map = application.getBaseShoppingUrlParams();
		map.put("goodsid", String.valueOf(this.goodsIDSelected));

		String url = Tools.getUrlSubfix(map);
		url = Tools.getUrl(Tools.getUrlShopping("goodsinfo.json"), url);
		startURLDataThread(url, Const.ACT$SHOPPINGCART_LOAD_DETAIL);
	}

	/** 以下为获取网络数据所需的属性 */
	private String jsonDetail, jsonImage, jsonComment; // 详细界面所需要的数据对象
	private String goodsIconUrlSelected; // 当前所选择的商品图标的Url地址
	private String goodsIDSelected; // 当前所选择的商品的ID号

	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		// type 0：服务器销了，1：解析出异常了 2：正常
		if (type == JsonInflater.TYPE_OK) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				// The request ID in what selects the stage: detail, then image, then comment. Each
				// successful stage stores its JSON and starts the next one.
				if (what == Const.ACT$SHOPPINGCART_LOAD_DETAIL) {
					// 需要检查一下goods_id号是真实的
					int code = obj.getInt("code");
					// A code of 1 means success. Any other code closes the loading dialog and
					// reports a server failure, ending the chain.
					if (code == 1) {
						// 此时，首先要做的是把所有的详细数据，图片数据，评论数据都读取完毕之后，
						// 再去跳转至详细界面
						jsonDetail = jsonStr;

						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid", String.valueOf(this.goodsIDSelected));

						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(
								Tools.getUrlShopping("goodsimage.json"), url);
						// The image request uses the same base parameters and goods ID as the
						// detail request.
						startURLDataThread(url, Const.ACT$TREASURE_IMAGE);
					} else {
						// 由于获取失败，则直接把等待对话框先关闭
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						// 执行提示查看网络的方法
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$TREASURE_IMAGE) {
					// 需要检查一下goods_id号是真实的
					int code = obj.getInt("code");
					// Success here saves the image JSON, and the comment request follows.
					if (code == 1) {
						// 保存图片数据，再去获取评论数据
						jsonImage = jsonStr;

						HashMap<String, String> map = application
								.getBaseShoppingUrlParams();
						map.put("goodsid", String.valueOf(this.goodsIDSelected));

						String url = Tools.getUrlSubfix(map);
						url = Tools.getUrl(
								Tools.getUrlShopping("goodscomment.json"), url);
						startURLDataThread(url, Const.ACT$GOODS_COMMENT);
					} else {
						// 由于获取失败，则直接把等待对话框先关闭
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						// 执行提示查看网络的方法
						handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
					}
				} else if (what == Const.ACT$GOODS_COMMENT) {
					// 通过704消息跳转至详细界面
					// 同时把所有的字符串传递过去
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					// 实现跳转至相应的详细页面
					jsonComment = jsonStr;
					Message msg = new Message();
					msg.what = Const.ACT$SHOPPINGCART_LOAD_DETAIL;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON or a missing code field lands here, and a server failure is
				// reported.
				handler.sendEmptyMessage(Const.FETCH_SERVER_FAIL);
			}
		} else if (type == JsonInflater.TYPE_NETWORK_ERROR) {
			// 此时出现服务器销了的情况(一般为服务器问题，或请求参数错误，或网址不正确)
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			// A network error closes the loading dialog and sends the no-network message.
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		} else if (type == JsonInflater.TYPE_SERVER_ERROR) {
			// 此时其为解析出异常了
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			Message msg = new Message();
			msg.what = Const.NETWORK_SERVERERROR;
			// arg1 carries the ID of the request that failed.
			msg.arg1 = what;
			handler.sendMessage(msg);
		}
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never goes to super: a new confirm dialog is built on each press and the key is
			// consumed by returning true. The dialog's buttons route through onClick.
			dialogShutdown = new Dialog(this, R.style.myDialogStyle);
			dialogShutdown.setContentView(R.layout.dialog_body_custom);
			dialogShutdown.setTitle(R.string.hint);
			// 获取对应标题的Text对象，颜色设为黑色
			TextView title = ((TextView) dialogShutdown
					.findViewById(android.R.id.title));
			title.setTextColor(Color.BLACK);

			// 获取TextView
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
		} else {
			// Search opens the search screen and is also passed on to the default key handling.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				Intent intent = new Intent(this, ActTreasureSearch.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The exit flag is set by the confirm dialog, so this activity finishes whenever it
		// resumes after an exit was chosen.
		if (application.getIsExit()) {
			finish();
		}
	}
}
