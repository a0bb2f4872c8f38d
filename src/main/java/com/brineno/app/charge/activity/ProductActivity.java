/*
 * Shows the product kinds of one category, passed in as a JSON array string, as a grid with two
 * square image cells per row, and tapping a cell opens ProductDetailsActivity with that kind's
 * values array. onCreate parses the extras, then either shows the no-internet panel, whose button
 * reloads only once the network is back, or calls loadProducts directly. loadProducts assigns the
 * status-layout and try-again fields that scheduleRetry uses, so scheduleRetry only runs from
 * inside it. When the array is null, scheduleRetry calls G.initializeProducts and reloads 2000 ms
 * later, automatically the first time and through the try-again button after that.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;
import util.ErrorLogger;

/**
 * setupActionBar, showExitDialog and the header views logoText, drawerIcon, backIcon and
 * logoLayout are not declared here and are inherited.
 */
public class ProductActivity extends PurchaseResultActivity {
    private LinearLayout productsLayout, noInternetLayout, connectionErrorLayout, pleaseWaitLayout;
    private ScrollView productsScroll;
    private JSONArray productsArray;
    private Button tryAgainButton;
    private String productJson, productName, productKey;
    /**
     * firstLoad stays true until the first automatic retry is scheduled; hasProducts is reset at
     * the start of each loadProducts call and set once any kind has a non-empty values array.
     */
    private boolean firstLoad = true, hasProducts = false;

