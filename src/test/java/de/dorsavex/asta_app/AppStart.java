/*
 * Launches one activity, chosen by simple name, under Robolectric with native graphics and a fixed
 * 360x640dp xhdpi screen. It lets the activity run for a set time, then prints the texts of
 * visible views and saves a PNG screenshot captured with PixelCopy.
 */
package de.dorsavex.asta_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): launches an activity (property "activity", default MainActivity) under
 * Robolectric with the stand-in for its servers running, prints the texts on its screen and writes the screen to
 * target/screenshots/ACTIVITY.png. Left out of the normal test run; started with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer.start();
		String name = System.getProperty("activity", "MainActivity");
		// The name is prefixed with the app package. An unknown name throws
		// ClassNotFoundException, and a class that isn't an Activity throws ClassCastException.
		Class<? extends Activity> cls = Class.forName("de.dorsavex.asta_app." + name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls).setup().visible().get();
		// The wait in milliseconds comes from the system property "wait", default 3000, and
		// waitFor returns once that much time has passed.
		long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
		StubServer.waitFor(() -> System.currentTimeMillis() > end);

		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": texts on the screen");
		printTexts(decor);

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Starts at -1, which is not a PixelCopy result code, so the wait below ends only after
		// the callback has run.
		int[] result = {-1};
		PixelCopy.request(activity.getWindow(), bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
		StubServer.waitFor(() -> result[0] != -1);
		assertEquals(PixelCopy.SUCCESS, result[0]);
		File out = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots when it is missing, relative to the working directory of the
		// test run.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
		}
		System.out.println("== screen written to " + out.getPath());
	}

	private static void printTexts(View view) {
		// Skips invisible and gone views together with all their children, so hidden text is never
		// printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
