/*
 * Shows a web page in a WebView with JavaScript enabled, under an action bar with a back icon and
 * the fine inquiry title. The page comes from the "url" extra, or from a fixed home address when
 * the intent carries no extras. A waiting layout covers the view until a page finishes loading.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import app.purchase.ui.PurchaseResultActivity;

public class WebViewActivity extends PurchaseResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setupActionBar();
        finishPreviousActivity();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());
        logoText.setText(G.appContext.getString(R.string.car_fine_inquiry));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);
                finish();
                G.sessionExpired = false;
            }
        });

        Bundle bundle = getIntent().getExtras();
        String url = "https://home.example";
        if (bundle != null) {
            url = bundle.getString("url");
        }

        final LinearLayout waitingLayout = findViewById(R.id.lay_waiting);
        WebView webView = findViewById(R.id.wbvUrl);
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The only override hides the waiting layout when a page finishes. Because a client is
        // set, links are loaded inside this view rather than handed to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                waitingLayout.setVisibility(View.GONE);
            }
        });
    }
}
