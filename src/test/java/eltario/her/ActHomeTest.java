/*
 * Robolectric tests for the home screen, each run under a fresh ShopRun rule whose server the
 * tests reconfigure or stop before the screen starts. They check the ad gallery and the category
 * list, the exit flow from the more screen back to a new launch, the first-run shortcut and
 * upgrade dialogs, and the toasts shown when the network, the server or a single request fails.
 */
package eltario.her;

import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActHomeTest {
	/**
	 * JUnit 4 requires rule fields to be public; tests reach the rule's server through this field,
	 * so server settings must be made before startHome.
	 */
	@Rule
	public final ShopRun shop = new ShopRun();

	@Test
	public void homeShowsTheStandInsAdsAndCategories() {
		ActHome home = startHome();
		Gallery gallery = home.findViewById(R.id.goodsGalleryPic);
		// Five ad pictures and four category rows are what the home screen builds from the rule's
		// server; checking the first and last row labels also fixes the order of the rows.
		assertEquals(5, gallery.getAdapter().getCount());
		LinearLayout list = home.findViewById(R.id.list_layout);
		assertEquals(4, list.getChildCount());
		assertEquals("上装", ((TextView) list.getChildAt(0).findViewById(R.id.listText)).getText().toString());
		assertEquals("配饰", ((TextView) list.getChildAt(3).findViewById(R.id.listText)).getText().toString());
	}

	@Test
	public void anExitClosesTheOpenScreensAndTheLauncherThenOpensTheHomeScreenAgain() {
		// Built with a controller rather than startHome so the test can later pause, stop, restart
		// and resume this same instance, as the system does when returning to a screen left
		// behind.
		ActivityController<ActHome> home = Robolectric.buildActivity(ActHome.class).setup();
		ShopRun.settle();
		((LinearLayout) home.get().findViewById(R.id.list_layout)).getChildAt(0).performClick();
		ShopRun.settle();
		// follow is given the home activity after pause and stop, matching the lifecycle of a
		// screen that the category click moved away from.
		ActTreasureList list = follow(home.pause().stop().get(), ActTreasureList.class);
		list.findViewById(R.id.barBtnMore).performClick();
		ActMore more = follow(list, ActMore.class);
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Confirming exit must finish the more screen now and also the home screen once it
		// resumes, as the next two checks show.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnOK).performClick();
		assertTrue(more.isFinishing());
		assertTrue(home.restart().resume().get().isFinishing());

		// A second start must come up running with its four categories, so the exit left by the
		// confirmation does not block a new launch.
		ActHome again = startHome();
		assertFalse(again.isFinishing());
		assertEquals(4, ((LinearLayout) again.findViewById(R.id.list_layout)).getChildCount());
	}

	@Test
	public void firstRunAsksForAShortcutOnceAndOffersANewerVersion() {
		// Release 2 is set on the server before start, so the home screen shows the upgrade dialog
		// on top of the shortcut prompt.
		shop.server.setAppRelease(2, "http://client.api.ns.cn/download/her2.apk");
		ActHome home = startHome();
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.upgradeHint),
				((TextView) upgrade.findViewById(R.id.dialogBodyText)).getText().toString());
		// The shortcut prompt is the first dialog shown and the upgrade dialog the latest, so
		// index 0 is the one that gets cancelled.
		Dialog shortcut = ShadowDialog.getShownDialogs().get(0);
		assertEquals(home.getString(R.string.askAddShortcut),
				((TextView) shortcut.findViewById(R.id.dialogBodyText)).getText().toString());
		((Button) shortcut.findViewById(R.id.dialogBtnCancel)).performClick();
		assertFalse(shortcut.isShowing());
		// Cancelling stores SHORTCUT_REFUSE under the SHORTCUT key in the private log preferences,
		// which is what lets the prompt be asked only once.
		assertEquals(ActHome.SHORTCUT_REFUSE, home.getSharedPreferences("log", Context.MODE_PRIVATE)
				.getString(ActHome.SHORTCUT, null));
	}

	@Test
	public void withoutANetworkTheNetworkHintIsToasted() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the ConnectivityManager shadow reports that there is no
		// connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		startHome();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noUserfulNetworkHint),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheServerTheConnectionErrorIsToasted() {
		shop.server.stop();
		startHome();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.serverConnectionError),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedRequestClosesTheLoadingDialogAndToastsTheServerError() {
		ActHome home = startHome();
		int shown = ShadowDialog.getShownDialogs().size();
		// The rule's server refuses goods id 999; the loading dialog counts as one more shown
		// dialog, must already be dismissed, and the server_error text must be toasted.
		home.go2GoodsList("999");
		ShopRun.settle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(home.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
	}
}
