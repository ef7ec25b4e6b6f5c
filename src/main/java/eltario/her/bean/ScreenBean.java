/*
 * Caches the activity display's density statically; myDensity reads 0 until setDensityValue has
 * run.
 */
package eltario.her.bean;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕分辨率
 */
public class ScreenBean {
	public static float myDensity;

	public static void setDensityValue(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		myDensity = dm.density;
	}
}
