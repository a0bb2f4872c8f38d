/*
 * Lists the packages of one product kind, received as a JSON array string in the "value" extra,
 * and lets the user pick one in a ChrSpinner before either fetching a download link or paying
 * through a PaymentFormView. onCreate reads the extras, creates three parallel lists, finds the
 * views and calls loadProductValues, which fills the lists in array order and picks the mode from
 * the first package's price. The spinner gets productNames only after that, so a spinner position
 * indexes all three lists. Choosing an item updates the amount text, selectedProductId and
 * paymentParams.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrButton;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.res.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestBuilder;
import network.RequestCallback;
import widget.PaymentFormView;
import util.ErrorLogger;

import app.purchase.ui.PurchaseResultActivity;

public class ProductDetailsActivity extends PurchaseResultActivity {
    /**
     * Parallel lists: entry n of each describes the nth package of the values array.
     */
    private ArrayList<String> productIds, productNames, productPrices;
    private LinearLayout mainLayout, detailsLayout;
    private ScrollView scrollView;
    /**
     * selectedProductId starts empty, is set to the first package's id by loadProductValues and is
     * changed by the spinner.
     */
    private String selectedProductId = "", productKey = "", productName = "";
    private String productKind = "", productValues = "";
    private TextView amountText;
    private ContentValues paymentParams = new ContentValues();

    /**
     * Used when the first package is free. Adds a full-width 50 dp button to mainLayout; a tap
     * shows a wait dialog, sends webserviceId and the selected productId to the getProductUrl
     * service, and on a Success status opens the returned downloadUrl with an ACTION_VIEW intent.
     */
    private void addGetButton() {
        final Button button = new ChrButton(this);
        button.setText(getString(R.string.get) + " " + productName);
        button.setTextColor(G.appResources.getColor(R.color.white));
        button.setBackground(G.appResources.getDrawable(R.drawable.button_green));
        button.setTextSize(19);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        button.setLayoutParams(params);
        mainLayout.addView(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                // The dialog cannot be cancelled by the user, so only the callbacks below close
                // it; both onSuccess and onFailure dismiss it first.
                final Dialog waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);
                waitDialog.setContentView(R.layout.dialog_wait);
                waitDialog.show();
                HashMap params = new HashMap<>();
                params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));
                // Read at click time, so the package chosen most recently in the spinner is the
                // one requested.
                params.put("productId", selectedProductId);
                new RequestBuilder().setContext(G.appContext).setUrl(G.getProtocol() + "://services.example/services/v3/EasyCharge/getProductUrl")
                        .setMethod((byte) 1).retries(1).setParams(params)
                        .setTimeout(30).execute(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject json, final String body) {
                        waitDialog.dismiss();
                        // An empty body closes the dialog with no message and no navigation.
                        if (!body.equals("")) {
                            ErrorLogger.log("", "download product apk response: " + body, G.logEnabled);
                            try {
                                JSONObject response = new JSONObject(body);
                                String status = response.getString("status");
                                if (status.equals("Success")) {
                                    String downloadUrl = response.getString("downloadUrl");
                                    Uri uri = Uri.parse(downloadUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    SharedPreferences preferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Stores 1,200,000 (20 × 60 × 1000) under wait_time and sets
                                    // G.sessionExpired to true, while the back and header exits
                                    // clear it.
                                    editor.putInt("wait_time", 20 * 60 * 1000);
                                    editor.apply();
                                    G.sessionExpired = true;
                                } else {
                                    // Any status other than Success must carry errorMessage; if it
                                    // is missing, the JSONException branch shows the generic
                                    // app_error toast.
                                    String msg = response.getString("errorMessage");
                                    ErrorLogger.log("", "download product apk error: " + msg, G.logEnabled);
                                    Toast.makeText(G.currentActivity, msg, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ErrorLogger.log("", "download product apk exception: ", e, G.logEnabled);
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, final String msg) {
                        waitDialog.dismiss();
                        ErrorLogger.log("", "download product apk failure: " + msg, G.logEnabled);
                        // The failure text is only logged; the user sees the generic app_error
                        // toast.
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {}
                });
            }
        });
    }

    /**
     * paymentParams is the same map that the picker listener later updates with the chosen
     * productId and price. Both phone fields take the stored "phone" value.
     */
    private void addPaymentView(){
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        // Seeds the map with the first package, so the form starts out matching the amount text.
        paymentParams.put("productId", selectedProductId);
        paymentParams.put("price", productPrices.get(0));
        paymentParams.put("email", G.userInfoPrefs.getString("email", ""));
        paymentParams.put("cellphone", G.userInfoPrefs.getString("phone", ""));
        paymentParams.put("operatingCellphone", G.userInfoPrefs.getString("phone",""));
        PaymentFormView paymentView = new PaymentFormView(this);
        // The form gets this activity, a caption of the buy string plus the kind's name, the
        // literal "pin" and the shared map; its view for the lower-cased productKey goes into
        // detailsLayout.
        paymentView.setup(this, getString(R.string.buy) + " " + productName, "pin", paymentParams);
        mainLayout.addView(paymentView);
        detailsLayout.addView(paymentView.createView(productKey.toLowerCase()));
    }

    /**
     * Parses productValues into the parallel lists, then branches on the first package. An empty
     * string skips everything, so the lists stay empty and neither the button nor the form is
     * added. A missing id, name or price stops parsing at that element, keeps what was added so
     * far and chooses no mode.
     */
    private void loadProductValues() {
        if (!productValues.equals("")) {
            try {
                JSONArray values = new JSONArray(productValues);
                for (int i = 0; i < values.length(); i ++) {
                    JSONObject jsonObject = values.getJSONObject(i);
                    String packageId = jsonObject.getString("id");
                    String packageName = jsonObject.getString("name");
                    String packagePrice = jsonObject.getString("price");
                    productIds.add(packageId);
                    productNames.add(packageName);
                    productPrices.add(packagePrice);
                }
                // ProductActivity forwards only values arrays with at least one element, so index
                // 0 exists when this screen is opened from there.
                selectedProductId = productIds.get(0);
                String firstPrice = values.getJSONObject(0).getString("price");
                // a free first package gets a download button instead of the payment form
                if (firstPrice.equals("0") || firstPrice.equals("۰")) {
                    // Both the ASCII zero and the Extended Arabic-Indic zero count as free; any
                    // other text, such as "15000", takes the payment branch.
                    addGetButton();
                } else {
                    // G.formatNumber is used only for the first price; later picks are formatted
                    // with DecimalFormat in the spinner listener.
                    amountText.setText(G.formatNumber(firstPrice));
                    addPaymentView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log("", "product values exception: ", e, G.logEnabled);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears G.sessionExpired, which a successful download request sets to true.
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        setupActionBar();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productName = extras.getString("name");
            productValues = extras.getString("value");
            productKey = extras.getString("productKey");
            productKind = extras.getString("productKind");
        }
        logoText.setText(productKind);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                G.sessionExpired = false;
                finish();
            }
        });
        productIds = new ArrayList<>();
        productNames = new ArrayList<>();
        productPrices = new ArrayList<>();
        mainLayout = findViewById(R.id.layoutMain);
        detailsLayout = findViewById(R.id.layoutPackageDetails);
        amountText = findViewById(R.id.txtAmount);
        scrollView = findViewById(R.id.scrollView);
        // Must run before the spinner is filled, because it populates productNames and adds either
        // the button or the payment form.
        loadProductValues();
        ChrSpinner chrSpinner = findViewById(R.id.chrSpinner);
        chrSpinner.setChrData(productNames);
        chrSpinner.refresh();
        chrSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String title, String value, int position, int id) {
                // "#,###,###" groups digits by thousands with the default locale's separator, so
                // price "15000" becomes "15,000" in an English locale; a price that is not an
                // integer string makes Integer.parseInt throw NumberFormatException.
                DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                String amount = decimalFormat.format(Integer.parseInt(productPrices.get(position)));
                amountText.setText(amount);
                selectedProductId = productIds.get(position);
                // position indexes productIds and productPrices correctly because the spinner was
                // filled from productNames in the same order.
                paymentParams.put("productId", selectedProductId);
                paymentParams.put("price", productPrices.get(position));
            }
        });
    }
}
