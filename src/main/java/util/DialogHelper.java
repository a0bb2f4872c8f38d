package util;

import android.app.Activity;
import android.app.Dialog;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import helper.DialogBuilder;

/**
 * The bill screen's inquiry dialog. The app has no bill inquiry service, so the dialog tells so.
 */
public class DialogHelper {

	private static Dialog activeDialog;

	public static void setActiveDialog(Dialog dialog) {
		activeDialog = dialog;
	}

	public static Dialog createInquiryDialog(Activity activity) {
		DialogBuilder builder = new DialogBuilder(activity, G.appContext)
				.setDialogType("simpleDialog")
				.setTitle(G.appResources.getString(R.string.mci_inquiry))
				.setCancelable(true)
				.setMessage("", G.appResources.getString(R.string.unavailable_now));
		setActiveDialog(builder.show());
		return activeDialog;
	}
}
