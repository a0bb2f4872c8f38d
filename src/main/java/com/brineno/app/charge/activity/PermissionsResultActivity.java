/*
 * A short-lived activity that asks for runtime permissions chosen by the "service" extra, acts on
 * the answer and then closes. onResume stores the instance in the static currentActivity, resets
 * session flags and preferences, reads the extras and calls one of the static request methods.
 * Those methods ask through currentActivity, so they rely on onResume having run first. Each
 * request code (100 to 104) leads to its own follow-up in onRequestPermissionsResult: placing an
 * operator call, preparing database storage, dialing or starting a charge request, or only a
 * toast.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import core.ChargeService;

public class PermissionsResultActivity extends Activity {
    /**
     * Set on every onResume and used by the static request methods and the result toasts; it stays
     * null until an instance has resumed.
     */
    private  static Activity currentActivity;
    /**
     * Copied from the intent extras in onResume; which of them matter depends on service and on
     * the request code being handled.
     */
    private String service, operator, phoneNumber, price;
    private int amount;

    /**
     * Request code 103: its result either dials phoneNumber or runs startCharge, and both
     * permissions must be granted.
     */
    public static void requestCallAndSmsPermissions(){
        ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS}, 103);
    }
    /**
     * Request code 100: its result places a call to the operator string as a tel URI.
     */
    public static void requestCallPermission(){
        ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.CALL_PHONE }, 100);
    }
    /**
     * Sends one charge request chosen by service. Only "bill" sends the int amount; the other
     * cases send the string price. Argument order differs: topup and pin put phoneNumber first,
     * while bill and internetPackage put operator first. Any other service sends nothing.
     */
    private void startCharge(){
        ChargeService.ChargeRequest request=new ChargeService.ChargeRequest();
        switch (service){
            case "topup":
                request.requestTopUp(phoneNumber,operator, price);
                break;
            case "bill":
                request.requestBill(operator,phoneNumber,amount);
                break;
            case "pin":
                request.requestPin(phoneNumber,operator, price);
                break;
            case  "internetPackage":
                request.requestInternetPackage(operator,phoneNumber, price);
                break;
        }
    }
    /**
     * Below Android Q (API 29) this asks for storage and SMS under code 102, whose result prepares
     * the database. From Q on it asks only for SMS under code 104, whose result shows a toast and
     * nothing else.
     */
    public static void requestStorageAndSmsPermissions(){
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS}, 102);
        }else{
            ActivityCompat.requestPermissions(currentActivity, new String[]{ Manifest.permission.RECEIVE_SMS}, 104);
        }
    }
    /**
     * Request code 101: if granted, the database folder and tables are set up.
     */
    public static void requestStoragePermission(){
        ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case re-reads the real grant state with checkSelfPermission instead of using
        // grantResults. Every handled code finishes the activity. An interrupted request gives
        // empty arrays, which count as denied.
        switch (requestCode) {
            case 100:
                if (permissions.length > 0 && ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    // '#' would start a URI fragment and cut off the dialed code, so it is
                    // percent-encoded first: "*141#" becomes "*141%23".
                    currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + operator.replace("#", Uri.encode("#")))), 1);
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case 101:
                if (permissions.length > 0 && ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    G.initDatabaseFolder(G.appContext);
                    G.createTables();
                    // Only a request that came with operator "storage_permission" recreates the
                    // app's current screen, so that it reloads now that the database exists.
                    if (operator!=null && operator.equals("storage_permission")){
                        G.currentActivity.recreate();
                    }
                }else{
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case 102:
                // Code 102 always asks for two permissions, so when the array is filled index 1
                // exists next to index 0.
                if (permissions.length > 0 && ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    G.initDatabaseFolder(G.appContext);
                    G.createTables();
                }else{
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case 103:
                if (permissions.length > 0 && ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    // operator "dial" means a plain call to phoneNumber; any other value starts
                    // the charge described by the extras.
                    if (operator.equals("dial")){
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber)));
                    }else {
                        startCharge();
                    }
                }else {
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case 104:
                if (permissions.length > 0 && ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be assigned before the switch below, because every request method passes
        // currentActivity to ActivityCompat.
        currentActivity=PermissionsResultActivity.this;
        G.sessionExpired =false;
        // The activity-mode flag and the 120000 wait time are written on every resume, even when
        // no extras arrive.
        SharedPreferences idPrefs = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor idPrefsEditor = idPrefs.edit();
        idPrefsEditor.putBoolean("user_activity_mode", false);
        idPrefsEditor.putInt("wait_time",120000);
        idPrefsEditor.apply();
        Bundle extras= getIntent().getExtras();
        if (extras != null) {
            service = extras.getString("service");
            operator= extras.getString("operator");
            phoneNumber = extras.getString("phoneNumber");
            price = extras.getString("price");
            amount= extras.getInt("amount");
            // Any service not listed here, including the charge types startCharge handles, asks
            // for call and SMS together under code 103.
            switch (service){
                case "operatorsServices":
                    requestCallPermission();
                    break;
                case "report":
                    requestStorageAndSmsPermissions();
                    break;
                case "simple_permission":
                    requestStoragePermission();
                    break;
                default:
                    requestCallAndSmsPermissions();
                    break;
            }
        }
    }
}
