/*
 * Shows square buttons for three operators and opens OperatorsServicesActivity for the one tapped,
 * passing its lowercase name. onCreate sizes each button from the screen width and registers the
 * activity as the click listener for the buttons and the action-bar logo. onClick then tells the
 * logo apart from the operator buttons by view id.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import app.purchase.ui.PurchaseResultActivity;

public class OperatorsActivity extends PurchaseResultActivity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // Every click vibrates for 30 ms. The logo closes the screen, and any other view using
        // this listener is treated as an operator button.
        Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(30);
        if (view.getId() == R.id.actionbarLogo) {
            G.sessionExpired = false;
            finish();
        } else {
            onOperatorSelected(view);
        }
    }

    // The operator name is taken from the button's resource id, e.g. "btnMci" -> "mci".
    private void onOperatorSelected(View view) {
        String operatorName = getResources().getResourceEntryName(view.getId()).replace("btn", "").toLowerCase();
        Intent intent = new Intent(getBaseContext(), OperatorsServicesActivity.class);
        intent.putExtra("operatorName", operatorName.toLowerCase());
        startActivity(intent);
        G.sessionExpired = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators);
        setupActionBar();
        finishPreviousActivity();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());
        // When the "disable" flag in disable_preferences is set, the stored error message is shown
        // through showExitDialog, and setup still continues.
        SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        if (preferences.getBoolean("disable", false)) {
            String errorMsg = preferences.getString("error_message", "");
            showExitDialog(errorMsg);
        }
        logoText.setText(G.appResources.getString(R.string.operator_services));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Each button is half the screen width minus 1.5 times the root's left padding. For
        // example, a 1080 px screen with 40 px padding gives 540 - 60 = 480 px.
        float halfWidth = 0.5f * outMetrics.widthPixels;
        int width = (int) halfWidth;
        LinearLayout contentRoot = findViewById(R.id.contentRoot);
        width -= (int) (1.5 * contentRoot.getPaddingLeft());
        String[] operator = new String[]{"Mci", "Mtn", "Rtl"};
        for (int i = 0; i < operator.length; i++) {
            String buttonName = "btn" + operator[i];
            // getIdentifier returns 0 for a missing id, so an operator whose button is absent from
            // the layout is skipped.
            int resID = getResources().getIdentifier(buttonName, "id", getPackageName());
            if (resID != 0) {
                Button btn = findViewById(resID);
                btn.setOnClickListener(this);
                btn.getLayoutParams().width = width;
                // The new LinearLayout.LayoutParams sets both width and height to width, which
                // makes the button square.
                btn.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            }
        }
        logoLayout.setOnClickListener(this);
    }

}
