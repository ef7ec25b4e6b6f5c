package eltario.her;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eltario.her.db.AccountBean;
import eltario.her.db.AddressBean;
import eltario.her.db.DBHelper;
import eltario.her.db.ShoppingcartBean;
import stubs.ShopServer;

/**
 * Runs the app against the stand-in shop server: starts the server with fresh state, points the
 * JVM's HTTP proxy (and so the app's HttpURLConnection) at it, and waits for the app's threads.
 * As a test class's {@code @Rule}, it does so around each test and stops the server after it;
 * its static helpers take the user's steps that several test classes share.
 */
public final class ShopRun extends ExternalResource {
	/** The stand-in of the running test. */
	public ShopServer server;

	@Override
	protected void before() throws Exception {
		server = startShop();
	}

	@Override
	protected void after() {
		settle();
		server.stop();
	}

	public static ShopServer startShop() throws Exception {
		ShopServer server = ShopServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Runs the main looper until the app's own threads (requests, image loads) have ended. */
	public static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		do {
			looper.idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while ((appThreadsAlive() || !looper.isIdle()) && System.currentTimeMillis() < end);
		looper.idle();
	}

	/** Thread groups list a thread from its start() on, before it runs (getAllStackTraces may not). */
	private static boolean appThreadsAlive() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Thread[] threads = new Thread[root.activeCount() + 16];
		int count = root.enumerate(threads, true);
		for (int i = 0; i < count; i++) {
			if (threads[i].getClass().getName().startsWith("eltario.her.")) {
				return true;
			}
		}
		return false;
	}

	private static SoftApplication app() {
		return (SoftApplication) RuntimeEnvironment.getApplication();
	}

	/** The stand-in's answer to the request, as the app asks it (through the proxy). */
	public static String get(String path) throws Exception {
		try (InputStream in = URI.create("http://client.api.ns.cn/" + path).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers on the stand-in and sets the account as the app does after a login; returns the user id. */
	public static long logInAs(String name, String password) throws Exception {
		AccountBean bean = new AccountBean();
		bean.name = name;
		bean.userID = new JSONObject(get("ns/register.json?username=" + name + "&pwd=" + password))
				.getJSONObject("results").getLong("userid");
		app().setAccountBean(bean);
		return bean.userID;
	}

	/** An address as the address screen saves it for the user. */
	public static void saveAddress(long userID) {
		AddressBean address = new AddressBean();
		address.name = "王丽";
		address.tel = "13800138000";
		address.zipcode = "310000";
		address.province = "浙江省";
		address.city = "杭州市";
		address.region = "西湖区";
		address.address = "文三路1号";
		address.logTime = System.currentTimeMillis();
		address.user_id = userID;
		DBHelper db = new DBHelper(app(), AddressBean.TABLE);
		db.openWritableDatabase();
		db.addAddressBean(address, userID);
		db.close();
	}

	/** The cart's rows as the app keeps them. */
	public static Vector<ShoppingcartBean> cartRows() {
		DBHelper db = new DBHelper(app(), "shoppingcart");
		db.openReadableDatabase();
		Vector<ShoppingcartBean> rows = db.getAllShoppingcartBeans();
		db.close();
		return rows;
	}

	/** The launcher screen, started and settled. */
	public static ActHome startHome() {
		ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
		settle();
		return home;
	}

	/** The account screen as the bottom bar's account button opens it. */
	public static ActAccount openAccount() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActAccount.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActAccount account = Robolectric.buildActivity(ActAccount.class, intent).setup().get();
		settle();
		return account;
	}

	/** Logged in, the account screen's menu: the screen its entry opens. */
	public static <T extends Activity> T openFromTheAccountMenu(int entry, Class<T> type) {
		ActAccount account = openAccount();
		menuEntry(account, entry).performClick();
		return follow(account, type);
	}

	/** The logged-in account menu's entry: 0 favourites, 1 orders, 2 addresses, 3 password, 4 log out. */
	public static View menuEntry(ActAccount account, int i) {
		LinearLayout list = account.findViewById(R.id.list_account);
		return list.getChildAt(i).findViewById(R.id.btnLayout);
	}

	/** Types the name and password into the login form and taps its login button. */
	public static void logIn(ActAccount account, String name, String password) {
		((EditText) account.findViewById(R.id.actAccountExtUsername)).setText(name);
		((EditText) account.findViewById(R.id.actAccountExtPassword)).setText(password);
		click(account, R.id.actAccountBtnLogin);
	}

	/** Opens a goods' detail with the extras the app's screens give it, read from the stand-in. */
	public static ActTreasureDetail openGoods(String id) throws Exception {
		return openGoods(id, get("ns/goodsinfo.json?goodsid=" + id));
	}

	/** As openGoods(id), with the given goodsinfo.json answer in place of the stand-in's. */
	public static ActTreasureDetail openGoods(String id, String jsonDetail) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActTreasureDetail.class);
		intent.putExtra("jsonDetail", jsonDetail);
		intent.putExtra("jsonImage", get("ns/goodsimage.json?goodsid=" + id));
		intent.putExtra("jsonComment", get("ns/goodscomment.json?goodsid=" + id));
		intent.putExtra("goodsIconUrl", "http://client.api.ns.cn/img/g" + id + "_1.png");
		intent.putExtra("goods_id", id);
		return Robolectric.buildActivity(ActTreasureDetail.class, intent).setup().get();
	}

	/** Taps the colour or size choice showing the text. */
	public static void choose(Activity activity, String choice) {
		for (TextView t : choiceViews(activity.findViewById(R.id.layoutBody)))
			if (t.getText().toString().equals(choice))
				((View) t.getParent()).performClick();
	}

	/** The texts of the goods detail's colour and size choices below the view. */
	public static List<TextView> choiceViews(View view) {
		List<TextView> found = new ArrayList<>();
		if (view.getId() == R.id.treasureDetailText)
			found.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(choiceViews(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	/** The added-to-cart hint's settle button opens the cart. */
	public static ActShoppingcart openCart(ActTreasureDetail detail) {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnGo2Settle).performClick();
		return follow(detail, ActShoppingcart.class);
	}

	/** Logged in, with an address saved: the cart's settle button, then submit; the success screen. */
	public static ActShoppingSuccess submit(ActShoppingcart cart) {
		click(cart, R.id.myButton);
		ActShoppingcartSettle settle = follow(cart, ActShoppingcartSettle.class);
		click(settle, R.id.btnDoSettle);
		return follow(settle, ActShoppingSuccess.class);
	}

	/** The list the screen's body shows, or null when it shows none. */
	public static ListView list(Activity activity) {
		ViewGroup body = activity.findViewById(R.id.layoutBody);
		for (int i = 0; i < body.getChildCount(); i++)
			if (body.getChildAt(i) instanceof ListView)
				return (ListView) body.getChildAt(i);
		return null;
	}

	/** Builds the screen the activity has started, checked to be of the type, and settles. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		T activity = Robolectric.buildActivity(type, started(from, type)).setup().get();
		settle();
		return activity;
	}

	/** The Intent the activity has started next, checked to be for the type. */
	public static Intent started(Activity from, Class<?> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	public static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	public static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
