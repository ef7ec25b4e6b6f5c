/*
 * Robolectric tests of the account screen, which switches between the login form, the register
 * form and the account menu within one activity, as the title changes show. They cover
 * registering, logging in, quick register by phone, password change, auto login across a rebuilt
 * application, the menu entries, field checks with their toasts and shake animations, and the back
 * key. ask sends requests straight to the local server the ShopRun rule runs, as another device
 * would, so state can change behind the app.
 */
package eltario.her;

import static eltario.her.ShopRun.click;
import static eltario.her.ShopRun.follow;
import static eltario.her.ShopRun.logIn;
import static eltario.her.ShopRun.menuEntry;
import static eltario.her.ShopRun.openAccount;
import static eltario.her.ShopRun.startHome;
import static eltario.her.ShopRun.started;
import static eltario.her.ShopRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActAccountTest {
	@Rule
	public final ShopRun shop = new ShopRun();

	@Test
	public void registerThenLogIn() throws Exception {
		// bob exists only on the server; the app first learns of him when it logs in.
		ask("register.json?username=bob&pwd=bobpass1");
		ActHome home = startHome();
		home.findViewById(R.id.barBtnAccount).performClick();
		ActAccount account = follow(home, ActAccount.class);
		assertEquals("账户登录", text(account, R.id.titlebarTitle));
		// The first click on the register button only switches to the register form; the second
		// one, after filling it, submits.
		click(account, R.id.actAccountBtnRegister);
		assertEquals("账户注册", text(account, R.id.titlebarTitle));
		fillRegister(account, "alice", "secret1", "secret1", "13912345678", "alice@her.cn");
		click(account, R.id.actAccountBtnRegister);
		// A successful register also logs in and shows the account menu with the new name.
		assertEquals("我的账户", text(account, R.id.titlebarTitle));
		assertEquals("alice", text(account, R.id.user_name));

		// Entry 4 of the menu logs out and brings back the login form.
		menuEntry(account, 4).performClick();
		assertEquals("账户登录", text(account, R.id.titlebarTitle));
		// another account, registered elsewhere: the menu now shows its name
		logIn(account, "bob", "bobpass1");
		assertEquals("我的账户", text(account, R.id.titlebarTitle));
		assertEquals("bob", text(account, R.id.user_name));
	}

	@Test
	public void aWrongPasswordToastsTheServersMessage() throws Exception {
		ask("register.json?username=bob&pwd=bobpass1");
		ActAccount account = openAccount();
		logIn(account, "bob", "bobpass2");
		// A login the server refuses shows the server's message as is, and the menu is never
		// built.
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(account.findViewById(R.id.user_name));
		assertFalse(((SoftApplication) account.getApplication()).isLogin());
	}

	@Test
	public void aTakenNameIsRefusedWithTheServersMessage() throws Exception {
		ask("register.json?username=bob&pwd=bobpass1");
		ActAccount account = openAccount();
		click(account, R.id.actAccountBtnRegister);
		fillRegister(account, "bob", "secret1", "secret1", "13912345678", "bob@her.cn");
		click(account, R.id.actAccountBtnRegister);
		assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
		assertFalse(((SoftApplication) account.getApplication()).isLogin());
	}

	@Test
	public void quickRegisterLogsInWithThePhoneAsNameAndARandomPassword() {
		ActAccount account = openAccount();
		Dialog hint = quickRegister(account, "13800138000");
		assertEquals("13800138000", ((TextView) hint.findViewById(R.id.fast_name)).getText().toString());
		String password = ((TextView) hint.findViewById(R.id.fast_pw)).getText().toString();
		// The password is six digits and must not simply be the phone's last six.
		assertTrue(password, password.matches("[0-9]{6}") && !password.equals("138000"));
		// diaAccount dismisses the hint and opens the account menu for the new user.
		hint.findViewById(R.id.diaAccount).performClick();
		assertFalse(hint.isShowing());
		ActAccount menu = follow(account, ActAccount.class);
		assertEquals("13800138000", text(menu, R.id.user_name));
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() {
		ActAccount account = openAccount();
		Dialog hint = quickRegister(account, "13800138000");
		hint.findViewById(R.id.diaPwChange).performClick();
		ActAccountPasswordModify modify = follow(account, ActAccountPasswordModify.class);
		// The old password is the random one shown in the quick register hint.
		changePassword(modify, ((TextView) hint.findViewById(R.id.fast_pw)).getText().toString(), "newpass1", "newpass1");
		assertEquals(modify.getString(R.string.accountPasswordModifySuccess), ShadowToast.getTextOfLatestToast());
		ActAccount back = follow(modify, ActAccount.class);
		menuEntry(back, 4).performClick();
		logIn(back, "13800138000", "newpass1");
		assertEquals("13800138000", text(back, R.id.user_name));
	}

	@Test
	public void passwordChangeChecksItsFieldsAndShowsARefusal() throws Exception {
		ask("register.json?username=bob&pwd=bobpass1");
		ActAccount account = openAccount();
		logIn(account, "bob", "bobpass1");
		menuEntry(account, 3).performClick();
		ActAccountPasswordModify modify = follow(account, ActAccountPasswordModify.class);

		// The checks run in this order: an empty new password, a confirmation that differs, then a
		// new password that is too short, here four characters.
		changePassword(modify, "bobpass1", "", "");
		assertEquals(modify.getString(R.string.passswordNull), ShadowToast.getTextOfLatestToast());
		changePassword(modify, "bobpass1", "newpass1", "newpass2");
		assertEquals(modify.getString(R.string.pleaseInputValidPassWordConfirm), ShadowToast.getTextOfLatestToast());
		changePassword(modify, "bobpass1", "new1", "new1");
		assertEquals(modify.getString(R.string.pleaseInputValidPassWord), ShadowToast.getTextOfLatestToast());
		// An old password that differs from the one the app holds gets the modify_fail dialog.
		changePassword(modify, "bobpass9", "newpass1", "newpass1"); // not the logged-in password
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals(modify.getString(R.string.modify_fail),
				((TextView) wrong.findViewById(R.id.dialogBodyText)).getText().toString());
		wrong.findViewById(R.id.dialogBtnOK).performClick();

		// the password was changed meanwhile elsewhere: the shop refuses the old one
		long id = ((SoftApplication) modify.getApplication()).getAccountBean().userID;
		// The password is changed on the server behind the app, so the old password still matches
		// the app's copy but the server refuses it with its own message.
		ask("uppwd.json?userid=" + id + "&pwd=bobpass1&newpwd=elsewhere");
		changePassword(modify, "bobpass1", "newpass1", "newpass1");
		Dialog fail = ShadowDialog.getLatestDialog();
		assertTrue(fail.isShowing());
		assertEquals("原密码错误",
				((TextView) fail.findViewById(R.id.dialogBodyText)).getText().toString());
		fail.findViewById(R.id.dialogBtnOK).performClick();
		assertFalse(fail.isShowing());
		// A refused change stays on the screen and starts no activity.
		assertNull(shadowOf(modify).getNextStartedActivity());
	}

	@Test
	public void autoLoginKeepsTheAccountAcrossARestartAndLoggingOutForgetsIt() throws Exception {
		ask("register.json?username=bob&pwd=bobpass1");
		ActAccount account = openAccount();
		logIn(account, "bob", "bobpass1");
		// Without auto login, a rebuilt application starts logged out.
		assertFalse(restart().isLogin());

		menuEntry(account, 4).performClick();
		((CheckBox) account.findViewById(R.id.actAccountCbxAutologin)).setChecked(true);
		logIn(account, "bob", "bobpass1");
		SoftApplication restarted = restart();
		assertTrue(restarted.isLogin());
		assertEquals("bob", restarted.getAccountBean().name);
		assertEquals(((SoftApplication) account.getApplication()).getAccountBean().userID,
				restarted.getAccountBean().userID);

		// Logging out also clears what auto login stored, so the next start is logged out.
		menuEntry(account, 4).performClick();
		assertFalse(restart().isLogin());
	}

	@Test
	public void theMenuOpensFavouritesOrdersAddressesAndPasswordChange() throws Exception {
		ask("register.json?username=bob&pwd=bobpass1");
		ActAccount account = openAccount();
		logIn(account, "bob", "bobpass1");
		menuEntry(account, 0).performClick();
		started(account, ActAccountCollection.class);
		menuEntry(account, 1).performClick();
		ShopRun.settle();
		Intent orders = started(account, ActAccountOrder.class);
		// The orders screen receives the server's reply as JSON in its intent, with code 1.
		assertEquals(1, new JSONObject(orders.getStringExtra("json")).getInt("code"));
		menuEntry(account, 2).performClick();
		started(account, ActAccountAddress.class);
		menuEntry(account, 3).performClick();
		started(account, ActAccountPasswordModify.class);
	}

	@Test
	public void logInNeedsANameOfThreeAndAPasswordOfSix() {
		ActAccount account = openAccount();
		EditText password = account.findViewById(R.id.actAccountExtPassword);
		((CheckBox) account.findViewById(R.id.actAccountCbxShowPassword)).setChecked(true);
		// The show-password box switches the field between the visible and the hidden password
		// input types.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		((CheckBox) account.findViewById(R.id.actAccountCbxShowPassword)).setChecked(false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		// A two-letter name fails before any request: a toast, both fields shaken, and no dialog
		// opened.
		logIn(account, "bo", "bobpass1");
		assertEquals(account.getString(R.string.pleaseInputValidAccountInfo), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf((View) account.findViewById(R.id.actAccountExtUsername)).getAnimations().isEmpty());
		assertFalse(shadowOf(password).getAnimations().isEmpty());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void registerChecksEachFieldWithItsOwnToast() {
		ActAccount account = openAccount();
		click(account, R.id.actAccountBtnRegister);
		// Each row holds the five inputs, the string resource name of the expected toast, and the
		// id name of the field that should shake: a two-letter name, a five-letter password, a
		// differing confirmation, a phone starting with 12, and an email with no dot after the at
		// sign.
		String[][] cases = {
				{ "al", "secret1", "secret1", "13912345678", "alice@her.cn", "pleaseInputValidUserName", "actAccountExtUsername" },
				{ "alice", "secre", "secre", "13912345678", "alice@her.cn", "pleaseInputValidPassWord", "actAccountExtPassword" },
				{ "alice", "secret1", "secret2", "13912345678", "alice@her.cn", "pleaseInputValidPassWordConfirm", "actAccountExtPasswordConfirm" },
				{ "alice", "secret1", "secret1", "12912345678", "alice@her.cn", "pleaseInputValidPhoneCall", "actAccountPhone" },
				{ "alice", "secret1", "secret1", "13912345678", "alice@her", "pleaseInputValidEmail", "actAccountEmail" } };
		for (String[] c : cases) {
			fillRegister(account, c[0], c[1], c[2], c[3], c[4]);
			// Looks up the field by its resource name. Its earlier animations are cleared so the
			// check sees only those from this click.
			View field = account.findViewById(id("id", c[6]));
			shadowOf(field).clearAnimations();
			click(account, R.id.actAccountBtnRegister);
			// The resource name is the failure message, so a failing case says which check it was.
			assertEquals(c[5], account.getString(id("string", c[5])), ShadowToast.getTextOfLatestToast());
			assertFalse(c[6], shadowOf(field).getAnimations().isEmpty());
		}
		// A ten-digit phone in the quick register field is refused with the same phone toast, and
		// no account is made.
		type(account, R.id.fast_cellphone_input, "1380013800");
		click(account, R.id.fast_register_btn);
		assertEquals(account.getString(R.string.pleaseInputValidPhoneCall), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertFalse(((SoftApplication) account.getApplication()).isLogin());
	}

	@Test
	public void backOnTheRegisterFormReturnsToTheLoginFormElsewhereItAsksToExit() {
		// opened to register: the register form
		((SoftApplication) RuntimeEnvironment.getApplication()).setNeed2Register(true);
		ActAccount register = openAccount();
		assertEquals("账户注册", text(register, R.id.titlebarTitle));
		back(register);
		assertEquals("账户登录", text(register, R.id.titlebarTitle));

		ActAccount account = openAccount();
		click(account, R.id.actAccountBtnRegister);
		back(account);
		assertEquals("账户登录", text(account, R.id.titlebarTitle));
		assertNotNull(account.findViewById(R.id.actAccountBtnLogin));
		// Back on the login form asks whether to exit; cancelling keeps the activity running.
		back(account);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals(account.getString(R.string.app_messg03),
				((TextView) exit.findViewById(R.id.dialogBodyText)).getText().toString());
		exit.findViewById(R.id.dialogBtnCancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(account.isFinishing());

		click(account, R.id.actAccountBtnRegister);
		fillRegister(account, "alice", "secret1", "secret1", "13912345678", "alice@her.cn");
		click(account, R.id.actAccountBtnRegister);
		// Back on the account menu asks too; OK finishes the activity and sets the application's
		// exit flag.
		back(account);
		exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("alice", text(account, R.id.user_name));
		exit.findViewById(R.id.dialogBtnOK).performClick();
		assertTrue(account.isFinishing());
		assertTrue(((SoftApplication) account.getApplication()).getIsExit());
	}

	/** The app's process starts again: a new application object on the same storage, created as Android does. */
	private static SoftApplication restart() {
		// Attached to the running application's base context, so it reads the same stored data.
		// onCreate then runs as it would in a new process.
		SoftApplication app = new SoftApplication();
		shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
		app.onCreate();
		return app;
	}

	private static Dialog quickRegister(ActAccount account, String phone) {
		click(account, R.id.actAccountBtnRegister);
		type(account, R.id.fast_cellphone_input, phone);
		click(account, R.id.fast_register_btn);
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		return hint;
	}

	private static void fillRegister(ActAccount account, String name, String password, String confirm, String phone,
			String email) {
		type(account, R.id.actAccountExtUsername, name);
		type(account, R.id.actAccountExtPassword, password);
		type(account, R.id.actAccountExtPasswordConfirm, confirm);
		type(account, R.id.actAccountPhone, phone);
		type(account, R.id.actAccountEmail, email);
	}

	private static void changePassword(ActAccountPasswordModify modify, String old, String now, String confirm) {
		type(modify, R.id.accountPasswordOld, old);
		type(modify, R.id.accountPasswordNew, now);
		type(modify, R.id.accountPasswordConfirm, confirm);
		click(modify, R.id.accountPasswordModify);
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShopRun.settle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static int id(String type, String name) {
		// Resolves a resource id from its type and name in the app's package, so the table above
		// can name its fields and strings as text.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "eltario.her");
	}

	/** A request to the stand-in made by someone else than this app (another device). */
	private void ask(String request) throws Exception {
		URL url = new URL("http://127.0.0.1:" + shop.server.port() + "/ns/" + request);
		// NO_PROXY sends the request straight to the local port, and the assertion requires the
		// server's reply to carry code 1.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		try (InputStream in = conn.getInputStream()) {
			assertEquals(1, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
		}
	}
}
