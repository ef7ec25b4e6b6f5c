/*
 * Robolectric tests for the shopping cart and checkout, driving screens through ShopRun helpers
 * against the rule's server and checking both the views and the stored cart rows and server-side
 * orders. One test edits amounts, opens rows and deletes them until the cart is empty. Two tests
 * place orders: one by a logged-in member with a saved address, one by a guest who enters the
 * address in a dialog. The last shows that submitting without an address only toasts. Each screen
 * is followed from the intent the one before it started, and settle is called after each action
 * whose result is checked.
 */
package eltario.her;

import static eltario.her.ShopRun.cartRows;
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
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Vector;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.her.db.ShoppingcartBean;

@RunWith(RobolectricTestRunner.class)
public class ActShoppingcartTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	@Test
	public void editChangesAmountsDeleteRemovesOneRowAndAnEmptyCartLeadsBackToShopping() throws Exception {
		ActTreasureDetail detail = openGoods("106");
		// Two different colour and size picks on goods 106 make two separate cart rows.
		choose(detail, "黄色");
		choose(detail, "M");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		choose(detail, "蓝色");
		choose(detail, "S");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		ActShoppingcart cart = openCart(detail);

		assertEquals(2, rows(cart).getChildCount());
		View row = rows(cart).getChildAt(0); // the newest first
		assertEquals("碎花雪纺连衣裙", text(row, R.id.shoppingcartName));
		// One piece per row at 199.00 each gives the 398.00 total for 2 pieces.
		assertEquals("单价：￥199.00", text(row, R.id.shoppingcartPrice));
		assertEquals("颜色：蓝色", text(row, R.id.goods_color));
		assertEquals("尺码：S", text(row, R.id.goods_size));
		assertEquals("1", text(row, R.id.shoppingcartPiece));
		// The per-row delete control stays invisible until the title bar's right button switches
		// the list into edit mode.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.shoppingcartEdit).getVisibility());
		assertTotals(cart, "共2件", "￥398.00");

		// The right title button toggles between edit and done; in edit mode the amount field
		// becomes focusable so it can be typed into.
		cart.findViewById(R.id.titlebarBtnRight).performClick();
		assertEquals("完成", text(cart, R.id.titlebarBtnRight));
		row = rows(cart).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.shoppingcartEdit).getVisibility());
		assertTrue(row.findViewById(R.id.shoppingcartPiece).isFocusable());
		((EditText) row.findViewById(R.id.shoppingcartPiece)).setText("3");
		// Pressing done saves the typed amount: 3 pieces plus 1 gives 4, and 4 × 199.00 = 796.00.
		// The badge shows 4 and the first stored row holds amount 3.
		cart.findViewById(R.id.titlebarBtnRight).performClick();
		ShopRun.settle();
		assertEquals("编辑", text(cart, R.id.titlebarBtnRight));
		assertEquals("3", text(rows(cart).getChildAt(0), R.id.shoppingcartPiece));
		assertTotals(cart, "共4件", "￥796.00");
		assertEquals("4", text(cart, R.id.txtIcon));
		assertEquals(3, cartRows().get(0).amount);

		// Outside edit mode, clicking a row opens the goods detail screen for goods 106 and passes
		// its detail JSON under jsonDetail.
		rows(cart).getChildAt(1).performClick();
		ShopRun.settle();
		Intent goods = started(cart, ActTreasureDetail.class);
		assertEquals("106", goods.getStringExtra("goods_id"));
		assertEquals("碎花雪纺连衣裙", new JSONObject(goods.getStringExtra("jsonDetail")).getJSONObject("results")
				.getString("name"));

		// In edit mode again, the first row's delete control removes the blue S row. The yellow M
		// row, product id 10604, is left both on screen and in storage.
		cart.findViewById(R.id.titlebarBtnRight).performClick();
		rows(cart).getChildAt(0).findViewById(R.id.shoppingcartEdit).performClick();
		ShopRun.settle();
		assertEquals(1, rows(cart).getChildCount());
		assertEquals("颜色：黄色", text(rows(cart).getChildAt(0), R.id.goods_color));
		assertTotals(cart, "共1件", "￥199.00");
		Vector<ShoppingcartBean> kept = cartRows();
		assertEquals(1, kept.size());
		assertEquals("10604", kept.get(0).product_id);

		// Deleting the last row replaces the list with an image and a go2look button and hides the
		// edit button; go2look opens the home screen.
		rows(cart).getChildAt(0).findViewById(R.id.shoppingcartEdit).performClick();
		ShopRun.settle();
		assertTrue(cartRows().isEmpty());
		LinearLayout body = cart.findViewById(R.id.layoutBody);
		assertEquals(2, body.getChildCount());
		assertTrue(body.getChildAt(0) instanceof ImageView);
		Button go2look = (Button) body.getChildAt(1);
		assertEquals(cart.getString(R.string.go2look), go2look.getText().toString());
		assertEquals(View.GONE, cart.findViewById(R.id.titlebarBtnRight).getVisibility());
		go2look.performClick();
		started(cart, ActHome.class);
	}

	@Test
	public void logInAndBuyPlacesTheOrderToTheSavedAddressAndALaterLoginOpensTheAccount() throws Exception {
		// The account is registered through the rule's server; the returned userid keys both the
		// saved address and the later order lookup.
		long userID = new JSONObject(get("ns/register.json?username=lily&pwd=lily123")).getJSONObject("results")
				.getLong("userid");
		saveAddress(userID); // saved earlier on the address screen
		ActTreasureDetail detail = openGoods("116");
		((EditText) detail.findViewById(R.id.goodsAmounts)).setText("2");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		ActShoppingcart cart = openCart(detail);

		// Checkout opens a dialog of ways to go on. member leads to the account screen, and
		// logging in there moves straight on to settle.
		cart.findViewById(R.id.myButton).performClick();
		ShopRun.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.member).performClick();
		ShopRun.settle();
		ActAccount account = follow(cart, ActAccount.class);
		logIn(account, "lily", "lily123");
		ActShoppingcartSettle settle = follow(account, ActShoppingcartSettle.class);

		// With a saved address the hint stays gone and the address block is filled from it, one
		// labelled line for each field.
		assertEquals(View.GONE, settle.findViewById(R.id.shoppingcartSettleHint).getVisibility());
		assertEquals("收货人：王丽\n邮编：310000\n电话：13800138000\n地址：浙江省杭州市西湖区文三路1号",
				text(settle, R.id.accountAddressName));
		assertEquals("2件", text(settle, R.id.orderFeeDetail1));
		assertEquals("￥258.00", text(settle, R.id.totalPay1));
		// A delivery option and a message are set before submitting. The server's order list then
		// holds one order with count 2, total 258.00 and the saved street, and the stored cart is
		// emptied.
		settle.findViewById(R.id.radioWE1).performClick();
		((EditText) settle.findViewById(R.id.edt_msg)).setText("请放门卫");
		settle.findViewById(R.id.btnDoSettle).performClick();
		ShopRun.settle();

		ActShoppingSuccess success = follow(settle, ActShoppingSuccess.class);
		JSONObject line = new JSONObject(get("ns/myorder.json?userid=" + userID)).getJSONArray("results")
				.getJSONObject(0);
		assertEquals("订单号：" + line.getString("orderid"), text(success, R.id.order_id));
		assertEquals("订单金额：￥258.00", text(success, R.id.order_price));
		assertEquals(2, line.getInt("count"));
		assertEquals(258.0, line.getDouble("allprice"), 0.001);
		assertEquals("浙江省杭州市西湖区文三路1号", line.getString("address"));
		assertTrue(cartRows().isEmpty());

		// The orders button passes the order list as JSON; its first order id is the one just
		// placed.
		success.findViewById(R.id.btn_go2order).performClick();
		ShopRun.settle();
		Intent orders = started(success, ActAccountOrder.class);
		assertEquals(line.getString("orderid"), new JSONObject(orders.getStringExtra("json")).getJSONArray("results")
				.getJSONObject(0).getString("orderid"));

		// later: log out and in again on the account screen
		account = Robolectric.buildActivity(ActAccount.class).setup().get();
		// Logging in from the account screen's own menu starts no other screen and shows the user
		// name, unlike the login reached from checkout.
		ShopRun.settle();
		menuEntry(account, 4).performClick();
		logIn(account, "lily", "lily123");
		assertNull(shadowOf(account).getNextStartedActivity());
		assertEquals("lily", text(account, R.id.user_name));
	}

	@Test
	public void aGuestEntersTheAddressInTheDialogAndPlacesTheOrder() throws Exception {
		ActTreasureDetail detail = openGoods("113");
		choose(detail, "红色");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		ActShoppingcart cart = openCart(detail);

		cart.findViewById(R.id.myButton).performClick();
		ShopRun.settle();
		Dialog ways = ShadowDialog.getLatestDialog();
		// back2car only closes the choice dialog and starts nothing; buydirect then goes to settle
		// as a guest, who is toasted to choose an address.
		ways.findViewById(R.id.back2car).performClick();
		assertFalse(ways.isShowing());
		assertNull(shadowOf(cart).getNextStartedActivity());
		cart.findViewById(R.id.myButton).performClick();
		ShopRun.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.buydirect).performClick();
		ShopRun.settle();
		ActShoppingcartSettle settle = follow(cart, ActShoppingcartSettle.class);
		assertEquals(settle.getString(R.string.pleaseChoiceAddress), ShadowToast.getTextOfLatestToast());

		// Tapping the address area opens the edit dialog. Save checks the name, then the phone,
		// then the street, toasts the first failure and keeps the dialog open; a seven-digit phone
		// is refused and an eleven-digit one passes.
		settle.findViewById(R.id.shoppingcartSettleAddress).performClick();
		ShopRun.settle();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(edit.isShowing());
		edit.findViewById(R.id.accountAddressSave).performClick();
		assertEquals("收件人不能为空", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.accountAddressName, "王丽");
		type(edit, R.id.accountAddressTel, "1380013");
		edit.findViewById(R.id.accountAddressSave).performClick();
		assertEquals("电话号码有误", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.accountAddressTel, "13800138000");
		edit.findViewById(R.id.accountAddressSave).performClick();
		assertEquals("请输入街道信息", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		// Province, city and district are picked in that order because each spinner's list depends
		// on the one before it.
		pick(edit, R.id.spinnerProvice, "浙江省");
		pick(edit, R.id.spinnerCity, "杭州市");
		pick(edit, R.id.spinnerRegin, "西湖区");
		type(edit, R.id.zipcodeEit, "310000");
		type(edit, R.id.edtStreat, "文三路1号");
		edit.findViewById(R.id.accountAddressSave).performClick();
		ShopRun.settle();
		assertFalse(edit.isShowing());
		assertEquals("收货人：王丽\n邮编：310000\n电话：13800138000\n地址：浙江省杭州市西湖区文三路1号",
				text(settle, R.id.accountAddressName));
		assertEquals("1件", text(settle, R.id.orderFeeDetail1));

		// A guest order gets a twelve-digit number, 459.00 is the price of one piece of goods 113,
		// and the orders button is gone for a guest.
		settle.findViewById(R.id.btnDoSettle).performClick();
		ShopRun.settle();
		ActShoppingSuccess success = follow(settle, ActShoppingSuccess.class);
		assertTrue(text(success, R.id.order_id).matches("订单号：\\d{12}"));
		assertEquals("订单金额：￥459.00", text(success, R.id.order_price));
		assertEquals(View.GONE, success.findViewById(R.id.btn_go2order).getVisibility());
		assertTrue(cartRows().isEmpty());
		success.findViewById(R.id.btn_go2look).performClick();
		started(success, ActHome.class);
	}

	@Test
	public void withoutAnAddressSubmittingOnlyAsksForOne() throws Exception {
		// Logged in before checkout, the user goes straight from the cart to settle, where the
		// no-address hint is visible.
		long userID = logInAs("lily", "lily123");
		ActTreasureDetail detail = openGoods("113");
		choose(detail, "黑色");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		ActShoppingcart cart = openCart(detail);
		cart.findViewById(R.id.myButton).performClick();
		ShopRun.settle();
		ActShoppingcartSettle settle = follow(cart, ActShoppingcartSettle.class);
		assertEquals(View.VISIBLE, settle.findViewById(R.id.shoppingcartSettleHint).getVisibility());

		// Counting toasts proves the submit shows exactly one; no screen starts, no order reaches
		// the server and the cart row is kept.
		int toasts = ShadowToast.shownToastCount();
		settle.findViewById(R.id.btnDoSettle).performClick();
		ShopRun.settle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(settle.getString(R.string.pleaseChoiceAddress), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settle).getNextStartedActivity());
		assertEquals(0, new JSONObject(get("ns/myorder.json?userid=" + userID)).getJSONArray("results").length());
		assertEquals(1, cartRows().size());
	}

	/** Selects the entry in the address dialog's spinner; the next spinner then lists its places. */
	private static void pick(Dialog dialog, int id, String place) {
		Spinner spinner = dialog.findViewById(id);
		// If no entry matches, the selection stays as it was and the check after settling fails.
		for (int i = 0; i < spinner.getCount(); i++)
			if (place.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		ShopRun.settle();
		assertEquals(place, spinner.getSelectedItem());
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static LinearLayout rows(ActShoppingcart cart) {
		// Cart rows are the children of the LinearLayout with id lvDetail, in display order with
		// the newest first.
		return cart.findViewById(R.id.lvDetail);
	}

	private static void assertTotals(ActShoppingcart cart, String amount, String fees) {
		// Both labels are formatted texts, such as 共2件 for the piece count and ￥398.00 for the
		// fees.
		assertEquals(amount, text(cart, R.id.statisticAllAmount));
		assertEquals(fees, text(cart, R.id.statisticAllFees));
	}
}
