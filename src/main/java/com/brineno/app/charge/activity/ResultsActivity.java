/*
 * Runs a card payment for an order token through an external payment client and, after a confirmed
 * payment, verifies the order with the server and shows the answer in DialogActivity. onResume
 * reads Token and OrderHash from the extras and starts the payment. The result listener only
 * records success in isPaymentConfirmed, and the client's disconnect callback reads that flag to
 * either end the screen with a toast or call verifyOrder. verifyOrder blocks the screen with a
 * wait dialog, then turns the JSON answer into a dialog intent through the static
 * resultDialogIntent.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import network.RequestCallback;
import network.RequestBuilder;

import payment.PaymentMethod;
import payment.PaymentRequest;

import client.ClientState;
import client.ClientStateListener;

import task.CompletionListener;
import task.TaskResult;

import purchase.PurchaseResult;

import util.ErrorLogger;

public class ResultsActivity extends Activity {

    /**
     * Replaced on each showWaitDialog call and dismissed in both the failure and success callbacks
     * of verifyOrder.
     */
    private Dialog waitDialog;

    /**
     * Empty until onResume copies them from the extras. Token goes into the payment request and
     * OrderHash into the verify URL.
     */
    private String Token = "";
    private String OrderHash = "";

    /**
     * Set only by the payment result listener and read when the client disconnects; nothing resets
     * it to false.
     */
    private boolean isPaymentConfirmed = false;

    /**
     * Attached to G.currentActivity and closed neither by back nor by an outside touch, so it
     * stays until a verify callback dismisses it.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * Builds the verify URL from the protocol and OrderHash. Failure dismisses the wait dialog and
     * shows an error toast but leaves this screen open. Success parses the body and starts the
     * result dialog before finishing. A body that is not JSON, or that resultDialogIntent rejects,
     * lands in the catch and gets the same toast without finishing.
     */
    private void verifyOrder() {
        showWaitDialog();
        String url = G.getProtocol() + "://payments.example/services/v3/EasyCharge/verify/" + OrderHash;
        RequestBuilder requestBuilder = new RequestBuilder();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
        requestBuilder.setContext(G.currentActivity)
                .setUrl(url)
                .setTimeout(20)
                .setMethod(1)
                .setContentType((byte) 1)
                .setHeaders(headers)
                .execute(new RequestCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        waitDialog.dismiss();
                        ErrorLogger.log("", "pec failure: " + message, G.logEnabled);
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(JSONObject header, String response) {
                        waitDialog.dismiss();

                        Log.i("LOG", "pec success: " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            setFinishOnTouchOutside(true);
                            startActivity(resultDialogIntent(ResultsActivity.this, json));
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log("", "pec exception: ", e, G.logEnabled);
                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * The DialogActivity intent showing a purchase answer: the verify answer, or the purchase answer
     * of a purchase that needs no payment (ChargeService.PurchaseRequest).
     */
    public static Intent resultDialogIntent(Context context, JSONObject json) throws JSONException {
        String status = "";
        // "status" wins over "Status". With neither, status stays empty and the answer is handled
        // as a failure below.
        if (json.has("status")) status = json.optString("status");
        else if (json.has("Status")) status = json.optString("Status");
        String type = json.optString("Type", "unknown");
        if (type.equals("unknown") && json.has("products")) {
            // This runs only when "Type" is absent. A missing "products.type"
            // throws to the caller, whose catch shows the app error toast.
            type = json.getJSONObject("products").getString("type");
        }
        String errorMessage = json.optString("errorMessage", "unknown");

        Intent dialogIntent = new Intent(context, DialogActivity.class);
        dialogIntent.putExtra("status", status);
        // Only the exact string Success counts. Any other status, including an empty one, sends
        // error_message (default "unknown") instead of the JSON and purchase details.
        if (status.equals("Success")) {
            // Uses the part before the first '-'. For example, "CC-10" gives
            // kind "Pin-Online" and table "pin"; AN gives table "antivirus" and GC
            // table "giftcard", both with kind "Pin-Online", as in UriActivity. The
            // checks use contains, and the CC, AN and GC checks run before IN. Any
            // other kind keeps its own name, and only the table name is lowercased.
            String purchaseKind = type.split("[-]")[0];
            String tableName = purchaseKind;
            if (purchaseKind.contains("CC") || purchaseKind.contains("GC") || purchaseKind.contains("AN")) {
                tableName = purchaseKind.contains("CC") ? "pin" : purchaseKind.contains("AN") ? "antivirus" : "giftcard";
                purchaseKind = "Pin";
            } else if (purchaseKind.contains("IN")) {
                tableName = "internet_package";
            }
            dialogIntent.putExtra("json", json.toString());
            dialogIntent.putExtra("purchase_kind", purchaseKind + "-Online");
            dialogIntent.putExtra("table_name", tableName.toLowerCase());
        } else {
            dialogIntent.putExtra("error_message", errorMessage);
        }
        return dialogIntent;
    }

    /**
     * The setup callback only logs. The outcome is decided in the disconnect callback from the
     * flag the result listener set earlier. The setup listener, the request and the result
     * listener all go through the client's call chain.
     */
    private void startZarinpalPayment() {
        ClientStateListener onInitializationFinishedListener = new ClientStateListener() {
            @Override
            public void onClientSetupFinished(ClientState billingResult) {
                ErrorLogger.log("", "onClientSetupFinished", G.logEnabled);
            }

            @Override
            public void onClientServiceDisconnected() {
                ErrorLogger.log("", "onClientServiceDisconnected", G.logEnabled);
                if (!isPaymentConfirmed) {
                    Toast.makeText(ResultsActivity.this, "پرداخت ناموفق بود.", Toast.LENGTH_LONG).show();
                    ResultsActivity.this.finish();
                } else {
                    // the payment flow reported success, so confirm the order with the server
                    verifyOrder();
                }
            }
        };
        PaymentRequest paymentRequest = PaymentRequest.newBuilder()
                .setToken(Token)
                .setPaymentMethod(PaymentMethod.SHETAB)
                .build();
        CompletionListener<PurchaseResult> paymentResultListener = new CompletionListener<PurchaseResult>() {
            @Override
            public void onComplete(TaskResult<PurchaseResult> result) {
                // A failed result only logs and leaves the flag false, so the later disconnect
                // shows the toast and closes the screen.
                if (result.isSuccess()) {
                    isPaymentConfirmed = true;
                } else {
                    ErrorLogger.log("", "zarinpal unsuccess", G.logEnabled);
                }
            }
        };
        com.zarinpal.a_2.b(this).e().f(onInitializationFinishedListener).d().a(paymentRequest, paymentResultListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        G.sessionExpired = false;
        // Payment starts only when this activity is not yet G.currentActivity, so a resume while
        // it is still current does not start a second payment. If another screen has taken
        // G.currentActivity in between, the next resume reads the extras and starts the payment
        // again.
        if (G.currentActivity != this) {
            G.currentActivity = this;
            Bundle extra = getIntent().getExtras();
            // With no extras both values keep their empty defaults. A Bundle lacking one of the
            // keys gives null for it.
            if (extra != null) {
                Token = extra.getString("Token");
                OrderHash = extra.getString("OrderHash");
            }
            startZarinpalPayment();
        }
    }

}
