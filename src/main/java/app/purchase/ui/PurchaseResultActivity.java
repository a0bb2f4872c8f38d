/*
 * Shows the result of a purchase in a dialog and records it locally. showPurchaseDialog stores the
 * server response and has buildDisplayDetails flatten it into parallel key and value lists, then
 * turn those entries into the labelled, ordered displayDetails map. When asked to, it saves the
 * purchase through saveResult, then builds the dialog and attaches click listeners to its code and
 * download rows. saveResult writes to the legacy table through fillValues and to the Room tables
 * through saveByType. fillValues reads the keys and values lists, so they must be filled before
 * any save. The lifecycle methods keep the shared foreground flags, the idle-timeout preferences
 * and the session flag up to date.
 */
package app.purchase.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.room.Room;

import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.brineno.app.charge.OnClearFromRecentService;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.customview.ChrButton;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.brineno.app.res.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.PaymentFormView;
import helper.DialogBuilder;
import util.ErrorLogger;
import data.AntivirusDao;
import entity.AntivirusEntity;
import data.BillDao;
import entity.BillEntity;
import data.GiftCardDao;
import entity.GiftCardEntity;
import data.InternetPackageDao;
import entity.InternetPackageEntity;
import data.PinDao;
import entity.PinEntity;
import data.TopUpDao;
import entity.TopUpEntity;

public class PurchaseResultActivity extends AppCompatActivity {
    
    /**
     * Views of the custom action bar. They are assigned by setupActionBar and replaced each time
     * it inflates a new bar.
     */
    public static ImageView trashIcon, backIcon, drawerIcon;
    public static LinearLayout markLayout, trashLayout, logoLayout;
    public static TextView backText, closeText, deleteText, markAllText, unmarkAllText, logoText, logoTimeText;
    /**
     * Set from getSupportActionBar in onCreate, and required by setupActionBar.
     */
    public static ActionBar actionBar;
    /**
     * Response kept by showPurchaseDialog for the save methods, which read status, date, refId and
     * products from it.
     */
    private JSONObject response;
    private ContentValues contentValues = new ContentValues();
    /**
     * Label-to-value map shown by the dialog. It is created once per activity and never cleared in
     * this class, so a later buildDisplayDetails call adds to the entries of an earlier one and
     * overwrites those with the same label.
     */
    private JSONObject displayDetails = new JSONObject();
    /**
     * Parallel lists filled by flattenJson: values.get(i) belongs to keys.get(i). A key appears
     * more than once when nested objects repeat a name.
     */
    private ArrayList<String> keys;
    private ArrayList<Object> values;
    /**
     * Recursion depth of flattenJson. Only a call made at depth 0 starts new lists, and
     * buildDisplayDetails resets it to 0 after flattening.
     */
    private int depth = 0;
    /**
     * Display labels in the order they were produced, passed to the dialog as its item list. The
     * same label can appear more than once.
     */
    private ArrayList<String> labels;
    private SharedPreferences prefs;
    /**
     * Incremented before each contact pick, so the picks use request codes 1, 2, 3 and so on.
     */
    private int pickRequestCode = 0;

