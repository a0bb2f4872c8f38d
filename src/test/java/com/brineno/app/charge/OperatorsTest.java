/*
 * Tests of the operator USSD services: the operator list and its service rows, and the details
 * screen with one row per code. Codes are dialled directly, or after their placeholders are filled
 * in an input dialog. Without the call permission the code goes to PermissionsResultActivity
 * instead. Also tested are the FAQ toggle and the rules screen. Service data is read from the
 * bundled initialize asset, so counts and values follow that file. Tests that expect an
 * ACTION_CALL intent grant CALL_PHONE first; without it, a filled code leads to an explanation
 * dialog instead of a call.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.activity.FaqActivity;
import com.brineno.app.charge.activity.OperatorsActivity;
import com.brineno.app.charge.activity.OperatorsServicesActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.RulesActivity;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.res.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OperatorsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	private static JSONObject services(String operator) throws Exception {
		// The asset is parsed again on each call. Under operatorsServices, each operator maps
		// service titles to objects of code templates.
		return new JSONObject(G.readAssetJson("assumptions/applicationInitializeDataNew.json")).getJSONObject("operatorsServices").getJSONObject(operator);
	}

	/** The details screen of mci's first service (guide, "*100#", "*100*3*number#", ...). */
	private static ServiceDetailsActivity details() throws Exception {
		// Android's JSONObject keeps insertion order, so keys().next() is the first service as
		// written in the asset.
		String title = services("mci").keys().next();
		Intent intent = new Intent(G.appContext, ServiceDetailsActivity.class).putExtra("title", title)
			.putExtra("values", services("mci").getJSONObject(title).toString()).putExtra("operatorName", "mci");
		return Robolectric.buildActivity(ServiceDetailsActivity.class, intent).setup().get();
	}

	private static void tapCode(Activity activity, String code) {
		LinearLayout rows = activity.findViewById(R.id.layProducts);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i).findViewById(R.id.layoutContent);
			// Rows are matched by the code template stored as their tag; children without a
			// layoutContent view are skipped.
			if (row != null && code.equals(row.getTag())) {
				row.performClick();
				return;
			}
		}
		// Fails the test when no row carries the code.
		fail("no row " + code);
	}

	/** Fills the number of "*100*3*number#" in its input dialog and confirms. */
	private static ServiceDetailsActivity dialNumber(String number) throws Exception {
		ServiceDetailsActivity activity = details();
		tapCode(activity, "*100*3*number#");
		// The tap opens the input dialog, which is the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtHolder)).setText(number);
		dialog.findViewById(R.id.btnConfirm).performClick();
		return activity;
	}

	@Test
	public void operatorButtonListsItsServicesAndOpensDetails() throws Exception {
		OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class).setup().get();
		operators.findViewById(R.id.btnMtn).performClick();
		Intent servicesIntent = shadowOf(operators).getNextStartedActivity();
		assertEquals("mtn", servicesIntent.getStringExtra("operatorName"));
		OperatorsServicesActivity list = Robolectric.buildActivity(OperatorsServicesActivity.class, servicesIntent).setup().get();
		LinearLayout rows = list.findViewById(R.id.layProducts);
		// One row per service of the operator in the asset.
		assertEquals(services("mtn").length(), rows.getChildCount());
		// The second row is tapped, and the started intent must carry that service's title and its
		// values as a JSON string.
		rows.getChildAt(1).findViewById(R.id.layoutContent).performClick();
		Intent detailsIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(ServiceDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
		// Comparing toString output depends on the key order of both objects, which both keep from
		// the same parsed asset.
		assertEquals(services("mtn").getJSONObject(detailsIntent.getStringExtra("title")).toString(), detailsIntent.getStringExtra("values"));
	}

	@Test
	public void plainCodeIsDialledWithHashEncoded() throws Exception {
		// With CALL_PHONE granted, the code is dialled straight away as ACTION_CALL.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		ServiceDetailsActivity activity = details();
		tapCode(activity, "*100#");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// '#' is sent as %23 in the tel: URI.
		assertEquals("tel:*100%23", call.getDataString());
	}

	@Test
	public void placeholderCodeIsFilledAndDialledAndTheNextDialogStartsEmpty() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		ServiceDetailsActivity activity = dialNumber("09121234567");
		// The number replaces the "number" placeholder: "*100*3*number#" becomes
		// "*100*3*09121234567%23".
		assertEquals("tel:*100*3*09121234567%23", shadowOf(activity).getNextStartedActivity().getDataString());

		// the transfer's number left empty is refused, not taken from the dialog before; the amount is dialled as digits
		tapCode(activity, "*100*2*amount*destination numbers*pins#");
		View transfer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) transfer.findViewWithTag(G.appResources.getString(R.string.charge_pin_regex))).setText("1234");
		((EditText) transfer.findViewWithTag(G.appResources.getString(R.string.amount_rial))).setText("50000");
		transfer.findViewById(R.id.btnConfirm).performClick();
		assertEquals(G.appResources.getString(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		((EditText) transfer.findViewWithTag(G.appResources.getString(R.string.intended_number))).setText("09127654321");
		transfer.findViewById(R.id.btnConfirm).performClick();
		// The values fill the template in its own order, amount then destination then pin, giving
		// "*100*2*50000*09127654321*1234%23".
		assertEquals("tel:*100*2*50000*09127654321*1234%23", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void templateWithNoKnownPlaceholderDialsNothing() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The only service is "*200*code#", whose "code" placeholder the dialog does not know.
		Intent intent = new Intent(G.appContext, ServiceDetailsActivity.class).putExtra("values", "{\"gift\": \"*200*code#\"}").putExtra("operatorName", "mci");
		ServiceDetailsActivity activity = Robolectric.buildActivity(ServiceDetailsActivity.class, intent).setup().get();
		tapCode(activity, "*200*code#");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyFieldIsRefused() throws Exception {
		// No permission is granted here; the empty field is refused with a toast before anything
		// is started.
		ServiceDetailsActivity activity = dialNumber("");
		assertEquals(G.appResources.getString(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutCallPermissionFilledCodeGoesToPermissionsResult() throws Exception {
		ServiceDetailsActivity activity = dialNumber("09121234567");
		// Without permission nothing is dialled; an explanation dialog appears instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PermissionsResultActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("operatorsServices", intent.getStringExtra("service"));
		// The code is passed filled but unencoded, with '#' rather than %23.
		assertEquals("*100*3*09121234567#", intent.getStringExtra("operator"));
	}

	@Test
	public void interruptedCallPermissionRequestCountsAsDenied() {
		Intent intent = new Intent().putExtra("service", "operatorsServices").putExtra("operator", "*100#");
		PermissionsResultActivity permissions = Robolectric.buildActivity(PermissionsResultActivity.class, intent).setup().get();
		// Empty arrays are what an interrupted permission request delivers; they must count as a
		// denial and close the screen.
		permissions.onRequestPermissionsResult(100, new String[0], new int[0]);
		assertEquals(G.appResources.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(permissions.isFinishing());
	}

	@Test
	public void faqTapTogglesAnswer() {
		FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
		View entry = ((LinearLayout) faq.findViewById(R.id.layProducts)).getChildAt(0);
		View answer = entry.findViewById(R.id.txtAnswer);
		entry.findViewById(R.id.btnQuestion).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		// A second tap hides the answer again as GONE.
		entry.findViewById(R.id.btnQuestion).performClick();
		assertEquals(View.GONE, answer.getVisibility());
	}

	@Test
	public void rulesShowStoredHtml() throws Exception {
		// the initialize call writes the stored rules too: wait for it before storing ours
		GTest.waitFor(() -> G.appContext.getSharedPreferences("rules_preferences", Context.MODE_PRIVATE).contains("rules_text"));
		G.appContext.getSharedPreferences("rules_preferences", Context.MODE_PRIVATE).edit().putString("rules_text", "<b>rule</b> one").commit();
		RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
		// The stored HTML is rendered, so "<b>rule</b> one" shows without tags as "rule one".
		assertEquals("rule one", ((TextView) rules.findViewById(R.id.txtRules)).getText().toString());
	}
}
