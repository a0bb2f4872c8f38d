package com.brineno.app.charge.activity;

import android.content.DialogInterface;

/** "Close app" in the dialog that confirms cancelling a forced update: cancels the download and leaves the app. */
class ConfirmCloseListener implements DialogInterface.OnClickListener {

	final CancelClickListener listener;

	ConfirmCloseListener(CancelClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CancelClickListener.dispatchCancel(listener, true);
	}
}
