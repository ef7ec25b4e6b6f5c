/*
 * Robolectric tests of the order list and order detail screens, reached after real purchases made
 * through the cart. The first test places two orders from goods detail screens, opens the list
 * from the success screen, and checks that each order row and the detail screen show the order id,
 * total, count and each goods line. The second test registers directly on the server, logs in
 * through the form, and checks the empty list. assertRow and assertGoods check the same fields in
 * both places, and buy runs the cart, settle and submit path from ShopRun.
 */
package eltario.her;

import static eltario.her.ShopRun.choose;
import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.get;
import static eltario.her.ShopRun.logIn;
import static eltario.her.ShopRun.logInAs;
import static eltario.her.ShopRun.menuEntry;
import static eltario.her.ShopRun.openCart;
import static eltario.her.ShopRun.openGoods;
import static eltario.her.ShopRun.saveAddress;
import static eltario.her.ShopRun.started;
import static eltario.her.ShopRun.submit;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActAccountOrderTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	@Test
	public void twoPlacedOrdersAreListedNewestFirstAndOneOpensWithItsGoodsAndEachGoodsDetail() throws Exception {
		saveAddress(logInAs("lily", "lily123")); // logged in, an address saved on the address screen
		ActTreasureDetail detail = openGoods("106");
		// 黄色 M is added once and 蓝色 S twice, so the first order holds two lines with three pieces
		// in all.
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
		// The list shows one row per order, not per line, so three lines give two rows.
		assertEquals(2, list.getCount());
		// The newer order comes first: one 116 at 129.00. The older one is three pieces at 199.00,
		// so 597.00.
		assertRow(list.getAdapter().getView(0, null, list), second, "￥129.00", "1");
		View row = list.getAdapter().getView(1, null, list);
		assertRow(row, first, "￥597.00", "3");
		assertEquals("下单时间：" + time, text(row, R.id.accountOrderTime));

		// Position 1 is the first order placed.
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
		// The goods line opens the detail screen with its icon, detail, pictures and comments
		// already fetched into extras.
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
		logIn(account, "lily", "lily123");
		// Entry 1 of the menu is the orders entry; settling lets its request finish before the
		// next activity is followed.
		menuEntry(account, 1).performClick();
		ShopRun.settle();
		ActAccountOrder orders = follow(account, ActAccountOrder.class);

		LinearLayout body = orders.findViewById(R.id.layoutBody);
		// With no orders, the body holds only the empty picture and the button back to shopping.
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
		// The count appears twice: in the amount text and as the bare number in txtNum.
		assertEquals(count, text(row, R.id.txtNum));
	}

	private static void assertGoods(View row, String count, String colour, String size) {
		assertEquals("碎花雪纺连衣裙", text(row, R.id.accountOrderGoodsName));
		assertEquals(count, text(row, R.id.accountOrderDesc));
		// Every goods line in these orders is the 106 dress at 199.00 a piece.
		assertEquals("单件：￥199.00元", text(row, R.id.accountOrderGoodsPrice));
		assertEquals("颜色：" + colour, text(row, R.id.goods_color));
		assertEquals("尺码：" + size, text(row, R.id.goods_size));
	}

	/** From the added-to-cart hint: to the cart, settle and submit to the saved address. */
	private static ActShoppingSuccess buy(ActTreasureDetail detail) {
		return submit(openCart(detail));
	}
}
