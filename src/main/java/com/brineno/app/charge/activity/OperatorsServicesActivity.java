/*
 * Lists the services of one operator, read from the app's configuration JSON, and opens
 * ServiceDetailsActivity for a tapped service. The "operatorName" extra picks both the action-bar
 * title and the "operatorsServices" sub-object whose keys become the list rows. Each row stores
 * its service's JSON object in its tag. The click handler sends that object as text, together with
 * the row's title and the operator name.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.Iterator;

import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

import util.ErrorLogger;

public class OperatorsServicesActivity extends PurchaseResultActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_content);
        setupActionBar();
        finishPreviousActivity();

        String operator = "";
        String logoName = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            operator = bundle.getString("operatorName");
            // The title is a fixed prefix followed by the string resource whose name equals the
            // operator; for example, "mci" reads the string named mci.
            int logoNameId = getResources().getIdentifier(operator, "string", getPackageName());
            logoName = "\u062e\u062f\u0645\u0627\u062a " + getResources().getString(logoNameId);
        }
        ActivityHelper.handleIntent(G.appContext, this, getIntent());
        logoText.setText(logoName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(30);
                G.sessionExpired = false;
                finish();
            }
        });
        // Unknown operators fall back to MTN.
        if (!operator.equals("Mtn".toLowerCase()) && !operator.equals("Mci".toLowerCase()) && !operator.equals("Rtl".toLowerCase())) {
            // The check also covers a launch without extras, where operator is still empty; in
            // that case the title stays the empty logoName.
            operator = "mtn";
        }
        LinearLayout layout = findViewById(R.id.layProducts);
        try {
            JSONObject data = new JSONObject(ActivityHelper.loadConfigJson(G.appContext));
            JSONObject data_services = data.getJSONObject("operatorsServices");
            Iterator<String> services = data_services.getJSONObject(operator.toLowerCase()).keys();
            LinearLayout.LayoutParams params;
            while (services.hasNext()) {
                LinearLayout serviceView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_operator_services, null);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                serviceView.setLayoutParams(params);
                String key = services.next();
                // Each service value must itself be a JSON object. getJSONObject throws otherwise,
                // and the catch then ends the loop, leaving the rows built so far on screen.
                JSONObject values = data_services.getJSONObject(operator.toLowerCase()).getJSONObject(key);
                LinearLayout content = serviceView.findViewById(R.id.layoutContent);
                TextView textServiceKind = serviceView.findViewById(R.id.txtServiceKind);
                textServiceKind.setText(key);
                content.setTag(values);
                // The row background is found by name, as button_<operator>_collapse_border, so
                // each supported operator needs a drawable with that name.
                int backgroundId = G.appResources.getIdentifier("button_" + operator.toLowerCase() + "_collapse_border", "drawable", getPackageName());
                content.setBackground(G.appResources.getDrawable(backgroundId));
                // operator is reassigned above, so the anonymous listener cannot capture it; the
                // handler sends this final copy instead.
                final String operatorName = operator;
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(30);
                        LinearLayout content = (LinearLayout) view;
                        // The handler reads the title from the row's first child, so
                        // txtServiceKind must stay the first child of layoutContent in
                        // view_operator_services.
                        TextView textServiceKind = (TextView) content.getChildAt(0);
                        Object values = content.getTag();
                        Intent intent = new Intent(OperatorsServicesActivity.this, ServiceDetailsActivity.class);
                        // The tag holds a JSONObject, and toString turns it into JSON text for the
                        // extra.
                        intent.putExtra("values", values.toString());
                        intent.putExtra("title", textServiceKind.getText().toString());
                        intent.putExtra("operatorName", operatorName);
                        startActivity(intent);
                        G.sessionExpired = false;
                    }
                });
                layout.addView(serviceView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "operator services list exception: ", e, G.logEnabled);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.sessionExpired = false;
        finish();
    }

}
