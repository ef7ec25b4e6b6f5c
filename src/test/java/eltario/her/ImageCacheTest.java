package eltario.her;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import eltario.her.util.URLImageManager;

/** The image-cache dialogs, opened from the order-success screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	private final File cache = new File(URLImageManager.FILENAME_IMGCACHE);
	private final String[] names = {"t1.img", "t2.img", "t3.img"};

	@Before
	public void emptyTheCache() {
		cache.mkdirs();
		for (File f : cache.listFiles()) {
			f.delete();
		}
	}

	@After
	public void removeTheTestFiles() {
		for (String name : names) {
			new File(cache, name).delete();
		}
	}

	private void putFiles() throws IOException {
		for (int i = 0; i < names.length; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(cache, names[i]))) {
				out.write(new byte[1000 * (i + 1)]);
			}
		}
	}

	/** The success screen as ActShoppingcartSettle starts it, then its menu's cache item. */
	private Dialog openCacheDialog() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActShoppingSuccess.class);
		intent.putExtra("amount", 128.0);
		intent.putExtra("orderid", "20240001");
		ActShoppingSuccess success = Robolectric.buildActivity(ActShoppingSuccess.class, intent).setup().get();
		RoboMenu menu = new RoboMenu(success);
		success.onCreateOptionsMenu(menu);
		assertEquals("清除缓存", menu.findItem(R.id.menuMemoery).getTitle().toString());
		shadowOf(success).clickMenuItem(R.id.menuMemoery);
		ShopRun.settle();
		return ShadowDialog.getLatestDialog();
	}

	private static TextView body(Dialog dialog) {
		return (TextView) dialog.findViewById(R.id.dialogBodyText);
	}

	@Test
	public void theDialogCountsTheCachedFilesAndTheConfirmationEmptiesTheFolder() throws Exception {
		putFiles();
		Dialog detail = openCacheDialog();
		assertTrue(detail.isShowing());
		assertEquals("文件数量：3\n占用空间：5.9KB\n", body(detail).getText().toString());
		((Button) detail.findViewById(R.id.dialogBtnOK)).performClick();
		assertFalse(detail.isShowing());
		ShopRun.settle();

		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(confirm.getContext().getString(R.string.R_U_suerToClean), body(confirm).getText().toString());
		((Button) confirm.findViewById(R.id.dialogBtnOK)).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (!(cache.isDirectory() && cache.list().length == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		ShopRun.settle();
		assertTrue(cache.isDirectory());
		assertEquals(0, cache.list().length);
		assertFalse(confirm.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPictureSentWithoutItsLengthIsStillCached() throws Exception {
		HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pictures.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[700]);
			}
		});
		pictures.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			URLImageManager.initStaticInstance().loadImg("http://127.0.0.1:" + pictures.getAddress().getPort() + "/p.png",
					null, new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
			ShopRun.settle();
		} finally {
			pictures.stop(0);
		}
		File[] kept = cache.listFiles();
		assertEquals(1, kept.length);
		assertTrue(kept[0].getName(), kept[0].getName().endsWith("p.png.img"));
		assertEquals(700, kept[0].length());
		kept[0].delete();
	}

	@Test
	public void anEmptyCacheCannotBeCleared() {
		Dialog detail = openCacheDialog();
		assertEquals("文件数量：0\n占用空间：0.0B\n", body(detail).getText().toString());
		assertFalse(detail.findViewById(R.id.dialogBtnOK).isEnabled());
	}
}
