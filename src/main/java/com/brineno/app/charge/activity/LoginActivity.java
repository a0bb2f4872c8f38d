/*
 * Collects a phone number, checks it locally, then asks the backend to send a verification code
 * and, on a "Success" status, opens VerificationActivity with the number and the caller's
 * parent_activity extra. onCreate prefills the field from the stored "phone" preference, reads
 * parent_activity from the launching intent and binds the next button to requestVerificationCode.
 * That method runs validatePhone first, then the network check, then shows a blocking wait dialog
 * and posts the request. The callback dismisses the dialog and either navigates and finishes or
 * shows the server's errorMessage. A delayed task also closes the dialog after ten seconds if it
 * is still showing.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import network.RequestBuilder;
import network.RequestCallback;

import util.ErrorLogger;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends PurchaseResultActivity {
    /**
     * Replaced by a new instance on each showWaitDialog call; the timeout task and both request
     * callbacks act on whichever instance is current when they run.
     */
    private Dialog waitDialog;
    private EditText phoneInput;
    /**
     * Read from the launching intent's parent_activity extra and handed on unchanged to
     * VerificationActivity; it stays null when the intent carries no extras.
     */
    private String parentActivity;

    /**
     * Returns true only for text that passes both the length check and the pattern. Each rejection
     * shows a toast, and an empty field reuses the too-short message rather than a message of its
     * own.
     */
    private boolean validatePhone() {
        boolean isValid = false;

        if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
            // Text of 11 or more characters passes this check; anything longer than 11 is then
            // rejected by the pattern, because matches() requires the whole text to fit.
            if (phoneInput.getText().length() < 11) {
                Toast.makeText(G.appContext, G.appResources.getString(R.string.more_than_11_character), Toast.LENGTH_LONG).show();
            } else {
                // The whole string must be "09", then one digit from 0, 1, 2, 3, 4 or 9, then
                // eight more digits, for 11 characters in all; for example 09121234567 passes,
                // while 09521234567 fails on its third digit.
                Pattern pattern = Pattern.compile("([0]{1}[9]{1}[012349]{1})([0-9]{8})");
                if (pattern.matcher(phoneInput.getText().toString()).matches()) {
                    isValid = true;
                } else {
                    Toast.makeText(G.appContext, G.appResources.getString(R.string.not_valid_phone_number), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(G.appContext, G.appResources.getString(R.string.more_than_11_character), Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    /**
     * The dialog can be neither cancelled nor dismissed by an outside touch, so the user cannot
     * leave the wait state; only the dismiss() calls in the timeout task or the request callbacks
     * close it.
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
     * The timeout task is posted before validation runs, so it is scheduled on every tap; it acts
     * only if a dialog exists and is still showing when it fires.
     */
    private void requestVerificationCode() {
        // close the wait dialog if the request takes too long
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        }, 10000);
        // Validation comes before the network check, so an invalid number produces only its
        // validation toast and no connectivity message.
        if (validatePhone()) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();

                String url = G.getProtocol() + "://backend.example/api/sendVerificationCode";
                // Captured as a final local so the success callback forwards exactly the number
                // that was sent, even if the field is edited while the request is pending.
                final String phone = phoneInput.getText().toString();

                final HashMap<String, String> params = new HashMap<>();
                params.put("cellphone", phone);
                params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));

                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

                new RequestBuilder()
                        .setContext(LoginActivity.this)
                        .setUrl(url)
                        .setTimeout(20)
                        .setTimeout(10)
                        .setMethod(1)
                        .setContentType((byte) 1)
                        .setParams(params)
                        .setHeaders(headers)
                        .execute(new RequestCallback() {
                            @Override
                            public void onFailure(int statusCode, String error) {
                                // The user sees a generic error rather than the server's text; the
                                // raw error string goes only to the log.
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                                ErrorLogger.log("", "on failure login: " + error, G.logEnabled);
                            }

                            @Override
                            public void onSuccess(JSONObject response, String result) {
                                ErrorLogger.log("", "next step response: " + result, G.logEnabled);

                                // Dismissing before parsing closes the dialog on every path
                                // through this callback, including when parsing throws.
                                waitDialog.dismiss();
                                try {
                                    JSONObject jObject = new JSONObject(result);
                                    // A missing status key becomes an empty string and falls to
                                    // the else branch; there getString("errorMessage") throws if
                                    // that key is also absent, which lands in the catch below with
                                    // the generic error toast.
                                    String status = jObject.has("status") ? jObject.getString("status") : "";
                                    if (status.equals("Success")) {
                                        Intent nextIntent = new Intent(LoginActivity.this, VerificationActivity.class);
                                        nextIntent.putExtra("phone_number", phone);
                                        nextIntent.putExtra("parent_activity", parentActivity);
                                        // The session flag is cleared before the next screen
                                        // starts; finish() then removes this screen, so going back
                                        // from verification does not return to the login form.
                                        G.sessionExpired = false;
                                        startActivity(nextIntent);
                                        LoginActivity.this.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                                        finish();
                                    } else {
                                        String errorMessage = jObject.getString("errorMessage");
                                        Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        ErrorLogger.log("", "error message login: " + errorMessage, G.logEnabled);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    ErrorLogger.log("", "exception login: ", e, G.logEnabled);
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the same session flag as the logo tap and the success path before closing.
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // finishPreviousActivity and setupActionBar run before the inherited logoText, drawerIcon,
        // backIcon and logoLayout views are configured.
        PurchaseResultActivity.finishPreviousActivity();
        setupActionBar();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());

        logoText.setText(G.appContext.getString(R.string.login));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                G.sessionExpired = false;
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
        // Without extras parentActivity stays null and is forwarded as null.
        if (bundle != null) {
            parentActivity = bundle.getString("parent_activity");
        }
        Button nextButton = findViewById(R.id.btnNextStep);
        phoneInput = findViewById(R.id.edtPhoneNumber);

        // Prefills the stored "phone" value, or an empty string when none is stored, and puts the
        // cursor after the last character.
        String defaultText = G.userInfoPrefs.getString("phone", "");
        phoneInput.setText(defaultText);
        phoneInput.setSelection(defaultText.length());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode();
            }
        });
    }
}
