/*
 * Robolectric tests that drive the top-up, PIN, internet-package and bill screens, plus the
 * payment-return link, against a stub server that is started once for the class. Each test fills
 * fields and clicks buttons, finding the buttons by their displayed label. It then reads the order
 * that the stub PurchaseService recorded under the "OrderHash" extra of the ResultsActivity intent
 * that was started. Because requests complete asynchronously, `next` polls the queue of started
 * activities through GTest.waitFor. Before each test, `user` stores a default phone and email that
 * the screens read at setup, and saved receipts are checked through the db() DAOs.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.brineno.app.charge.GTest.find;
import static com.brineno.app.charge.GTest.db;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.activity.DialogActivity;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.ListActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.activity.UriActivity;
import com.brineno.app.charge.activity.WebViewActivity;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import stub.InitService;
import stub.PurchaseService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// The stub server must be running before any activity is built, because screens send their
		// requests to it during setup and on click.
		StubServer.start();
	}

	@Before
	public void user() {
		// commit() writes synchronously, so the values are in place before the activity setup
		// reads them. The MCI bill inquiry test later finds its phone field by this exact number.
		G.userInfoPrefs.edit().putString("phone", "09121234567").putString("email", "user@mail.example").commit();
	}

	private static String text(int id) {
		// Labels are resolved through G.appResources, so expected texts match whatever strings the
		// app loads instead of hard-coded wording.
		return G.appResources.getString(id);
	}

	/** Clicks the view showing this text. */
	private static void click(View view, String text) {
		// The message names the missing label, which makes a failure say which button was absent
		// instead of throwing a NullPointerException.
		View found = find(view, text);
		assertNotNull("no view shows " + text, found);
		found.performClick();
	}

	/** The next started activity of this class (or intent of this action), waiting for Volley. */
	private static Intent next(String classOrAction) throws Exception {
		// An AtomicReference holds the match because the lambda passed to waitFor cannot assign a
		// local variable.
		AtomicReference<Intent> found = new AtomicReference<>();
		GTest.waitFor(() -> {
			// Each poll drains the whole queue, and a later match overwrites an earlier one.
			// Intents that don't match are dropped, so they are no longer available to later
			// calls. Implicit intents such as ACTION_CALL have no component, which is why the
			// action is compared first and the component is null-checked.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))
					found.set(i);
			// The lambda reports success only once a matching intent has been seen; until then
			// waitFor keeps calling it.
			return found.get() != null;
		});
		return found.get();
	}

	@Test
	public void topUpRefusesAWrongNumberThenGoesOnlineAndUnpaidFails() throws Exception {
		// setup() takes the activity through create, start and resume, so views and listeners
		// exist before the fields are filled.
		Activity topUp = Robolectric.buildActivity(TopUpActivity.class).setup().get();
		((EditText) topUp.findViewById(R.id.editPhone)).setText("0935123");
		((SeekBar) topUp.findViewById(R.id.SeekBar)).setProgress(2);
		// A single click turns AmazingCharge on. That is why the order asserted below carries
		// "MTN!" rather than "MTN".
		topUp.findViewById(R.id.AmazingCharge).performClick();
		click(topUp.getWindow().getDecorView(), text(R.string.buy_charge) + " " + text(R.string.online));
		// "0935123" is too short to be accepted, so only a toast appears and no order is sent.
		assertEquals(text(R.string.incorrect_mtn_cellphone), ShadowToast.getTextOfLatestToast());

		((EditText) topUp.findViewById(R.id.editPhone)).setText("09351234567");
		topUp.findViewById(R.id.AmazingCharge).performClick();
		click(topUp.getWindow().getDecorView(), text(R.string.buy_charge) + " " + text(R.string.online));
		// With a valid number the purchase goes to the stub, and the ResultsActivity intent
		// carries the order's hash.
		Intent toResults = next(ResultsActivity.class.getName());
		JSONObject order = PurchaseService.orders.get(toResults.getStringExtra("OrderHash"));
		// The type, operator, phone and price are joined into one string so that a single
		// assertion shows every mismatched field. Seek position 2 yields the price 5000.
		assertEquals("topup|MTN!|09351234567|5000", order.getString("type") + "|" + order.getString("operator") + "|" + order.getString("cellphone") + "|" + order.getString("price"));

		// PurchaseService.pay is never called here, so the order stays unpaid. ResultsActivity
		// finishes itself and toasts the failure text checked below.
		Activity results = Robolectric.buildActivity(ResultsActivity.class, toResults).setup().get();
		GTest.waitFor(results::isFinishing);
		assertEquals("پرداخت ناموفق بود.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topUpOpenedWithExtrasSendsThePlainOperatorOnceAmazingChargeIsUnchecked() throws Exception {
		// This opens the screen with the "activityName" extra, the other way the screen can be
		// started.
		Activity topUp = Robolectric.buildActivity(TopUpActivity.class, new Intent().putExtra("activityName", "TopUp")).setup().get();
		((EditText) topUp.findViewById(R.id.editPhone)).setText("09351234567");
		topUp.findViewById(R.id.AmazingCharge).performClick();
		// The second click unchecks AmazingCharge again, so the order must carry the plain
		// operator.
		topUp.findViewById(R.id.AmazingCharge).performClick();
		click(topUp.getWindow().getDecorView(), text(R.string.buy_charge) + " " + text(R.string.online));
		assertEquals("MTN", PurchaseService.orders.get(next(ResultsActivity.class.getName()).getStringExtra("OrderHash")).getString("operator"));
	}

	@Test
	public void anEmptySavedAmountListKeepsTheBundledAmounts() throws Exception {
		// The app stores its init data as a JSON string under "data" in this preferences file. The
		// test waits until that string has arrived from the stub before editing it.
		SharedPreferences saved = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
		GTest.waitFor(() -> !saved.getString("data", "").isEmpty());
		JSONObject data = new JSONObject(saved.getString("data", ""));
		// This empties both the RTL PIN amounts and the RTL top-up amountList, so the screens
		// below face empty saved lists.
		data.getJSONObject("operatorsChargeRange").getJSONObject("pin").put("RTL", new JSONArray());
		data.getJSONObject("operatorsChargeRange").getJSONObject("topUp").getJSONObject("RTL").put("amountList", new JSONArray());
		saved.edit().putString("data", data.toString()).commit();
		// The screens read the stored phone at setup, so it is switched before either activity is
		// built.
		G.userInfoPrefs.edit().putString("phone", "09211234567").commit();
		// The PIN screen shows "2000" unformatted, while the top-up field shows "1000" through
		// G.formatNumber. Both values come from the bundled amounts, not from the empty saved
		// lists.
		assertEquals("2000", ((TextView) Robolectric.buildActivity(PinActivity.class).setup().get().findViewById(R.id.txtAmount)).getText().toString());
		assertEquals(G.formatNumber("1000"), ((TextView) Robolectric.buildActivity(TopUpActivity.class).setup().get().findViewById(R.id.editAmount)).getText().toString());
	}

	@Test
	public void pinPaidOnlineIsVerifiedAndItsReceiptSaved() throws Exception {
		Activity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		// MTN is chosen first so that its amount range is the one the seek bar uses.
		pin.findViewById(R.id.ButtonMTN).performClick();
		SeekBar seekBar = pin.findViewById(R.id.SeekBar);
		// MTN's last amount stays chosen when RTL, which has fewer amounts, is picked in between
		seekBar.setProgress(4);
		pin.findViewById(R.id.ButtonRTL).performClick();
		pin.findViewById(R.id.ButtonMTN).performClick();
		// Position 4 is still set after returning to MTN, which shows that the RTL pick did not
		// clamp it.
		assertEquals(4, seekBar.getProgress());
		// Position 3 on MTN selects the product "CC-MTN-10000" asserted below.
		seekBar.setProgress(3);
		click(pin.getWindow().getDecorView(), text(R.string.buy_charge) + " " + text(R.string.online));
		Intent toResults = next(ResultsActivity.class.getName());
		assertEquals("CC-MTN-10000", PurchaseService.orders.get(toResults.getStringExtra("OrderHash")).getString("productId"));

		// The order is marked paid in the stub before ResultsActivity starts, so its verification
		// succeeds.
		PurchaseService.pay(toResults.getStringExtra("Token"));
		Activity results = Robolectric.buildActivity(ResultsActivity.class, toResults).setup().get();
		// After a verified payment, ResultsActivity finishes itself and starts DialogActivity for
		// the "pin" table.
		Intent toDialog = next(DialogActivity.class.getName());
		assertTrue(results.isFinishing());
		assertEquals("pin", toDialog.getStringExtra("table_name"));
		// Building DialogActivity from that intent is what saves the receipt to the database.
		Robolectric.buildActivity(DialogActivity.class, toDialog).setup();
		// The expected PIN is taken from the stub's own order result (products.details[0].pin), so
		// it matches whatever the stub issued.
		String pinCode = PurchaseService.orders.get(toResults.getStringExtra("OrderHash")).getJSONObject("result").getJSONObject("products").getJSONArray("details").getJSONObject(0).getString("pin");
		assertEquals(pinCode, db().pinDao().getAll().get(0).pin);
		// "where" carries a quoted SQL LIKE pattern, which limits the list to products whose type
		// starts with CC.
		Activity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("table_name", "pin").putExtra("dao_table_name", "pin")
			.putExtra("where", "'CC%'").putExtra("report_name", text(R.string.charge_pin_report))).setup().get();
		// The saved 10000 amount must appear in the report in its formatted form.
		assertNotNull(find(list.getWindow().getDecorView(), G.formatNumber("10000")));
	}

	@Test
	public void internetPackageIsPickedFromItsCategoryAndSentOnline() throws Exception {
		// the screen opens with no stored phone too
		G.userInfoPrefs.edit().putString("phone", "").commit();
		Activity internet = Robolectric.buildActivity(InternetPackageActivity.class).setup().get();
		EditText phone = internet.findViewById(R.id.edtPhoneNumber);
		phone.setText("0912");
		click(internet.getWindow().getDecorView(), text(R.string.buy_internet_package) + " " + text(R.string.online));
		// "0912" is too short, so the online button only toasts the MCI number error.
		assertEquals(text(R.string.incorrect_mci_cellphone), ShadowToast.getTextOfLatestToast());
		phone.setText("09121234567");
		// The category spinner opens an AlertDialog, and its first item is picked directly through
		// the shadow.
		internet.findViewById(R.id.chrSpinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		internet.findViewById(R.id.layoutChoosePackage).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstContent);
		// The adapter builds the row for position 1 and clicks it, which chooses that package. Its
		// price, 35000, is then shown in txtPrice.
		list.getAdapter().getView(1, null, list).performClick();
		assertEquals(G.formatNumber("35000"), ((TextView) internet.findViewById(R.id.txtPrice)).getText().toString());

		click(internet.getWindow().getDecorView(), text(R.string.buy_internet_package) + " " + text(R.string.online));
		JSONObject order = PurchaseService.orders.get(next(ResultsActivity.class.getName()).getStringExtra("OrderHash"));
		// The chosen package reaches the stub as packageId "102" with operator "mci".
		assertEquals("internet_package|102|mci", order.getString("type") + "|" + order.getString("packageId") + "|" + order.getString("operator"));
	}

	@Test
	public void billFromAScanIsPaidByUssdAndCarFineInquiryOpensTheWebPage() throws Exception {
		BillActivity bill = Robolectric.buildActivity(BillActivity.class, new Intent().putExtra("activity_name", text(R.string.pay_bill))).setup().get();
		// With no bill data entered, the offline pay button only shows the not_valid_number toast.
		click(bill.getWindow().getDecorView(), text(R.string.pay_bill) + " " + text(R.string.offline));
		assertEquals(text(R.string.not_valid_number), ShadowToast.getTextOfLatestToast());

		// The scan button starts an external scanner. Its intent is taken from the queue so that a
		// result can be delivered back for it.
		bill.findViewById(R.id.ButtonScann).performClick();
		Intent scan = shadowOf(bill).getNextStartedActivity();
		// SCAN_RESULT is two 13-digit parts joined together, delivered as a successful scan.
		shadowOf(bill).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0001234567825" + "0000012345608"));
		// A valid scan fills in the bill and makes the information panel visible.
		assertEquals(View.VISIBLE, bill.findViewById(R.id.layoutInformation).getVisibility());
		click(bill.getWindow().getDecorView(), text(R.string.pay_bill) + " " + text(R.string.offline));
		Intent toPermissions = next(PermissionsResultActivity.class.getName());
		// The offline payment first goes through PermissionsResultActivity, which receives the
		// bill amount as an int extra.
		assertEquals(12300, toPermissions.getIntExtra("amount", 0));

		// Granting both permissions in the shadow app keeps the activity's own permission checks
		// from blocking the call.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
		PermissionsResultActivity permissions = Robolectric.buildActivity(PermissionsResultActivity.class, toPermissions).setup().get();
		// The result callback is invoked directly with request code 103 and both permissions
		// granted, since no system dialog runs under Robolectric.
		permissions.onRequestPermissionsResult(103, new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// The tel URI is decoded so the expected string can show * and # literally.
		assertEquals("tel:*733*4*97*4*1234567825*12345608#", Uri.decode(next(Intent.ACTION_CALL).getData().toString()));

		bill.findViewById(R.id.btnPayCarFine).performClick();
		bill.findViewById(R.id.btnInquiry).performClick();
		// The car fine inquiry opens WebViewActivity with the URL taken from the init data under
		// "rahvarInquiry".
		assertEquals(InitService.data.getJSONObject("rahvarInquiry").getString("url"), next(WebViewActivity.class.getName()).getStringExtra("url"));
	}

	@Test
	public void mciBillInquiryFillsTheBillOrSaysWhyNot() throws Exception {
		BillActivity bill = Robolectric.buildActivity(BillActivity.class, new Intent().putExtra("activity_name", text(R.string.pay_bill))).setup().get();
		// The inquiry dialog opens prefilled with the stored phone, and that text is how its field
		// is found.
		bill.findViewById(R.id.btnInquiry).performClick();
		Dialog inquiry = ShadowDialog.getLatestDialog();
		EditText phone = (EditText) find(inquiry.getWindow().getDecorView(), "09121234567");
		// The inquiry button is assumed to be the second child of the phone field's parent.
		View inquire = ((ViewGroup) phone.getParent()).getChildAt(1);
		phone.setText("");
		inquire.performClick();
		// An empty number only toasts the MCI number error and leaves the dialog open.
		assertEquals(text(R.string.incorrect_mci_cellphone), ShadowToast.getTextOfLatestToast());

		phone.setText("09121234000");
		inquire.performClick();
		// For this number the stub reports no bill, and a new dialog replaces the inquiry dialog
		// with the reason.
		GTest.waitFor(() -> ShadowDialog.getLatestDialog() != inquiry);
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "برای این شماره قبضی صادر نشده است"));

		phone.setText("09121234567");
		inquire.performClick();
		// For the stored number the inquiry dialog closes, and the bill panel is filled with the
		// amount 56700.
		GTest.waitFor(() -> !inquiry.isShowing());
		assertEquals(View.VISIBLE, bill.findViewById(R.id.layoutInformation).getVisibility());
		assertEquals(G.formatNumber("56700"), ((TextView) bill.findViewById(R.id.billAmount)).getText().toString());
	}

	@Test
	public void returnLinkOpensTheReceiptAndSavesItOrShowsTheError() throws Exception {
		// This builds a successful top-up result in the shape the payment return carries, with
		// refId "777" and one top-up product.
		JSONObject result = new JSONObject().put("status", "Success").put("date", "1403/01/01").put("refId", "777")
			.put("products", new JSONObject().put("type", "TopUp-MCI").put("price", "5000").put("count", "1").put("name", "x")
				.put("details", new JSONObject().put("cellphone", "09121234567")));
		// the screen the receipt is saved from (PRA saves with G.currentActivity)
		G.currentActivity = Robolectric.buildActivity(UriActivity.class, link(result)).setup().get();
		// UriActivity decodes the link and starts DialogActivity for the topup table with the
		// "TopUp-Online" kind.
		Intent toDialog = next(DialogActivity.class.getName());
		assertEquals("topup|TopUp-Online", toDialog.getStringExtra("table_name") + "|" + toDialog.getStringExtra("purchase_kind"));
		Robolectric.buildActivity(DialogActivity.class, toDialog).setup();
		// The saved row takes its tranId from the result's refId.
		assertEquals("777", db().topUpDao().getAll().get(0).tranId);

		// An error result follows the same route, but the dialog must show the errorMessage text
		// instead of saving anything.
		Robolectric.buildActivity(UriActivity.class, link(new JSONObject().put("status", "Error").put("errorMessage", "کارت نامعتبر"))).setup();
		Robolectric.buildActivity(DialogActivity.class, next(DialogActivity.class.getName())).setup();
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "کارت نامعتبر"));
	}

	private static Intent link(JSONObject result) throws Exception {
		// The JSON is Base64-encoded from UTF-8 without line breaks, so non-ASCII text survives
		// and the value stays on one line.
		String data = Base64.encodeToString(result.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		// Uri.encode escapes Base64's + / = characters for the query. The scheme comes from the
		// schemaPrefix resource, and the host is "purchase".
		return new Intent(Intent.ACTION_VIEW, Uri.parse(text(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(data)));
	}
}
