/*
 * Robolectric tests drive the search screen reached from the home bar button. They cover spoken
 * and typed searches, hot-word taps, the clear button, paged results and opening a result's
 * detail. Each test opens search through openSearch, so the screen gets the Intent the home screen
 * really started. The ShopRun rule supplies the test server, whose catalogue a test may extend
 * before searching. Results are read through ShopRun.list, which gives null when no result list is
 * shown.
 */
package eltario.her;

import static eltario.her.ShopRun.list;
import static eltario.her.ShopRun.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.her.bean.GoodsBean;
import eltario.her.ui.KeywordsFlow;

@RunWith(RobolectricTestRunner.class)
public class ActTreasureSearchTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	/** Opens the search screen the way a user does: the home screen's bottom-bar search button. */
	private ActTreasureSearch openSearch() {
		ActHome home = startHome();
		home.findViewById(R.id.barBtnSearch).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The started Intent is checked before it is used to build the search activity.
		assertEquals(ActTreasureSearch.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActTreasureSearch.class, intent).setup().get();
	}

	@Test
	public void aTypedWordListsTheMatchingGoodsMarkedAndATapOpensTheDetailWithItsData() throws Exception {
		ActTreasureSearch search = openSearch();
		// The keyword flow shows one child view for each hot word.
		assertEquals(ActTreasureSearch.hotWords.length, ((KeywordsFlow) search.findViewById(R.id.keywordsFlow)).getChildCount());

		search.findViewById(R.id.searchBtnSpeech).performClick();
		Dialog speech = ShadowDialog.getLatestDialog();
		assertTrue(speech.isShowing());
		// Speech search is answered with an alert whose message is the speech error hint, and it
		// is dismissed so it is no longer showing once the search runs.
		assertEquals(search.getString(R.string.speechErrorHint), ((ShadowAlertDialog) shadowOf(speech)).getMessage().toString());
		speech.dismiss();

		((EditText) search.findViewById(R.id.searchEdit)).setText("连衣裙");
		search.findViewById(R.id.btn_seach).performClick();
		ShopRun.settle();
		// Showing results removes the keyword flow from the screen.
		assertNull(search.findViewById(R.id.keywordsFlow));
		ListView list = list(search);
		// The list is measured and laid out at 480 by 800 so it creates row views; before that,
		// getChildAt would have no rows to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getCount());
		TextView name = list.getChildAt(0).findViewById(R.id.goodsName);
		assertEquals("碎花雪纺连衣裙", name.getText().toString());
		Spanned marked = (Spanned) name.getText();
		ForegroundColorSpan red = marked.getSpans(0, marked.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.RED, red.getForegroundColor());
		// The typed word fills characters 4 to 6 of the seven-character name, so the red span
		// starts at 4 and ends, exclusive, at 7.
		assertEquals(4, marked.getSpanStart(red));
		assertEquals(7, marked.getSpanEnd(red));
		assertEquals("修身针织连衣裙", ((TextView) list.getChildAt(1).findViewById(R.id.goodsName)).getText().toString());

		// Tapping the first row starts the detail screen with the goods id, its icon URL and the
		// detail, image and comment JSON in extras.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShopRun.settle();
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(ActTreasureDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("106", detail.getStringExtra("goods_id"));
		assertEquals("http://client.api.ns.cn/img/g106_1.png", detail.getStringExtra("goodsIconUrl"));
		assertEquals("碎花雪纺连衣裙", new JSONObject(detail.getStringExtra("jsonDetail")).getJSONObject("results").getString("name"));
		assertEquals(3, new JSONObject(detail.getStringExtra("jsonImage")).getJSONArray("results").length());
		assertEquals(3, new JSONObject(detail.getStringExtra("jsonComment")).getJSONArray("results").length());
		// Once the detail data is in, the latest dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndANewSearchStartsAgainFromPageOne() {
		String[] lines = new String[20];
		for (int k = 0; k < lines.length; k++)
			lines[k] = String.format("goods\t%d\t21\t加购连衣裙%02d\t她\t99.00\t199.00\t2011-01-01 10:00\t1\t1\t<p>款</p>", 301 + k, k);
		shop.server.addToCatalogue(lines);
		ActTreasureSearch search = openSearch();
		((EditText) search.findViewById(R.id.searchEdit)).setText("连衣裙");
		search.findViewById(R.id.btn_seach).performClick();
		ShopRun.settle();
		ListView list = list(search);
		// The 2 seed matches plus 20 added make 22, and the first page shows 18 of them.
		assertEquals(18, list.getCount());
		// Selecting the last row and idling the main looper imitates a scroll to the end; the idle
		// scroll state then triggers the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ShopRun.settle();
		// The next page brings the remaining 4, so 18 + 4 = 22.
		assertEquals(22, list.getCount());

		search.findViewById(R.id.btn_seach).performClick();
		ShopRun.settle();
		// Searching again starts over from page one and shows 18 rows.
		assertEquals(18, list(search).getCount());
	}

	@Test
	public void aWordNoGoodsHoldsToastsThatNothingWasFoundAndAHotWordListsTheGoodsHoldingIt() {
		ActTreasureSearch search = openSearch();
		EditText box = search.findViewById(R.id.searchEdit);
		box.setText("西装");
		search.findViewById(R.id.btn_seach).performClick();
		ShopRun.settle();
		// A word no goods holds is answered with the empty-result toast, and no result list
		// appears.
		assertEquals(search.getString(R.string.searchResultEmpty), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(list(search));

		KeywordsFlow flow = search.findViewById(R.id.keywordsFlow);
		for (int i = 0; i < flow.getChildCount(); i++)
			if (((TextView) flow.getChildAt(i)).getText().toString().equals("新品"))
				flow.getChildAt(i).performClick();
		ShopRun.settle();
		// The tapped hot word is copied into the search box before its results are listed.
		assertEquals("新品", box.getText().toString());
		ListView list = list(search);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("新品草编手提包", ((GoodsBean) list.getAdapter().getItem(0)).name);
		assertEquals("新品香水瓶吊坠项链", ((GoodsBean) list.getAdapter().getItem(1)).name);
	}

	@Test
	public void aClearedBoxHidesTheClearButtonAndSearchingItShakesAndAsksForAWord() {
		ActTreasureSearch search = openSearch();
		EditText box = search.findViewById(R.id.searchEdit);
		View clear = search.findViewById(R.id.btnClearEdit);
		// The clear button is invisible while the box is empty and visible once it holds text.
		assertEquals(View.INVISIBLE, clear.getVisibility());
		box.setText("T恤");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		int dialogs = ShadowDialog.getShownDialogs().size();
		search.findViewById(R.id.btn_seach).performClick();
		assertEquals(search.getString(R.string.pleaseInputSearchKeyword), ShadowToast.getTextOfLatestToast());
		// Searching with an empty box gives a hint and starts an animation on the box.
		assertNotNull(box.getAnimation());
		// The dialog count shows that an empty box starts no search.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
