/*
 * Robolectric tests drive the goods detail screen and the screens it opens, tapping views the way
 * a user would. They check what lands in the cart, collection and recently viewed tables and in
 * the application's settle bean, and which toasts, dialogs and Intents follow. Each test reaches
 * goods and login through ShopRun's static helpers such as openGoods, choose, logInAs and
 * cartRows. Every detail activity is built from the Intent an earlier screen started, so it reads
 * the extras that screen really sent. The two private helpers tap a Gallery item and read the
 * labels of a variant chooser.
 */
package eltario.her;

import static eltario.her.ShopRun.cartRows;
import static eltario.her.ShopRun.choiceViews;
import static eltario.her.ShopRun.choose;
import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.get;
import static eltario.her.ShopRun.logIn;
import static eltario.her.ShopRun.logInAs;
import static eltario.her.ShopRun.openGoods;
import static eltario.her.ShopRun.startHome;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.her.db.CollectionBean;
import eltario.her.db.DBHelper;
import eltario.her.db.ShoppingcartBean;

@RunWith(RobolectricTestRunner.class)
public class ActTreasureDetailTest {
	/**
	 * Declared as a JUnit rule so ShopRun's per-test setup and teardown wrap each test in this
	 * class.
	 */
	@Rule
	public final ShopRun shop = new ShopRun();
	private SoftApplication app;