    /**
     * Hides the grid and shows the connection-error panel. productsArray is assigned only in
     * onCreate, so a delayed reload that finds it null comes back here with firstLoad false, and
     * from then on each further attempt waits for the try-again button.
     */
    private void scheduleRetry() {
        productsScroll.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.VISIBLE);
        if (!firstLoad) {
            // setOnClickListener replaces any earlier listener, so repeated failures leave one
            // handler on the button.
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.initializeProducts();
                    connectionErrorLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    // The reload is not tied to G.initializeProducts finishing; it simply runs
                    // 2000 ms later on G.mainHandler.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            productsScroll.setVisibility(View.VISIBLE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            loadProducts();
                        }
                    }, 2000);
                }
            });
        } else {
            G.initializeProducts();
            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    loadProducts();
                }
            }, 2000);
            // Cleared after the first automatic attempt so that later failures take the
            // button-driven branch.
            firstLoad = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving clears the shared G.sessionExpired flag, just as the header tap and opening a
        // details screen do.
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_content);
        setupActionBar();
        // A stored disable flag shows the exit dialog with the saved message, or an empty one if
        // none was stored; setup below still continues.
        SharedPreferences disablePreferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        if (disablePreferences.getBoolean("disable", false)) {
            String errorMessage = disablePreferences.getString("error_message", "");
            showExitDialog(errorMessage);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productJson = extras.getString("product");
            productName = extras.getString("name");
            productKey = extras.getString("productKey");
            try {
                // On malformed JSON productsArray stays null, which loadProducts treats as not
                // loaded and answers with scheduleRetry.
                productsArray = new JSONArray(productJson);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log("", "product object exception: ", e, G.logEnabled);
            }
        }
        logoText.setText(productName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the header vibrates for 30 ms and closes the screen, the same as the back
        // button.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                G.sessionExpired = false;
                finish();
            }
        });
        productsLayout = findViewById(R.id.layProducts);
        noInternetLayout = findViewById(R.id.layoutNoInternetAccess);
        productsScroll = findViewById(R.id.scrollProducts);
        final Button tryAgainBtn = findViewById(R.id.btnTryAgain);
        // Offline at creation: only the no-internet panel shows, and its button does nothing until
        // G.isNetworkAvailable() reports true.
        if (!G.isNetworkAvailable()) {
            productsScroll.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (G.isNetworkAvailable()) {
                        loadProducts();
                        // The grid is shown only if onCreate parsed an array; otherwise
                        // loadProducts has already switched to the retry flow.
                        if (productsArray != null) {
                            productsScroll.setVisibility(View.VISIBLE);
                        }
                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            loadProducts();
        }
    }

    /**
     * The index variable counts only the kinds that are shown, so kinds with empty values leave no
     * gap. For values lengths [2, 0, 3, 1], kind 0 fills the first cell of row one, kind 1 is
     * skipped, kind 2 fills the second cell and kind 3 starts row two. Any exception, such as a
     * missing required field, ends the loop and keeps the rows already added.
     */
    public void loadProducts() {
        // These lookups also fill the fields scheduleRetry relies on, which is why it is called
        // only after them.
        pleaseWaitLayout = findViewById(R.id.layoutPleaseWait);
        connectionErrorLayout = findViewById(R.id.layoutConnectionError);
        LinearLayout noProductLayout = findViewById(R.id.layoutNoProduct);
        productsScroll = findViewById(R.id.scrollProducts);
        tryAgainButton = findViewById(R.id.tryAgain);
        ImageView img1 = null, img2 = null;
        noProductLayout.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.GONE);
        productsScroll.setVisibility(View.VISIBLE);
        hasProducts = false;
        try {
            if (productsArray != null) {
                LinearLayout lay1 = null, first = null, second = null;
                final ArrayList<JSONArray> valuesList = new ArrayList<JSONArray>();
                int index = 0;
                for (int i = 0; i < productsArray.length(); i ++) {
                    // An even shown-count starts a new row, and the views found here are reused
                    // for the odd item that follows.
                    if (index % 2 == 0) {
                        lay1 = (LinearLayout) G.layoutInflater.inflate(R.layout.view_product, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lay1.setLayoutParams(params);
                        first = (LinearLayout) lay1.findViewById(R.id.layFirst);
                        second = (LinearLayout) lay1.findViewById(R.id.laySecond);
                        img1 = lay1.findViewById(R.id.img1);
                        img2 = (ImageView) lay1.findViewById(R.id.img2);
                    }
                    // Final copies for the listener, since lay1, first and second are reassigned
                    // for later rows.
                    final LinearLayout rowLayout = lay1, firstCell = first, secondCell = second;
                    ViewTreeObserver viewTreeObserver = lay1.getViewTreeObserver();
                    // make both cells square, sized by the width of the first one
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on the first call so the resize runs only once; the new
                            // layout params cause another layout pass.
                            rowLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int width = firstCell.getWidth();
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                            firstCell.setLayoutParams(layoutParams);
                            secondCell.setLayoutParams(layoutParams);
                        }
                    });
                    JSONObject product = productsArray.getJSONObject(i);
                    JSONArray values = product.getJSONArray("values");
                    if (values.length() > 0) {
                        hasProducts = true;
                        // required fields; a missing one aborts the list
                        product.getString("key");
                        final String kindName = product.getString("name");
                        product.getString("imageId");
                        String imageUrl = product.getString("imageUrl");
                        OnClickListener onClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tag is the shown position, not the loop counter i, so it
                                // indexes valuesList directly.
                                int index = (int) view.getTag();
                                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(30);
                                Intent intent = new Intent(getBaseContext(), ProductDetailsActivity.class);
                                intent.putExtra("productKind", kindName);
                                intent.putExtra("name", productName);
                                intent.putExtra("productKey", productKey);
                                // Only this kind's values array is passed on, turned back into a
                                // JSON string for ProductDetailsActivity's "value" extra.
                                intent.putExtra("value", valuesList.get(index).toString());
                                startActivity(intent);
                                G.sessionExpired = false;
                            }
                        };
                        // An even position attaches the new row and fills its first cell; an odd
                        // one fills the second cell of the row attached for the previous shown
                        // item. With an odd count, the last row's second cell gets no image or
                        // listener.
                        if (index % 2 == 0){
                            productsLayout.addView(lay1);
                            // Glide loads the URL asynchronously and shows ic_other_products until
                            // the image arrives.
                            Glide.with(this).load(imageUrl).placeholder(R.drawable.ic_other_products).into(img1);
                            first.setTag(index);
                            first.setOnClickListener(onClickListener);
                        } else {
                            Glide.with(this).load(imageUrl).placeholder(R.drawable.ic_other_products).into(img2);
                            second.setTag(index);
                            second.setOnClickListener(onClickListener);
                        }
                        // Appended in the same order as the tags are assigned, so position n
                        // always maps to the nth entry when a cell is clicked.
                        valuesList.add(values);
                        index++;
                    }
                }
                // If every kind has an empty values array, the no-product panel is shown instead
                // of the grid.
                if (!hasProducts) {
                    productsScroll.setVisibility(View.GONE);
                    noProductLayout.setVisibility(View.VISIBLE);
                }
            } else {
                scheduleRetry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "initialize product exception: ", e, G.logEnabled);
        }
    }
}
