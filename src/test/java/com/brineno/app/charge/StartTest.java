/*
 * Robolectric tests that drive the app's startup path against StubServer. They cover the splash
 * screen, the first-run settings, the dashboard tiles, the update offer and install, the
 * balance-code dialer, sharing, the about page and the dialog of a disabled app. Every test reads
 * and writes static state in G, shared preferences and the stub services. A test that changes such
 * a value therefore restores it, as the update test does in its finally block. The helpers take
 * the next started intent, build a dashboard as a returning user sees it, and search a view tree
 * for a text.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.activity.AboutUsActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.brineno.app.charge.activity.SplashActivity;
import com.brineno.app.charge.activity.UserInfoActivity;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stub.InitService;
import stub.StartService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs once for the class, before any test, so every test talks to the same running stub
	 * server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		// The startup checks run on the first dashboard of a process only.
		G.startupCheckDone = false;
		// Let the application's own initialize call land first, so it does not overwrite a test's state.
		GTest.waitFor(() -> !G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("data", "").isEmpty());
	}

	/**
	 * Takes the oldest intent the activity has started and removes it from the shadow's queue, so
	 * a second call returns the one after it, or null when none is left.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Marks the user info saved before building, because the splash test shows that an unsaved
	 * state routes to the settings screen. setup() takes the activity through create, start and
	 * resume.
	 */
	private static DashboardActivity dashboard() {
		G.setUserInfoSaved(true);
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given one. Buttons
	 * count, as they are TextViews. It returns null when nothing in the tree matches.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void firstRunOpensSettingsThenTheDashboard() {
		// A splash screen started with no saved user info hands over to the settings screen.
		Intent intent = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
		UserInfoActivity settings = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		((EditText) settings.findViewById(R.id.editPhone)).setText("09121234567");
		// The valid number must show the saved toast, be stored under "phone" and lead on to the
		// dashboard.
		settings.findViewById(R.id.layoutSave).performClick();
		assertEquals(settings.getString(R.string.information_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("09121234567", G.userInfoPrefs.getString("phone", ""));
		assertEquals(DashboardActivity.class.getName(), next(settings).getComponent().getClassName());

		// The second splash runs after the save, so it goes straight to the dashboard and tags the
		// intent with previous_activity "splash".
		intent = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("splash", intent.getStringExtra("previous_activity"));
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout1).getVisibility());
	}

	@Test
	public void settingsRefuseAnInvalidPhone() {
		UserInfoActivity settings = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.editPhone)).setText("0951234567");
		settings.findViewById(R.id.layoutSave).performClick();
		assertEquals(settings.getString(R.string.incorrect_cellphone), ShadowToast.getTextOfLatestToast());
		assertFalse(G.isUserInfoSaved());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void settingsSavedUntouchedKeepTheStoredTarabordOperator() {
		G.setUserInfoSaved(true);
		// commit() writes synchronously, so the activity built next reads these values. Saving
		// without editing any field must leave "MTN" in place.
		G.userInfoPrefs.edit().putString("phone", "09351234567").putString("email", "").putString("tarabord_operator", "MTN").commit();
		UserInfoActivity settings = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		settings.findViewById(R.id.layoutSave).performClick();
		assertEquals("MTN", G.userInfoPrefs.getString("tarabord_operator", ""));
	}

	@Test
	public void dashboardSkipsAStoredServiceItDoesNotKnow() throws Exception {
		SharedPreferences prefs = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
		// Appends a known service, "Pin", and a name the dashboard has no tile for. The first tile
		// shows and the second stays gone, so the unknown entry is dropped and takes no slot.
		JSONObject data = new JSONObject(prefs.getString("data", "")).put("mainServices", new JSONArray().put("Pin").put("Lottery"));
		prefs.edit().putString("data", data.toString()).commit();
		DashboardActivity dashboard = dashboard();
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout1).getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.layout2).getVisibility());
	}

	@Test
	public void dashboardSendsTheFcmTokenAndATileOpensItsScreen() throws Exception {
		SharedPreferences prefs = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
		// Gives the device an id before the guest verification, which runs asynchronously; the
		// next wait lasts until it stores a guest token.
		Settings.Secure.putString(G.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "start-test");
		G.verifyGuest("enter", "");
		GTest.waitFor(() -> !prefs.getString("guest_token", "").isEmpty());
		DashboardActivity dashboard = dashboard();
		// Building the dashboard triggers the FCM send. The stub must then hold a token under the
		// user that StubServer maps the guest token to.
		GTest.waitFor(() -> prefs.getBoolean("fcm_sent", false));
		assertTrue(StartService.fcmTokens.containsKey(StubServer.tokens.get(prefs.getString("guest_token", ""))));
		dashboard.findViewById(R.id.layout1).performClick();
		assertEquals(PinActivity.class.getName(), next(dashboard).getComponent().getClassName());
	}

	@Test
	public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// The version is raised only for the initialize call. The finally block puts 1 back even
		// when the wait fails, so later tests see the usual data.
		try {
			InitService.data.getJSONObject("updateData").put("version", 2);
			G.initializeProducts();
			GTest.waitFor(() -> G.latestVersion == 2);
		}
		finally {
			InitService.data.getJSONObject("updateData").put("version", 1);
		}
		DashboardActivity dashboard = dashboard();
		// Advances the main looper's fake clock by two seconds so the delayed update offer gets to
		// show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download finishes off the main thread. peek waits without taking the intent, and
		// next then consumes it.
		GTest.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
		Intent install = next(dashboard);
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("content", install.getData().getScheme());
		// The installed file is cached as images/2.apk, named by the offered version, and must
		// match the bytes the stub served.
		assertArrayEquals(StartService.updateFile, Files.readAllBytes(new File(dashboard.getCacheDir(), "images/2.apk").toPath()));
	}

	@Test
	public void balanceCodeOpensTheDialer() {
		DashboardActivity dashboard = dashboard();
		dashboard.findViewById(R.id.layRemainCharge).performClick();
		Dialog codes = ShadowDialog.getLatestDialog();
		((View) find(codes.getWindow().getDecorView(), "*141*1#").getParent()).performClick();
		Intent dial = next(dashboard);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The '#' of the code is percent-encoded as %23 in the tel URI, and choosing a code also
		// closes the dialog.
		assertEquals("tel:*141*1%23", dial.getData().toString());
		assertFalse(codes.isShowing());
	}

	@Test
	public void shareAppAndAboutUs() {
		DashboardActivity dashboard = dashboard();
		dashboard.findViewById(R.id.layShareApp).performClick();
		Intent chooser = next(dashboard);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share action is wrapped in a chooser, and the ACTION_SEND intent travels as its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		dashboard.findViewById(R.id.layAboutUs).performClick();
		Activity about = Robolectric.buildActivity(AboutUsActivity.class, next(dashboard)).setup().get();
		assertEquals(about.getString(R.string.AboutUs), ((TextView) about.findViewById(R.id.txtAboutUs)).getText().toString());
	}

	@Test
	public void disabledAppShowsOnlyTheExitDialog() {
		// Marks the app disabled with the message "inactive", and the test also runs with no
		// active network.
		G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("disable", true).putString("error_message", "inactive").commit();
		shadowOf((ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DashboardActivity dashboard = dashboard();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		// The exit dialog cannot be cancelled, so only its close button leaves it.
		assertFalse(shadowOf(exit).isCancelable());
		View root = exit.getWindow().getDecorView();
		assertTrue(find(root, "inactive") != null);
		// Closing restarts the dashboard with Exit set to true rather than finishing it directly.
		find(root, dashboard.getString(R.string.closeApp)).performClick();
		Intent intent = next(dashboard);
		assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("Exit", false));
	}
}