	@Before
	public void setUp() {
		// Cast to SoftApplication so tests can read its settle bean, account bean and settle flag
		// after a tap.
		app = (SoftApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void aGalleryAdOpensTheGoodsWithItsPicturesVariantsAndComments() {
		ActHome home = startHome();
		// Tapping the first home gallery ad must start the detail activity, and that very Intent
		// is passed to buildActivity below.
		tapItem((Gallery) home.findViewById(R.id.goodsGalleryPic), 0);
		ShopRun.settle();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(ActTreasureDetail.class.getName(), opened.getComponent().getClassName());
		ActTreasureDetail detail = Robolectric.buildActivity(ActTreasureDetail.class, opened).setup().get();

		assertEquals("碎花雪纺连衣裙", text(detail, R.id.goodsName));
		assertEquals("品牌:依水间", text(detail, R.id.goodsBrand));
		assertEquals("￥199.00", text(detail, R.id.goodsPrice));
		// A WebView's content cannot be read as text, so the shadow's record of the last
		// loadDataWithBaseURL call is searched for part of the detail HTML.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.txtDetail)).getLastLoadDataWithBaseURL().data
				.contains("轻盈雪纺"));
		assertEquals(List.of("蓝色", "黄色"), choices(detail.findViewById(R.id.goodsColorsBody)));
		assertEquals(List.of("S", "M", "L"), choices(detail.findViewById(R.id.goodsSizesBody)));
		// Goods with colour and size variants keep the amount field hidden; goods 116 in a later
		// test has no variants and shows it.
		assertEquals(View.GONE, detail.findViewById(R.id.goodsAmounts).getVisibility());
		// The expected line is the goodsComment format filled with the string "3" and the number
		// 1.
		assertEquals(detail.getString(R.string.goodsComment, "3", 1), text(detail, R.id.goodsComment));

		Gallery pictures = detail.findViewById(R.id.goodsGallery);
		assertEquals(3, pictures.getAdapter().getCount());
		// Picture index 2, the third of three, is tapped to check that the fullscreen gallery
		// opens on the same picture.
		tapItem(pictures, 2);
		Intent full = shadowOf(detail).getNextStartedActivity();
		Activity fullscreen = Robolectric.buildActivity(ActTreasureFullscreenGallery.class, full).setup().get();
		// The large Gallery is found by position: the content frame's first child, then that
		// group's second child, so a reordered layout breaks these casts.
		ViewGroup body = (ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
		Gallery big = (Gallery) body.getChildAt(1);
		assertEquals(3, big.getAdapter().getCount());
		assertEquals(2, big.getSelectedItemPosition());
		assertEquals("http://client.api.ns.cn/img/g106_3.png", big.getAdapter().getItem(2));

		// Tapping the comment count starts the comment list, and the comments travel in the
		// jsonComment extra rather than being fetched again.
		detail.findViewById(R.id.goodsComment).performClick();
		Intent comments = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActTreasureDetailComment.class.getName(), comments.getComponent().getClassName());
		assertTrue(comments.getStringExtra("jsonComment").contains("阿紫"));
	}

	@Test
	public void addToCartStoresTheChosenVariantAndGoSettleOpensTheCart() throws Exception {
		ActTreasureDetail detail = openGoods("106");
		choose(detail, "黄色");
		choose(detail, "M");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();

		ShoppingcartBean row = cartRows().get(0);
		// Yellow and M map to the variant product id 10604, not the goods id 106, and the amount
		// is 1 while the amount field is hidden.
		assertEquals("10604", row.product_id);
		assertEquals("106", row.goods_id);
		assertEquals("黄色", row.goods_color);
		assertEquals("M", row.goods_size);
		assertEquals(1, row.amount);
		// txtIcon is the cart badge, and it shows 1 after the first add.
		assertEquals("1", text(detail, R.id.txtIcon));
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.addSuccess2Shoppingcart),
				((TextView) hint.findViewById(R.id.dialogBodyText)).getText().toString());
		// Go to look only dismisses the hint, so no activity is started and the user stays on the
		// detail screen.
		hint.findViewById(R.id.btnGo2Look).performClick();
		assertFalse(hint.isShowing());
		assertNull(shadowOf(detail).getNextStartedActivity());

		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		// Adding the same variant again raises the existing row's amount to 2 rather than adding a
		// second row, and the badge follows.
		assertEquals(2, cartRows().get(0).amount);
		assertEquals("2", text(detail, R.id.txtIcon));
		// Go to settle starts the cart screen and also finishes the detail screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnGo2Settle).performClick();
		assertEquals(ActShoppingcart.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void colourOnlyGoodsKeepTheChosenColourAsColourInTheCart() throws Exception {
		ActTreasureDetail detail = openGoods("113");
		assertEquals(List.of("黑色", "红色", "米色"), choices(detail.findViewById(R.id.goodsColorsBody)));
		// A goods with colours only hides the whole size chooser as well as the amount field.
		assertEquals(View.GONE, detail.findViewById(R.id.choiceSize).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.goodsAmounts).getVisibility());
		choose(detail, "红色");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();

		ShoppingcartBean row = cartRows().get(0);
		assertEquals("11302", row.product_id);
		assertEquals("红色", row.goods_color);
		// With no size chosen the cart row keeps a null size while the colour stays in
		// goods_color.
		assertNull(row.goods_size);

		// one variant also names a size: the goods still opens with its colours
		ActTreasureDetail mixed = openGoods("113",
				get("ns/goodsinfo.json?goodsid=113").replace("\"米色\"", "\"米色/M\""));
		assertEquals(List.of("黑色", "红色", "米色"), choices(mixed.findViewById(R.id.goodsColorsBody)));
	}

