/*
 * Checks the six-digit code sent to a phone number and logs the user in. onCreate reads
 * "phone_number" and "parent_activity" from the intent extras and starts a countdown. When the
 * countdown ends the resend link appears, and resendCode restarts the countdown when the server
 * accepts. verifyCode runs from the confirm button or as soon as six characters are typed, and
 * shows a blocking wait dialog. On a "Success" status it stores the token, uid, login flag, phone
 * and avatar in the "user_identifier_variable" preferences before closing. Back and the logo both
 * return to LoginActivity carrying the phone number.
 */
package com.brineno.app.charge.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrProgress;
import com.brineno.app.res.R;

import java.util.HashMap;

import org.json.JSONObject;

import network.RequestBuilder;
import network.RequestCallback;

import app.purchase.ui.PurchaseResultActivity;

import util.ErrorLogger;

public class VerificationActivity extends PurchaseResultActivity {

    /**
     * Both come from intent extras in onCreate and stay null when the intent has none;
     * parentActivity chooses what happens after a successful check.
     */
    private String phoneNumber, parentActivity;
    private TextView timeText, resendText;
    private EditText codeEditText;
    /**
     * Replaced by each showWaitDialog call; the request callbacks dismiss whichever dialog is
     * current.
     */
    private Dialog waitDialog;
    private ChrProgress secondsProgress;
    /**
     * The running countdown; cancelled when the screen is destroyed.
     */
    private CountDownTimer countdown;

    /**
     * Rejects an empty code and any code shorter than 6 characters, each with its own toast;
     * longer codes pass here.
     */
    private boolean validateCode() {
        String code = codeEditText.getText().toString();
        if (code.equals("")){
            Toast.makeText(G.appContext, R.string.insert_verification_code, Toast.LENGTH_LONG).show();
            return false;
        } else if (code.length() < 6){
            Toast.makeText(G.appContext, R.string.fewer_code_number, Toast.LENGTH_LONG).show();
            return false;
        } else
            return true;
    }

