/*
 * Runs the app end to end under Robolectric against the local stub server. It builds
 * SplashActivity, then builds each activity that the current one starts, passing along its intent,
 * until one starts nothing. Next it lets the main looper run for about three seconds of real time
 * so late network answers can land. Finally it prints the visible texts of that last window in
 * depth-first order and draws the window into a PNG.
 */
package com.brineno.app.charge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brineno.app.charge.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.StubServer;

/**
 * The start command (README): runs the app in its host, Robolectric, with the stand-in service: opens the
 * launcher, follows the screens it starts, prints the texts on the last screen and saves its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Started before any activity is built, so requests made during setup have a server to
		// reach.
		StubServer.start();
		// A device has an ANDROID_ID (the guest sign-in sends it); Robolectric's has none.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "launcher-device");
		// setup() takes the activity through create, start and resume, so it can start its
		// successor during those calls.
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		// getNextStartedActivity removes the intent it returns, so each started intent is followed
		// once; the loop stops at the first activity that starts nothing.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			// The class comes from the intent's component name, and asSubclass throws
			// ClassCastException if it is not an Activity. The intent is passed in so the next
			// screen sees its extras.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// 30 rounds of a 100 ms sleep: background threads get time to answer, and idle() then runs
		// the main-thread work they posted.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(root);
		// The bitmap is sized to the laid-out decor view. Under the 360dp by 640dp mdpi qualifiers
		// that is 360 by 640 pixels, since mdpi is one pixel per dp.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path can be set with -Dscreenshot. The default is relative to the working directory,
		// and its parent directory must exist or FileOutputStream throws.
		File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * A view that is not VISIBLE is skipped with its whole subtree. Buttons and EditTexts are
	 * TextView subclasses, so their non-empty texts are printed too, each indented by two spaces.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
