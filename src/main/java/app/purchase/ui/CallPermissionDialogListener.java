/*
 * Handles the button of the call-permission explanation dialog. It dismisses the dialog, then
 * starts PermissionsResultActivity from the owning listener's activity, passing the service
 * "operatorsServices" and the current text of phoneView as the operator extra.
 */
package app.purchase.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;

/** The button of the call-permission explanation: asks for the permission, whose grant dials the code. */
class CallPermissionDialogListener implements View.OnClickListener {

	final CallNumberClickListener listener;
	final Dialog dialog;
	final TextView phoneView;

	CallPermissionDialogListener(CallNumberClickListener listener, Dialog dialog, TextView phoneView) {
		this.listener = listener;
		this.dialog = dialog;
		this.phoneView = phoneView;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes first; the intent is built on the application context but launched
		// from listener.activity.
		dialog.dismiss();
		Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
		intent.putExtra("service", "operatorsServices");
		intent.putExtra("operator", phoneView.getText().toString());
		listener.activity.startActivity(intent);
	}
}