    private void startCountdown() {
        // Runs 61000 ms with 1000 ms ticks. The first tick reports slightly under the total, so
        // the extra second lets the display start at 60 rather than 59.
        countdown = new CountDownTimer(61000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The int cast binds before the division, so milliseconds are truncated to whole
                // seconds: 45800 becomes 45. Both the progress bar and the label show that number.
                secondsProgress.setProgress((int) millisUntilFinished / 1000);
                timeText.setText(((int) millisUntilFinished / 1000) + "");
            }

            public void onFinish() {
                secondsProgress.setProgress(0);
                timeText.setText("0");
                // The user can ask for a new code only after the countdown runs out.
                resendText.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private void verifyCode() {
        // Network is checked before validation, so with no connection a bad code still gets only
        // the no-internet toast.
        if (G.isNetworkAvailable()) {
            if (validateCode()) {
                // The same preferences supply the stored FCM token, falling back to
                // G.defaultFcmToken, and receive the login data on success.
                SharedPreferences preferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                showWaitDialog();
                // The request carries the phone, the typed code, the webservice id from resources
                // and device details: ANDROID_ID, manufacturer, model, OS release and app version.
                final String requestUrl = G.getProtocol() + "://service.example/api/checkVerificationCode";
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("cellphone", phoneNumber);
                parameters.put("fcmToken", preferences.getString("fcm_token", G.defaultFcmToken));
                parameters.put("webserviceId", G.appResources.getString(R.string.WebserviceID));
                parameters.put("verificationCode", codeEditText.getText().toString());
                parameters.put("refererCode", "");
                parameters.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                parameters.put("osType", "Android");
                parameters.put("deviceManufacturer", Build.MANUFACTURER);
                parameters.put("deviceModel", Build.MODEL);
                parameters.put("osVersion", Build.VERSION.RELEASE);
                parameters.put("appVersion", G.getVersionName());

                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

                new RequestBuilder().setContext(this).setUrl(requestUrl)
                        .setTimeout(20).retries(1)
                        .setMethod((byte) 1).setParams(parameters)
                        .setHeaders(headers).execute(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response, String body) {
                        // The wait dialog is closed first, so it comes down whatever the parse
                        // result.
                        waitDialog.dismiss();
                        try {
                            // The raw body is parsed again rather than using the given JSONObject.
                            // A missing "status" leaves "", which takes the error branch. If
                            // "errorMessage" is also missing, getString throws and the catch shows
                            // the generic app error toast.
                            JSONObject responseJson = new JSONObject(body);

                            String responseStatus = "";
                            if (responseJson.has("status")) {
                                responseStatus = responseJson.getString("status");
                            }

                            if (responseStatus.equals("Success")) {
                                String token = responseJson.optString("token");
                                String uid = responseJson.optString("uid");
                                String avatarUrl = responseJson.optString("avatar");

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("token", token);
                                editor.putString("uid", uid);
                                editor.putBoolean("is_login", true);
                                editor.putString("cellphone", phoneNumber);
                                editor.putString("avatar_url", avatarUrl);
                                editor.apply();

                                // The literal is compared first, so a null parentActivity simply
                                // skips this branch.
                                if ("support".equals(parentActivity)){
                                    Intent intent = new Intent(VerificationActivity.this, SupportOnlineActivity.class);
                                    // CLEAR_TOP brings an existing SupportOnlineActivity forward
                                    // and finishes the activities above it, instead of stacking
                                    // another copy.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("avatar", avatarUrl);
                                    intent.putExtra("cellphone", phoneNumber);
                                    startActivity(intent);
                                }
                                G.sessionExpired = false;
                                // Set true only when the caller was "movie"; any other caller
                                // resets it to false.
                                G.pendingMoviePurchase = "movie".equals(parentActivity);
                                finish();
                            } else {
                                String error = responseJson.getString("errorMessage");
                                ErrorLogger.log("", "verification confirm code error: " + error, G.logEnabled);
                                // The server's own message is shown, with G.currentActivity as the
                                // toast context.
                                Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            ErrorLogger.log("", "verification confirm code exception: ", e, G.logEnabled);
                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // A transport failure gets the generic error toast; the failure message
                        // goes only to the log.
                        waitDialog.dismiss();
                        ErrorLogger.log("", "verification confirm code failure: " + message, G.logEnabled);
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {
                    }

                });
            }
        } else
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
    }

    @SuppressLint("InflateParams")
    private void showWaitDialog() {
        // Built on G.currentActivity with a translucent style. Neither back nor an outside touch
        // can cancel it, so only the request callbacks close it.
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * Asks the server to send a new code. The resend link was already hidden by its click handler;
     * it shows again when no new code is sent.
     */
    private void resendCode() {
        // With no network the resend link is simply shown again, without a toast.
        if (G.isNetworkAvailable()) {
            showWaitDialog();
            final String requestUrl = G.getProtocol() + "://service.example/api/sendVerificationCode";
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("cellphone", phoneNumber);
            parameters.put("webserviceId", G.appResources.getString(R.string.WebserviceID));

            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

            new RequestBuilder().setContext(this).setUrl(requestUrl)
                    .setTimeout(20).retries(1)
                    .setMethod((byte) 1).setParams(parameters)
                    .setHeaders(headers).execute(new RequestCallback() {
                @Override
                public void onSuccess(JSONObject response, String body) {
                    waitDialog.dismiss();
                    try {
                        JSONObject responseJson = new JSONObject(body);

                        String responseStatus = "";
                        if (responseJson.has("status"))
                            responseStatus = responseJson.getString("status");

                        if (responseStatus.equals("Success")) {
                            // Success starts a fresh 60000 ms countdown stored in the same field,
                            // so onDestroy cancels this one.
                            resendText.setVisibility(View.GONE);
                            countdown = new CountDownTimer(60000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    secondsProgress.setProgress((int) millisUntilFinished / 1000);
                                    timeText.setText(((int) millisUntilFinished / 1000) + "");
                                }

                                public void onFinish() {
                                    secondsProgress.setProgress(0);
                                    timeText.setText("0");
                                    resendText.setVisibility(View.VISIBLE);
                                }
                            }.start();
                        } else {
                            // A non-success status, a parse error below or a transport failure
                            // each show the link again so the user can retry.
                            resendText.setVisibility(View.VISIBLE);
                            String error = responseJson.getString("errorMessage");
                            ErrorLogger.log("", "verification resend error: " + error, G.logEnabled);
                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        resendText.setVisibility(View.VISIBLE);
                        ErrorLogger.log("", "verification resend exception: ", e, G.logEnabled);
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    waitDialog.dismiss();
                    resendText.setVisibility(View.VISIBLE);
                    ErrorLogger.log("", "verification resend failure: " + message, G.logEnabled);
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                }

            });
        } else
            resendText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The phone number goes back to LoginActivity as "phone_number", the same extra key this
        // screen reads.
        Intent intent = new Intent(VerificationActivity.this, LoginActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        startActivity(intent);
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // startCountdown in onCreate assigns this field. Cancelling stops further ticks from
        // updating views of a destroyed screen.
        countdown.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        setupActionBar();
        logoText.setText(G.appContext.getString(R.string.login));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Same route as back: vibrate, then return to LoginActivity with the phone number and
        // close this screen.
        logoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);
                Intent intent = new Intent(VerificationActivity.this, LoginActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                startActivity(intent);
                G.sessionExpired = false;
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("phone_number");
            parentActivity = bundle.getString("parent_activity");
        }

        timeText = findViewById(R.id.txtTime);
        resendText = findViewById(R.id.txtResend);
        Button confirmButton = findViewById(R.id.btnConfirm);
        codeEditText = findViewById(R.id.edtVerificationCode);
        secondsProgress = findViewById(R.id.prgSeconds);

        // Started before the listeners are attached; the views it updates are already bound above.
        startCountdown();

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
        resendText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once so repeated taps cannot send several resend requests; resendCode
                // shows it again on any failure.
                resendText.setVisibility(View.GONE);
                resendCode();
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires at exactly six characters, whether typed or pasted, so the code is checked
                // without pressing confirm. A seventh character does not trigger it again.
                if (s.length() == 6)
                    verifyCode();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
