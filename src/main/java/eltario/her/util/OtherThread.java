/*
 * Background thread that does one of three jobs, chosen by the constructor that built it. It can
 * restart an AnimationDrawable, open an activity and finish the current one, or send a request to
 * a URL through NetworkTool. run checks these field sets in that order, and each constructor fills
 * only one set.
 */
package eltario.her.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;

import java.net.HttpURLConnection;

/**
 * 简单网络请求线程
 */
public class OtherThread extends Thread {
	public static final int TYPE_INSTALL_STATISTIC = 1;
	public static final int TYPE_REGISTER = 2;
	public static final int TYPE_LOGIN = 3;
	public static final int TYPE_SALE = 4;

	private Context context;
	private String url;
	private int type;

	private Activity act;
	private Class<?> clazz;

	private AnimationDrawable animDrawable;

	public OtherThread(Activity act, Class<?> clazz) {
		this.act = act;
		this.clazz = clazz;
	}

	public OtherThread(AnimationDrawable animDrawable) {
		this.animDrawable = animDrawable;
	}

	public OtherThread(Context context, String url, int type) {
		this.context = context;
		this.url = url;
		this.type = type;
	}

	@Override
	public void run() {
		if(animDrawable != null) {
			animDrawable.stop();
			animDrawable.start();
		}
		else if(act != null && clazz != null) {
			Intent intent = new Intent(act, clazz);
			act.startActivity(intent);
			act.finish();
		}
		else if(context != null && url != null && url.length() > 0 && type > 0) {
			// The install statistic is sent until a request returns HTTP 200. After that, the
			// "oldUser" flag in the "log" preferences stops further sends.
			if(type == TYPE_INSTALL_STATISTIC) {
				SharedPreferences sp = context.getSharedPreferences("log", Context.MODE_PRIVATE);
				String key = "oldUser";
				boolean old = sp.getBoolean(key, false);
				if(!old) {
					HttpURLConnection conn = NetworkTool.openUrl(context, url);
					int responseCode = NetworkTool.connect(conn);
					if(responseCode == HttpURLConnection.HTTP_OK) {
						SharedPreferences.Editor e = sp.edit();
						e.putBoolean(key, true);
						e.commit();
					}
					NetworkTool.disconnect(conn);
				}
			}
			else {
				// Any other positive type sends the request and ignores the response code.
				HttpURLConnection conn = NetworkTool.openUrl(context, url);
				NetworkTool.connect(conn);
				NetworkTool.disconnect(conn);
			}
		}
	}
}
