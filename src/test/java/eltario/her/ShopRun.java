package eltario.her;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import stubs.ShopServer;

/**
 * Runs the app against the stand-in shop server: starts the server with fresh state, points the
 * JVM's HTTP proxy (and so the app's HttpURLConnection) at it, and waits for the app's threads.
 */
public final class ShopRun {
	private ShopRun() {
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
}
