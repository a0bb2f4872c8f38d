/*
 * Receives purchase-result links, decodes their Base64 JSON payload and forwards the outcome to
 * DialogActivity. onCreate checks the link against the app's purchase prefix and only then calls
 * handlePurchaseData, which reads the uri field, so that field must be set first. On success the
 * product type is mapped to a table name and a purchase kind passed as extras; otherwise the
 * payload's error message is passed.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import org.json.JSONObject;

import util.ErrorLogger;

public class UriActivity extends Activity {

    /**
     * Set in onCreate from the launching intent and read by handlePurchaseData.
     */
    Uri uri = null;

    private void handlePurchaseData() {
        try {
            String encodedData = uri.getQueryParameter("data");

            // Everything from the first = onward is dropped before decoding with flag 0
            // (Base64.DEFAULT), e.g. abc= becomes abc.
            if(encodedData.endsWith("=")) {
                encodedData = encodedData.split("=")[0];
            }

            byte[] decodedBytes = Base64.decode(encodedData, 0);
            String decodedData = new String(decodedBytes, "UTF-8");
            JSONObject json = new JSONObject(decodedData);
            //بررسی وضعیت
            ErrorLogger.log("", "handle base 64 purchase json: " + json, G.logEnabled);
            // Either key spelling is accepted; with neither, status stays empty and the error path
            // is taken.
            String status = "";
            if(json.has("status")) {
                status = json.optString("status");
            } else if(json.has("Status")) {
                status = json.optString("Status");
            }

            // The type falls back to products.type only when the top-level Type key is absent.
            String type = json.optString("Type", "unknown");
            if(type.equals("unknown") && json.has("products")) {
                final JSONObject product = json.getJSONObject("products");
                type = product.getString("type");
            }

            String errorMessage = json.optString("errorMessage", "unknown");

            /* انتقال به صفحه اعلان پرداخت */
            final Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("status", status);
            if (status.equals("Success")) {
                /* جدول پایگاه داده */
                ErrorLogger.log("", "type uri: " + type, G.logEnabled);
                //تقسیم نام با استفاده از -
                final String stringType = type.split("[-]")[0];
                ErrorLogger.log("", "productType uri: " + stringType, G.logEnabled);
                final String tableName, purchaseKind;
                // The checks run in this order on the part before the first hyphen, e.g. CC-100
                // gives table pin and kind Pin-Online, and IN-30 gives internet_package and
                // IN-Online. An unmatched type is used for both values, with the table name
                // lowercased.
                if (stringType.contains("CC")) {
                    //کارت شارژ
                    tableName = "pin";
                    purchaseKind = "Pin";
                } else if (stringType.contains("AN")) {
                    //آنتی ویروس
                    tableName = "antivirus";
                    purchaseKind = "Pin";
                } else if (stringType.contains("GC")) {
                    //گیفت کارت
                    tableName = "giftcard";
                    purchaseKind = "Pin";
                } else if (stringType.contains("IN")) {
                    //بسته اینترنت
                    tableName = "internet_package";
                    purchaseKind = stringType;
                } else {
                    tableName = stringType;
                    purchaseKind = stringType;
                }
                ErrorLogger.log("", "json: " + json, G.logEnabled);
                intent.putExtra("json", json.toString());
                intent.putExtra("purchase_kind", purchaseKind + "-Online");
                intent.putExtra("table_name", tableName.toLowerCase());

            } else {
                intent.putExtra("error_message", errorMessage);
            }
            // The result screen is started with the new-task flag, and this activity then finishes
            // instead of staying open behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "uri exception: ", e, G.logEnabled);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A launch without data leaves uri null, and the toString call below then throws into
            // this catch.
            uri = getIntent().getData();
            //بررسی URL
            ErrorLogger.log("", "uri: " + uri, G.logEnabled);
            final String uriData = getString(R.string.schemaPrefix) + "://purchase/?data=";
            if(uri.toString().startsWith(uriData)) {
                handlePurchaseData();
            } else {
                ErrorLogger.log("", "uri not matched !", G.logEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "uri exception: " + e.getMessage(), G.logEnabled);
        }
    }
}