	@Test
	public void anEmptyOrZeroAmountOrAMissingPairToastsItsHintAndAddsNothing() throws Exception {
		ActTreasureDetail pearls = openGoods("116");
		EditText amount = pearls.findViewById(R.id.goodsAmounts);
		assertEquals(View.VISIBLE, amount.getVisibility());
		// An empty amount is caught on add to cart, and zero on buy now, each with its own hint.
		amount.setText("");
		pearls.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		assertEquals(pearls.getString(R.string.etxAmountNull), ShadowToast.getTextOfLatestToast());
		amount.setText("0");
		pearls.findViewById(R.id.buy_it_now).performClick();
		assertEquals(pearls.getString(R.string.etxAmountZero), ShadowToast.getTextOfLatestToast());

		ActTreasureDetail tee = openGoods("101");
		choose(tee, "黑色");
		choose(tee, "S");
		tee.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		// Black with S is not a combination this goods offers, so the add is refused with a hint.
		assertEquals(tee.getString(R.string.choiceOtherCombination), ShadowToast.getTextOfLatestToast());
		// The toast count proves that buy now shows a hint of its own and the latest toast is not
		// just the one left from add to cart.
		int shown = ShadowToast.shownToastCount();
		tee.findViewById(R.id.buy_it_now).performClick();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(tee.getString(R.string.choiceOtherCombination), ShadowToast.getTextOfLatestToast());
		// None of the refused taps on either screen wrote a cart row, showed a dialog or started
		// an activity.
		assertTrue(cartRows().isEmpty());
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(pearls).getNextStartedActivity());
		assertNull(shadowOf(tee).getNextStartedActivity());

