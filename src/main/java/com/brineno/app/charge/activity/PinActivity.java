/*
 * Screen for buying a PIN charge. The user picks an operator (MCI, MTN or RTL) and then an amount
 * from that operator's list with a seek bar. onCreate loads the lists from a bundled asset and
 * then from saved preferences, and guesses the starting operator. It then registers the seek bar
 * listener before calling selectOperator. selectOperator and the listener both write price,
 * operator and productId into the shared params, which the PaymentFormView gets at setup. Each
 * operator keeps its own seek bar position, so switching back restores the earlier amount.
 */
package com.brineno.app.charge.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSeekBar;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.PaymentFormView;

import util.ErrorLogger;

public class PinActivity extends PurchaseResultActivity implements View.OnClickListener{
    private LinearLayout chargeDetailsLayout;
    /**
     * Read by the seek bar listener to decide which list and index a change applies to. Only
     * "MCI", "MTN" and "RTL" are handled.
     */
    private String operator;
    /**
     * Filled from operatorsChargeRange.pin of the bundled asset, then of the saved data.
     */
    private String[] mciAmounts, mtnAmounts, rtlAmounts;
    /**
     * One remembered position per operator; the listener updates the current operator's index and
     * selectOperator restores it.
     */
    private int mciIndex = 0, mtnIndex = 0, rtlIndex = 0;
    private TextView amountText, tooltipText ;
    private ChrSeekBar seekBar;
    /**
     * Filled before being passed to PaymentFormView.setup; later selections put new values into
     * this same object.
     */
    private ContentValues params=new ContentValues();

    /**
     * Switches to newOperator and restores its saved amount. For MTN with mtnIndex 2 and a list of
     * 5, the bar gets max 4 and progress 2, and the text shows the list's third entry.
     */
    private void selectOperator(String newOperator){
        operator = newOperator;
        String text = "null";
        // An operator outside the three cases leaves text "null", theme 0 and max 0.
        Integer theme = 0, max = 0, index = 0;
        switch (operator) {
            case "MCI":
                text = mciAmounts[mciIndex];
                theme = R.drawable.button_mci;
                max = mciAmounts.length - 1;
                index = mciIndex;

                break;
                case "MTN":
                text = mtnAmounts[mtnIndex];
                max = mtnAmounts.length - 1;
                theme = R.drawable.button_mtn;
                index = mtnIndex;
                break;
                case "RTL":
                text = rtlAmounts[rtlIndex];
                max = rtlAmounts.length - 1;
                theme = R.drawable.button_rtl;
                index = rtlIndex;
                break;
        }
        // operator is already switched, so the listener fired by these calls writes the new
        // operator's index. The new max is set first, so the saved index is not clamped to the
        // old one.
        seekBar.setMax(max);
        seekBar.setProgress(index);
        amountText.setText(text);
        tooltipText.setText(G.formatNumber(text));

        chargeDetailsLayout.setBackgroundResource(theme);
        // productId joins the operator and the shown amount, for example "CC-MCI-" followed by the
        // amount text.
        params.put("price", G.toDigitsLong(text));
        params.put("operator", operator);
        params.put("productId", "CC-"+ operator+"-"+amountText.getText().toString());
    }
    @Override
    public void onBackPressed() { super.onBackPressed(); G.sessionExpired =false; finish(); }

