/*
 * Tests of G: the stored initialize data, the guest token and activity upload, and phone numbers
 * read from contacts. It also holds static helpers the other test classes import. waitFor and
 * waitForStart poll by sleeping in real time, so Volley's threads can answer, and then advance the
 * main looper. db opens the app's Room database, and find searches a view tree by text.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.room.Room;

import com.brineno.app.charge.activity.AboutUsActivity;
import com.brineno.app.charge.roomHelper.ChrDatabase;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.InitService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** Runs the main looper until the condition holds (Volley answers on its own threads), at most 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so one that already holds costs no wait.
		// There are at most 200 rounds of 100 ms real sleep plus 100 ms of looper time, which also
		// fires delayed posts.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The next activity the given one starts, waiting for it as waitFor does. */
	public static Intent waitForStart(Activity activity) throws InterruptedException {
		AtomicReference<Intent> next = new AtomicReference<>();
		// getNextStartedActivity removes the intent it returns, so the first non-null one is kept
		// in the reference and later polls take no other. While nothing is started,
		// compareAndSet(null, null) succeeds but the reference stays null, so the wait goes on.
		waitFor(() -> next.get() != null || next.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && next.get() != null);
		return next.get();
	}

	/** The app's Room database, as PurchaseResultActivity opens it. */
	public static ChrDatabase db() {
		// Each call builds a new Room instance over the "databases" file. allowMainThreadQueries
		// is needed because Room otherwise throws IllegalStateException on queries from the main
		// thread.
		return Room.databaseBuilder(G.appContext, ChrDatabase.class, "databases").allowMainThreadQueries().build();
	}

	/** The first TextView under view whose text contains text, or null. */
	public static View find(View view, String text) {
		// The search is depth-first in child order and matches by substring, including views that
		// are not visible.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void startStoresInitializeDataAndActivation() throws Exception {
		waitFor(() -> !G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("data", "").isEmpty());
		JSONObject data = new JSONObject(G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("data", ""));
		assertEquals(InitService.data.getJSONObject("support").getString("phone"), data.getJSONObject("support").getString("phone"));
		waitFor(() -> G.appContext.getSharedPreferences("rules_preferences", Context.MODE_PRIVATE).contains("rules_text"));
		// G.products must hold as many entries as the initialize data's products.
		assertEquals(InitService.data.getJSONArray("products").length(), G.products.length());
		// The default is true, so a missing key fails; the initialize answer must have written
		// false.
		assertEquals(false, G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).getBoolean("disable", true));
	}

	@Test
	public void guestTokenIsIssuedAndActivitiesAreUploadedWithIt() throws Exception {
		// Robolectric leaves ANDROID_ID unset, and the guest sign-in sends it.
		Settings.Secure.putString(G.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		G.verifyGuest("enter", "");
		waitFor(() -> !G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getString("guest_token", "").isEmpty());
		String token = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getString("guest_token", "");
		// A token the stub never issued would not be among StubServer.tokens.
		assertTrue(StubServer.tokens.containsKey(token));
		// StubServer.calls records request paths, which shows the activity upload ran after the
		// token arrived.
		waitFor(() -> StubServer.calls.contains("/api/updateUserActivity"));
	}

	@Test
	public void pickedContactNumberLosesOnlyItsCountryCode() {
		MatrixCursor people = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
		people.addRow(new Object[] {"1", "Ali", "1"});
		MatrixCursor phones = new MatrixCursor(new String[] {Phone.TYPE, Phone.NUMBER});
		phones.addRow(new Object[] {Phone.TYPE_MOBILE, "+98 912 398 1234"});
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			// The Phone.CONTENT_URI query gets the phones cursor; any other query, such as the
			// picked contact, gets the single person with a phone.
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return uri.equals(Phone.CONTENT_URI) ? phones : people; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		// The activity only hosts readContacts, which needs an Activity.
		Activity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		EditText phone = new EditText(activity);
		G.readContacts(activity, new Intent().setData(Contacts.CONTENT_URI), phone);
		// "+98 912 398 1234" must become "09123981234": the +98 prefix becomes 0 and the spaces
		// are dropped.
		assertEquals("09123981234", phone.getText().toString());
	}
}
