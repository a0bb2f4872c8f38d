/*
 * Runs the screen for paying a bill or a car fine from a bill id and a payment id, typed in or
 * read from a barcode scan. Each field's text watcher checks its own check digit, colours the
 * field and calls updateBillView. That method runs a combined check, picks bill or fine mode from
 * the company digit and shows the amount. All results go into one shared ContentValues that is
 * handed to PaymentFormView. The typed ids are mirrored into G.savedBillId and G.savedPaymentId so
 * onResume can restore them. onClick and onBackPressed switch between the bill and fine layouts or
 * close the screen.
 */
package com.brineno.app.charge.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import app.purchase.ui.PurchaseResultActivity;

import widget.PaymentFormView;
import util.DialogHelper;
import util.ErrorDialogHelper;
import util.ErrorLogger;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, so onClick dispatches on the clicked view's id for the logo, info icon,
 * scan, inquiry and car-fine buttons.
 */
public class BillActivity extends PurchaseResultActivity implements View.OnClickListener{
    private EditText billIdEdit;
    private EditText paymentIdEdit;

    private ImageView billTypeImage;
    private ImageView infoImage;

    private LinearLayout mainLayout;
    private LinearLayout raahvarLayout;
    private LinearLayout information;

    private RelativeLayout carFineLayout;
    private RelativeLayout inquiryLayout;
    private TextView billAmount;
    private TextView txtinquiry;

    /**
     * Result of the last check-digit test on each field. updateBillView does nothing unless both
     * are true, and fields of two characters or fewer never change them.
     */
    private boolean billIdStatus;
    private boolean paymentIdStatus;

    /**
     * Holds one of two localized strings, pay_bill or pay_car_fine. Mode decisions compare it with
     * equals, so it must always be set from those same resources.
     */
    private String billType;
    /**
     * True only when the screen was opened with the car_fine activity name. Back and the logo then
     * close the screen instead of reverting to the bill layout.
     */
    private boolean carFineMode = false;

