/*
 * Launches the app as a launcher does and reports what the resulting screen shows. It resolves the
 * package's MAIN/LAUNCHER activity and builds it; when the entry property is set, it taps that
 * start-screen position and builds the activity the tap started. After idling and delivering
 * started services, it lays the window out at 480 by 800, prints the class, title and every
 * visible non-empty text, and draws the window to target/screen.png. NATIVE graphics mode makes
 * the drawing produce real pixels.
 */
package com.ellavo.ringtonesnokia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a user does: `mvn -q test -Dtest=StartApp [-Dentry=N]`. It launches the
 * launcher activity, taps entry N of the start screen when asked, prints every shown text and
 * writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Services, media store and player are set up before the activity can bind or play.
		TestSupport.installHostStandIns();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity matching MAIN/LAUNCHER in this package.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		// Unset or empty stays on the start screen; a value that is not a number makes parseInt
		// throw.
		String entry = System.getProperty("entry");
		if (entry != null && !entry.isEmpty()) {
			ListView entries = (ListView) activity.findViewById(R.id.entries);
			entries.performItemClick(null, Integer.parseInt(entry), 0);
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			// A tap may start an intent with no component, such as an implicit one; it is only
			// printed, and the start screen stays the one drawn.
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			} else if (next != null) {
				System.out.println("Sent: " + next);
			}
		}
		ShadowLooper.idleMainLooper();
		TestSupport.runStartedServices();
		View root = activity.getWindow().getDecorView();
		// The same 480 by 800 as the bitmap, so the drawing fills it exactly.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first in child order; a view that is not VISIBLE is skipped together with its whole
	 * subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
