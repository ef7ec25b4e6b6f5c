/*
 * Starts the shop server through ShopRun, then finds the launcher activity by querying the package
 * manager with a MAIN/LAUNCHER intent limited to the app's package. It builds that activity
 * through Robolectric's lifecycle and calls ShopRun.settle before reading anything. It then walks
 * the window's view tree and each dialog still showing, printing visible non-empty texts. Finally
 * it lays out the window at a fixed 480×800, draws it into a bitmap and saves it as a PNG, then
 * stops the server.
 */
package eltario.her;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

/**
 * Starts the app: the stand-in shop server from stubs/, then the launcher activity that the
 * manifest names, in Robolectric, pointed at the stand-in. Prints the texts the first screen
 * shows and writes its picture to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShopServer server = ShopRun.startShop();
		System.out.println("stand-in shop server on port " + server.port());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// get(0) throws if no launcher activity is declared; if several are, the first one
		// returned is used.
		String name = found.get(0).activityInfo.name;
		System.out.println("launcher activity: " + name);
		// setup() runs create, start, post-create and resume, then makes the activity visible.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
				.setup().get();
		ShopRun.settle();

		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// ShadowDialog remembers every dialog shown so far. The isShowing check skips those
		// already dismissed, such as a loading dialog closed after data arrived.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("-- dialog --");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
		// An explicit measure and layout give the drawing a known size, whatever Robolectric's
		// default display is.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png");
		server.stop();
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts extend TextView, so their text is printed too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
