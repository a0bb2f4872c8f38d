/*
 * Adds the online and USSD pay buttons to a purchase form. setup, or initForm for a receipt's "buy
 * again", stores the activity, the purchase type and the values map and adds both buttons. A press
 * checks the values, takes the email from the field when there is one and closes the receipt
 * dialog. It then sends every value to ChargeService.PurchaseRequest, or starts
 * PermissionsResultActivity with extras picked by type. createView reads values, so setup or
 * initForm must run first.
 */
package widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.customview.ChrButton;
import com.brineno.app.res.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import core.ChargeService;
import helper.DialogBuilder;

/**
 * The payment part of a purchase form: an email field (createView) and two buttons, online
 * (ChargeService.PurchaseRequest) and by USSD (PermissionsResultActivity, then
 * ChargeService.ChargeRequest). values is the form's own map, read when a button is pressed.
 */
public class PaymentFormView extends LinearLayout {

	private Activity      activity;
	private String        type;
	/**
	 * Owned by the form's screen and changed in place: the email is written back into it on each
	 * press.
	 */
	private ContentValues values;
	private EditText      emailEdit;
	/**
	 * Null unless setDialogHelper was called; then it is the receipt dialog.
	 */
	private DialogBuilder dialogHelper;

	public PaymentFormView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/** type: topup, pin, bill or internet_package. */
	public void setup(Activity activity, String title, String type, ContentValues values) {
		this.activity = activity;
		this.type = type;
		this.values = values;
		// Each button's text is the title, a space and the online or offline string.
		addButton(title + " " + G.appResources.getString(R.string.online), true);
		addButton(title + " " + G.appResources.getString(R.string.offline), false);
	}

	/** The receipt's "buy again" form: the purchase read back from the receipt's rows. */
	public void initForm(Activity activity, String type, JSONObject details) {
		ContentValues receipt = new ContentValues();
		// Reads the operator row, falls back to the type row, and gets "" when neither is there.
		String operator = details.optString(G.appResources.getString(R.string.operator), details.optString(G.appResources.getString(R.string.type)));
		// Stores the code whose operator name appears in the text. When more than one matches, the
		// last in MCI, MTN, RTL order wins, and when none matches, no operator key is stored.
		for (String code : new String[] {"MCI", "MTN", "RTL"})
			if (operator.contains(G.getOperatorName(code)))
				receipt.put("operator", code);
		// The receipt's phone row, else the saved phone.
		receipt.put("cellphone", details.optString(G.appResources.getString(R.string.phone_number), G.userInfoPrefs.getString("phone", "")));
		receipt.put("price", G.toDigitsLong(details.optString(G.appResources.getString(R.string.amount))));
		// For example, operator MCI and price 10000 give "CC-MCI-10000".
		receipt.put("productId", "CC-" + receipt.getAsString("operator") + "-" + receipt.getAsString("price"));
		// Keeps the part before the first ";": "123;x" gives "123", and a missing key gives "".
		receipt.put("packageId", details.optString("package_id").split(";")[0]);
		receipt.put("email", G.userInfoPrefs.getString("email", ""));
		setup(activity, G.appResources.getString(R.string.buy), type, receipt);
	}

	/** The receipt dialog, closed when a purchase starts from it. */
	public void setDialogHelper(DialogBuilder dialogHelper) {
		this.dialogHelper = dialogHelper;
	}

	/** The email field, placed by the form's screen. */
	public View createView(String kind) {
		emailEdit = new EditText(getContext());
		emailEdit.setHint(G.appResources.getString(R.string.email));
		emailEdit.setText(values.getAsString("email"));
		return emailEdit;
	}

	private void addButton(String text, final boolean online) {
		Button button = new ChrButton(getContext());
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isValid())
					return;
				// The field exists only after createView; otherwise the email already in values is
				// kept.
				if (emailEdit != null)
					values.put("email", emailEdit.getText().toString());
				// getDialog returns the receipt dialog only after its show() has run.
				if (dialogHelper != null)
					dialogHelper.getDialog().dismiss();
				if (online)
					payOnline();
				else
					payByUssd();
			}
		});
		addView(button);
	}

	private boolean isValid() {
		// A missing operator becomes "NULL". The text is upper-cased and every "!" removed, so
		// "mci!" becomes "MCI".
		String operator = String.valueOf(values.get("operator")).toUpperCase().replace("!", "");
		// WiMax forms are always checked as WiMax. Other forms are checked against their operator
		// only when shouldCheckValidation is true, and otherwise with "".
		if ("WiMax".equals(values.getAsString("activityName")))
			operator = "WiMax";
		else if (!Boolean.TRUE.equals(values.getAsBoolean("shouldCheckValidation")))
			operator = "";
		if (!G.validateCellphone(values.getAsString("cellphone"), operator, true))
			return false;
		// A bill whose price holds no digits, or only zeros, is refused with a toast.
		if (type.equals("bill") && G.toDigitsLong(values.getAsString("price")) == 0) {
			Toast.makeText(G.appContext, G.appResources.getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void payOnline() {
		Map<String, String> params = new HashMap<>();
		// Sends every value as a string, email included.
		for (String key : values.keySet())
			params.put(key, values.getAsString(key));
		// type is put last, so it replaces any "type" value from the form.
		params.put("type", type);
		new ChargeService.PurchaseRequest().send(params);
	}

	private void payByUssd() {
		Intent intent = new Intent(activity, PermissionsResultActivity.class);
		// internet_package becomes internetPackage; every other type is passed unchanged.
		intent.putExtra("service", type.equals("internet_package") ? "internetPackage" : type);
		intent.putExtra("phoneNumber", values.getAsString("cellphone"));
		intent.putExtra("price", values.getAsString("price"));
		// For a bill, the operator extra carries billId, phoneNumber is replaced by paymentId, and
		// the amount goes as an int.
		if (type.equals("bill")) {
			intent.putExtra("operator", values.getAsString("billId"));
			intent.putExtra("phoneNumber", values.getAsString("paymentId"));
			intent.putExtra("amount", G.toDigitsLong(values.getAsString("price")).intValue());
		} else {
			// Uses packageId for internet_package; otherwise operator when present, else
			// productId.
			intent.putExtra("operator", values.getAsString(type.equals("internet_package") ? "packageId" : values.containsKey("operator") ? "operator" : "productId"));
		}
		activity.startActivity(intent);
	}
}
