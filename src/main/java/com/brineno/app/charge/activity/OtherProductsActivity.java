/*
 * Lists the entries of the shared G.products array that are marked as other products, each with a
 * name and a remotely loaded image, and opens the matching screen when one is tapped. onCreate
 * checks the network first: without it, a no-internet panel with a retry button is shown; with it,
 * loadProducts runs. loadProducts builds rows when G.products is present, or shows the no-internet
 * or connection-error panel when it is still null. Both retry buttons call G.initializeProducts,
 * show a wait panel and run loadProducts again after a fixed two-second delay. If G.products is
 * still null at that moment, an error panel comes back.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helper.ActivityHelper;

import app.purchase.ui.PurchaseResultActivity;

import util.ErrorLogger;

public class OtherProductsActivity extends PurchaseResultActivity {
    private LinearLayout rootLayout;
    private LinearLayout noProductLayout;
    private LinearLayout pleaseWaitLayout;
    private LinearLayout connectionErrorLayout;
    private LinearLayout noInternetLayout;
    private ScrollView productsScroll;
    private Button tryAgainButton;
    private Button retryButton;
    private TextView needInternetText;
    /**
     * Starts true and is cleared once a row is shown. It is never set back to true, so after one
     * shown product a later empty pass does not bring back the no-product panel.
     */
    private boolean noProducts = true;

    /**
     * Walks G.products in order and keeps an entry only when isOtherProduct is true and its values
     * array is non-empty. Each kept entry becomes one view_other_product row appended to
     * rootLayout, which is not cleared here.
     */
    private void loadProducts() {
        try {
            if (G.products != null) {
                for (int i = 0; i < G.products.length(); i++) {
                    JSONObject productObj = G.products.getJSONObject(i);
                    if (productObj.getBoolean("isOtherProduct")) {
                        JSONArray values = productObj.getJSONArray("values");
                        if (values.length() > 0) {
                            String key = productObj.getString("key");
                            // The market version only shows the film product.
                            boolean showProduct = getResources().getString(R.string.IsMarketVersion).equals("True") ?
                                    key.equals("film") : true;
                            // IsMarketVersion is compared with the exact text "True"; any other
                            // value shows every product.
                            if (showProduct) {
                                noProducts = false;
                                final String productName = productObj.getString("name");
                                productObj.getString("imageId");
                                String imageUrl = productObj.getString("imageUrl");
                                LinearLayout productView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_other_product, null);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                productView.setLayoutParams(params);
                                TextView name = productView.findViewById(R.id.txtProduct);
                                ImageView image = productView.findViewById(R.id.imgProduct);
                                RelativeLayout productRow = productView.findViewById(R.id.rlProduct);
                                // Glide shows ic_other_products while the image at imageUrl loads,
                                // and the request is tied to this activity's lifecycle.
                                Glide.with(this).load(imageUrl).placeholder(R.drawable.ic_other_products).into(image);
                                name.setText(productName);
                                // The film product opens MovieActivity directly, without its
                                // values; every other product carries its values to
                                // ProductActivity.
                                if (key.equals("film")) {
                                    productRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(OtherProductsActivity.this, MovieActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    // The values array is stored as JSON text in the tag and
                                    // passed on unchanged as the "product" extra, along with the
                                    // display name and the product key.
                                    productRow.setTag(values.toString());
                                    productRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                            v.vibrate(30);
                                            Object values = view.getTag();
                                            Intent intent = new Intent(OtherProductsActivity.this, ProductActivity.class);
                                            intent.putExtra("name", productName);
                                            intent.putExtra("productKey", key);
                                            intent.putExtra("product", values.toString());
                                            startActivity(intent);
                                            G.sessionExpired = false;
                                        }
                                    });
                                }
                                rootLayout.addView(productView);
                            }
                        }
                    }
                }
                // Only the empty result changes panels here. When rows were added, visibility
                // stays as the caller set it; for example, the retry runnable makes productsScroll
                // visible before calling this method.
                if (noProducts) {
                    productsScroll.setVisibility(View.GONE);
                    noProductLayout.setVisibility(View.VISIBLE);
                    connectionErrorLayout.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.GONE);
                }
            } else {
                // A null G.products is treated as not yet loaded, and whether the network is up
                // decides between the no-internet panel and the connection-error panel.
                if (!G.isNetworkAvailable()) {
                    productsScroll.setVisibility(View.GONE);
                    connectionErrorLayout.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                    needInternetText.setText(getResources().getString(R.string.need_internet_access_other_products));
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap while the network is still down does nothing and leaves the
                            // panel as it is.
                            if (G.isNetworkAvailable()) {
                                G.initializeProducts();
                                pleaseWaitLayout.setVisibility(View.VISIBLE);
                                noInternetLayout.setVisibility(View.GONE);
                                connectionErrorLayout.setVisibility(View.GONE);
                                // Runs on G.mainHandler after 2000 ms, swapping the wait panel for
                                // the product list and rebuilding it from whatever G.products
                                // holds at that moment.
                                G.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pleaseWaitLayout.setVisibility(View.GONE);
                                        productsScroll.setVisibility(View.VISIBLE);
                                        loadProducts();
                                    }
                                }, 2000);
                            }
                        }
                    });
                } else {
                    productsScroll.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.GONE);
                    connectionErrorLayout.setVisibility(View.VISIBLE);
                    // Same retry flow as the no-internet case above, bound to the connection-error
                    // panel's own button.
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (G.isNetworkAvailable()) {
                                G.initializeProducts();
                                pleaseWaitLayout.setVisibility(View.VISIBLE);
                                noInternetLayout.setVisibility(View.GONE);
                                connectionErrorLayout.setVisibility(View.GONE);
                                G.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pleaseWaitLayout.setVisibility(View.GONE);
                                        productsScroll.setVisibility(View.VISIBLE);
                                        loadProducts();
                                    }
                                }, 2000);
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught, for example from a missing key or a value of the wrong
            // type; rows added before it stay on screen.
            e.printStackTrace();
            ErrorLogger.log("", "other products exception: ", e, G.logEnabled);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back and the action-bar logo both reset G.sessionExpired before finishing.
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_products);
        setupActionBar();
        finishPreviousActivity();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());
        // A set "disable" flag shows the stored message through showExitDialog, and setup still
        // continues.
        SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        if (preferences.getBoolean("disable", false)) {
            String errorMsg = preferences.getString("error_message", "");
            showExitDialog(errorMsg);
        }
        logoText.setText(G.appContext.getString(R.string.other_products));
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
        // These views are bound before any loading, because loadProducts and the retry handlers
        // all use these fields.
        rootLayout = findViewById(R.id.layRoot);
        noProductLayout = findViewById(R.id.layoutNoProduct);
        pleaseWaitLayout = findViewById(R.id.layoutPleaseWait);
        connectionErrorLayout = findViewById(R.id.layoutConnectionError);
        noInternetLayout = findViewById(R.id.layoutNoInternetAccess);
        tryAgainButton = findViewById(R.id.tryAgain);
        retryButton = findViewById(R.id.btnTryAgain);
        needInternetText = findViewById(R.id.txtNeedInternetAccess);
        productsScroll = findViewById(R.id.scrollProducts);
        // While offline, G.products is not read at all and the retry flow is wired directly. With
        // a network, loadProducts decides between the product list and the connection-error panel.
        if (!G.isNetworkAvailable()) {
            productsScroll.setVisibility(View.GONE);
            connectionErrorLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_other_products));
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (G.isNetworkAvailable()) {
                        G.initializeProducts();
                        pleaseWaitLayout.setVisibility(View.VISIBLE);
                        noInternetLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.GONE);
                        G.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pleaseWaitLayout.setVisibility(View.GONE);
                                productsScroll.setVisibility(View.VISIBLE);
                                loadProducts();
                            }
                        }, 2000);
                    }
                }
            });
        } else {
            loadProducts();
        }
    }

}
