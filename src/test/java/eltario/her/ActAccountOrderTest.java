package eltario.her;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eltario.her.db.AccountBean;
import eltario.her.db.AddressBean;
import eltario.her.db.DBHelper;
import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ActAccountOrderTest {
	private ShopServer server;
	private SoftApplication app;

	@Before
	public void setUp() throws Exception {
		server = ShopRun.startShop();
		app = (SoftApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		ShopRun.settle();
		server.stop();
	}

	@Test
	public void twoPlacedOrdersAreListedNewestFirstAndOneOpensWithItsGoodsAndEachGoodsDetail() throws Exception {
		logIn();
		ActTreasureDetail detail = openGoods("106");
		choose(detail, "黄色");
		choose(detail, "M");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		choose(detail, "蓝色");
		choose(detail, "S");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		buy(detail);
		detail = openGoods("116");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		ActShoppingSuccess success = buy(detail);

		success.findViewById(R.id.btn_go2order).performClick();
		ShopRun.settle();
		ActAccountOrder orders = follow(success, ActAccountOrder.class);
		JSONArray lines = new JSONObject(orders.getIntent().getStringExtra("json")).getJSONArray("results");
		assertEquals(3, lines.length());
		String first = lines.getJSONObject(0).getString("orderid"), second = lines.getJSONObject(2).getString("orderid");
		String time = lines.getJSONObject(0).getString("ordertime");
		assertEquals("我的订单", text(orders, R.id.titlebarTitle));
		ListView list = (ListView) ((LinearLayout) orders.findViewById(R.id.layoutBody)).getChildAt(0);
		assertEquals(2, list.getCount());
		assertRow(list.getAdapter().getView(0, null, list), second, "￥129.00", "1");
		View row = list.getAdapter().getView(1, null, list);
		assertRow(row, first, "￥597.00", "3");
		assertEquals("下单时间：" + time, text(row, R.id.accountOrderTime));

		shadowOf(list).performItemClick(1);
		ActAccountOrderDetail order = follow(orders, ActAccountOrderDetail.class);
		assertEquals("订单详情", text(order, R.id.titlebarTitle));
		assertRow(order.findViewById(R.id.layoutBody), first, "￥597.00", "3");
		assertEquals("下单时间：" + time, text(order, R.id.accountOrderTime));
		assertEquals("收货人：王丽", text(order, R.id.accountOrderReceiver));
		assertEquals("联系电话：13800138000", text(order, R.id.accountOrderTel));
		assertEquals("收货地址：浙江省杭州市西湖区文三路1号", text(order, R.id.accountOrderAddress));
		LinearLayout goods = order.findViewById(R.id.order_list_layout);
		assertEquals(2, goods.getChildCount());
		assertGoods(goods.getChildAt(0), "共计：2件", "蓝色", "S"); // in the order's line order: the cart's, newest first
		assertGoods(goods.getChildAt(1), "共计：1件", "黄色", "M");

		goods.getChildAt(0).performClick();
		ShopRun.settle();
		Intent next = started(order, ActTreasureDetail.class);
		assertEquals("106", next.getStringExtra("goods_id"));
		assertEquals("http://client.api.ns.cn/img/g106_1.png", next.getStringExtra("goodsIconUrl"));
		assertEquals("碎花雪纺连衣裙", new JSONObject(next.getStringExtra("jsonDetail")).getJSONObject("results")
				.getString("name"));
		assertEquals("http://client.api.ns.cn/img/g106_1.png", new JSONObject(next.getStringExtra("jsonImage"))
				.getJSONArray("results").getJSONObject(0).getString("image"));
		assertEquals(3, new JSONObject(next.getStringExtra("jsonComment")).getJSONArray("results").length());
	}

	@Test
	public void aUserWithNoOrderSeesTheEmptyPictureAndGoesBackToShopping() throws Exception {
		get("ns/register.json?username=lily&pwd=lily123");
		ActAccount account = Robolectric.buildActivity(ActAccount.class).setup().get();
		ShopRun.settle();
		((EditText) account.findViewById(R.id.actAccountExtUsername)).setText("lily");
		((EditText) account.findViewById(R.id.actAccountExtPassword)).setText("lily123");
		account.findViewById(R.id.actAccountBtnLogin).performClick();
		ShopRun.settle();
		((LinearLayout) account.findViewById(R.id.list_account)).getChildAt(1).findViewById(R.id.btnLayout)
				.performClick();
		ShopRun.settle();
		ActAccountOrder orders = follow(account, ActAccountOrder.class);

		LinearLayout body = orders.findViewById(R.id.layoutBody);
		assertEquals(2, body.getChildCount());
		assertTrue(body.getChildAt(0) instanceof ImageView);
		Button go2look = (Button) body.getChildAt(1);
		assertEquals("继续逛逛", go2look.getText().toString());
		go2look.performClick();
		started(orders, ActHome.class);
	}

	private static void assertRow(View row, String id, String price, String count) {
		assertEquals("订单号：" + id, text(row, R.id.accountOrderID));
		assertEquals(price, text(row, R.id.accountOrderPriece));
		assertEquals("共" + count + "件", text(row, R.id.accountOrderAmount));
		assertEquals(count, text(row, R.id.txtNum));
	}

	private static void assertGoods(View row, String count, String colour, String size) {
		assertEquals("碎花雪纺连衣裙", text(row, R.id.accountOrderGoodsName));
		assertEquals(count, text(row, R.id.accountOrderDesc));
		assertEquals("单件：￥199.00元", text(row, R.id.accountOrderGoodsPrice));
		assertEquals("颜色：" + colour, text(row, R.id.goods_color));
		assertEquals("尺码：" + size, text(row, R.id.goods_size));
	}

	/** A registered user logged in with an address saved on the address screen. */
	private void logIn() throws Exception {
		AccountBean bean = new AccountBean();
		bean.name = "lily";
		bean.userID = new JSONObject(get("ns/register.json?username=lily&pwd=lily123")).getJSONObject("results")
				.getLong("userid");
		app.setAccountBean(bean);
		AddressBean address = new AddressBean();
		address.name = "王丽";
		address.tel = "13800138000";
		address.zipcode = "310000";
		address.province = "浙江省";
		address.city = "杭州市";
		address.region = "西湖区";
		address.address = "文三路1号";
		address.logTime = System.currentTimeMillis();
		address.user_id = bean.userID;
		DBHelper db = new DBHelper(app, AddressBean.TABLE);
		db.openWritableDatabase();
		db.addAddressBean(address, bean.userID);
		db.close();
	}

	/** From the added-to-cart hint: to the cart, settle and submit to the saved address. */
	private static ActShoppingSuccess buy(ActTreasureDetail detail) {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnGo2Settle).performClick();
		ActShoppingcart cart = follow(detail, ActShoppingcart.class);
		cart.findViewById(R.id.myButton).performClick();
		ShopRun.settle();
		ActShoppingcartSettle settle = follow(cart, ActShoppingcartSettle.class);
		settle.findViewById(R.id.btnDoSettle).performClick();
		ShopRun.settle();
		return follow(settle, ActShoppingSuccess.class);
	}

	private ActTreasureDetail openGoods(String id) throws Exception {
		Intent intent = new Intent(app, ActTreasureDetail.class);
		intent.putExtra("jsonDetail", get("ns/goodsinfo.json?goodsid=" + id));
		intent.putExtra("jsonImage", get("ns/goodsimage.json?goodsid=" + id));
		intent.putExtra("jsonComment", get("ns/goodscomment.json?goodsid=" + id));
		intent.putExtra("goodsIconUrl", "http://client.api.ns.cn/img/g" + id + "_1.png");
		intent.putExtra("goods_id", id);
		return Robolectric.buildActivity(ActTreasureDetail.class, intent).setup().get();
	}

	/** Taps the colour or size choice showing the text. */
	private static void choose(Activity activity, String choice) {
		List<View> found = new ArrayList<>();
		find(activity.findViewById(R.id.layoutBody), choice, found);
		for (View v : found)
			v.performClick();
	}

	private static void find(View view, String choice, List<View> found) {
		if (view.getId() == R.id.treasureDetailText && ((TextView) view).getText().toString().equals(choice))
			found.add((View) view.getParent());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), choice, found);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		T activity = Robolectric.buildActivity(type, started(from, type)).setup().get();
		ShopRun.settle();
		return activity;
	}

	private static Intent started(Activity from, Class<?> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String get(String path) throws Exception {
		try (InputStream in = URI.create("http://client.api.ns.cn/" + path).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
