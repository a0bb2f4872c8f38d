/*
 * Runs the MCI bill inquiry from the bill screen. createInquiryDialog shows a phone field and an
 * inquiry button and keeps the dialog in activeDialog. A valid number is posted to the bill
 * service. A "Success" answer writes billId and paymentId into the activity's bill fields and
 * closes activeDialog. Any other answer, a parse error or a network failure opens an error dialog
 * instead. The success path dismisses activeDialog, so the dialog must be shown through
 * createInquiryDialog, or set with setActiveDialog, before an answer arrives.
 */
package util;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrButton;
import com.brineno.app.res.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import helper.DialogBuilder;
import network.RequestBuilder;
import network.RequestCallback;

/**
 * The bill screen's MCI bill inquiry: asks the bill service for the bill of an MCI number and
 * fills the screen's bill id and payment id fields with the answer.
 */
public class DialogHelper {

	/**
	 * Shared by every call; a newer inquiry dialog replaces the one an earlier request would
	 * dismiss.
	 */
	private static Dialog activeDialog;

	public static void setActiveDialog(Dialog dialog) {
		activeDialog = dialog;
	}

	public static Dialog createInquiryDialog(final Activity activity) {
		final EditText phoneEdit = new EditText(activity);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		// Prefilled with the saved phone, or left empty when none is saved.
		phoneEdit.setText(G.userInfoPrefs.getString("phone", ""));
		Button inquiryButton = new ChrButton(activity);
		inquiryButton.setText(R.string.inquiry);
		inquiryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text goes through G.toEnglishDigits before it is checked and sent.
				String cellphone = G.toEnglishDigits(phoneEdit.getText().toString());
				// Only a number that G.validateCellphone accepts for MCI starts a request.
				if (G.validateCellphone(cellphone, "MCI", true))
					requestBill(activity, cellphone);
			}
		});
		DialogBuilder builder = new DialogBuilder(activity, G.appContext)
				.setDialogType("simpleDialog")
				.setTitle(G.appResources.getString(R.string.mci_inquiry))
				.setCancelable(true)
				.addView(phoneEdit)
				.addView(inquiryButton);
		setActiveDialog(builder.show());
		return activeDialog;
	}

	private static void requestBill(final Activity activity, String cellphone) {
		Map<String, String> params = new HashMap<>();
		params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));
		params.put("cellphone", cellphone);
		// A POST form request with a 20-second timeout and no retries.
		new RequestBuilder().setContext(G.appContext)
				.setUrl(G.getProtocol() + "://webservice.example/services/v3/EasyCharge/mciBillInquiry")
				.setTimeout(20)
				.setMethod(1)
				.setContentType((byte) 1)
				.setParams(params)
				.execute(new RequestCallback() {
					@Override
					public void onSuccess(JSONObject json, String response) {
						try {
							// Re-parses the raw text rather than using json, which is null for a
							// non-object body; bad JSON throws and ends in the app_error dialog.
							JSONObject body = new JSONObject(response);
							// The match is exact and case-sensitive. A missing status, billId or
							// paymentId key throws and is handled in the catch below.
							if (body.getString("status").equals("Success")) {
								((TextView) activity.findViewById(R.id.editBillID)).setText(body.getString("billId"));
								((TextView) activity.findViewById(R.id.editPaymentID)).setText(body.getString("paymentId"));
								activeDialog.dismiss();
							} else {
								showError(activity, body.getString("errorMessage"));
							}
						} catch (Exception e) {
							// A missing editBillID or editPaymentID view on the activity also ends
							// here.
							ErrorLogger.log("", "mci bill inquiry exception: ", e, G.logEnabled);
							showError(activity, G.appResources.getString(R.string.app_error));
						}
					}

					@Override
					public void onFailure(int statusCode, String message) {
						// Shown as a connection problem whatever the status code.
						ErrorLogger.log("", "mci bill inquiry failure: " + message, G.logEnabled);
						showError(activity, G.appResources.getString(R.string.check_connection));
					}

					@Override
					public void onFinish() {
					}
				});
	}

	private static void showError(Activity activity, String message) {
		new DialogBuilder(activity, G.appContext)
				.setDialogType("errorDialog")
				.setErrorContent(message, G.appResources.getString(R.string.mci_inquiry))
				.show();
	}
}