		// The pearls screen is reused; it has no variants, so the stored product id equals goods
		// id 116 and the typed amount 3 is kept.
		amount.setText("3");
		pearls.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		ShoppingcartBean row = cartRows().get(0);
		assertEquals("116", row.product_id);
		assertEquals(3, row.amount);
	}

	@Test
	public void collectNeedsALoginAndKeepsTheGoodsOnce() throws Exception {
		ActTreasureDetail detail = openGoods("106");
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		// Collecting before login is refused with a hint and nothing is stored.
		assertEquals(detail.getString(R.string.pleaseLoginFirst), ShadowToast.getTextOfLatestToast());

		// logInAs returns the user id, which later selects this user's rows in the collection
		// table.
		long userID = logInAs("lily", "123456");
		choose(detail, "黄色");
		choose(detail, "M");
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		assertEquals(detail.getString(R.string.addSuccess), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		// A second collect of the same goods and variant gets a different hint, and the table
		// below still holds only one row.
		assertEquals(detail.getString(R.string.addSuccessAgain), ShadowToast.getTextOfLatestToast());

		// The collection table is read directly and closed before the assertions, keyed by the
		// user id as a string.
		DBHelper db = new DBHelper(app, CollectionBean.TABLE);
		db.openReadableDatabase();
		Vector<CollectionBean> kept = db.getAllCollectionBeans(String.valueOf(userID));
		db.close();
		assertEquals(1, kept.size());
		assertEquals("106", kept.get(0).goods_id);
		assertEquals("黄色", kept.get(0).color);
		assertEquals("M", kept.get(0).size);
	}

	@Test
	public void buyNowAsAGuestOffersTheSettleWaysThenOpensTheCartOnceItHoldsGoods() throws Exception {
		ActTreasureDetail detail = openGoods("114");
		choose(detail, "黑色");
		detail.findViewById(R.id.buy_it_now).performClick();
		// Buy now as a guest writes the cart row first: black maps to product 11402 with no size.
		ShoppingcartBean row = cartRows().get(0);
		assertEquals("11402", row.product_id);
		assertEquals("黑色", row.goods_color);
		assertNull(row.goods_size);
		// The settle bean already carries the chosen product id before the guest picks a way to
		// settle.
		assertEquals("11402", app.getSettleBean().p_id);

		Dialog ways = ShadowDialog.getLatestDialog();
		assertTrue(ways.isShowing());
		// The guest dialog offers buying after login and going back, checked by the label texts.
		assertEquals(detail.getString(R.string.loginBuy), text(ways.findViewById(R.id.member)));
		assertEquals(detail.getString(R.string.cancelBack), text(ways.findViewById(R.id.back2car)));
		// Buying directly dismisses the dialog and starts the settle screen.
		ways.findViewById(R.id.buydirect).performClick();
		ShopRun.settle();
		assertFalse(ways.isShowing());
		assertEquals(ActShoppingcartSettle.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		ActTreasureDetail again = openGoods("114");
		// On this second buy now the cart already holds goods, so the cart screen opens instead of
		// the guest dialog.
		again.findViewById(R.id.buy_it_now).performClick();
		assertEquals(ActShoppingcart.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The second buy now added its own row, leaving 2 rows in the cart.
		assertEquals(2, cartRows().size());
	}

	@Test
	public void logInAndBuyOpensTheSettleScreenOnceTheGuestHasLoggedIn() throws Exception {
		get("ns/register.json?username=lily&pwd=123456");
		// The account was registered through the test server just above, so the login below can
		// succeed.
		ActTreasureDetail detail = openGoods("116");
		detail.findViewById(R.id.buy_it_now).performClick();
		// The member button leads to the account screen, which follow builds from the Intent the
		// detail screen started.
		ShadowDialog.getLatestDialog().findViewById(R.id.member).performClick();
		ShopRun.settle();
		ActAccount account = follow(detail, ActAccount.class);
		logIn(account, "lily", "123456");
		assertEquals(ActShoppingcartSettle.class.getName(),
				shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		// After login the settle bean carries the logged-in user's id.
		assertEquals(app.getAccountBean().userID, app.getSettleBean().u_id);
	}

	@Test
	public void buyNowLoggedInOpensTheSettleScreenAndTheGoodsIsRecentlyViewed() throws Exception {
		long userID = logInAs("lily", "123456");
		ActTreasureDetail detail = openGoods("116");
		((EditText) detail.findViewById(R.id.goodsAmounts)).setText("2");
		// As a logged-in user buy now skips the guest dialog, stores the typed amount 2 and starts
		// settling.
		detail.findViewById(R.id.buy_it_now).performClick();

		assertEquals(2, cartRows().get(0).amount);
		assertEquals("116", app.getSettleBean().p_id);
		assertEquals("2", app.getSettleBean().it_cnt);
		// The settle flag is set together with the product id and the count, which the settle bean
		// keeps as the string "2".
		assertTrue(app.getNeed2Settle());
		assertEquals(ActShoppingcartSettle.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// Opening goods 116 while logged in recorded it as this user's first recently viewed row.
		DBHelper db = new DBHelper(app, "recentlyviewed");
		db.openReadableDatabase();
		assertEquals("116", db.getAllRecentlyViewedBean(String.valueOf(userID)).get(0).goods_id);
		db.close();
	}

	@Test
	public void theDetailViewShowsNamePriceAndTheDetailText() {
		// The detail view is built from extras alone, so the test supplies name, price and detail
		// HTML directly.
		Intent intent = new Intent(app, ActTreasureDetailView.class);
		intent.putExtra("goods_name", "珍珠耳钉");
		intent.putExtra("goods_price", "￥129.00");
		intent.putExtra("detail_html", "淡水珍珠，925银针，防过敏。");
		Activity view = Robolectric.buildActivity(ActTreasureDetailView.class, intent).setup().get();
		assertEquals("珍珠耳钉", text(view, R.id.detail_goods_name));
		assertEquals("￥129.00", text(view, R.id.detail_goods_price));
		// The web_view text equals the detail_html extra as given, read through ShopRun.text.
		assertEquals("淡水珍珠，925银针，防过敏。", text(view, R.id.web_view));
	}

	/**
	 * performItemClick needs the tapped child view, which is indexed among visible children:
	 * position minus the first visible position, so item 2 with first visible 0 is child 2.
	 */
	private static void tapItem(Gallery gallery, int position) {
		gallery.performItemClick(gallery.getChildAt(position - gallery.getFirstVisiblePosition()), position,
				gallery.getItemIdAtPosition(position));
	}

	/**
	 * Collects the labels of a chooser's choice views in order, so a test can compare them with a
	 * list.
	 */
	private static List<String> choices(View body) {
		List<String> texts = new ArrayList<>();
		for (TextView t : choiceViews(body))
			texts.add(t.getText().toString());
		return texts;
	}
}
