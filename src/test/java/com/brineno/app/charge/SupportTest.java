/*
 * Robolectric tests of the support flow against StubServer and the SupportService stub. They cover
 * the support screen reached from the dashboard, phone sign-in with the texted code, ticket lists
 * by tab with paging, logout of an unknown token, ticket creation, sending messages, paging of
 * older messages and closing a ticket. The helpers seed a sign-in and tickets straight into the
 * stub's static maps and the app's session preferences, so a test can skip the login screens.
 * Asynchronous loads are awaited with GTest.waitFor and waitForStart. Each test uses its own phone
 * number, because the tickets, codes and tokens the stub holds carry over from test to test.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brineno.app.charge.GTest.waitFor;
import static com.brineno.app.charge.GTest.waitForStart;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brineno.app.charge.activity.CreateTicketActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.activity.MessengerActivity;
import com.brineno.app.charge.activity.SupportActivity;
import com.brineno.app.charge.activity.SupportOnlineActivity;
import com.brineno.app.charge.activity.VerificationActivity;
import com.brineno.app.res.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.purchase.ui.PurchaseResultActivity;
import stub.StubServer;
import stub.SupportService;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/**
	 * Sets a fixed device id before every test.
	 */
	@Before
	public void deviceId() {
		Settings.Secure.putString(G.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a7e01b3d4c6");
	}

	/**
	 * Session preferences where the tests read and write token, cellphone, is_login and
	 * avatar_url.
	 */
	private static SharedPreferences session() {
		return G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
	}

	/** A signed-in user: a token the stand-in knows for phone, stored as the app stores it. */
	private static void signIn(String phone) {
		// A fresh random token per call keeps sign-ins from different tests from sharing a key in
		// StubServer.tokens.
		String token = UUID.randomUUID().toString();
		StubServer.tokens.put(token, phone);
		// The uid is the tail of the number from index 7, so "09121110002" gives "0002".
		// putIfAbsent keeps a uid already set for that phone.
		SupportService.uids.putIfAbsent(phone, phone.substring(7));
		session().edit().putString("token", token).putString("cellphone", phone).putBoolean("is_login", true).commit();
	}

	private static SupportService.Ticket ticket(String phone, String title, String message) throws Exception {
		SupportService.Ticket ticket = new SupportService.Ticket();
		// The id comes from the title's hash, so two tickets with the same title would share an
		// id. Each test gives its tickets distinct titles.
		ticket.id = Math.abs(title.hashCode());
		ticket.title = title;
		ticket.date = "1403/01/01";
		SupportService.addMessage(ticket, phone, message);
		// One list per phone, created on that phone's first ticket and appended to afterwards.
		SupportService.tickets.computeIfAbsent(phone, p -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(ticket);
		return ticket;
	}

	/** The messenger of a ticket, opened in the given status by an intent with no message extra. */
	private static MessengerActivity openMessenger(SupportService.Ticket ticket, String status) {
		// The id is passed as a string, next to the status, and with no "message" extra.
		Intent intent = new Intent(G.appContext, MessengerActivity.class).putExtra("ticket_id", String.valueOf(ticket.id))
			.putExtra("ticket_status", status);
		return Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
	}

	/** Runs step with no network, then gives the network back. */
	private static void offline(Runnable step) {
		// Keeps the current network info so it can be put back once step returns.
		ConnectivityManager connectivity = (ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		step.run();
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	/**
	 * Same search as the start tests' helper, typed as a TextView.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void supportFromTheDashboardDialsAndSignsInWithTheTextedCodeAndAWrongCodeRefused() throws Exception {
		String phone = "09121110001";
		ticket(phone, "بسته فعال نشد", "سلام");
		G.setUserInfoSaved(true);
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.laySupport).performClick();
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		// Waits until the support screen has stored the support phone from the server; the call
		// button dials that number.
		waitFor(() -> G.appContext.getSharedPreferences("support", Context.MODE_PRIVATE).contains("phone"));
		support.findViewById(R.id.laySupportCall).performClick();
		Intent dial = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02191001234", dial.getData().toString());
		support.findViewById(R.id.laySupportOnline).performClick();
		// With no session yet, online support leads to the login screen first.
		Intent toLogin = shadowOf(support).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.edtPhoneNumber)).setText(phone);
		login.findViewById(R.id.btnNextStep).performClick();
		// Waits until the login screen has started the verification screen. The stub keeps the
		// code it sent, keyed by phone.
		Intent toVerification = waitForStart(login);
		assertEquals(phone, toVerification.getStringExtra("phone_number"));
		String code = SupportService.codes.get(phone);

		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, toVerification).setup().get();
		// after the countdown, a resend that cannot be sent leaves the link for another try
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		offline(() -> verification.findViewById(R.id.txtResend).performClick());
		assertEquals(View.VISIBLE, verification.findViewById(R.id.txtResend).getVisibility());
		EditText codeInput = verification.findViewById(R.id.edtVerificationCode);
		// Keeps the first five digits and steps the sixth by one, modulo 10, so "483129" becomes
		// "483120". Setting the text alone starts the check, as the waits show.
		codeInput.setText(code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
		waitFor(() -> "کد تایید اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
		// The refused code must leave no token in the session.
		assertEquals("", session().getString("token", ""));

		codeInput.setText(code);
		// With the right code the screen finishes. The stored token maps back to the phone, the
		// user is logged in and an avatar address is kept.
		waitFor(verification::isFinishing);
		assertEquals(phone, StubServer.tokens.get(session().getString("token", "")));
		assertTrue(session().getBoolean("is_login", false));
		assertTrue(session().getString("avatar_url", "").endsWith(".png"));
		assertFalse(G.pendingMoviePurchase);
		// After verification the app continues to online support, passing the phone as
		// "cellphone".
		Intent toOnline = shadowOf(verification).getNextStartedActivity();
		assertEquals(phone, toOnline.getStringExtra("cellphone"));
		SupportOnlineActivity online = Robolectric.buildActivity(SupportOnlineActivity.class, toOnline).setup().get();
		RecyclerView list = online.findViewById(R.id.rclTicket);
		waitFor(() -> list.getAdapter() != null && findText(list, "بسته فعال نشد") != null);

		// Now that a session exists, the same button skips the login screen.
		support.findViewById(R.id.laySupportOnline).performClick();
		assertEquals(SupportOnlineActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ticketsAreListedByTabAndOpenTheMessenger() throws Exception {
		String phone = "09121110002";
		signIn(phone);
		ticket(phone, "قبض پرداخت نشد", "سلام");
		// The status is set on the ticket already in the stub's list, so the stub serves it as
		// closed.
		ticket(phone, "شارژ نرسید", "سلام").status = SupportService.CLOSED;
		session().edit().putString("avatar_url", SupportService.avatarUrl(phone)).commit();

		SupportOnlineActivity support = Robolectric.buildActivity(SupportOnlineActivity.class).setup().get();
		RecyclerView list = support.findViewById(R.id.rclTicket);
		// The open tab lists only the one open ticket of the two.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
		// The avatar named in the session is downloaded to files/avatars/<phone>.png.
		waitFor(() -> new File(G.appContext.getFilesDir(), "avatars/" + phone + ".png").exists());

		support.findViewById(R.id.layoutClosedTicket).performClick();
		waitFor(() -> list.getAdapter().getItemCount() == 1 && findText(list, "شارژ نرسید") != null);
		// findContainingItemView climbs from the title text to its row, and the row takes the
		// click.
		list.findContainingItemView(findText(list, "شارژ نرسید")).performClick();
		Intent toMessenger = shadowOf(support).getNextStartedActivity();
		assertEquals(MessengerActivity.class.getName(), toMessenger.getComponent().getClassName());
		assertEquals(SupportService.CLOSED, toMessenger.getStringExtra("ticket_status"));
		// The opened messenger gets the tab's status and the ticket title as "message".
		assertEquals("شارژ نرسید", toMessenger.getStringExtra("message"));
	}

	@Test
	public void ticketsPageAtTheEndOfEachPageAndAPageMissedOfflineComesNext() throws Exception {
		String phone = "09121110006";
		signIn(phone);
		// 25 tickets in pages of 10 give list sizes of 10, 20 and then 25.
		for (int i = 1; i <= 25; i++) {
			ticket(phone, "تیکت " + i, "سلام");
		}
		ActivityController<SupportOnlineActivity> support = Robolectric.buildActivity(SupportOnlineActivity.class).setup();
		RecyclerView list = support.get().findViewById(R.id.rclTicket);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
		// Reaching the end with no network fails that page load. Scrolling back up and down again
		// asks for it once more. The count of 20 shows the missed page came next rather than being
		// skipped.
		offline(() -> list.scrollBy(0, 100000));
		list.scrollBy(0, -100000);
		list.scrollBy(0, 100000);
		waitFor(() -> list.getAdapter().getItemCount() == 20);
		// The last page adds the remaining five tickets.
		list.scrollBy(0, 100000);
		waitFor(() -> list.getAdapter().getItemCount() == 25);
		// back from a ticket, the list starts again at its first page and pages on as before
		support.pause().resume();
		waitFor(() -> list.getAdapter().getItemCount() == 10);
		list.scrollBy(0, 100000);
		waitFor(() -> list.getAdapter().getItemCount() == 20);
	}

	@Test
	public void undefinedUserIsLoggedOut() throws Exception {
		// The token is one that StubServer does not know. getBoolean defaults to true, so the
		// assertion passes only if the app actually stored false.
		session().edit().putString("token", "unknown").putBoolean("is_login", true).commit();
		SupportOnlineActivity support = Robolectric.buildActivity(SupportOnlineActivity.class).setup().get();
		waitFor(support::isFinishing);
		assertFalse(session().getBoolean("is_login", true));
	}

	@Test
	public void createTicketNeedsTitleAndMessageThenOpensTheMessenger() throws Exception {
		String phone = "09121110003";
		signIn(phone);
		CreateTicketActivity create = Robolectric.buildActivity(CreateTicketActivity.class).setup().get();
		((EditText) create.findViewById(R.id.edtMessage)).setText("کد شارژ کار نمی کند");
		create.findViewById(R.id.layoutCreate).performClick();
		assertEquals(create.getString(R.string.fill_title), ShadowToast.getTextOfLatestToast());
		// Without a title nothing reaches the stub, so this phone still has no ticket list at all:
		// null, not empty.
		assertNull(SupportService.tickets.get(phone));

		((EditText) create.findViewById(R.id.edtTitle)).setText("شارژ");
		create.findViewById(R.id.layoutCreate).performClick();
		// Waits for the messenger intent. Its ticket_id must be the id of the ticket the stub
		// created.
		Intent toMessenger = waitForStart(create);
		SupportService.Ticket ticket = SupportService.tickets.get(phone).get(0);
		assertEquals(String.valueOf(ticket.id), toMessenger.getStringExtra("ticket_id"));
		assertEquals("کد شارژ کار نمی کند", ticket.messages.get(0).getString("content"));
	}

	@Test
	public void messagesAreShownAndSent() throws Exception {
		String phone = "09121110004";
		signIn(phone);
		SupportService.Ticket ticket = ticket(phone, "بسته اینترنت", "بسته فعال نشد");
		MessengerActivity messenger = openMessenger(ticket, SupportService.OPEN);
		LinearLayout messages = messenger.findViewById(R.id.layoutMessage);
		// The ticket's first message is shown as a single child view.
		waitFor(() -> messages.getChildCount() == 1);
		assertTrue(findText(messages, "بسته فعال نشد") != null);
		waitFor(() -> new File(G.appContext.getFilesDir(), "avatars/" + phone + ".png").exists());

		((EditText) messenger.findViewById(R.id.edtMessage)).setText("هنوز فعال نشده");
		messenger.findViewById(R.id.imgSendMessage).performClick();
		// The sent message appears as a second view and is stored in the stub at index 1.
		waitFor(() -> messages.getChildCount() == 2);
		assertEquals("هنوز فعال نشده", ticket.messages.get(1).getString("content"));
	}

	@Test
	public void olderMessagesPageInAtTheTopAndAPageMissedOfflineComesNext() throws Exception {
		String phone = "09121110007";
		signIn(phone);
		SupportService.Ticket ticket = ticket(phone, "پیام‌ها", "پیام 1");
		// Adds fourteen messages after the first, for 15 in all.
		for (int i = 2; i <= 15; i++) {
			SupportService.addMessage(ticket, phone, "پیام " + i);
		}
		MessengerActivity messenger = openMessenger(ticket, SupportService.OPEN);
		LinearLayout messages = messenger.findViewById(R.id.layoutMessage);
		ScrollView scroll = messenger.findViewById(R.id.scrollTicket);
		// The first load shows 10 of the 15 messages.
		waitFor(() -> messages.getChildCount() == 10);
		scroll.scrollTo(0, 500);
		// Reaching the top with no network fails the load. Leaving the top by one pixel and coming
		// back asks again, and 15 messages show that the missed page was loaded.
		offline(() -> scroll.scrollTo(0, 0));
		scroll.scrollTo(0, 1);
		scroll.scrollTo(0, 0);
		waitFor(() -> messages.getChildCount() == 15);
	}

	@Test
	public void closeAsksFirstAndAClosedTicketSaysClosedBefore() throws Exception {
		String phone = "09121110005";
		signIn(phone);
		SupportService.Ticket ticket = ticket(phone, "کارت هدیه", "رمز نیامد");
		MessengerActivity messenger = openMessenger(ticket, SupportService.OPEN);
		// The first click only opens a confirm dialog. The ticket stays open until yes is chosen.
		PurchaseResultActivity.closeText.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(SupportService.OPEN, ticket.status);
		findText(confirm.getWindow().getDecorView(), messenger.getString(R.string.yes)).performClick();
		waitFor(messenger::isFinishing);
		assertEquals(SupportService.CLOSED, ticket.status);

		// Opening a ticket already marked closed makes close answer with the closed_before toast
		// instead of a dialog.
		openMessenger(ticket, SupportService.CLOSED);
		PurchaseResultActivity.closeText.performClick();
		assertEquals(G.appContext.getString(R.string.closed_before), ShadowToast.getTextOfLatestToast());
	}
}
