/*
 * Wraps HttpURLConnection for the app in a fixed sequence: openUrl checks connectivity and opens a
 * connection with Const's timeouts, connect sends the request and returns the status code,
 * fetchData_doClose or download2File reads the body, and disconnect releases the connection.
 * Failures are reported as null, -1, false or a cleared bean.goon rather than as exceptions, so
 * callers check the result before taking the next step.
 */
package eltario.her.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络连接工具
 */
public class NetworkTool {

	/** 打开指定地址的连接；没有可用网络时返回null */
	public static HttpURLConnection openUrl(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Without an active, connected network the URL is never opened.
		if (info == null || !info.isConnected()) {
			return null;
		}
		try {
			// openConnection does not send anything yet; the request goes out on connect() or
			// getInputStream().
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(Const.NETWORK_CONNECT_TIMEOUT);
			conn.setReadTimeout(Const.NETWORK_READ_TIMEOUT);
			return conn;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 连接并返回HTTP状态码；连接失败时返回-1 */
	public static int connect(HttpURLConnection conn) {
		// A null connection returned by openUrl comes back as -1, so callers can chain the two
		// calls and check only the status.
		if (conn == null) {
			return -1;
		}
		try {
			conn.connect();
			return conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** 读取全部数据到bean.data，读完关闭输入流；bean.goon变为false时中止 */
	static void fetchData_doClose(HttpURLConnection conn,
			URLDataThread.URLDataBean bean) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		InputStream is = null;
		try {
			is = conn.getInputStream();
			int len;
			// goon is checked before every read, so another thread that clears it stops the loop
			// after the current chunk. bean.data then still receives the bytes read so far.
			while (bean.goon && (len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			bean.data = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure bean.data keeps its previous value; goon set to false is the
			// failure signal.
			bean.goon = false;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 将连接的数据写入指定文件；全部写完时返回true */
	public static boolean download2File(HttpURLConnection conn, String fileName) {
		boolean written = false;
		FileOutputStream fos = null;
		InputStream is = null;
		byte[] buffer = new byte[4096];
		try {
			fos = new FileOutputStream(FileUtil.createFile(fileName, true));
			is = conn.getInputStream();
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			written = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failing close reports false even when every byte was copied.
				written = false;
			}
		}
		return written;
	}

	public static void disconnect(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}
}
