/*
 * Robolectric tests for the reports screens, run against the stub server. Purchases enter the
 * database in one of two ways: by running DialogActivity with a success payload through `save`, or
 * by inserting rows directly through the DAOs. Film purchases instead live in the stub
 * ReportsService and are fetched page by page with a login token registered in StubServer.tokens.
 * `openReport` taps a report on ReportsActivity and builds the ListActivity it started. Assertions
 * then inspect the rows in layoutMain and the receipt dialog that opens when a row is clicked.
 * ReportsService.pageSize is static state shared across tests, so the test that lowers it restores
 * it in a finally block.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.brineno.app.charge.GTest.find;
import static com.brineno.app.charge.GTest.db;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.activity.DialogActivity;
import com.brineno.app.charge.activity.ListActivity;
import com.brineno.app.charge.activity.MovieDetailsActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import app.purchase.ui.PurchaseResultActivity;
import entity.NewsEntity;
import entity.TopUpEntity;
import stub.PurchaseService;
import stub.ReportsService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** Taps a report of the Reports screen and opens the list it starts. */
	private static ListActivity openReport(int reportId) {
		ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		reports.findViewById(reportId).performClick();
		// The list intent is taken from ReportsActivity's shadow right after the click, with no
		// waiting, so the report is expected to start its list synchronously.
		return Robolectric.buildActivity(ListActivity.class, shadowOf(reports).getNextStartedActivity()).setup().get();
	}

	/** A paid purchase as the payment return hands it to DialogActivity, which saves it. */
	private static void save(String table, String kind, String type, String name, Object details) throws Exception {
		// refId is "R-" plus the table name, which gives every saved kind a distinct reference
		// that receipts can be checked for. Price and count are the same for all kinds.
		JSONObject result = new JSONObject().put("status", "Success").put("date", "1403/02/03").put("refId", "R-" + table)
			.put("products", new JSONObject().put("type", type).put("price", "20000").put("count", "1").put("name", name).put("details", details));
		// DialogActivity saves the result into the table named by "table_name", labelling it with
		// "purchase_kind".
		Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("status", "Success").putExtra("json", result.toString())
			.putExtra("purchase_kind", kind).putExtra("table_name", table)).setup();
	}

	private static JSONArray pins(String pin) throws Exception {
		// This returns one PIN entry whose serial is "S-" plus the PIN, so a receipt can be
		// checked for the serial derived from it.
		return new JSONArray().put(new JSONObject().put("pin", pin).put("serial", "S-" + pin));
	}

	@Test
	public void savedPurchaseOfEachKindIsListedAndOpens() throws Exception {
		Robolectric.buildActivity(ReportsActivity.class).setup();
		save("topup", "TopUp-Online", "TopUp-MTN!", "شارژ", new JSONObject().put("cellphone", "09351234567"));
		save("pin", "Pin-Online", "CC-MCI-20000", "کارت شارژ", pins("1111222233"));
		save("bill", "Bill-Online", "Bill-Water", "قبض", new JSONObject().put("billId", "1234567825").put("billType", "2").put("paymentId", "12345608"));
		save("internet_package", "IN-Online", "IN-MCI", "همراه اول - بسته 1 گیگابایت 7 روزه", new JSONObject().put("cellphone", "09121234567"));
		save("antivirus", "Pin-Online", "AN-Basic-1U-1Y", "اشتراک یک‌ساله", pins("4444"));
		save("giftcard", "Pin-Online", "GC-Plus-50", "گیفت کارت", pins("5555"));
		// Each row holds the report's view id, a text its single list row must show, and a text
		// the receipt dialog must show once that row is clicked.
		Object[][] reports = {
			{R.id.layBill, "1234567825", "12345608"},
			{R.id.layInternetPackage, "09121234567", "R-internet_package"},
			{R.id.layTopup, "09351234567", "ایرانسل شگفت انگیز"},
			{R.id.layChargeCard, "1111222233", "*140*#1111222233#"},
			{R.id.layAntivirus, "اشتراک یک‌ساله", "S-4444"},
			{R.id.layGiftCard, "گیفت کارت", "S-5555"},
		};
		for (Object[] report : reports) {
			LinearLayout rows = openReport((int) report[0]).findViewById(R.id.layoutMain);
			// Every table received exactly one save above, so each report must list exactly one
			// row.
			assertEquals(1, rows.getChildCount());
			assertNotNull((String) report[1], find(rows, (String) report[1]));
			rows.getChildAt(0).performClick();
			// The receipt is read from the latest dialog, which is the one the row click just
			// opened.
			assertNotNull((String) report[2], find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), (String) report[2]));
		}
	}

	@Test
	public void pinAndPackageReceiptsBuyTheSavedProductAgain() throws Exception {
		G.userInfoPrefs.edit().putString("phone", "09121234567").commit();
		Robolectric.buildActivity(ReportsActivity.class).setup();
		save("pin", "Pin-Online", "CC-MTN-20000", "کارت شارژ", pins("7777"));
		save("internet_package", "IN-Online", "IN-MCI", "همراه اول - بسته 3 گیگابایت 30 روزه", new JSONObject().put("cellphone", "09121234567"));
		// This is the label of the receipt's "buy online" button, used for both reports below.
		String online = G.appResources.getString(R.string.buy) + " " + G.appResources.getString(R.string.online);
		ListActivity list = openReport(R.id.layChargeCard);
		((LinearLayout) list.findViewById(R.id.layoutMain)).getChildAt(0).performClick();
		View receipt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// No view may show the raw key "pin_product_kind" as text.
		assertNull(find(receipt, "pin_product_kind"));
		find(receipt, online).performClick();
		// waitForStart returns the intent the list started once the repurchase request completed,
		// and the stub order must repeat the saved product "CC-MTN-20000".
		assertEquals("CC-MTN-20000", PurchaseService.orders.get(GTest.waitForStart(list).getStringExtra("OrderHash")).getString("productId"));

		list = openReport(R.id.layInternetPackage);
		((LinearLayout) list.findViewById(R.id.layoutMain)).getChildAt(0).performClick();
		receipt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The offline purchase starts its activity at once, with package id "102" in the
		// "operator" extra.
		find(receipt, G.appResources.getString(R.string.buy) + " " + G.appResources.getString(R.string.offline)).performClick();
		assertEquals("102", shadowOf(list).getNextStartedActivity().getStringExtra("operator"));
		find(receipt, online).performClick();
		// Buying online again sends the same package id to the stub.
		assertEquals("102", PurchaseService.orders.get(GTest.waitForStart(list).getStringExtra("OrderHash")).getString("packageId"));
	}

	@Test
	public void markedRowsAreDeleted() throws Exception {
		// Two top-up rows are inserted straight through the DAO, without any purchase flow.
		for (String phone : new String[] {"09121111111", "09122222222"}) {
			TopUpEntity topUp = new TopUpEntity();
			topUp.status = "Success";
			topUp.date = "1403/02/03";
			topUp.tranId = "9";
			topUp.cellPhone = phone;
			topUp.amount = "10,000 تومان";
			topUp.productName = "همراه اول";
			topUp.purchaseKind = "با اینترنت";
			db().topUpDao().insert(topUp);
		}
		ListActivity list = openReport(R.id.layTopup);
		// These static views are clicked in this order: the trash icon, then mark all, then
		// delete.
		PurchaseResultActivity.trashIcon.performClick();
		PurchaseResultActivity.markAllText.performClick();
		PurchaseResultActivity.deleteText.performClick();
		// Both the list on screen and the table must be empty afterwards.
		assertEquals(0, ((LinearLayout) list.findViewById(R.id.layoutMain)).getChildCount());
		assertEquals(0, db().topUpDao().getAll().size());
	}

	@Test
	public void filmReportNeedsALoginAndListsAFreeFilmBoughtWithoutPayment() throws Exception {
		ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		// Without a login the film report only toasts need_login and starts nothing.
		reports.findViewById(R.id.layFilm).performClick();
		assertEquals(G.appResources.getString(R.string.need_login), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reports).getNextStartedActivity());

		// The stub accepts this token as belonging to the phone number, and the preferences below
		// log the app in with it.
		StubServer.tokens.put("reports-token", "09127770000");
		G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit()
			.putBoolean("is_login", true).putString("token", "reports-token").putString("cellphone", "09127770000").commit();
		// a free film needs no payment: its purchase shows the receipt with the download link at once
		MovieDetailsActivity film = Robolectric.buildActivity(MovieDetailsActivity.class, new Intent().putExtra("id", "103").putExtra("type", "movie")).setup().get();
		// Clicking this view starts the free film's purchase, which shows a dialog with
		// btnUnderstand once the stub answers.
		film.findViewById(R.id.rlySeeMovie).performClick();
		GTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
		// The dialog's button starts DialogActivity, which must offer the download link.
		Robolectric.buildActivity(DialogActivity.class, GTest.waitForStart(film)).setup();
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), G.appResources.getString(R.string.download_film)));

		LinearLayout rows = openReport(R.id.layFilm).findViewById(R.id.layoutMain);
		// Film rows come from the stub asynchronously, so the test waits for the single row.
		GTest.waitFor(() -> rows.getChildCount() == 1);
		assertNotNull(find(rows, "Kitchen Party"));
		rows.getChildAt(0).performClick();
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), G.appResources.getString(R.string.download_film)));
	}

	@Test
	public void filmReportAsksEachPageOnceWhileTheListenerFiresAgain() throws Exception {
		StubServer.tokens.put("pages-token", "09127770001");
		for (String name : new String[] {"Film A", "Film B"})
			ReportsService.recordFilmPurchase("09127770001", new JSONObject().put("name", name).put("date", "1403/02/03").put("refId", name)
				.put("amount", "1000").put("filmId", "1").put("filmFileId", "1").put("downloadUrl", "https://x.example/f"));
		G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit()
			.putBoolean("is_login", true).putString("token", "pages-token").commit();
		// With a page size of 1, each of the two recorded films arrives on its own page.
		ReportsService.pageSize = 1;
		try {
			ListActivity list = openReport(R.id.layFilm);
			LinearLayout rows = list.findViewById(R.id.layoutMain);
			GTest.waitFor(() -> rows.getChildCount() == 1);
			// the bottom of the list is in view and the listener fires twice: page 2 is asked once
			Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
			scrolled.setAccessible(true);
			ViewTreeObserver observer = list.findViewById(R.id.scroll).getViewTreeObserver();
			scrolled.invoke(observer);
			scrolled.invoke(observer);
			// layWait is hidden once the page request has been handled.
			GTest.waitFor(() -> list.findViewById(R.id.layWait).getVisibility() == View.GONE);
			// Two rows, not three: a second request for page 2 would have added another row.
			assertEquals(2, rows.getChildCount());
		} finally {
			// The default of 10 is restored so other tests get full pages.
			ReportsService.pageSize = 10;
		}
	}

	@Test
	public void newsItemIsShownAndMarkedRead() throws Exception {
		NewsEntity news = new NewsEntity();
		// A title containing " | " checks that the title is shown whole. The content is left
		// empty, and isRead "0" marks the item unread.
		news.title = "خبر | تازه";
		news.content = "";
		news.date = "1403/02/03";
		news.isRead = "0";
		db().newsDao().insert(news);
		Activity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
		View title = find(activity.findViewById(R.id.layMain), "خبر | تازه");
		// The unread marker is visible before the item is opened.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgRead).getVisibility());
		((View) title.getParent()).performClick();
		// Clicking the row hides the marker and opens a dialog with the title.
		assertEquals(View.GONE, activity.findViewById(R.id.imgRead).getVisibility());
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "خبر | تازه"));
		// The click also stores the item as read, so no unread news remains.
		assertEquals(0, db().newsDao().getUnreadNews().size());
	}

	@Test
	public void emptyBillReportSaysNoPaymentYet() {
		ListActivity list = openReport(R.id.layBill);
		TextView noPurchase = list.findViewById(R.id.txtNoBuyYet);
		// With no saved bills, the empty-state text is shown and the scroll view that holds the
		// rows is hidden.
		assertEquals(View.VISIBLE, noPurchase.getVisibility());
		assertEquals(G.appResources.getString(R.string.no_pay_yet), noPurchase.getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.scroll).getVisibility());
	}
}
