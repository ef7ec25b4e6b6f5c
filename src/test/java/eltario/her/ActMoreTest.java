/*
 * Robolectric tests for the more screen, reached from the home screen's bottom bar. They open
 * every help row into its detail text and come back, check that the title bar's back button acts
 * like the back key, and check that back on the list asks before exiting.
 */
package eltario.her;

import static eltario.her.ShopRun.startHome;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActMoreTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	/** Home, then the bottom bar's 更多 button, as a user goes. */
	private ActMore openMore() {
		ActHome home = startHome();
		home.findViewById(R.id.barBtnMore).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The intent the home screen started is fed into a built activity, since Robolectric only
		// records started activities and does not launch them.
		return Robolectric.buildActivity(ActMore.class, intent).setup().get();
	}

	private static void pressBack(ActMore more) {
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void eachRowOpensItsTextAndBackReturnsToTheList() {
		ActMore more = openMore();
		LinearLayout body = more.findViewById(R.id.layoutBody);
		LinearLayout list = more.findViewById(R.id.list_more);
		// Titles and details are paired by index in row order; the last row shows the aboutUs
		// title with the moreSupportDetail text.
		int[] titles = {R.string.mostQA, R.string.moreShoppingHelp, R.string.moreAfterSaleService,
				R.string.aboutHer, R.string.aboutUs};
		int[] details = {R.string.mostQADetail, R.string.moreShoppingHelpDetail,
				R.string.moreAfterSaleServiceDetail, R.string.about_her_detail, R.string.moreSupportDetail};
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++) {
			View row = list.getChildAt(i);
			assertEquals(more.getString(titles[i]), text(row, R.id.listItemTxt));
			// Each click swaps the body to the detail view and renames the title bar. Back must
			// then put the same list instance back as the body's first child and restore the more
			// title, without finishing the screen.
			row.findViewById(R.id.btnLayout).performClick();
			assertEquals(more.getString(titles[i]), text(more.getWindow().getDecorView(), R.id.titlebarTitle));
			assertEquals(more.getString(titles[i]), text(body, R.id.moreDetailTitle));
			assertEquals(more.getString(details[i]), text(body, R.id.moreDetailContent));
			pressBack(more);
			assertSame(list, body.getChildAt(0));
			assertEquals(more.getString(R.string.more), text(more.getWindow().getDecorView(), R.id.titlebarTitle));
		}
		assertFalse(more.isFinishing());
	}

	@Test
	public void theTitleBarsBackButtonDoesWhatBackDoesHere() {
		ActMore more = openMore();
		LinearLayout list = more.findViewById(R.id.list_more);
		list.getChildAt(0).findViewById(R.id.btnLayout).performClick();
		more.findViewById(R.id.titlebarBack).performClick();
		assertSame(list, ((LinearLayout) more.findViewById(R.id.layoutBody)).getChildAt(0));
		assertFalse(more.isFinishing());
	}

	@Test
	public void backOnTheListAsksWhetherToExit() {
		ActMore more = openMore();
		pressBack(more);
		Dialog ask = ShadowDialog.getLatestDialog();
		// The question is read from the dialog's own decor view because it is not part of the
		// activity's layout.
		assertEquals(more.getString(R.string.app_messg03), text(ask.getWindow().getDecorView(), R.id.dialogBodyText));
		((Button) ask.findViewById(R.id.dialogBtnCancel)).performClick();
		assertFalse(ask.isShowing());
		assertFalse(more.isFinishing());

		// A second back shows a new dialog; OK both finishes the screen and sets the application's
		// exit flag.
		pressBack(more);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnOK)).performClick();
		assertTrue(more.isFinishing());
		assertTrue(((SoftApplication) more.getApplication()).getIsExit());
	}
}
