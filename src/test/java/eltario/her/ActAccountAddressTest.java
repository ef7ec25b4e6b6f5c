/*
 * Robolectric tests that drive the address management screen through its views: the hint dialog
 * shown for an empty list, the add and edit form with its province, city and district spinners,
 * the list rows, deletion, and handing a chosen address back to the settle screen. setUp logs in
 * through ShopRun.logInAs. Each test opens the screen from entry 2 of the account menu, which is
 * the address entry, and calls ShopRun.settle after each click so that queued work and dialogs
 * finish before anything is asserted. The helpers find the latest dialog, fill the form's four
 * text fields, pick spinner items by their text and read rows back as their displayed strings.
 * savedAddresses reads the database directly to check what was stored.
 */
package eltario.her;

import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.logInAs;
import static eltario.her.ShopRun.openFromTheAccountMenu;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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

import eltario.her.bean.SettleBean;
import eltario.her.db.AddressBean;
import eltario.her.db.DBHelper;
import eltario.her.db.ShoppingcartBean;

@RunWith(RobolectricTestRunner.class)
public class ActAccountAddressTest {
	@Rule
	public final ShopRun shop = new ShopRun();
	private SoftApplication app;
	private long userID;

	@Before
	public void setUp() throws Exception {
		// The application is kept so the settle test can set its SettleBean and savedAddresses can
		// open the database on it.
		app = (SoftApplication) RuntimeEnvironment.getApplication();
		// registered at the stand-in; the account set as the app does after a login
		userID = logInAs("lily", "123456");
	}

