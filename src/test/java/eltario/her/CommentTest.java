/*
 * Robolectric tests cover the comment list a goods detail opens and the screen for writing a
 * comment. They check the rows shown, the empty state with its picture and button, sending a
 * comment as a logged-in user, and the hints for empty fields or a refused post. openComments taps
 * the detail's comment count and returns an ActivityController, so a test can pause and resume the
 * list around writing a comment. rows turns each adapter row into author, time and text joined by
 * bars.
 */
package eltario.her;

import static eltario.her.ShopRun.get;
import static eltario.her.ShopRun.logInAs;
import static eltario.her.ShopRun.openGoods;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	@Rule
	public final ShopRun shop = new ShopRun();
	private SoftApplication app;

	@Before
	public void setUp() {
		app = (SoftApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void theCommentCountOpensTheCommentsOrTheNoCommentPictureWithItsButton() throws Exception {
		Activity list = openComments(openGoods("106")).get();

		assertEquals(list.getString(R.string.goodsCommentDetail), text(list.findViewById(R.id.titlebarTitle)));
		assertEquals(List.of("阿紫|2012-06-02 21:30:00|颜色跟图片一样，穿上很仙！",
				"糖糖|2012-05-30 13:10:00|雪纺有点薄，需要穿打底。", "微微|2012-05-27 18:45:00|发货很快，裙子很漂亮。"), rows(list));
		Button write = list.findViewById(R.id.titlebarBtnRight);
		// A goods with comments shows the title bar's right button as the write-comment button.
		assertEquals(View.VISIBLE, write.getVisibility());
		assertEquals(list.getString(R.string.comment), text(write));
		write.performClick();
		assertEquals(ActMakeComment.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		Activity none = openComments(openGoods("102")).get();
		LinearLayout body = none.findViewById(R.id.layoutBody);
		// A goods with no comments shows only a picture and a button in the body, and the title
		// bar's right button is hidden.
		assertEquals(2, body.getChildCount());
		assertTrue(body.getChildAt(0) instanceof ImageView);
		assertEquals(View.GONE, none.findViewById(R.id.titlebarBtnRight).getVisibility());
		Button go2comment = (Button) body.getChildAt(1);
		assertEquals(none.getString(R.string.go2comment), text(go2comment));
		go2comment.performClick();
		assertEquals(ActMakeComment.class.getName(),
				shadowOf(none).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoggedInUsersCommentIsSentWithTheirNameAndListedOnTheirReturn() throws Exception {
		logInAs("lily", "123456");
		ActivityController<ActTreasureDetailComment> list = openComments(openGoods("101"));
		list.get().findViewById(R.id.titlebarBtnRight).performClick();
		// The list is paused before the write screen opens, so resuming it later can be checked to
		// show the new comment.
		list.pause();
		ActMakeComment make = Robolectric
				.buildActivity(ActMakeComment.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		// A logged-in user's name fills the name field.
		assertEquals("lily", text(make.findViewById(R.id.edt_comment_name)));
		((EditText) make.findViewById(R.id.edt_comment)).setText("版型很好，显瘦。");
		make.findViewById(R.id.do_comment).performClick();
		ShopRun.settle();

		assertEquals(make.getString(R.string.do_comment_success), ShadowToast.getTextOfLatestToast());
		assertTrue(make.isFinishing());
		// After the comment is accepted and the write screen finishes, resuming the list brings
		// the new comment to the top.
		list.resume();
		ShopRun.settle();
		List<String> rows = rows(list.get());
		assertEquals(3, rows.size());
		// The time is when the comment was sent, so only its form is matched; the message names
		// the row if the match fails.
		assertTrue(rows.get(0), rows.get(0).matches("lily\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|版型很好，显瘦。"));
		assertEquals("小雨|2012-05-12 20:15:00|面料很舒服，洗了也不变形。", rows.get(1));
		// After the refresh the refresh flag is back to false.
		assertFalse(app.getNeed2ReflreshComment());
	}

	@Test
	public void anEmptyNameOrCommentToastsItsHintAndARefusedCommentToastsTheFailure() throws Exception {
		ActivityController<ActTreasureDetailComment> list = openComments(openGoods("113"));
		list.get().findViewById(R.id.titlebarBtnRight).performClick();
		ActMakeComment make = Robolectric
				.buildActivity(ActMakeComment.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		EditText name = make.findViewById(R.id.edt_comment_name);
		EditText comment = make.findViewById(R.id.edt_comment);
		// A guest starts with an empty name field, so the name is checked first.
		assertEquals("", text(name));
		comment.setText("很好");
		make.findViewById(R.id.do_comment).performClick();
		assertEquals(make.getString(R.string.do_comment_name_null), ShadowToast.getTextOfLatestToast());
		name.setText("小美");
		// A comment of only spaces counts as empty, and nothing is posted: the goods still has its
		// single comment.
		comment.setText("  ");
		make.findViewById(R.id.do_comment).performClick();
		ShopRun.settle();
		assertEquals(make.getString(R.string.do_comment_null), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new JSONObject(get("ns/goodscomment.json?goodsid=113")).getJSONArray("results").length());

		// Switching the application's goods id to 999 makes the post go to a goods the server
		// refuses, which gives the failure toast.
		app.setGoodsID("999");
		comment.setText("很好");
		make.findViewById(R.id.do_comment).performClick();
		ShopRun.settle();
		assertEquals(make.getString(R.string.do_comment_fail), ShadowToast.getTextOfLatestToast());
		// A refused post leaves the write screen open and the refresh flag unset.
		assertFalse(make.isFinishing());
		assertFalse(app.getNeed2ReflreshComment());
	}

	/** Taps a detail screen's comment count and builds the comment list from the Intent it starts. */
	private static ActivityController<ActTreasureDetailComment> openComments(ActTreasureDetail detail) {
		detail.findViewById(R.id.goodsComment).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActTreasureDetailComment.class.getName(), intent.getComponent().getClassName());
		// setup() takes the comment list through its start-up steps and returns the controller, so
		// a test can later pause and resume it.
		return Robolectric.buildActivity(ActTreasureDetailComment.class, intent).setup();
	}

	/** The comment list's rows as "author|time|text". */
	private static List<String> rows(Activity list) {
		ListView lv = list.findViewById(R.id.list_comment_detail);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built through getView with no view to reuse, so all rows are read
			// without a layout pass.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(text(row.findViewById(R.id.author)) + "|" + text(row.findViewById(R.id.comment_time)) + "|"
					+ text(row.findViewById(R.id.comment_detail)));
		}
		return rows;
	}
}
