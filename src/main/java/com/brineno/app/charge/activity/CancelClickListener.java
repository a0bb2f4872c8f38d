/*
 * Handles a tap on the cancel control of the update download dialog. Every tap first marks the
 * dashboard's download as canceled. With confirmClose set, it then asks in an alert whose positive
 * button gets a ConfirmCloseListener wrapping this listener. Without it, it cancels at once and
 * leaves the app open. Cancelling disables the control, stops the downloader and dismisses the
 * dialog. When closing, it also records the dashboard as the active section before the exit calls.
 */
package com.brineno.app.charge.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import util.FileDownloader;

class CancelClickListener implements View.OnClickListener {

    final DashboardActivity activity;
    final boolean confirmClose;
    final LinearLayout layout;
    final FileDownloader downloader;
    final Dialog dialog;
    CancelClickListener(DashboardActivity activity,boolean confirmClose,LinearLayout layout,FileDownloader downloader,Dialog dialog) {
        this.activity = activity;
        this.confirmClose = confirmClose;
        this.layout = layout;
        this.downloader = downloader;
        this.dialog = dialog;
    }

    /**
     * Disabling the control before stopping the downloader keeps further taps from reaching it
     * during cancellation.
     */
    private void cancelDownload(boolean closeApp) {
        layout.setEnabled(false);
        downloader.cancel();
        dialog.cancel();
        if (closeApp) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("activeSection", "dashboard");
            editor.apply();

            G.verifyGuest("exit", "dashboard");
            G.retryEnabled = false;
        }

    }

    @Override
    public void onClick(View v) {
        // Set before any dialog appears, so the download's onError toasts a cancellation instead
        // of an unknown error.
        activity.downloadCanceled = true;
        if (confirmClose) {
            AlertDialog.Builder closeDialog = new AlertDialog.Builder(G.currentActivity)
                    .setTitle(activity.getString(R.string.closeApp))
                    .setMessage(activity.getString(R.string.AppWillBeClosed))
                    .setPositiveButton(activity.getString(R.string.closeApp), new ConfirmCloseListener(this))
                    .setNegativeButton(activity.getString(R.string.continueApp), null);
            closeDialog.create().show();
        } else {
            cancelDownload(false);

        }
    }

    /**
     * Static route into the private cancelDownload for code that holds only a listener reference.
     */
    static void dispatchCancel(CancelClickListener listener, boolean closeApp) {
        listener.cancelDownload(closeApp);
    }
}
