/*
 * Robolectric tests of the favourites screen. Goods collected on their detail screens are listed
 * newest first with their chosen colour and size, and each row opens a dialog to view the goods,
 * move it to the cart or delete it. setUp logs in and saves an address so the cart path can submit
 * an order. collect opens a goods detail through ShopRun.openGoods, picks the given options and
 * taps collect. choose taps a row and clicks the dialog item with the matching text.
 */
package eltario.her;

import static eltario.her.ShopRun.cartRows;
import static eltario.her.ShopRun.click;
import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.list;
import static eltario.her.ShopRun.logInAs;
import static eltario.her.ShopRun.openFromTheAccountMenu;
import static eltario.her.ShopRun.openGoods;
import static eltario.her.ShopRun.saveAddress;
import static eltario.her.ShopRun.submit;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.her.db.CollectionBean;
import eltario.her.db.ShoppingcartBean;

@RunWith(RobolectricTestRunner.class)
public class ActAccountCollectionTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	@Before
	public void setUp() throws Exception {
		// registered at the stand-in; the account set as the app does after a login; an address saved
		saveAddress(logInAs("lily", "123456"));
	}

	@Test
	public void goodsCollectedOnTheDetailAreListedNewestFirstWithTheirChoices() throws Exception {
		// 106 is collected with a colour and a size, 113 with a colour only, so the two rows show
		// both layouts.
		collect("106", "黄色", "M");
		collect("113", "红色");
		ActAccountCollection favourites = openFromTheAccountMenu(0, ActAccountCollection.class);
		assertEquals("我的收藏", text(favourites.findViewById(R.id.titlebarTitle)));

		ListView list = list(favourites);
		assertEquals(2, list.getChildCount());
		// Row 0 is 113, the later one collected.
		View bag = list.getChildAt(0);
		assertEquals("真皮单肩包", text(bag.findViewById(R.id.goodsName)));
		assertEquals("￥459.00", text(bag.findViewById(R.id.goodsPrice)));
		assertEquals("颜色：红色", text(bag.findViewById(R.id.collection_color)));
		// Without a chosen size the size line is hidden rather than left empty.
		assertEquals(View.GONE, bag.findViewById(R.id.collection_size).getVisibility());
		// The preview's tag holds the goods' first picture URL.
		assertEquals("http://client.api.ns.cn/img/g113_1.png", bag.findViewById(R.id.goodsPreview).getTag());
		View dress = list.getChildAt(1);
		assertEquals("碎花雪纺连衣裙", text(dress.findViewById(R.id.goodsName)));
		assertEquals("颜色：黄色", text(dress.findViewById(R.id.collection_color)));
		assertEquals("尺码：M", text(dress.findViewById(R.id.collection_size)));
		// The collect time is shown as yyyy-MM-dd HH:mm:ss after its label.
		assertTrue(text(dress.findViewById(R.id.goodsLogtime)).matches("收藏时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void viewingOneAsksItsInfoPicturesAndCommentsThenOpensTheDetail() throws Exception {
		collect("106", "黄色", "M");
		ActAccountCollection favourites = openFromTheAccountMenu(0, ActAccountCollection.class);
		choose(favourites, 0, "查看商品详情");
		// The detail opens with its pictures and comments already fetched and passed as extras,
		// and the test then builds the detail screen from that intent.
		Intent opened = shadowOf(favourites).getNextStartedActivity();
		assertEquals(ActTreasureDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals("106", opened.getStringExtra("goods_id"));
		assertTrue(opened.getStringExtra("jsonImage").contains("g106_3.png"));
		assertTrue(opened.getStringExtra("jsonComment").contains("阿紫"));
		ActTreasureDetail detail = Robolectric.buildActivity(ActTreasureDetail.class, opened).setup().get();
		assertEquals("碎花雪纺连衣裙", text(detail.findViewById(R.id.goodsName)));
	}

	@Test
	public void movingOneToTheCartAddsItTheBadgeCountsItAndItIsOrdered() throws Exception {
		collect("106", "黄色", "M");
		ActAccountCollection favourites = openFromTheAccountMenu(0, ActAccountCollection.class);
		// The cart badge is hidden while the cart is empty.
		assertEquals(View.GONE, favourites.findViewById(R.id.txtIcon).getVisibility());
		choose(favourites, 0, "移入购物车");
		assertEquals("已经成功加入购物车！", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(favourites.findViewById(R.id.txtIcon)));
		// Moving the same goods again raises the amount of the one cart row instead of adding a
		// second row, as the cart read below shows.
		choose(favourites, 0, "移入购物车");
		assertEquals("2", text(favourites.findViewById(R.id.txtIcon)));

		Vector<ShoppingcartBean> cart = cartRows();
		assertEquals(1, cart.size());
		assertEquals("106", cart.get(0).product_id);
		assertEquals("碎花雪纺连衣裙", cart.get(0).goodsName);
		assertEquals(2, cart.get(0).amount);
		// Moving to the cart keeps the favourite in the list.
		assertEquals(1, list(favourites).getChildCount());

		// the bottom bar's cart: settle and submit to the saved address; the order is listed
		click(favourites, R.id.barBtnShoppingCart);
		ActShoppingSuccess success = submit(follow(favourites, ActShoppingcart.class));
		// Two pieces at 199.00 each come to 398.00.
		assertEquals("订单金额：￥398.00", text(success, R.id.order_price));
		click(success, R.id.btn_go2order);
		JSONObject line = new JSONObject(follow(success, ActAccountOrder.class).getIntent().getStringExtra("json"))
				.getJSONArray("results").getJSONObject(0);
		assertEquals("碎花雪纺连衣裙", line.getString("goodsname"));
		assertEquals(2, line.getInt("count"));
	}

	@Test
	public void aFavouriteDeletedInALaterRunOfTheAppStaysGone() throws Exception {
		collect("106", "黄色", "M");
		collect("116");
		// CollectionBean.user_id is a static field, so resetting it stands for the application
		// starting again without any collect in that run.
		CollectionBean.user_id = 0; // a later run of the app: nothing collected yet in it
		ActAccountCollection favourites = openFromTheAccountMenu(0, ActAccountCollection.class);
		choose(favourites, 0, "从收藏夹中删除");
		assertEquals(1, list(favourites).getChildCount());
		View dress = list(favourites).getChildAt(0); // the deleted one's row, without colour and size, reused
		assertEquals("碎花雪纺连衣裙", text(dress.findViewById(R.id.goodsName)));
		assertEquals(View.VISIBLE, dress.findViewById(R.id.collection_color).getVisibility());
		assertEquals(View.VISIBLE, dress.findViewById(R.id.collection_size).getVisibility());
		choose(favourites, 0, "从收藏夹中删除");
		// After the last deletion the list helper finds no list.
		assertNull(list(favourites));

		// none comes back: the favourites show the empty picture and a way back to shopping
		ActAccountCollection again = openFromTheAccountMenu(0, ActAccountCollection.class);
		LinearLayout body = again.findViewById(R.id.layoutBody);
		// The empty favourites body holds exactly a picture and a button.
		assertEquals(2, body.getChildCount());
		assertTrue(body.getChildAt(0) instanceof ImageView);
		Button go2look = (Button) body.getChildAt(1);
		assertEquals("继续逛逛", text(go2look));
		go2look.performClick();
		assertEquals(ActHome.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** Collects the goods on its detail screen, opened with the extras the app gives it, after choosing. */
	private void collect(String id, String... choices) throws Exception {
		ActTreasureDetail detail = openGoods(id);
		for (String choice : choices)
			ShopRun.choose(detail, choice);
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		assertEquals(detail.getString(R.string.addSuccess), ShadowToast.getTextOfLatestToast());
		Thread.sleep(5); // one collected after another: a later time
	}

	/** Taps the favourite's row and the named choice of the dialog it opens. */
	private static void choose(ActAccountCollection favourites, int position, String option) {
		ListView list = list(favourites);
		// Passes the row's view and the adapter's id, as a real tap does.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择操作", shadowOf(dialog).getTitle().toString());
		CharSequence[] items = shadowOf(dialog).getItems();
		// Every item whose text matches is clicked. With no match nothing is clicked, and the
		// caller's following assertions fail.
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(option))
				shadowOf(dialog).clickOnItem(i);
		ShopRun.settle();
	}
}