    @Override
    public void onClick(View v) {
        ((Vibrator)G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
        // Every click vibrates for 30 ms first. The checks are separate ifs, so the ids are tested
        // one after another.
        if (v.getId() == R.id.actionbarLogo){ G.sessionExpired =false; finish(); }
        if (v.getId() == R.id.ButtonMCI) { selectOperator("MCI");}
        if (v.getId() == R.id.ButtonMTN) {selectOperator("MTN");}
        if (v.getId() == R.id.ButtonRTL) {selectOperator("RTL");}
        if (v.getId() == R.id.imgInformation) {showSimDialog();}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        PurchaseResultActivity.finishPreviousActivity();
        setupActionBar();
        ActivityHelper.handleIntent(G.appContext, PinActivity.this, getIntent());
        SharedPreferences disablePrefs = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        Boolean needToDisable = disablePrefs.getBoolean("disable", false);
        // The exit dialog is shown when the disable flag is set, but the rest of the setup still
        // runs below it.
        if (needToDisable) showExitDialog(disablePrefs.getString("error_message",""));
        SharedPreferences sharedPref = G.appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
        String savedData = sharedPref.getString("data", "");
        String assetJson = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
        // The bundled asset is read first, then saved "data" when there is any: each non-empty
        // saved list replaces the bundled one, and a list the saved data lacks or leaves empty
        // stays bundled.
        for (String json : new String[] {assetJson, savedData.equals("") ? assetJson : savedData}) try {
            JSONObject jsonData = new JSONObject(json);
            JSONObject operatorsChargeRange = jsonData.getJSONObject("operatorsChargeRange").getJSONObject("pin");
            JSONArray MCIAmounts = operatorsChargeRange.getJSONArray("MCI");
            JSONArray MTNAmounts = operatorsChargeRange.getJSONArray("MTN");
            JSONArray RTLAmounts = operatorsChargeRange.getJSONArray("RTL");
            if (MCIAmounts.length() > 0) mciAmounts = ActivityHelper.toStringArray(MCIAmounts);
            if (MTNAmounts.length() > 0) mtnAmounts = ActivityHelper.toStringArray(MTNAmounts);
            if (RTLAmounts.length() > 0) rtlAmounts = ActivityHelper.toStringArray(RTLAmounts);
        } catch (JSONException e) { e.printStackTrace(); ErrorLogger.log("", "operators charge range exception: ", e, G.logEnabled); }

        logoText.setText(G.appResources.getString(R.string.charge_pin));
        drawerIcon.setVisibility(View.GONE); backIcon.setVisibility(View.VISIBLE);
        ScrollView scrollView = findViewById(R.id.scrollView);
        seekBar = findViewById(R.id.SeekBar);
        amountText = findViewById(R.id.txtAmount);
        tooltipText = findViewById(R.id.SeekBarToolTip);
        LinearLayout buttonMCI = findViewById(R.id.ButtonMCI);
        LinearLayout buttonMTN = findViewById(R.id.ButtonMTN);
        LinearLayout buttonRTL = findViewById(R.id.ButtonRTL);
        LinearLayout layoutMain = findViewById(R.id.layoutMain);
        chargeDetailsLayout = findViewById(R.id.layoutChargeDetails);
        ImageView imgInformation = findViewById(R.id.imgInformation);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        buttonMCI.setOnClickListener(this); buttonMTN.setOnClickListener(this);
        buttonRTL.setOnClickListener(this); logoLayout.setOnClickListener(this);
        imgInformation.setOnClickListener(this);
        // Guess the operator from the phone prefix; a saved tarabord operator overrides it
        String userPhoneNumber = G.userInfoPrefs.getString("phone", "");
        operator = "MCI";
        // For example "0935..." gives MTN and "0921..." gives RTL; any other prefix, including an
        // empty number, stays MCI.
        if (userPhoneNumber.startsWith("093") || userPhoneNumber.startsWith("090") || userPhoneNumber.startsWith("094"))
            operator = "MTN";
        if (userPhoneNumber.startsWith("092")) operator = "RTL";
        String tarabordOperator = G.userInfoPrefs.getString("tarabord_operator", "");
        if (tarabordOperator != null && !tarabordOperator.equals("")) operator = tarabordOperator;

        // Registered before selectOperator so that the first setProgress there already updates
        // params and the tooltip. progress indexes the current operator's list directly.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String price = "null";
                switch (operator){
                    case "MCI":
                        mciIndex = progress; price = mciAmounts[mciIndex]; break;
                    case "MTN":
                        mtnIndex =progress; price = mtnAmounts[mtnIndex]; break;
                    case "RTL":
                        rtlIndex = progress; price = rtlAmounts[rtlIndex]; break;
                }
                // The tooltip's x follows the left edge of the thumb's bounds, so the label moves
                // with the thumb.
                int seekBarThumbLeft = PinActivity.this.seekBar.getSeekBarThumb().getBounds().left;
                tooltipText.setX(seekBarThumbLeft);
                tooltipText.setText(G.formatNumber(price));
                amountText.setText(price);
                params.put("price", G.toDigitsLong(price));
                params.put("productId", "CC-"+ operator+"-"+amountText.getText().toString());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        selectOperator(operator);
        params.put("operator", operator);
        params.put("price", G.toDigitsLong(amountText.getText().toString()));
        params.put("productId", "CC-"+ operator+"-"+amountText.getText().toString());
        // Both phone keys take the stored user number, or an empty string if none is saved.
        params.put("operatingCellphone", userPhoneNumber);
        params.put("cellphone", userPhoneNumber);
        params.put("email", G.userInfoPrefs.getString("email", ""));
        PaymentFormView paymentFormView = new PaymentFormView(this);
        // The form is set up with the "pin" type and params, added to the main layout, and its
        // "pin" view is placed inside the charge details box.
        paymentFormView.setup(PinActivity.this,this.getString(R.string.buy_charge), "pin", params);
        layoutMain.addView(paymentFormView);
        chargeDetailsLayout.addView(paymentFormView.createView("pin"));
    }
}
