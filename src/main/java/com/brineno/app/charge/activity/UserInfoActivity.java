/*
 * Lets the user enter and save a phone number, an optional email and an optional operator choice,
 * storing them in G.userInfoPrefs. onCreate decides from G.isUserInfoSaved whether this is first
 * setup. During first setup the email field is hidden and storage access is requested below
 * Android Q. A save during first setup also opens DashboardActivity and records an operator in the
 * "select_operator" preferences. The tap on the save layout runs validateInputs, commits the
 * values, then updates the operator preferences. Leaving during first setup ends the whole process
 * instead of returning.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import java.util.ArrayList;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

import helper.DialogBuilder;
import util.ErrorLogger;

public class UserInfoActivity extends PurchaseResultActivity implements OnClickListener {

    private EditText emailEditText, phoneEditText;
    /**
     * preferencesEditor is recreated from G.userInfoPrefs on each save. selectOperatorEditor is
     * created once in onCreate and must exist before any save tap, since onClick writes through
     * it.
     */
    private SharedPreferences.Editor preferencesEditor, selectOperatorEditor;
    /**
     * True when no user info has been saved yet; set once in onCreate before any view work.
     */
    private boolean isFirstSetup = false;
    private CheckBox tarabordCheckBox;
    private ChrSpinner operatorSpinner;
    /**
     * Operator value from the spinner's value list, or "" while the checkbox is off; stays null
     * until the user picks one or a saved choice is restored.
     */
    private String selectedOperator;

    /**
     * Returns true only when the phone is valid and the email is either blank or well formed. On
     * the first failing check it shows a toast and stops.
     */
    private boolean validateInputs() {
        String emailAddress = emailEditText.getText().toString();
        // Only spaces are stripped, so an email made of spaces counts as blank and is accepted.
        // The field is then emptied, so the saved value is "".
        if (emailAddress.replaceAll(" +", "").length() != 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                Toast.makeText(G.appContext, getResources().getString(R.string.check_email_address), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            emailEditText.setText("");
        }
        String cellphoneNumber = phoneEditText.getText().toString();
        // The number must be 11 digits: "0", "9", one of 0, 1, 2, 3, 4 or 9, then eight digits.
        // For example 09123456789 passes, 09523456789 fails at the third digit, and 9123456789
        // fails for lack of the leading zero.
        if (TextUtils.isEmpty(cellphoneNumber) || !cellphoneNumber.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_cellphone), Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    private void showPermissionDialog() {
        // The dialog cannot be cancelled, so its only exit is the understand button, which
        // dismisses it and then asks for the permission.
        DialogBuilder dialogBuilder = new DialogBuilder(this, getApplicationContext()).setDialogType("simpleDialog").setTitle(getString(R.string.attention));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("", getString(R.string.permission_text));
        LinearLayout understandView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
        Button btnUnderstand = understandView.findViewById(R.id.btnUnderstand);
        dialogBuilder.addView(understandView);
        final Dialog dialog = dialogBuilder.show();

        btnUnderstand.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                requestStoragePermission();
            }
        });
    }

    private void requestStoragePermission() {
        // Request code 100 is not checked in onRequestPermissionsResult, which reads only the
        // first grant result.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // On first setup there is no saved state to return to, so the process is ended outright.
        if (isFirstSetup)
            System.exit(0);
        G.sessionExpired = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        // Every click on the views registered with this listener vibrates for 30 ms before the id
        // is matched.
        Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(30);

        int id = v.getId();
        if (id == R.id.actionbarLogo) {
            if (isFirstSetup)
                System.exit(0);
            G.sessionExpired = false;
            finish();
        }

        if (id == R.id.imgInformation) showSimDialog();
        if (id == R.id.layoutSave) {
            boolean saved = false;
            if (validateInputs()) {
                // The three keys are written together and commit runs synchronously. Its boolean
                // result decides whether the saved flag is set and the screen closes.
                preferencesEditor = G.userInfoPrefs.edit();
                String email = emailEditText.getText().toString();
                preferencesEditor.putString("email", email + "");
                preferencesEditor.putString("phone", phoneEditText.getText().toString());
                // The operator is stored only while the checkbox is ticked; otherwise "" is
                // stored, which onCreate reads as no operator.
                preferencesEditor.putString("tarabord_operator", tarabordCheckBox.isChecked() ? selectedOperator : "");
                ErrorLogger.log("", "val val: " + (tarabordCheckBox.isChecked() ? selectedOperator : ""), G.logEnabled);
                saved = preferencesEditor.commit();
                if (saved) {
                    G.setUserInfoSaved(true);
                    Toast.makeText(G.appContext, getResources().getString(R.string.information_saved), Toast.LENGTH_LONG).show();
                    G.sessionExpired = false;
                    // First setup has nothing beneath this screen, so the dashboard is started
                    // before finishing.
                    if (isFirstSetup) {
                        Intent intent = new Intent(UserInfoActivity.this, DashboardActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }

            /*select operator*/
            if (!isFirstSetup) {
                // Outside first setup the stored operator is left as it is and only the
                // "is_rightel" flag is cleared.
                selectOperatorEditor.putBoolean("is_rightel", false);
                selectOperatorEditor.apply();
            }
            else {
                TelephonyManager telephonyManager = (TelephonyManager) G.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM operator name is matched by substring against three codes, and each hit
                // maps to one fixed label.
                String simCardOperatorName = telephonyManager.getSimOperatorName();
                if (simCardOperatorName != null) {
                    String operator;
                    if (simCardOperatorName.contains("MCI"))
                        operator = "همراه اول";
                    else if (simCardOperatorName.contains("MTN"))
                        operator = "ایرانسل";
                    else if (simCardOperatorName.contains("RTL"))
                        operator = "رایتل";
                    else {
                        // With no code matched, the label is inferred from the typed number's
                        // prefix. "092" gives the same label as RTL, "090", "093" or "094" the
                        // same as MTN, and any other prefix the MCI label. For example 09351234567
                        // starts with "093" and gets the MTN label.
                        String cellphone = phoneEditText.getText().toString();
                        if (cellphone.startsWith("092"))
                            operator = "رایتل";
                        else if (cellphone.startsWith("093") || cellphone.startsWith("094") || cellphone.startsWith("090"))
                            operator = "ایرانسل";
                        else
                            operator = "همراه اول";
                    }
                    // apply writes asynchronously; nothing here waits for it.
                    selectOperatorEditor.putString("operator", operator);
                    selectOperatorEditor.putBoolean("is_rightel", false);
                    selectOperatorEditor.apply();

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view setup because the title, the email visibility and the permission
        // prompt below all depend on it.
        isFirstSetup = !G.isUserInfoSaved();
        setContentView(R.layout.activity_user_info);
        finishPreviousActivity();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());
        setupActionBar();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Created here so that onClick can write the operator preferences on any save tap.
        selectOperatorEditor = getSharedPreferences("select_operator", Activity.MODE_PRIVATE).edit();

        emailEditText = findViewById(R.id.editEmail);
        phoneEditText = findViewById(R.id.editPhone);
        final TextView tarabord = findViewById(R.id.txtTarabord);
        TextView description = findViewById(R.id.txtDescription);
        TextView activatedSim = findViewById(R.id.txtActivatedSimCard);
        LinearLayout layoutSave = findViewById(R.id.layoutSave);
        ImageView imgInformation = findViewById(R.id.imgInformation);
        tarabordCheckBox = findViewById(R.id.chkTarabord);

        // Both default to null so the fields are filled only when a previous save exists; see the
        // check at the end of onCreate.
        String emailAddress = G.userInfoPrefs.getString("email", null);
        String cellphone = G.userInfoPrefs.getString("phone", null);
        String tarabordOperator = G.userInfoPrefs.getString("tarabord_operator", "");
        ArrayList<String> titleList = new ArrayList<>();
        titleList.add(getResources().getString(R.string.mci));
        titleList.add(getResources().getString(R.string.mtn));
        titleList.add(getResources().getString(R.string.rtl));
        // Values pair with titles by index: the spinner shows the resource title at a position and
        // reports the code at the same position.
        ArrayList<String> valueList = new ArrayList<>();
        valueList.add("MCI");
        valueList.add("MTN");
        valueList.add("RTL");
        operatorSpinner = findViewById(R.id.chrOperatorSpinner);
        operatorSpinner.setChrData(titleList);
        operatorSpinner.setChrValue(valueList);
        // A non-empty saved operator ticks the checkbox and selects its position in the value
        // list. It also seeds selectedOperator, so a save without touching the spinner keeps it.
        if (tarabordOperator != null)
            if (!tarabordOperator.equals("")) {
                tarabordCheckBox.setChecked(true);
                operatorSpinner.setSelection(valueList.indexOf(tarabordOperator));
                selectedOperator = tarabordOperator;
            }
        operatorSpinner.refresh();

        // Picking an item stores its value code, not the displayed title.
        operatorSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String title, String value, int position, int id) {
                selectedOperator = value;
            }
        });

        if (tarabordCheckBox.isChecked())
            operatorSpinner.setVisibility(View.VISIBLE);
        else
            operatorSpinner.setVisibility(View.INVISIBLE);
        // Shared by the checkbox and its label. A tap on the checkbox has already toggled it, so
        // the checkbox is flipped by hand only when the clicked view's class is exactly
        // ChrTextView. The spinner is then shown with its current value, or hidden with
        // selectedOperator set to "".
        OnClickListener tarabordClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getClass() == ChrTextView.class)
                    tarabordCheckBox.setChecked(!tarabordCheckBox.isChecked());
                String operator;
                if (tarabordCheckBox.isChecked()) {
                    operatorSpinner.setVisibility(View.VISIBLE);
                    operator = operatorSpinner.getSelectedItemValue();
                } else {
                    operator = "";
                    // INVISIBLE keeps the spinner's space in the layout, so the form does not
                    // shift when the checkbox is toggled.
                    operatorSpinner.setVisibility(View.INVISIBLE);
                }
                selectedOperator = operator;
            }
        };
        tarabordCheckBox.setOnClickListener(tarabordClickListener);

        tarabord.setOnClickListener(tarabordClickListener);

        if (!isFirstSetup) {
            logoText.setText(G.appResources.getString(R.string.settings));
        } else {
            emailEditText.setVisibility(View.GONE);
            // Storage permission is asked for only on first setup and only below Android Q; on Q
            // and later no prompt is shown.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
                if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                showPermissionDialog();
        }

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);
        layoutSave.setOnClickListener(this);
        imgInformation.setOnClickListener(this);
        // Fields are filled only when both email and phone were saved. The cursor is then placed
        // at the end of the phone number.
        if (emailAddress != null && cellphone != null) {
            emailEditText.setText(emailAddress);
            phoneEditText.setText(cellphone);
            phoneEditText.setSelection(cellphone.length());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A grant creates the database folder and then the
        // tables, in that order.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            G.initDatabaseFolder(G.appContext);
            G.createTables();
        } else
            Toast.makeText(this, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
    }
}