    // Maps the flattened response keys to the columns of the legacy database table
    private void fillValues(String onlineState) {
        // contentValues is a field, cleared here so that no column of an earlier purchase reaches
        // this row.
        contentValues.clear();
        // Each flattened entry is mapped to at most one column. The product family found in
        // onlineState decides which columns the amount, name and type keys go to.
        for (int i = 0; i < this.keys.size(); i++) {
            String amountKey = "amount";
            String nameKey = "package_name";
            String typeKey;
            // Bill and TopUp rows drop name and count. For bills the type key maps to an empty
            // column name, which the put below skips.
            if (onlineState.contains("Bill")) {
                if (this.keys.get(i).equals("name") || this.keys.get(i).equals("count")) {
                    continue;
                }
                amountKey = "bill_amount";
                typeKey = "";
            } else if (onlineState.contains("Pin")) {
                amountKey = "unit_amount";
                typeKey = "pin_product_kind";
                nameKey = "pin_product_name";
            } else if (onlineState.contains("TopUp")) {
                if (this.keys.get(i).equals("name") || this.keys.get(i).equals("count")) {
                    continue;
                }
                typeKey = "operator";
            } else {
                // Internet-package rows (onlineState containing IN) drop count, while the
                // remaining families keep it.
                if (onlineState.contains("IN") && this.keys.get(i).equals("count")) {
                    continue;
                }
                typeKey = "package_id";
            }
             // keysString[k] maps to the column valuesString[k]. For a Pin purchase, for example,
             // price goes to unit_amount and type to pin_product_kind.
             String  keysString[] = {"refId", "name", "price", "cellphone", "date", "type", "count",
                    "pin", "serial", "billType", "billId", "paymentId"};
             String  valuesString[] = {"tran_id", nameKey, amountKey, "cell_phone", "date", typeKey,
                    "count", "pin", "serial", "bill_type", "bill_id", "payment_id"};
            int k = 0;
            // Linear search over keysString; a key that is not listed adds nothing to the row.
            while (true) {
                if (k >= keysString.length) {
                    break;
                } else if (this.keys.get(i).equals(keysString[k])) {
                    String fillKey = Arrays.asList(valuesString).get(k);
                    if (fillKey.equals("package_id")) {
                        // package_id stores the USSD info returned by getOperatorCode rather than
                        // the raw value.
                        contentValues.put(fillKey, getOperatorCode(this.values.get(i)));
                    } else if (fillKey.equals("operator")) {
                        // Keeps the segment after the first hyphen, so TopUp-MCI stores MCI; a
                        // value without a hyphen throws.
                        contentValues.put(fillKey, values.get(i).toString().split("[-]")[1]);
                    } else if (fillKey.equals("pin_product_name")) {
                        // Strips underscores and the fixed Persian literal from the product name
                        // before storing it.
                        contentValues.put(fillKey, this.values.get(i).toString().replace("_", "").replace("گیفت کارت", ""));
                    } else if (fillKey.equals("tran_id")) {
                        // For bills the transaction id is written to both tran_id and ref_id.
                        if (onlineState.contains("Bill")) {
                            contentValues.put(fillKey, this.values.get(i).toString());
                            contentValues.put("ref_id", this.values.get(i).toString());
                        } else {
                            contentValues.put(fillKey, this.values.get(i).toString());
                        }
                    } else if (!fillKey.equals("")) {
                        contentValues.put(fillKey, this.values.get(i).toString());
                    }
                    break;
                } else {
                    k++;
                }
            }

            // Defaults status only when it is absent, so a status set once stays for the rest of
            // this call.
            if (!contentValues.containsKey("status")) {
                contentValues.put("status", "Success");
            }
            // isOffline is "0" when onlineState contains Online and "1" otherwise. It is rewritten
            // on every pass with the same value.
            if (onlineState.contains("Online")) {
                contentValues.put("isOffline", "0");
            } else {
                contentValues.put("isOffline", "1");
            }
        }
    }
    /**
     * Opens the Room database "databases", hands it to the save method for the lower-cased type
     * and closes it afterwards. allowMainThreadQueries lets the insert run on the calling thread.
     * A type outside the six cases opens and closes the database without writing anything.
     */
    private void saveByType(String type, String name) {
        ChrDatabase db = Room.databaseBuilder(G.appContext, ChrDatabase.class, "databases").allowMainThreadQueries().build();
        // The comparison is on the lower-cased type, so TopUp and GiftCard match as well.
        switch (type.toLowerCase()) {
            case "pin":
                savePin(db, name);
                break;
            case "bill":
                saveBill(db, name);
                break;
            case "topup":
                saveTopUp(db, name);
                break;
            case "antivirus":
                saveAntivirus(db, name);
                break;
            case "giftcard":
                saveGiftCard(db, name);
                break;
            case "internet_package":
                saveInternetPackage(db, name);
                break;
            default:
                break;
        }
        db.close();
    }
    // The order of this list is the order of the rows shown in the purchase dialog
    private ArrayList<String> knownKeys() {
        // Holds both the response spellings (camelCase) and the legacy column names (snake_case),
        // so both kinds of body sort into the same order.
        String[] data = {"billType", "bill_type", "billId", "bill_id",
                "paymentId", "payment_id", "pinProductKind", "pin_product_kind",
                "type", "operator", "name", "package_name", "package_id", "cellphone", "cell_phone", "pin", "downloadUrl",
                "serial", "price", "amount", "unit_amount", "bill_amount", "refId", "tran_id", "purchaseKind",
                "isOffline", "date"
                };
        return new ArrayList<>(Arrays.asList(data));
    }