    /**
     * One map shared with PaymentFormView and updated by the watchers, onResume and
     * updateBillView. It carries billId, paymentId, price, phone and email.
     */
    private ContentValues requestParams;
    private NumberFormat numberFormat=NumberFormat.getNumberInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);

        PurchaseResultActivity.setupActionBar();

        finishPreviousActivity();

        ActivityHelper.handleIntent(G.appContext, this, getIntent());

        // A stored disable flag makes the screen open an exit dialog carrying the stored error
        // message. The setup below still runs.
        SharedPreferences disable_preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        boolean disable = disable_preferences.getBoolean("disable", false);

        if (disable) {
            String message = disable_preferences.getString("error_message", "");
            showExitDialog(message);
        }

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        requestParams = new ContentValues();

        carFineLayout = findViewById(R.id.btnPayCarFine);
        inquiryLayout = findViewById(R.id.btnInquiry);
        RelativeLayout scanButton = findViewById(R.id.ButtonScann);
        mainLayout = findViewById(R.id.layoutMain);
        raahvarLayout = findViewById(R.id.layoutRaahvar);
        information = findViewById(R.id.layoutInformation);
        billIdEdit = findViewById(R.id.editBillID);
        paymentIdEdit = findViewById(R.id.editPaymentID);
        billTypeImage = findViewById(R.id.imageBillType);
        infoImage = findViewById(R.id.imgInformation);
        billAmount=findViewById(R.id.billAmount);
        txtinquiry = findViewById(R.id.txtInquiry);
        ScrollView scrollView = findViewById(R.id.scrollView);

        billType = G.appResources.getString(R.string.pay_bill);
        logoText.setText(G.appResources.getString(R.string.pay_bill));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String activityName = extras.getString("activity_name");
            // Opening with the car_fine activity name starts in fine mode with the fine title,
            // inquiry text, layouts and background. It also sets carFineMode, which keeps the
            // screen from reverting to bill mode.
            if (activityName.equals(G.appResources.getString(R.string.car_fine))) {
                logoText.setText(G.appResources.getString(R.string.pay_car_fine));
                txtinquiry.setText(R.string.car_fine_inquiry);
                carFineLayout.setVisibility(View.GONE);
                raahvarLayout.setVisibility(View.VISIBLE);
                mainLayout.setBackgroundColor(Color.parseColor("#87ceeb"));
                billType = G.appResources.getString(R.string.pay_car_fine);
                carFineMode = true;
            }
        }

        scrollView.setVerticalScrollbarPosition(ScrollView.SCROLLBAR_POSITION_LEFT);

        billIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The bill id is copied into G.savedBillId on every change so onResume can restore
                // it, and so updateBillView can read the company digit from it.
                G.savedBillId = G.toEnglishDigits(billIdEdit.getText().toString());

                String input = s.toString();
                int length = input.length();

                // Inputs of two characters or fewer are not validated, so the status, background
                // and request map keep their earlier values.
                if (length > 2) {
                    int billCheckSum;
                    try {
                        // The last character is the bill id's check digit and the rest is the
                        // number it covers. A non-digit there makes parseInt throw, and the catch
                        // shows a toast.
                        billCheckSum = Integer.parseInt(input.substring(length - 1, length));
                        String billIdNumber = input.substring(0, length - 1);
                        int backgroundResource;
                        if (isChecksumValid(billIdNumber, billCheckSum)) {
                            backgroundResource = R.drawable.edit_text_green;
                            billIdStatus = true;
                            // Thirteen characters is a full bill id, the same length as each half
                            // of a 26-character scan, so focus moves on to the payment field.
                            if ((billIdEdit.getText().toString().length() == 13)) {
                                paymentIdEdit.requestFocus();
                            }
                        } else {
                            backgroundResource = R.drawable.edit_text_red;
                            billIdStatus = false;
                        }
                        billIdEdit.setBackgroundResource(backgroundResource);
                        updateBillView();
                    } catch (NumberFormatException e) {
                        Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                    }
                    requestParams.put("billId", billIdEdit.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        paymentIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The payment id is mirrored into G.savedPaymentId, which onResume restores and
                // updateBillView uses for the amount.
                G.savedPaymentId = G.toEnglishDigits(paymentIdEdit.getText().toString());

                String input = s.toString();
                int length = input.length();

                if (length > 2) {
                    int paymentCheckSum;
                    try {
                        // Unlike the bill id, the payment id's check digit is the second-to-last
                        // character, covering everything before it. The last character is left for
                        // the combined check in updateBillView.
                        paymentCheckSum = Integer.parseInt(input.substring(length - 2, length - 1));
                        String paymentIdNumber = input.substring(0, length - 2);
                        int backgroundResource;
                        if (isChecksumValid(paymentIdNumber, paymentCheckSum)) {
                            backgroundResource = R.drawable.edit_text_green;
                            paymentIdStatus = true;
                        } else {
                            backgroundResource = R.drawable.edit_text_red;
                            paymentIdStatus = false;
                        }
                        paymentIdEdit.setBackgroundResource(backgroundResource);
                        updateBillView();
                    } catch (NumberFormatException e) {
                        Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                    }
                    requestParams.put("paymentId", paymentIdEdit.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        scanButton.setOnClickListener(this);
        inquiryLayout.setOnClickListener(this);
        carFineLayout.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        // Seeds the map from the fields before the form view is built. At this point the fields
        // are usually empty, and onResume and the watchers fill in real values later.
        requestParams.put("price", billAmount.getText().toString());
        requestParams.put("billId", G.toEnglishDigits(billIdEdit.getText().toString()));
        requestParams.put("paymentId", G.toEnglishDigits(paymentIdEdit.getText().toString()));
        requestParams.put("operatingCellphone", G.userInfoPrefs.getString("phone", ""));
        requestParams.put("cellphone", G.toEnglishDigits(G.userInfoPrefs.getString("phone", "")));
        requestParams.put("email", G.userInfoPrefs.getString("email", ""));

        PaymentFormView paymentFormView = new PaymentFormView(this);
        // The form gets this activity and the same requestParams instance, so values put into the
        // map later are changes to that shared object.
        paymentFormView.setup(this, getString(R.string.pay_bill), "bill", requestParams);
        mainLayout.addView(paymentFormView.createView("bill"));
        mainLayout.addView(paymentFormView);
    }

    @Override
    public void onClick(View view) {
        // Every click gives a 30 ms vibration before dispatch.
        Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(30);

        if (view.getId() == R.id.actionbarLogo) {
            DialogHelper.setActiveDialog(null);

            // In fine mode reached from bill mode, the logo clears both fields and restores the
            // bill layout. Otherwise, in plain bill mode or when opened directly as car fine, it
            // clears G.sessionExpired and finishes.
            if (billType.equals(G.appResources.getString(R.string.pay_car_fine)) && !carFineMode) {
                billIdEdit.setText("");
                paymentIdEdit.setText("");

                logoText.setText(G.appResources.getString(R.string.pay_bill));
                txtinquiry.setText(R.string.mci_inquiry);
                raahvarLayout.setVisibility(View.GONE);
                carFineLayout.setVisibility(View.VISIBLE);
                inquiryLayout.setVisibility(View.VISIBLE);
                mainLayout.setBackgroundColor(G.appResources.getColor(R.color.white));
                billType=G.appResources.getString(R.string.pay_bill);
            } else {
                G.sessionExpired=false;
                finish();
            }
        }

        if(view.getId()==R.id.imgInformation){
            showSimDialog();
        }

        if (view.getId() == R.id.ButtonScann) {
            try {
                // Asks an external scanner for a CODE_128 barcode with request code 1. If none is
                // installed, it tries to open the scanner's store page, and if that also fails it
                // only shows a toast.
                Intent barcodeIntent = new Intent("com.google.zxing.client.android.SCAN");
                barcodeIntent.putExtra("SCAN_MODE", "CODE_128");
                barcodeIntent.putExtra("SCAN_FORMATS", "CODE_128");
                G.currentActivity.startActivityForResult(barcodeIntent, 1);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(G.appContext, getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG).show();
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    G.currentActivity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(G.appContext, getString(R.string.no_market_on_device), Toast.LENGTH_LONG).show();
                }
            }
        }

        if (view.getId() == R.id.btnInquiry) {
            // In bill mode the inquiry opens a dialog. In fine mode it reads the rahvarInquiry
            // entry from the config described in applyRahvarInquiryType.
            if (billType.equals(G.appResources.getString(R.string.pay_bill))) {
                DialogHelper.createInquiryDialog(this).show();
            } else {
                String type = "";
                String url = "";
                try {
                    SharedPreferences share_preferences = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
                    String data = share_preferences.getString("data", "");

                    String assumption = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
                    JSONObject jsonObject;

                    if (data.equals("")) {
                        jsonObject = new JSONObject(assumption);
                    } else {
                        jsonObject = new JSONObject(data);
                    }

                    JSONObject rahvarInquiry = jsonObject.getJSONObject("rahvarInquiry");
                    type = rahvarInquiry.getString("type");
                    url = rahvarInquiry.getString("url");

                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorLogger.log("", "charity content exception: ", e, G.logEnabled);
                }
                // Only the type "dynamic" opens the given url in WebViewActivity. Any other type,
                // or the empty type left behind by a JSON error, shows the disabled dialog.
                if (type.equals("dynamic")) {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    ErrorDialogHelper.createDisabledDialog(this).show();
                }
            }
        }

        // Switches the screen into fine mode without setting carFineMode, so back or the logo can
        // return to bill mode. The inquiry button may also be hidden, depending on the config.
        if (view.getId() == R.id.btnPayCarFine) {
            billIdEdit.setText("");
            paymentIdEdit.setText("");

            logoText.setText(G.appResources.getString(R.string.pay_car_fine));
            txtinquiry.setText(R.string.car_fine_inquiry);
            carFineLayout.setVisibility(View.GONE);
            raahvarLayout.setVisibility(View.VISIBLE);
            applyRahvarInquiryType();
            mainLayout.setBackgroundColor(Color.parseColor("#87ceeb"));
            billType = G.appResources.getString(R.string.pay_car_fine);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the bill barcode scan started in onClick.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // A 26-character scan holds the bill id in the first 13 characters and the payment
                // id in the last 13. Leading zeros are stripped from each half, so a zero-padded
                // half like "0000012345678" becomes "12345678"; the fields' watchers then check
                // the digits. A result of any other length is ignored.
                if (contents.length() == 26) {
                    // The length is always 26 here, so the byte cast holds it and the split point
                    // is 13.
                    byte length = (byte) contents.length();
                    String billId = contents.substring(0, length / 2);
                    String paymentId = contents.substring(length / 2, length);
                    // The lookahead keeps the last character, so a half made of all zeros becomes
                    // "0" instead of empty.
                    billId = billId.replaceFirst("^0+(?=.)", "");
                    paymentId = paymentId.replaceFirst("^0+(?=.)", "");
                    // setText fires the text watchers, which validate the digits, update
                    // G.savedBillId and G.savedPaymentId, and call updateBillView.
                    billIdEdit.setText(billId);
                    paymentIdEdit.setText(paymentId);
                }
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                if ((contents.length() > 0) && (contents.length() < 10)) {
                    ErrorDialogHelper.codeInput.setText(contents);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restoring the text fires the watchers again, so the checks, colours and bill view are
        // rebuilt from the saved ids. The cursor is then put at the end of each field.
        billIdEdit.setText(G.savedBillId);
        if (billIdEdit.length() > 0) {
            billIdEdit.setSelection(G.savedBillId.length());
        }
        paymentIdEdit.setText(G.savedPaymentId);
        if (paymentIdEdit.length() > 0) {
            paymentIdEdit.setSelection(G.savedPaymentId.length());
        }
        requestParams.put("billId", billIdEdit.getText().toString());
        requestParams.put("paymentId", paymentIdEdit.getText().toString());
    }

    @Override
    public void onBackPressed() {
        // Same rule as the logo click: fine mode reached from bill mode reverts to bill mode, and
        // any other case finishes the screen.
        if ((billType.equals(G.appResources.getString(R.string.pay_car_fine)))&&!carFineMode) {
            billIdEdit.setText("");
            paymentIdEdit.setText("");

            logoText.setText(G.appResources.getString(R.string.pay_bill));
            txtinquiry.setText(R.string.mci_inquiry);
            raahvarLayout.setVisibility(View.GONE);
            inquiryLayout.setVisibility(View.VISIBLE);
            carFineLayout.setVisibility(View.VISIBLE);
            mainLayout.setBackgroundColor(G.appResources.getColor(R.color.white));
            billType = G.appResources.getString(R.string.pay_bill);
        } else {
            G.sessionExpired=false;
            finish();
            super.onBackPressed();
        }
    }

    // Mod-11 check digit with weights 2..7 repeating from the rightmost digit
    private boolean isChecksumValid(String input, int checkSum) {
        String billId = G.toEnglishDigits(input);
        String[] billIdDigits = billId.split("");
        int result = 0;
        int mod;
        int counter = 0;
        int j = 2;

        for (int i = billId.length() - 1; i >= counter; i--) {
            result = result + Integer.parseInt(String.valueOf(billId.charAt(i))) * j;
            j++;
            if (j == 8)
                j = 2;
        }

        mod = result % 11;
        result = mod <= 1 ? 0 : 11 - mod;

        return (result == checkSum) ? true : false;
    }

    private void updateBillView() {
        // Runs only when both fields have passed their own checks. It then checks the pair
        // together and updates the mode, image, amount and request map.
        if (billIdStatus&&paymentIdStatus) {
            String billCode = G.toEnglishDigits(billIdEdit.getText().toString());
            String paymentCode = G.toEnglishDigits(paymentIdEdit.getText().toString());

            int paymentCheckSum;
            String billNumber;
            String paymentNumber;

            // Long.parseLong strips leading zeros from the bill id. The payment id without its
            // last digit is appended, and the payment id's last digit must be the check digit of
            // that joined number. For example, bill "1238" and payment "…x" check "1238…" against
            // x.
            if (paymentCode.length() > 1) {
                billNumber = String.valueOf(Long.parseLong(billCode));
                paymentNumber = String.valueOf(Long.parseLong(paymentCode.substring(0, paymentCode.length() - 1)));
                paymentNumber = billNumber + paymentNumber;
                paymentCheckSum = Integer.parseInt(String.valueOf(Long.parseLong(paymentCode.substring(paymentCode.length() - 1, paymentCode.length()))));
            } else {
                // This fallback checks "1" against 0. The sum is 1·2 = 2, 2 % 11 = 2 and 11 − 2 =
                // 9, so it always fails and hides the information panel.
                paymentNumber = "1";
                paymentCheckSum = 0;
            }
            boolean updateBill = isChecksumValid(paymentNumber, paymentCheckSum);
            if (updateBill) {
                // The company digit is the second-to-last character of the saved bill id. For
                // example, "1234567890123" gives "2" and looks up drawable "bill2". If no drawable
                // has that name, getIdentifier returns 0.
                String companyPattern = G.savedBillId.substring(G.savedBillId.length() - 2, G.savedBillId.length() - 1);
                int resourceID = G.appResources.getIdentifier("bill" + companyPattern, "drawable", getPackageName());
                if (billType.equals(getString(R.string.pay_bill))) {
                    // A company digit of 9 marks a car fine, so a valid pair moves bill mode into
                    // fine mode. In fine mode any other digit moves back to bill mode, without
                    // regard to carFineMode.
                    if (companyPattern.equals("9")) {
                        logoText.setText(G.appResources.getString(R.string.pay_car_fine));
                        txtinquiry.setText(R.string.car_fine_inquiry);
                        carFineLayout.setVisibility(View.GONE);
                        raahvarLayout.setVisibility(View.VISIBLE);
                        mainLayout.setBackgroundColor(Color.parseColor("#87ceeb"));
                        billType = G.appResources.getString(R.string.pay_car_fine);
                    }
                } else {
                    if (!companyPattern.equals("9")) {
                        logoText.setText(G.appResources.getString(R.string.pay_bill));
                        txtinquiry.setText(R.string.mci_inquiry);
                        raahvarLayout.setVisibility(View.GONE);
                        carFineLayout.setVisibility(View.VISIBLE);
                        inquiryLayout.setVisibility(View.VISIBLE);
                        mainLayout.setBackgroundColor(G.appResources.getColor(R.color.white));
                        billType=G.appResources.getString(R.string.pay_bill);
                    }
                }
                if (G.savedPaymentId.length()>5) {
                    // The amount is the payment id without its last five digits, times 100. For
                    // example, "3500012345" gives 35000 · 100 = 3,500,000, grouped by the default
                    // locale's NumberFormat. The bill image is set only in this branch.
                    long priceRent = 100L * Long.parseLong(G.savedPaymentId.substring(0, G.savedPaymentId.length() - 5));
                    billTypeImage.setBackgroundResource(resourceID);
                    billAmount.setText(numberFormat.format(priceRent));
                }
                information.setVisibility(View.VISIBLE);
            } else {
                information.setVisibility(View.GONE);
            }

            // Runs whenever both field checks passed, even if the combined check failed. In that
            // case price keeps whatever amount text was shown before.
            requestParams.put("billId", billCode);
            requestParams.put("paymentId", paymentCode);
            requestParams.put("price", billAmount.getText().toString());
        }
    }

    /**
     * Reads the config JSON stored under "data" in share_preferences, or the bundled asset when
     * none is stored. It hides the inquiry button when rahvarInquiry.type is "disable". On a JSON
     * error the error is only logged and the button stays as it is.
     */
    private void applyRahvarInquiryType(){
        try {
            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
            String data = sharedPreferences.getString("data", "");

            String assumption = G.readAssetJson("assumptions/applicationInitializeDataNew.json");

            JSONObject jsonObject;
            JSONObject rahvar;

            if (data.equals("")) {
                jsonObject = new JSONObject(assumption);
            } else {
                jsonObject = new JSONObject(data);
            }

            rahvar = jsonObject.getJSONObject("rahvarInquiry");
            String type = rahvar.getString("type");
            ErrorLogger.log("","type: "+type,G.logEnabled);

            if (type.equals("disable")){
                ErrorLogger.log("","equal",G.logEnabled);
                inquiryLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "rahvar inquiry exception: ", e, G.logEnabled);
        }
    }
}
