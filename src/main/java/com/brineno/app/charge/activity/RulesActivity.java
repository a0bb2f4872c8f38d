/*
 * Shows the rules text as HTML under the inherited action bar, whose logo tap vibrates, closes the
 * screen and clears the session flag. The text comes from rules_text in rules_preferences, or,
 * when that is empty, from privacyPolicyContent in a bundled initialize-data asset.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

public class RulesActivity extends PurchaseResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        setupActionBar();

        finishPreviousActivity();

        ActivityHelper.handleIntent(G.appContext, this, getIntent());

        logoText.setText(G.appContext.getString(R.string.rules));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);
                RulesActivity.this.finish();
                G.sessionExpired = false;
            }
        });

        SharedPreferences sharedPref = getSharedPreferences("rules_preferences", Context.MODE_PRIVATE);
        ChrTextView txtRules = findViewById(R.id.txtRules);
        String rules = sharedPref.getString("rules_text", "");
        // If the asset cannot be parsed or lacks the key, rules stays empty and an empty text is
        // shown.
        if (rules.equals("")) {
            try {
                String json = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
                JSONObject initializeData = new JSONObject(json);
                rules = initializeData.getString("privacyPolicyContent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Html.fromHtml turns markup in the stored or bundled text into formatting instead of raw
        // tags.
        txtRules.setText(Html.fromHtml(rules));
    }
}
