/*
 * Robolectric tests walk the catalogue from a home category or the all-categories screen, through
 * subcategories, into the paged goods list. They cover the list's three sort buttons, the end of
 * the list and the Intent that opens a goods detail. addGoods adds goods to the test server so
 * that a category spans more than one page of 18. ids builds an expected order as seed ids
 * followed by a counted run, and shown reads the goods ids the adapter holds. scrollToEnd imitates
 * a user reaching the last row, which makes the list ask for its next page.
 */
package eltario.her;

import static eltario.her.ShopRun.click;
import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.her.bean.GoodsBean;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	/**
	 * Goods 201.. in the given subcategory, dearer, older and less popular than every seed goods, so that
	 * each sort order puts the seed goods first: price 300+k, time 2011-01-k, popularity k.
	 */
	private void addGoods(long second, int count) {
		String[] lines = new String[count];
		for (int k = 1; k <= count; k++) {
			// Fields per line: id 200+k, the given subcategory, a name with k, two prices 300+k
			// and 600+k, a date on day k, and popularity k.
			lines[k - 1] = String.format("goods\t%d\t%d\t加购款%02d\t她\t%d.00\t%d.00\t2011-01-%02d 10:00\t%d\t1\t<p>款</p>",
					200 + k, second, k, 300 + k, 600 + k, k, k);
		}
		shop.server.addToCatalogue(lines);
	}

	/** goods ids: the listed ones, then from..to (counting down when from > to) */
	private static List<String> ids(int[] first, int from, int to) {
		List<String> ids = new ArrayList<>();
		for (int id : first) {
			ids.add(String.valueOf(id));
		}
		// The step is +1 when from is at most to and -1 otherwise, with an inclusive end; ids({1},
		// 220, 218) gives 1, 220, 219, 218.
		for (int id = from; from <= to ? id <= to : id >= to; id += from <= to ? 1 : -1) {
			ids.add(String.valueOf(id));
		}
		return ids;
	}

	private static List<String> shown(Activity list) {
		ListView view = list.findViewById(R.id.treasure_list);
		List<String> ids = new ArrayList<>();
		// Reads the beans from the adapter rather than from child views, so rows that are not laid
		// out are included.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			ids.add(((GoodsBean) view.getAdapter().getItem(i)).goods_id);
		}
		return ids;
	}

	private static List<String> rowTexts(ListView view, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Each row is built through getView with no view to reuse, so the texts do not depend
			// on layout.
			texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The user scrolls the goods list down to its last row and lets go. */
	private static void scrollToEnd(ActTreasureList list) {
		ListView view = list.findViewById(R.id.treasure_list);
		view.setSelection(view.getCount() - 1);
		// Idling the main looper lets the selection take effect before the scroll state change
		// asks for more.
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ShopRun.settle();
	}

	private static ListView bodyList(Activity activity) {
		// The screen's list is the first child of the body layout.
		return (ListView) ((LinearLayout) activity.findViewById(R.id.layoutBody)).getChildAt(0);
	}

	@Test
	public void aHomeCategorysGoodsSortPageAndOpenTheirDetail() throws Exception {
		addGoods(12, 20); // 上装: 101-105 and 201-220, 25 goods, two pages of 18
		ActHome home = startHome();
		((LinearLayout) home.findViewById(R.id.list_layout)).getChildAt(0).performClick();
		ShopRun.settle();
		ActTreasureList list = follow(home, ActTreasureList.class);

		assertEquals("上装", ((TextView) list.findViewById(R.id.titlebarTitle)).getText().toString());
		// The default order puts the 5 seed goods first, then the added ones newest first, 220
		// down to 208: 5 + 13 = 18 rows.
		assertEquals(ids(new int[] {102, 104, 101, 103, 105}, 220, 208), shown(list));
		ListView view = list.findViewById(R.id.treasure_list);
		assertEquals("条纹短袖T恤", rowTexts(view, R.id.goodsName).get(0));
		assertEquals("￥69.00", rowTexts(view, R.id.goodsPrice1).get(0));

		click(list, R.id.btn_price);
		// Cheapest first puts the added goods after the seeds in rising price, 201 to 213, again
		// 18 rows.
		assertEquals(ids(new int[] {101, 102, 104, 105, 103}, 201, 213), shown(list));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		scrollToEnd(list);
		// Scrolling to the end adds the last page, 214 to 220, for all 25 goods.
		assertEquals(ids(new int[] {101, 102, 104, 105, 103}, 201, 220), shown(list));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(list, R.id.btn_popularity);
		// By popularity the added goods run from the largest k down, and the seed order changes
		// too.
		assertEquals(ids(new int[] {101, 104, 102, 103, 105}, 220, 208), shown(list));
		click(list, R.id.btn_time);
		// Returning to time order gives the first page of the default order again.
		assertEquals(ids(new int[] {102, 104, 101, 103, 105}, 220, 208), shown(list));

		view = list.findViewById(R.id.treasure_list);
		// Row 2 of the time order is goods 101, whose detail extras are checked below.
		shadowOf(view).performItemClick(2);
		ShopRun.settle();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ActTreasureDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("goods_id"));
		assertEquals("http://client.api.ns.cn/img/g101_1.png", detail.getStringExtra("goodsIconUrl"));
		assertEquals("纯棉圆领T恤", new JSONObject(detail.getStringExtra("jsonDetail")).getJSONObject("results").getString("name"));
		assertEquals(2, new JSONObject(detail.getStringExtra("jsonImage")).getJSONArray("results").length());
		assertEquals("小雨", new JSONObject(detail.getStringExtra("jsonComment")).getJSONArray("results")
				.getJSONObject(0).getString("username"));

		// Back on the goods list finishes the activity.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
	}

	@Test
	public void allCategoriesLeadThroughASubcategoryToItsOwnGoodsWhenSortedAndPaged() {
		addGoods(12, 20); // 衬衫: 103, 104 and 201-220, 22 goods; 上装 has 25
		ActTreasure all = Robolectric.buildActivity(ActTreasure.class).setup().get();
		ShopRun.settle();
		assertEquals(all.getString(R.string.allTreasure),
				((TextView) all.findViewById(R.id.titlebarTitle)).getText().toString());
		ListView categories = bodyList(all);
		// The all-categories screen lists the four top categories, read from its body list.
		assertEquals(Arrays.asList("上装", "裙装", "裤装", "配饰"), rowTexts(categories, R.id.listItemTxt));
		shadowOf(categories).performItemClick(0);
		ShopRun.settle();

		ActTreasureItem item = follow(all, ActTreasureItem.class);
		assertEquals("上装", ((TextView) item.findViewById(R.id.titlebarTitle)).getText().toString());
		ListView seconds = bodyList(item);
		assertEquals(Arrays.asList("T恤", "衬衫", "针织衫"), rowTexts(seconds, R.id.listItemTxt));
		shadowOf(seconds).performItemClick(1);
		ShopRun.settle();

		ActTreasureList list = follow(item, ActTreasureList.class);
		assertEquals("衬衫", ((TextView) list.findViewById(R.id.titlebarTitle)).getText().toString());
		// Shirts hold 2 seed goods plus the 20 added, 22 in all; the first page shows 2 + 16 (220
		// down to 205) = 18.
		assertEquals(ids(new int[] {104, 103}, 220, 205), shown(list));
		click(list, R.id.btn_price);
		// Sorted by price, the added ones run 201 to 216 on the first page.
		assertEquals(ids(new int[] {104, 103}, 201, 216), shown(list));
		scrollToEnd(list);
		// The next page brings 217 to 220, for all 22 goods.
		assertEquals(ids(new int[] {104, 103}, 201, 220), shown(list));
	}

	@Test
	public void pastTheLastPageEndListIsToastedOnceAndNoMoreIsAsked() {
		// Skirts hold 4 seed goods plus 14 added, 18 in all, which is exactly one page.
		addGoods(22, 14); // 裙装: 106-109 and 201-214, exactly one page of 18
		ActHome home = startHome();
		((LinearLayout) home.findViewById(R.id.list_layout)).getChildAt(1).performClick();
		ShopRun.settle();
		ActTreasureList list = follow(home, ActTreasureList.class);
		assertEquals(18, shown(list).size());

		scrollToEnd(list);
		// Scrolling past the one full page shows the end-of-list toast and loads no rows.
		assertEquals(list.getString(R.string.end_list), ShadowToast.getTextOfLatestToast());
		assertEquals(18, shown(list).size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A second scroll to the end must show no new toast and no new dialog.
		int toasts = ShadowToast.shownToastCount(), dialogs = ShadowDialog.getShownDialogs().size();
		scrollToEnd(list);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
