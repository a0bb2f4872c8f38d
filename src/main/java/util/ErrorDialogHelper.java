package util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import helper.DialogBuilder;

/**
 * The car-fine inquiry dialog shown while the online inquiry is off (rahvarInquiry.type not
 * "dynamic"). codeInput receives a scanned code (BillActivity, request 100).
 */
public class ErrorDialogHelper {

	public static EditText codeInput;

	public static Dialog createDisabledDialog(Activity activity) {
		return new DialogBuilder(activity, G.appContext)
				.setDialogType("errorDialog")
				.setErrorContent(G.appResources.getString(R.string.unavailable_now), G.appResources.getString(R.string.car_fine_inquiry))
				.show();
	}
}
