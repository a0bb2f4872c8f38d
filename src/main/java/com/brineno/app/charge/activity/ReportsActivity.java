/*
 * Shows a reports menu that reveals only the entries named by a "reportItems" list and opens a
 * ListActivity set up for the tapped entry. onCreate prepares the inherited action bar and then
 * calls loadReportItems. That method takes the list from stored initialize data or from a bundled
 * asset and hands it to showReportItems, which makes the matching layouts visible and clickable.
 * Taps go to openReport, which fills the list screen's extras. Before Android 10, a missing
 * storage write permission replaces the reports with an access-denied view leading to a permission
 * screen.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

import helper.DialogBuilder;
import util.ErrorLogger;

public class ReportsActivity extends PurchaseResultActivity {

    /**
     * Assigned in onCreate only after loadReportItems has run, and used only by setupAllowAccess.
     */
    private LinearLayout accessDeniedLayout;
    private Button allowAccessButton;
    private ScrollView reportsScrollView;

    /**
     * Hides the report list and shows the access-denied layout. Its button opens a dialog that
     * cannot be cancelled, so the user leaves it only through the understand button, which
     * dismisses it and then opens the storage permission screen. Nothing here shows the report
     * list again while this activity lives.
     */
    private void setupAllowAccess() {
        reportsScrollView.setVisibility(View.GONE);
        accessDeniedLayout.setVisibility(View.VISIBLE);
        allowAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder dialogBuilder = new DialogBuilder(ReportsActivity.this, getApplicationContext())
                        .setDialogType("simpleDialog").setTitle(getString(R.string.attention));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage("", getString(R.string.access_attention));
                LinearLayout container = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
                Button btnUnderstand = container.findViewById(R.id.btnUnderstand);
                dialogBuilder.addView(container);
                final Dialog dialog = dialogBuilder.show();
                btnUnderstand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        openStoragePermission();
                    }
                });
            }
        });
    }

    /**
     * Stored "data" in share_preferences wins over the bundled asset, which is read either way but
     * parsed only when the stored value is empty. For example, a reportItems of ["Topup","Bill"]
     * reveals only the top-up and bill entries. An empty array, a missing "reportItems" key or
     * unparsable JSON all fall back to the same seven default names.
     */
    private void loadReportItems() {
        String[] items;
        try {
            SharedPreferences prefApplicationInitializeData = getSharedPreferences("share_preferences", MODE_PRIVATE);
            String applicationInitializeData = prefApplicationInitializeData.getString("data", "");
            String json = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
            JSONObject reportContentDictionary = applicationInitializeData.equals("") ? new JSONObject(json) : new JSONObject(applicationInitializeData);
            JSONArray reportContents = reportContentDictionary.getJSONArray("reportItems");
            if (reportContents.length() > 0) {
                items = new String[reportContents.length()];
                for (int i = 0; i < reportContents.length(); i++) {
                    items[i] = reportContents.getString(i);
                }
            } else {
                items = new String[]{"Topup", "ChargeCard", "InternetPackage", "Bill", "GiftCard", "Antivirus", "Film"};
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "report content dictionary  exception: ", e, G.logEnabled);
            items = new String[]{"Topup", "ChargeCard", "InternetPackage", "Bill", "GiftCard", "Antivirus", "Film",};
        }

        showReportItems(items);
    }

    /**
     * Asks PermissionsResultActivity for a simple storage permission request through the service
     * and operator extras.
     */
    private void openStoragePermission() {
        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("service", "simple_permission");
        intent.putExtra("operator", "storage_permission");
        startActivity(intent);
    }

    /**
     * Vibrates for 30 ms, then fills ListActivity's extras from the tapped id. The ifs are
     * separate, but each tests a distinct id, so at most one runs. An id matching none still
     * starts the list screen with no extras. Charge card, gift card and antivirus all use table
     * pin and tell their rows apart by dao_table_name and a quoted where pattern such as 'CC%'.
     */
    private void openReport(int id) {
        Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(30);
        Intent intent = new Intent(ReportsActivity.this, ListActivity.class);
        if (id == R.id.layTopup) {
            intent.putExtra("table_name", "topup");
            intent.putExtra("dao_table_name", "topup");
            intent.putExtra("where", "");
            intent.putExtra("report_name", G.appResources.getString(R.string.charge_topup_report));
        }
        if (id == R.id.layChargeCard) {
            intent.putExtra("table_name", "pin");
            intent.putExtra("dao_table_name", "pin");
            intent.putExtra("where", "'CC%'");
            intent.putExtra("report_name", G.appResources.getString(R.string.charge_pin_report));
        }
        if (id == R.id.layBill) {
            intent.putExtra("table_name", "bill");
            intent.putExtra("dao_table_name", "bill");
            intent.putExtra("where", "");
            intent.putExtra("report_name", G.appResources.getString(R.string.pay_bill_report));
        }
        if (id == R.id.layGiftCard) {
            intent.putExtra("table_name", "pin");
            intent.putExtra("dao_table_name", "giftcard");
            intent.putExtra("where", "'GC%'");
            intent.putExtra("report_name", G.appResources.getString(R.string.gift_card_report));
        }
        if (id == R.id.layAntivirus) {
            intent.putExtra("table_name", "pin");
            intent.putExtra("dao_table_name", "antivirus");
            intent.putExtra("where", "'AN%'");
            intent.putExtra("report_name", G.appResources.getString(R.string.antivirus_report));
        }
        if (id == R.id.layInternetPackage) {
            intent.putExtra("table_name", "internet_package");
            intent.putExtra("dao_table_name", "internet_package");
            intent.putExtra("where", "");
            intent.putExtra("report_name", G.appResources.getString(R.string.internet_package_report));
        }
        // Only the film entry needs login. isLogin stays true for every other id, while the film
        // branch reads is_login, defaulting to false, and a false value shows a toast instead of
        // opening the list.
        boolean isLogin = true;
        if (id == R.id.layFilm) {
            intent.putExtra("table_name", "");
            intent.putExtra("dao_table_name", "");
            intent.putExtra("where", "");
            intent.putExtra("report_name", G.appResources.getString(R.string.film_report));

            SharedPreferences prefIdentifierVariable = G.appContext
                    .getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
            isLogin = prefIdentifierVariable.getBoolean("is_login", false);
        }

        if (isLogin)
            startActivity(intent);
        else
            Toast.makeText(G.appContext, G.appResources.getString(R.string.need_login), Toast.LENGTH_LONG).show();
        G.sessionExpired = false;
    }

    /**
     * Prefixes each name with "lay" to find its view id, so "Bill" becomes layBill, the id
     * openReport checks. getIdentifier returns 0 when no such id exists, so unknown names are
     * skipped. A repeated name only sets the same listener again.
     */
    private void showReportItems(String[] items) {
        for (String item : items) {
            String id = "lay" + item;
            int resourceId = getResources().getIdentifier(id, "id", getPackageName());
            if (resourceId > 0) {
                LinearLayout layout = findViewById(resourceId);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openReport(v.getId());
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared session flag on leaving, as the logo tap and openReport also do.
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        setupActionBar();

        finishPreviousActivity();

        ActivityHelper.handleIntent(G.appContext, this, getIntent());

        // A stored disable flag shows an exit dialog with the stored error message, but the rest
        // of onCreate still runs behind it.
        SharedPreferences prefDisable = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        boolean disable = prefDisable.getBoolean("disable", false);
        if (disable) {
            String errorMessage = prefDisable.getString("error_message", "");
            showExitDialog(errorMessage);
        }

        logoText.setText(G.appContext.getString(R.string.reports));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);
                G.sessionExpired = false;
                ReportsActivity.this.finish();
            }
        });

        // get report list items and show them
        loadReportItems();

        accessDeniedLayout = findViewById(R.id.layAccessDenied);
        reportsScrollView = findViewById(R.id.scrollReports);
        allowAccessButton = findViewById(R.id.btnAllowAccess);
        // The write permission is checked only before Android 10; from Android 10 on the
        // access-denied view is never set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int permissionState = G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                setupAllowAccess();
            }
        }
    }
}