	@Test
	public void anAddressAddedFromTheEmptyHintIsListedAndKeptNewestFirst() {
		ActAccountAddress screen = openFromTheAccountMenu(2, ActAccountAddress.class);
		assertEquals("地址管理", text(screen.findViewById(R.id.titlebarTitle)));
		// While no address exists, the add button is hidden and the hint dialog is shown in its
		// place.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.myButton).getVisibility());
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.accountAddressEmpty), text(hint.findViewById(R.id.dialogBodyText)));
		// Confirming the hint opens the empty form; openedForm tells it apart by its province
		// spinner.
		hint.findViewById(R.id.dialogBtnOK).performClick();
		assertFalse(hint.isShowing());

		Dialog form = openedForm();
		// A new address has nothing to delete, so its form hides the delete button.
		assertEquals(View.GONE, form.findViewById(R.id.accountAddressDelete).getVisibility());
		// provinces, then the chosen one's cities and the chosen city's districts, in pinyin order
		assertEquals(List.of("北京市", "广东省", "江苏省", "上海市", "浙江省"), choices(form, R.id.spinnerProvice));
		choose(form, R.id.spinnerProvice, "广东省");
		// Choosing a province refills the city spinner, and choosing a city refills the districts.
		// choose settles after each selection so that the refill has happened before the lists are
		// read.
		assertEquals(List.of("广州市", "深圳市"), choices(form, R.id.spinnerCity));
		choose(form, R.id.spinnerCity, "深圳市");
		assertEquals(List.of("宝安区", "福田区", "龙岗区", "罗湖区", "南山区", "盐田区"), choices(form, R.id.spinnerRegin));
		choose(form, R.id.spinnerRegin, "南山区");
		fill(form, "林莉", "13800138000", "518000", "科技园路1号");
		form.findViewById(R.id.accountAddressSave).performClick();
		ShopRun.settle();

		assertFalse(form.isShowing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.myButton).getVisibility());
		// One text holds the whole row: name, zip, phone, then province, city, district and street
		// run together.
		assertEquals(List.of("收货人：林莉\n邮编：518000\n电话：13800138000\n地址：广东省深圳市南山区科技园路1号"), rows(screen));

		screen.findViewById(R.id.myButton).performClick();
		form = openedForm();
		fill(form, "王芳", "13900139000", "100000", "长安街2号");
		form.findViewById(R.id.accountAddressSave).performClick();
		ShopRun.settle();
		// The live list grows by one row on save. The newest-first order is checked only after
		// reopening, which reloads the list from storage.
		assertEquals(2, rows(screen).size());

		List<String> again = rows(openFromTheAccountMenu(2, ActAccountAddress.class));
		assertEquals(2, again.size());
		assertTrue(again.get(0), again.get(0).startsWith("收货人：王芳"));
		// The second form was saved without touching the spinners, so its address carries their
		// initial selection, which is the 北京市 line this assertion expects.
		assertTrue(again.get(0), again.get(0).endsWith("地址：北京市北京市朝阳区长安街2号"));
		assertTrue(again.get(1).startsWith("收货人：林莉"));
	}

	@Test
	public void tappingAnAddressEditsItAndTheChangeIsSaved() {
		ActAccountAddress screen = openFromTheAccountMenu(2, ActAccountAddress.class);
		addAddress(screen, "林莉", "科技园路1号");
		// Tapping a row opens the form filled with that address, including all three spinner
		// selections.
		tapRow(screen, 0);
		Dialog form = openedForm();
		assertEquals("林莉", text(form.findViewById(R.id.accountAddressName)));
		assertEquals("13800138000", text(form.findViewById(R.id.accountAddressTel)));
		assertEquals("广东省", selected(form, R.id.spinnerProvice));
		assertEquals("深圳市", selected(form, R.id.spinnerCity));
		assertEquals("南山区", selected(form, R.id.spinnerRegin));
		assertEquals(View.VISIBLE, form.findViewById(R.id.accountAddressDelete).getVisibility());
		// An existing address shows delete where a new one shows cancel.
		assertEquals(View.GONE, form.findViewById(R.id.accountAddressCancel).getVisibility());

		choose(form, R.id.spinnerRegin, "福田区");
		((EditText) form.findViewById(R.id.accountAddressTel)).setText("13711112222");
		form.findViewById(R.id.accountAddressSave).performClick();
		ShopRun.settle();

		String edited = "收货人：林莉\n邮编：518000\n电话：13711112222\n地址：广东省深圳市福田区科技园路1号";
		assertEquals(List.of(edited), rows(screen));
		// The edit replaces the row instead of adding a second one, both on screen and in storage.
		assertEquals(List.of(edited), rows(openFromTheAccountMenu(2, ActAccountAddress.class)));
	}

	@Test
	public void theRowsButtonOrTheEditDialogDeletesAndTheLastOneBringsBackTheHint() {
		ActAccountAddress screen = openFromTheAccountMenu(2, ActAccountAddress.class);
		addAddress(screen, "林莉", "科技园路1号");
		screen.findViewById(R.id.myButton).performClick();
		addAddress(screen, "王芳", "深南大道3号");

		ListView list = screen.findViewById(R.id.lvDetail);
		// Outside choosing mode, the row's accountAddressEdit button deletes its address; deleting
		// row 0 here leaves only 王芳.
		list.getChildAt(0).findViewById(R.id.accountAddressEdit).performClick();
		ShopRun.settle();
		assertEquals(1, rows(screen).size());
		assertTrue(rows(screen).get(0).contains("王芳"));

		tapRow(screen, 0);
		openedForm().findViewById(R.id.accountAddressDelete).performClick();
		ShopRun.settle();
		assertTrue(rows(screen).isEmpty());
		// Removing the last address hides the add button again, shows the hint once more and
		// leaves storage empty.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.myButton).getVisibility());
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertEquals(screen.getString(R.string.accountAddressEmpty), text(hint.findViewById(R.id.dialogBodyText)));
		assertTrue(savedAddresses().isEmpty());
	}

	@Test
	public void openedFromTheSettleScreenATappedAddressGoesBackToItAsTheOrdersAddress() {
		ActAccountAddress screen = openFromTheAccountMenu(2, ActAccountAddress.class);
		addAddress(screen, "林莉", "科技园路1号");
		screen.findViewById(R.id.myButton).performClick();
		addAddress(screen, "王芳", "深南大道3号");

		// the settle screen, logged in, with one goods: its tap on the address row
		Vector<ShoppingcartBean> cart = new Vector<>();
		cart.add(ShoppingcartBean.createShoppingcartBean("116", "116", "珍珠耳钉", 129, 259, 1, null, null, null));
		// A settle bean for this user with one cart item, set on the application so the settle
		// screen has something to show.
		app.setSettleBean(SettleBean.initByShoppingcartBeans(userID, cart));
		ActShoppingcartSettle settle = Robolectric.buildActivity(ActShoppingcartSettle.class).setup().get();
		// The settle screen's address row opens this screen in choosing mode, which a toast
		// announces.
		settle.findViewById(R.id.shoppingcartSettleAddress).performClick();
		ActAccountAddress choose = follow(settle, ActAccountAddress.class);
		assertEquals(choose.getString(R.string.click_choice_address), ShadowToast.getTextOfLatestToast());
		// leaving checkout here, a later login is not taken for a checkout's
		assertFalse(app.getNeed2Settle());

		ListView list = choose.findViewById(R.id.lvDetail);
		// In choosing mode the row button reads 编辑, and a tap on the row picks that address
		// instead of editing it.
		assertEquals("编辑", text(list.getChildAt(1).findViewById(R.id.accountAddressEdit)));
		tapRow(choose, 1);
		// Row 1 of the live list is 林莉, the address added first; the tap puts it on the
		// application's settle bean.
		assertEquals("林莉", app.getSettleBean().address.name);
		Intent back = shadowOf(choose).getNextStartedActivity();
		assertEquals(ActShoppingcartSettle.class.getName(), back.getComponent().getClassName());
		assertTrue(choose.isFinishing());
		// the chosen one is now the newest: the settle screen takes it when it opens again
		assertEquals("林莉", savedAddresses().get(0).name);
	}

	@Test
	public void theFormWantsANameAPhoneOfElevenAndAStreetAndCancelGoesBackToTheAccount() {
		ActAccountAddress screen = openFromTheAccountMenu(2, ActAccountAddress.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnOK).performClick();
		Dialog form = openedForm();
		// Each case breaks one rule: an empty name, a ten-digit phone, and a street of a single
		// space, which counts as blank. The zip is left empty in every case, so the toast names
		// the broken field only.
		String[][] cases = { { "", "13800138000", "科技园路1号", "收件人不能为空" },
				{ "林莉", "1380013800", "科技园路1号", "电话号码有误" },
				{ "林莉", "13800138000", " ", "请输入街道信息" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], "", c[2]);
			form.findViewById(R.id.accountAddressSave).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A refused save keeps the form open with its input.
			assertTrue(form.isShowing());
		}
		ShopRun.settle();
		assertTrue(savedAddresses().isEmpty());

		form.findViewById(R.id.accountAddressCancel).performClick();
		ShopRun.settle();
		assertFalse(form.isShowing());
		// Cancelling the form leaves the screen for the account screen and finishes it.
		assertEquals(ActAccount.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Fills the open form (from the hint or the add button) with a Shenzhen address and saves it. */
	private void addAddress(ActAccountAddress screen, String name, String street) {
		// The hint is showing only when the list was empty; otherwise the add button has already
		// opened the form, and this step is skipped.
		Dialog hint = ShadowDialog.getLatestDialog();
		if (hint.isShowing() && hint.findViewById(R.id.dialogBtnOK) != null)
			hint.findViewById(R.id.dialogBtnOK).performClick();
		Dialog form = openedForm();
		choose(form, R.id.spinnerProvice, "广东省");
		choose(form, R.id.spinnerCity, "深圳市");
		choose(form, R.id.spinnerRegin, "南山区");
		fill(form, name, "13800138000", "518000", street);
		form.findViewById(R.id.accountAddressSave).performClick();
		ShopRun.settle();
	}

	private static Dialog openedForm() {
		// Settling first lets a dialog opened by the last click show before it is taken as the
		// latest one. The province spinner check makes sure it is the form and not the hint.
		ShopRun.settle();
		Dialog form = ShadowDialog.getLatestDialog();
		assertNotNull(form.findViewById(R.id.spinnerProvice));
		assertTrue(form.isShowing());
		return form;
	}

	private static void fill(Dialog form, String name, String tel, String zip, String street) {
		((EditText) form.findViewById(R.id.accountAddressName)).setText(name);
		((EditText) form.findViewById(R.id.accountAddressTel)).setText(tel);
		((EditText) form.findViewById(R.id.zipcodeEit)).setText(zip);
		((EditText) form.findViewById(R.id.edtStreat)).setText(street);
	}

	private static List<String> choices(Dialog form, int spinnerId) {
		Spinner spinner = form.findViewById(spinnerId);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			items.add(String.valueOf(spinner.getItemAtPosition(i)));
		return items;
	}

	private static void choose(Dialog form, int spinnerId, String item) {
		Spinner spinner = form.findViewById(spinnerId);
		// Selects by displayed text, so callers name the item as it is shown instead of its
		// position.
		spinner.setSelection(choices(form, spinnerId).indexOf(item));
		ShopRun.settle();
	}

	private static String selected(Dialog form, int spinnerId) {
		return String.valueOf(((Spinner) form.findViewById(spinnerId)).getSelectedItem());
	}

	private static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.lvDetail);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(text(list.getChildAt(i).findViewById(R.id.accountAddressName)));
		return texts;
	}

	private static void tapRow(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.lvDetail);
		// Passes the row's view and the adapter's id, as a real tap does, so the screen's item
		// listener runs.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		ShopRun.settle();
	}

	private Vector<AddressBean> savedAddresses() {
		// A separate helper on the address table, closed after one read and filtered by the user's
		// id as a string.
		DBHelper db = new DBHelper(app, AddressBean.TABLE);
		db.openReadableDatabase();
		Vector<AddressBean> saved = db.getAllAddressBeans(String.valueOf(userID));
		db.close();
		return saved;
	}
}