    /**
     * Maps a response key or column name to its display label. Several spellings share one label;
     * for example price, amount, unit_amount and bill_amount all show under the amount label. An
     * unknown key is returned unchanged and becomes its own label.
     */
    private String getLabel(String key) {
        switch (key) {
            case "billType":
            case "bill_type":
                return G.appResources.getString(R.string.bill_type);
            case "billId":
            case "bill_id":
                return G.appResources.getString(R.string.bill_id);
            case "paymentId":
            case "payment_id":
                return G.appResources.getString(R.string.payment_id);
            case "name":
            case "operator":
            case "pinProductKind":
            case "pin_product_kind":
            case "type":
                return G.appResources.getString(R.string.operator);
            case "package_name":
                return G.appResources.getString(R.string.kind);
            case "price":
            case "amount":
            case "unit_amount":
            case "bill_amount":
                return G.appResources.getString(R.string.amount);
            case "cellphone":
            case "cell_phone":
                return G.appResources.getString(R.string.phone_number);
            case "pin":
                return G.appResources.getString(R.string.pin);
            case "serial":
                return G.appResources.getString(R.string.serial);
            case "refId":
            case "ref_id":
            case "tran_id":
                return G.appResources.getString(R.string.ref_id);
            case "purchaseKind":
                return G.appResources.getString(R.string.type);
            case "date":
                return G.appResources.getString(R.string.date);
            case "downloadUrl":
                return G.appResources.getString(R.string.download_url);
            case "count":
                return G.appResources.getString(R.string.count);
            default:
                return key;
        }
    }
    /**
     * Replaces report_list in the "sms" preferences of G.currentActivity with an empty JSON array.
     * It is called after offline bill, pin, top-up and internet-package saves, and not after
     * antivirus or gift-card saves.
     */
    private void clearReportList() {
        SharedPreferences.Editor edit = G.currentActivity.
                getSharedPreferences("sms", Context.MODE_PRIVATE).edit();
        edit.putString("report_list", "[]");
        edit.apply();
    }
    /**
     * Switches the static actionBar to show only the inflated custom layout, with the app name as
     * its title, and stores that layout's views in the static fields. actionBar must already have
     * been set by onCreate.
     */
    public static void setupActionBar() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(G.actionColorDrawable);
        View view = ((LayoutInflater) G.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.actionbar_layout, null);
        actionBar.setCustomView(view);
        trashIcon =  view.findViewById(R.id.imgTrash);
        backIcon =  view.findViewById(R.id.actionbarIcBack);
        drawerIcon =  view.findViewById(R.id.actionbarIcDrawer);
        ImageView logoNotifImage = view.findViewById(R.id.actionbarLogoImage);
        markLayout = view.findViewById(R.id.layoutMark);
        trashLayout = view.findViewById(R.id.layoutTrash);
        logoLayout = view.findViewById(R.id.actionbarLogo);
        backText = view.findViewById(R.id.txtBack);
        closeText = view.findViewById(R.id.txtClose);
        deleteText = view.findViewById(R.id.txtDelete);
        markAllText = view.findViewById(R.id.txtMarkAll);
        unmarkAllText = view.findViewById(R.id.txtUnmarkAll);
        logoText = view.findViewById(R.id.actionbarLogoText);
        logoTimeText = view.findViewById(R.id.actionbarLogoTime);
        RelativeLayout actionbar = view.findViewById(R.id.mainActionbar);
        logoText.setText(G.appName);
 
    }

    public static Intent openUrl(String type, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(url.replace("https", G.getProtocol())));
        if (type.equals("nonActivity")) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        G.currentActivity.startActivity(intent);
        return intent;
    }
    /**
     * Resolves a string resource named after a code: the code is lower-cased and one symbol is
     * swapped for a suffix. For example MTN! resolves mtn_amazing, MCI# resolves mci_perpetual and
     * RTL resolves rtl. If no resource has that name, getIdentifier returns 0 and getString throws
     * Resources.NotFoundException.
     */
    private String getStringByName(String code) {

        int strID;
        if (code.contains("!")) {
            strID = G.appResources.getIdentifier(code.toLowerCase().replace("!",
                    "_amazing"), "string", G.appContext.getPackageName());
        } else if (code.contains("#")) {
            strID = G.appResources.getIdentifier(code.toLowerCase().replace("#",
                    "_perpetual"), "string", G.appContext.getPackageName());
        } else {
            strID = G.appResources.getIdentifier(code.toLowerCase(), "string", G.appContext.getPackageName());
        }
        return G.appResources.getString(strID);
    }
    /**
     * Picks mci or rtl when the operator text contains the first or second operator literal, and
     * mtn otherwise. It then returns G.getPackageUssdInfo for the full text and that code.
     */
    private String getOperatorCode(Object operator) {
        String code = "mtn";
        if (operator.toString().contains("همراه اول")) {
            code = "mci";
        } else if (operator.toString().contains("رایتل")) {
            code = "rtl";
        }
        return G.getPackageUssdInfo(operator.toString(), code);
    }



    /**
     * Builds one antivirus row from the stored response and inserts it. A response whose status is
     * not Success still inserts a row that carries only that status. Pin and serial come from the
     * first element of details, and price is formatted and suffixed with the currency literal. A
     * missing key throws JSONException before the insert, so that failure is logged and nothing is
     * written.
     */
    private void saveAntivirus(ChrDatabase db, String purchaseState) {
        try {
            AntivirusDao dao = db.antivirusDao();
            AntivirusEntity antivirus = new AntivirusEntity();
            antivirus.status = response.getString("status");
            if (antivirus.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONArray details = products.getJSONArray("details");
                antivirus.date = response.getString("date");
                antivirus.tranId = response.getString("refId");
                antivirus.pin = details.getJSONObject(0).getString("pin");
                antivirus.serial = details.getJSONObject(0).getString("serial");
                antivirus.unitAmount = G.formatNumber(products.getString("price")) + " تومان";
                antivirus.count = products.getString("count");
                antivirus.pinProductKind = products.getString("type");
                antivirus.name = products.getString("name");
                // purchaseKind holds one of two fixed labels, chosen by whether purchaseState
                // contains Offline.
                if (purchaseState.contains("Offline"))
                    antivirus.purchaseKind = "بدون اینترنت";
                else antivirus.purchaseKind = "با اینترنت";
            }
            dao.insert(antivirus);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "save antivirus exception: ", e, G.logEnabled);
        }
    }
    /**
     * Follows the same pattern as saveAntivirus, but details is a single object carrying billId,
     * billType and paymentId. After the insert, an offline purchase clears the report list
     * whatever the status.
     */
    private void saveBill(ChrDatabase db, String purchaseState) {
        try {
            BillDao dao = db.billDao();
            BillEntity bill = new BillEntity();
            bill.status = response.getString("status");
            if (bill.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONObject details = products.getJSONObject("details");
                bill.date = response.getString("date");
                bill.tranId = response.getString("refId");
                bill.billId = details.getString("billId");
                bill.billType = details.getString("billType");
                bill.paymentId = details.getString("paymentId");
                bill.billAmount = G.formatNumber(products.getString("price")) + " تومان";
                if (purchaseState.contains("Offline"))
                    bill.purchaseKind = "بدون اینترنت";
                else bill.purchaseKind = "با اینترنت";
            }
            dao.insert(bill);
            if (purchaseState.contains("Offline"))
                clearReportList();
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "save bill exception: ", e, G.logEnabled);
        }
    }
    /**
     * Follows the same pattern as saveAntivirus, with the product type stored as operatorName.
     * Offline gift cards leave the report list untouched.
     */
    private void saveGiftCard(ChrDatabase db, String purchaseState) {
        try {
            GiftCardDao dao = db.giftCardDao();
            GiftCardEntity giftcard = new GiftCardEntity();
            giftcard.status = response.getString("status");
            if (giftcard.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONArray details = products.getJSONArray("details");
                giftcard.date = response.getString("date");
                giftcard.tranId = response.getString("refId");
                giftcard.pin = details.getJSONObject(0).getString("pin");
                giftcard.serial = details.getJSONObject(0).getString("serial");
                giftcard.unitAmount = G.formatNumber(products.getString("price")) + " تومان";
                giftcard.operatorName = products.getString("type");
                giftcard.count = products.getString("count");
                giftcard.name = products.getString("name");
                if (purchaseState.contains("Offline"))
                    giftcard.purchaseKind = "بدون اینترنت";
                else giftcard.purchaseKind = "با اینترنت";
            }
            dao.insert(giftcard);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "save gift card exception: ", e, G.logEnabled);
        }
    }
    /**
     * details is a single object here, and its cellphone is stored as the row's name. packageName
     * is the trimmed second hyphen segment of products.name, so "Op - 1GB" gives 1GB. packageId
     * comes from getOperatorCode applied to the full name.
     */
    private void saveInternetPackage(ChrDatabase db, String purchaseState) {
        try {
            InternetPackageDao dao = db.internetPackageDao();
            InternetPackageEntity internetPackage = new InternetPackageEntity();
            internetPackage.status = response.getString("status");
            if (internetPackage.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONObject details = products.getJSONObject("details");
                internetPackage.date = response.getString("date");
                internetPackage.tranId = response.getString("refId");
                internetPackage.name = details.getString("cellphone");
                internetPackage.packageName = products.getString("name").split("-")[1].trim();
                internetPackage.packageId = getOperatorCode(products.getString("name"));
                internetPackage.amount = G.formatNumber(products.getString("price")) + " تومان";
                if (purchaseState.contains("Offline"))
                    internetPackage.purchaseKind = "بدون اینترنت";
                else internetPackage.purchaseKind = "با اینترنت";
            }
            dao.insert(internetPackage);
            if (purchaseState.contains("Offline"))
                clearReportList();
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "save internet package exception: ", e, G.logEnabled);
        }
    }
    private void savePin(ChrDatabase db, String purchaseState) {
        try {
            PinDao dao = db.pinDao();
            PinEntity pin = new PinEntity();
            pin.status = response.getString("status");
            if (pin.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONArray details = products.getJSONArray("details");
                pin.date = response.getString("date");
                pin.tranId = response.getString("refId");
                pin.pin = details.getJSONObject(0).getString("pin");
                pin.serial = details.getJSONObject(0).getString("serial");
                pin.unitAmount = G.formatNumber(products.getString("price")) + " تومان";
                pin.count = products.getString("count");
                // The second hyphen segment of products.type is passed to G.getOperatorName to
                // form the stored product name.
                pin.productName = G.getOperatorName(products.getString("type").split("-")[1]);
                if (purchaseState.contains("Offline"))
                    pin.purchaseKind = "بدون اینترنت";
                else pin.purchaseKind = "با اینترنت";
            }
            dao.insert(pin);
            if (purchaseState.contains("Offline"))
                clearReportList();

        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "save pin exception: ", e, G.logEnabled);
        }
    }
    /**
     * Stores the cellphone, the formatted amount and a product name chosen from the top-up type
     * suffix. The suffix is the trimmed second hyphen segment of products.type. Suffixes other
     * than the five listed, including plain MTN, keep the default literal.
     */
    private void saveTopUp(ChrDatabase db, String purchaseState) {
        try {
            TopUpDao dao = db.topUpDao();
            TopUpEntity topup = new TopUpEntity();
            topup.status = response.getString("status");
            if (topup.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONObject details = products.getJSONObject("details");
                topup.date = response.getString("date");
                topup.tranId = response.getString("refId");
                topup.cellPhone = details.getString("cellphone");
                topup.amount = G.formatNumber(products.getString("price")) + " تومان";
                String topUpType = products.getString("type").split("-")[1].trim();
                String operator = "ایرانسل";
                switch (topUpType) {
                    case "MCI":
                        operator = "همراه اول";
                        break;
                    case "MTN!":
                        operator = "ایرانسل شگفت انگیز";
                        break;
                    case "MTN#":
                        operator = "ایرانسل دائمی";
                        break;
                    case "RTL":
                        operator = "رایتل";
                        break;
                    case "RTL!":
                        operator = "رایتل شور انگیز";
                        break;
                    default:
                        break;
                }
                topup.productName = operator;
                if (purchaseState.contains("Offline"))
                    topup.purchaseKind = "بدون اینترنت";
                else topup.purchaseKind = "با اینترنت";
            }
            dao.insert(topup);
            if (purchaseState.contains("Offline"))
                clearReportList();
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "save top up exception: ", e, G.logEnabled);
        }
    }
    /**
     * Depth-first walk that appends each scalar leaf to values and its own key, not the full path,
     * to keys. Nested objects, and each object inside an array, are walked in turn, and the keys
     * naming those containers are not recorded. Empty strings are skipped, while JSON null values
     * are kept. An array element that is not an object throws JSONException, which is logged and
     * ends the walk of that array.
     */
    private void flattenJson(JSONObject jsonObject) {
        if (depth == 0) {
            keys = new ArrayList<>();
            values = new ArrayList<>();
        }
        depth++;
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                final Object value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    flattenJson((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    JSONArray jArray = (JSONArray) value;
                    for (int i = 0; i < jArray.length(); i++)
                        flattenJson(jArray.getJSONObject(i));
                } else if (!(value instanceof String && value.equals(""))) {
                    values.add(value);
                   keys.add(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log("HELPER", "set json exception: ", e, G.logEnabled);
            }
        }
    }

    /**
     * Posts the toast through G.mainHandler rather than showing it on the calling thread.
     */
    public static void showToast(final String text) {
        G.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(G.appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 45 dp at density
     * 2.75 gives 123.75 + 0.5 = 124.25, which becomes 124 px.
     */
    public static int dpToPx(int dp) {
        float density = G.appResources.getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }
    /**
     * Replaces the primary clip with a plain-text clip labelled with G.appName. Any failure is
     * logged and not rethrown.
     */
    public void copyToClipboard(String msgText) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) G.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(G.appName, msgText);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "clipboard exception: ", e, G.logEnabled);
        }
    }
    public void showSimDialog() {

        String message = G.appResources.getString(R.string.choose_sim_card);

        // The message is switched when G.currentActivity is a UserInfoActivity, matched by its
        // simple class name.
        if (G.currentActivity.getClass().getSimpleName().equals("UserInfoActivity"))
            message = G.appResources.getString(R.string.choose_sim_operator);
        DialogBuilder builder = new DialogBuilder(this, getApplicationContext())
                .setDialogType("simpleDialog")
                .setHeaderColor(Color.parseColor("#ff9000"))
                .setTitle(getString(R.string.attention));
        builder.setCancelable(false);
        builder.setMessage("", message);
        builder.show();
    }
    public void showExitDialog(String message) {

        DialogBuilder builder = new DialogBuilder(this, getApplicationContext())
                .setDialogType("simpleDialog")
                .setHeaderColor(Color.RED)
                .setTitle(getString(R.string.attention));
        builder.setCancelable(false);
        builder.setMessage("", message);
        Button btn = new ChrButton(this);
        btn.setText(getString(R.string.closeApp));
        btn.setTextColor(getResources().getColor(R.color.white));
        btn.setBackgroundColor(Color.RED);
        btn.setTextSize(18);
        // The button is full width and 45 dp tall, with 15 dp side margins and 10 dp top and
        // bottom margins, all converted by dpToPx.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(45));
        params.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
       btn.setLayoutParams(params);
        builder.addView(btn);
        final Dialog dialog = builder.show();
        // The listener is attached after show() so it can dismiss the shown dialog.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                // DashboardActivity in the task, and the Exit extra is set to true.
                Intent mStartActivity = new Intent(G.currentActivity, DashboardActivity.class);
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               mStartActivity.putExtra("Exit", true);
                startActivity(mStartActivity);
            }
        });

    }

    /**
     * Finishes the previous activity. Does nothing when there is none.
     */
    public static void finishPreviousActivity(){
        Activity previous = G.previousActivity;
        if (previous != null) {
            previous.finish();
        }
    }
    public ArrayList<String> getLabels() {
        return labels;
    }

    /**
     * With READ_CONTACTS granted, opens the contact picker under a new request code. Otherwise it
     * shows a non-cancelable explanation dialog whose button dismisses it and requests the
     * permission from G.currentActivity with request code 100. Any exception shows an error toast,
     * is reported to ACRA as a handled silent exception and is logged.
     */
    public void pickContact(Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                pickRequestCode++;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, pickRequestCode);
            } else {
                DialogBuilder builder = new DialogBuilder(activity, getApplicationContext())
                        .setDialogType("simpleDialog")
                        .setTitle(getString(R.string.attention));
                builder.setCancelable(false);
                builder.setMessage("", getString(R.string.contact_permission_description));
                LinearLayout v = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
                Button button = v.findViewById(R.id.btnUnderstand);
                builder.addView(v);
                final Dialog dialog = builder.show();
                
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            int REQUEST_CONTACT = 100;
                            ActivityCompat.requestPermissions(
                                    G.currentActivity,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    REQUEST_CONTACT);
                        }
                    });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast(getString(R.string.unknown_error));
            
            ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
            ACRA.getErrorReporter().handleSilentException(ex);
            ErrorLogger.log("", "load from contact exception: ", ex, G.logEnabled);
        }
    }
    /**
     * Below Android Q, the purchase is also written to the legacy G.database table named by type,
     * with antivirus and gift card rows going to the pin table. The Room save runs on every
     * version afterwards. Because type is reassigned inside that branch, on older devices
     * antivirus and gift card reach saveByType as pin and are stored by savePin.
     */
    public void saveResult(String type, String purchaseState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (type.equals("antivirus") || type.equals("giftcard"))
                type = "pin";
            // fillValues reads the keys and values lists left by the preceding buildDisplayDetails
            // call.
            fillValues(purchaseState);
            try {
                // A failed legacy insert is logged and the Room save still runs.
                G.database.insert(type, null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.log("HELPER", "saving " + type + " to database exception: ", e, G.logEnabled);
            }
        }
        saveByType(type, purchaseState);
    }
    /**
     * Glide loads src asynchronously into the view. It is bound to the application context, so the
     * request does not follow this activity's lifecycle.
     */
    public void loadImage(ImageView view, String src) {
        Glide.with(G.appContext).load(src).into(view);
    }
    public Dialog showPurchaseDialog(Activity activity, JSONObject response, String type,
                                     String purchaseState, boolean saveToDB, boolean hasPaymentForm, boolean showShare) {
        this.response = response;
        DialogBuilder builder = new DialogBuilder(activity, G.appContext);

        // Must come before saveResult, because fillValues reads the keys and values lists this
        // call fills.
        JSONObject detailsJSON = buildDisplayDetails(response, purchaseState);
        if (saveToDB)
            saveResult(type, purchaseState);
        // The reassignment happens after saving, so saveResult still receives the original type
        // while the dialog treats antivirus and gift cards as pins.
        if (type.equals("antivirus") || type.equals("giftcard"))
            type = "pin";
        // setItems receives the labels that buildDisplayDetails has just produced, in display
        // order.
        builder.setItems(getLabels());
        builder.setDetails(detailsJSON);
        switch (type) {
            case "bill":
                builder.setTypeLabel("نوع قبض");
                break;
            
            case "film":
                builder.setLink("لینک دانلود");
                break;
            default:
                // Types other than bill and film get a payment form only when hasPaymentForm is
                // set. The form receives the same details map the dialog shows.
                if (hasPaymentForm) {
                    // payment form view
                    PaymentFormView paymentForm = new PaymentFormView(activity);
                   paymentForm.initForm(activity, type, detailsJSON);
                    paymentForm.setDialogHelper(builder);
                    builder.addView(paymentForm);
                }
                break;
        }
        builder.setCodeLabel("رمز");
        builder.setDialogType("purchaseDialog");
        Dialog dialog = builder.show();
        // The rows are added after show(). findRowView matches the exact label literal, so these
        // literals must stay identical to the ones passed to setCodeLabel and addRow.
        builder.addRow(R.drawable.toman, "مبلغ");
        // The code row is added only when the details map has no entry under that literal label.
        if (!detailsJSON.has("نوع")) {
            builder.addRow(R.drawable.ic_phone, "رمز");
        }
        // register listeners
        View row = builder.findRowView("رمز");
        // Either row may be missing, so each listener is attached only when findRowView returns a
        // view. The download listener goes on the first child of the link row's parent, while the
        // code row itself gets CallNumberClickListener.
        View linkRow = builder.findRowView("لینک دانلود");
        if (linkRow != null)
            ((LinearLayout) linkRow.getParent()).getChildAt(0).setOnClickListener(new DownloadLinkClickListener(this, activity));
        if (row != null)
            row.setOnClickListener(new CallNumberClickListener(this, activity));

        return dialog;
    }
    /**
     * Flattens body and, when onlineState is not empty, appends a purchaseKind entry. It then
     * walks knownKeys in order, and for each flattened key equal to the current one it writes a
     * label and value into displayDetails, usually adding the label to labels as well. Keys
     * missing from knownKeys are dropped. Display order therefore follows knownKeys rather than
     * the response.
     */
    public JSONObject buildDisplayDetails(JSONObject body, String onlineState) {
        flattenJson(body);
        // Reset here because flattenJson only ever increments depth, and the next call must start
        // fresh lists.
        depth = 0;
        this.labels = new ArrayList<>();
        if (!onlineState.equals("")) {
            keys.add("purchaseKind");
            if (onlineState.contains("Online"))
                values.add(G.appResources.getString(R.string.online));
            else
                values.add(G.appResources.getString(R.string.offline));
        }
        // The outer loop over knownKeys fixes the order: price is written before refId and date
        // comes last, whatever order the response used.
        for (int i = 0; i < knownKeys().size(); i++) {
            for (int j = 0; j < keys.size(); j++) {
                if (knownKeys().get(i).equals(keys.get(j))) {
                    try {
                        switch (keys.get(j)) {
                            case "type":
                                // type is shown only for top-ups, or for values containing CC. It
                                // is shown as the resource named by the segment after the first
                                // hyphen, so TopUp-MTN# shows mtn_perpetual.
                                if (onlineState.contains("TopUp") || values.get(j).toString().contains("CC")) {
                                    displayDetails.put(getLabel(keys.get(j)), getStringByName(values.get(j).toString().split("[-]")[1]));
                                    labels.add(getLabel(keys.get(j)));
                                }
                                break;
                            case "operator":
                                // A value containing MCI, MTN or RTL shows the string resource
                                // named by its last segment ("TopUp-MTN!" or a saved row's "MTN!").
                                // Any other value is shown under the kind label using the
                                // pin_product_name value, and is also stored under its raw key.
                                if (values.get(j).toString().contains("MCI") || values.get(j).toString().contains("MTN") || values.get(j).toString().contains("RTL")) {
                                    String operator = getStringByName(values.get(j).toString().replaceAll(".*-", ""));
                                    displayDetails.put(getLabel("operator"), operator);
                                    labels.add(getLabel("operator"));
                                } else {
                                    int row = keys.indexOf("pin_product_name");
                                    displayDetails.put(G.appResources.getString(R.string.kind), values.get(row));
                                    labels.add(G.appResources.getString(R.string.kind));
                                    displayDetails.put(keys.get(j), values.get(j));
                                }
                                break;
                            case "pin_product_kind":
                                // Shows the resource named by the second hyphen segment, so a
                                // value ending in -MCI shows mci.
                                displayDetails.put(getLabel(keys.get(j)), getStringByName(values.get(j).toString().split("[-]")[1]));
                                labels.add(getLabel(keys.get(j)));
                                break;
                            case "package_id":
                                // Not shown: kept under its raw key for the receipt's payment form.
                                displayDetails.put(keys.get(j), values.get(j));
                                break;
                            case "pin":
                                String pinCode = values.get(j).toString();
                                // The pin's product type is read from pin_product_kind when
                                // onlineState is empty and from type otherwise.
                                int typePos = onlineState.equals("") ? keys.indexOf("pin_product_kind") : keys.indexOf("type");
                                String type = values.get(typePos).toString();
                                ErrorLogger.log("", "pin code 1 length: " + pinCode.length(), G.logEnabled);
                                ErrorLogger.log("", "pin kind: " + type, G.logEnabled);
                                ErrorLogger.log("", "pin code index: " + typePos, G.logEnabled);
                                // Wrap the pin into the operator's USSD charge code
                                if (type.contains("MCI")) {
                                    pinCode = "*140*#" + pinCode + "#";
                                }
                                // The three checks are independent ifs rather than an else chain.
                                // As an example, pin 1234 with an MTN type becomes *141*1234#, and
                                // with an MCI type becomes *140*#1234#.
                                if (type.contains("MTN")) {
                                    pinCode = "*141*" + pinCode + "#";
                                }
                                if (type.contains("RTL")) {
                                    pinCode = "*141*" + pinCode + "#";
                                }
                                ErrorLogger.log("", "pin code 2 length: " + pinCode.length(), G.logEnabled);
                                // Building the details also copies the wrapped code to the
                                // clipboard and shows a long toast, every time a pin entry is
                                // processed.
                                copyToClipboard(pinCode);
                                Toast.makeText(G.appContext, G.appResources.getString(R.string.charge_copied),
                                        Toast.LENGTH_LONG).show();
                                displayDetails.put(getLabel(keys.get(j)), pinCode);
                                labels.add(getLabel(keys.get(j)));
                                break;
                            case "downloadUrl":
                                // The value is the download label and the URL joined by a comma.
                                displayDetails.put(getLabel(keys.get(j)), G.appResources.getString(R.string.download_film) + "," + values.get(j));
                                labels.add(getLabel(keys.get(j)));
                                break;

                            case "billType":
                            case "bill_type":
                                // Stores a drawable id rather than text. The bill type value is
                                // appended to "bill" to name the icon, so type 3 resolves drawable
                                // bill3, and an unknown type gives 0.
                                int billIconResId = G.appResources.getIdentifier("bill" + values.get(j).toString(), "drawable", G.appContext.getPackageName());
                                displayDetails.put(getLabel(keys.get(j)), billIconResId);
                                labels.add(getLabel(keys.get(j)));
                                break;

                            case "price":
                            case "amount":
                            case "bill_amount":
                            case "unit_amount":
                                // All four amount keys share one label, so the last one processed
                                // in knownKeys order wins. When both price and bill_amount exist,
                                // for example, bill_amount is shown.
                                String amount = G.formatNumber(values.get(j).toString());
                                displayDetails.put(getLabel(keys.get(j)), amount);
                                labels.add(getLabel(keys.get(j)));

                                break;
                            case "name":

                                // name is shown under the kind label for internet packages and
                                // pins unless the value contains the literal word, and under the
                                // film name label for films. In any other case it is not shown.
                                if ((onlineState.contains("IN") || onlineState.contains("Pin"))
                                        && !values.get(j).toString().contains("شارژ"))
                                {
                                    displayDetails.put(G.appResources.getString(R.string.kind), values.get(j));
                                    labels.add(G.appResources.getString(R.string.kind));
                                }else if(onlineState.contains("Film"))
                                {

                                    displayDetails.put(G.appResources.getString(R.string.film_name), values.get(j));
                                    labels.add(G.appResources.getString(R.string.film_name));
                                    
                                }
                                break;
                         
                            case "cellphone":
                            case "cell_phone":
                            case "tran_id":
                            case "refId":
                            case "billId":
                            case "bill_id":
                            case "paymentId":
                            case "payment_id":
                            case "serial":
                            case "date":
                            case "count":
                                // These are shown as they are under their labels. tran_id and
                                // refId share one label, so a body holding both shows tran_id,
                                // which comes later in knownKeys.
                                displayDetails.put(getLabel(keys.get(j)), values.get(j));
                                labels.add(getLabel(keys.get(j)));
                                break;
                            case "isOffline":
                                // "0" shows online and any other value shows offline. This is the
                                // same type label that purchaseKind uses through getLabel.
                                if (values.get(j).toString().equals("0"))
                                    displayDetails.put(G.appResources.getString(R.string.type), G.appResources.getString(R.string.online));
                                else
                                    displayDetails.put(G.appResources.getString(R.string.type), G.appResources.getString(R.string.offline));
                                labels.add(G.appResources.getString(R.string.type));
                                break;
                            // Handles the known keys without their own case, such as purchaseKind,
                            // package_name and pinProductKind, which are labelled through
                            // getLabel.
                            default:
                                displayDetails.put(getLabel(keys.get(j)), values.get(j));
                                labels.add(getLabel(keys.get(j)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("HELPER", "sort jason exception: ", e, G.logEnabled);
                    }
                }
            }
        }
        return displayDetails;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.appInBackground = false;
       startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        prefs = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("user_activity_mode", false);
        edit.putInt("wait_time", 120000);
        edit.putString("activeSection", "");
        edit.apply();
        actionBar = this.getSupportActionBar();
    }
    @Override
    protected void onDestroy() {
        G.appInBackground = true;
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        final boolean screenOn = powerManager.isScreenOn();
        if (G.isAppInBackground(this) || !screenOn || prefs.getInt("wait_time",120000)
                >120000) {
            Runnable runnable  = new Runnable() {
                @Override
                public void run() {
                    // The delayed check reads G.currentActivity and the screen state when it runs,
                    // not as they were at pause time.
                    if (G.isAppInBackground(G.currentActivity) || !powerManager.isScreenOn() ||
                                prefs.getInt("wait_time",120000)
                                        >120000)  {
                        G.verifyGuest("exit", "");
                        G.retryEnabled=false;
                    }
                }
            };
            G.mainHandler.postDelayed(runnable, prefs.getInt("wait_time",120000));
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;
        G.appInBackground = false;
        prefs = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("user_activity_mode", false);
        edit.putInt("wait_time", 120000);
        edit.putString("activeSection","");
        if (G.pendingProductsRefresh) {
            G.initializeProducts();
            G.pendingProductsRefresh = false;
        }
        if (G.pendingEnterReport) {
            G.verifyGuest("enter", "");
            G.pendingEnterReport = false;
        }
        edit.apply();
        G.currentActivity.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    protected void onStop() {
        prefs = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        G.appInBackground = true;
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (G.sessionExpired){
                    NotificationManager notificationManager = (NotificationManager)
                            getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    G.sessionExpired=false;
                }
                else{
                    G.sessionExpired=true;
                }
            }
        }, 1000);
        super.onStop();
    }
}
