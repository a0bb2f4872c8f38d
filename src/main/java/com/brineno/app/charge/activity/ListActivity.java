package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.room.Room;

import app.purchase.ui.PurchaseResultActivity;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.brineno.app.res.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestBuilder;
import network.RequestCallback;

import util.ErrorLogger;

import entity.AntivirusEntity;
import entity.BillEntity;
import entity.GiftCardEntity;
import entity.InternetPackageEntity;
import entity.PinEntity;
import entity.TopUpEntity;

/**
 * this class loads a list of previous recharges or purchases depends on their kind
 */
public class ListActivity extends PurchaseResultActivity {
    // intent variables
    private String tableName, daoTableName, whereClause, reportName;
    /**
     * currentPage starts at 1 for the film report paging. itemCount counts only the rows drawn by
     * the last loadList.
     */
    private int currentPage = 1, totalPages, itemCount = 0;
    private LinearLayout waitLayout, listLayout, pleaseWaitLayout, connectionErrorLayout, noInternetLayout;
    private TextView noPurchaseText, needInternetText;
    private ScrollView scrollView;
    /**
     * Entries are keyed "json" + row id and are overwritten on each reload. Click listeners read
     * from here instead of the cursor, which is closed by then.
     */
    private JSONObject jsonCache = new JSONObject();
    private boolean selectAll = false, selectionMode = false;
    private Vibrator vibrator;
    private Button tryAgainButton;
    /**
     * Holds row ids of checked items. It is recreated on every list load, so selections do not
     * survive a reload unless selectAll is set.
     */
    private ArrayList<Integer> selectedItems;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // G.sessionExpired is cleared whenever this screen is left with back, just as it is by the
        // logo tap.
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // setup title bar view
        setupActionBar();

        // receive intent info
        Bundle extras = getIntent().getExtras();

        // into the intent passed
        if (extras != null) {
            // string intent variables
            tableName = extras.getString("table_name");
            daoTableName = extras.getString("dao_table_name");
            // whereClause is used only for the pin table, both as a LIKE operand and to choose the
            // icon source by checking for "CC".
            whereClause = extras.getString("where");
            reportName = extras.getString("report_name");
        }

        // vibrate
        vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);

        // setting title bar text view
        logoText.setText(reportName);

        // customizing action bar
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashIcon.setVisibility(View.VISIBLE);

        // when user tap at ActionBar Icon
        logoLayout.setOnClickListener(v -> {
            vibrator.vibrate(30L);
            // Tapping the logo leaves the screen in the same way as back, clearing
            // G.sessionExpired first.
            G.sessionExpired = false;
            finish();
        });

        scrollView = findViewById(R.id.scroll); // requesting scroll view
        waitLayout = findViewById(R.id.layWait); // requesting wait layout
        listLayout = findViewById(R.id.layoutMain); // requesting linear layout which related to this activity
        pleaseWaitLayout = findViewById(R.id.layPleaseWait); // requesting layout
        LinearLayout rootLayout = findViewById(R.id.layoutRoot); // requesting root layout
        connectionErrorLayout = findViewById(R.id.layConnectionError); // requesting connection error layout
        noInternetLayout = findViewById(R.id.layNoInternetAccess); // requesting there is no internet access layout
        tryAgainButton = findViewById(R.id.tryAgain); // requesting try again button
        Button tryAgain = findViewById(R.id.btnTryAgain); // requesting another try again button
        noPurchaseText = findViewById(R.id.txtNoBuyYet); // requesting no buy yet text view
        needInternetText = findViewById(R.id.txtNeedInternetAccess); // requesting need internet access text view

        // screenLayout masked with SCREENLAYOUT_SIZE_MASK gives 0 for undefined, 1 small, 2
        // normal, 3 large and 4 xlarge, so the later test screenSize > normal is true only on large and
        // xlarge screens.
        int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        /* following code is for customize trash layout; show selection items for deleting or do
         other actions on them */
        trashIcon.setOnClickListener(v -> {
            // loadList runs before itemCount is checked because it resets and recounts itemCount.
            // The trash layout only opens when at least one row was drawn.
            selectionMode = true;
            selectAll = false;
            loadList();

            // check if retrieved data from database is not empty
            if (itemCount > 0) {
                vibrator.vibrate(30L);
                logoLayout.setVisibility(View.GONE);
                trashLayout.setVisibility(View.VISIBLE);
                // A width of 0 with weight 1 makes the moved buttons share the trash layout
                // equally. The 10 margin is in pixels.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(10, 0, 0, 0);

                // check screen size
                if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    // on large and xlarge screens move mark, delete and back action buttons into trash layout
                    LinearLayout parentLayout = (LinearLayout) markLayout.getParent();
                    parentLayout.removeView(markLayout);
                    trashLayout.addView(markLayout, params);
                    parentLayout = (LinearLayout) deleteText.getParent();
                    parentLayout.removeView(deleteText);
                    trashLayout.addView(deleteText, params);
                    parentLayout = (LinearLayout) backText.getParent();
                    parentLayout.removeView(backText);
                    trashLayout.addView(backText, params);
                }
            }

            // The selector background is removed while selection mode is active. The back action
            // restores it.
            trashIcon.setBackgroundResource(0);
        });

        // this is for when user want select all items
        markAllText.setOnClickListener(v -> {
            vibrator.vibrate(30L);
            markAllText.setVisibility(View.GONE);
            unmarkAllText.setVisibility(View.VISIBLE);
            selectionMode = true;
            selectAll = true;
            loadList();
        });

        // this is for when user want unmark all selected items
        unmarkAllText.setOnClickListener(v -> {
            vibrator.vibrate(30L);
            markAllText.setVisibility(View.VISIBLE);
            unmarkAllText.setVisibility(View.GONE);
            selectionMode = true;
            selectAll = false;
            loadList();
        });

        // this is for when user want delete all selected items
        deleteText.setOnClickListener(v -> {
        // selectedItems holds row ids, not view positions, so position walks that list and
        // deleteItem reads the id stored at each index. Nothing in the loop changes selectedItems,
        // so each selected id is visited once. The loadList call below then rebuilds the list
        // empty, because selectAll is false.
        for (int position = 0; position < selectedItems.size(); position++)
                deleteItem(position);
            selectionMode = true;
            selectAll = false;
            loadList();

            // After deletion, an empty list hides the trash controls. Otherwise mark-all is shown
            // again, because the rebuilt list has nothing selected.
            if (itemCount == 0) {
                // making action buttons unvisible and the title bar shown again
                logoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                trashIcon.setVisibility(View.GONE);
            } else {
                // hide unmark all button
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
            }
        });

        backText.setOnClickListener(v -> {
            vibrator.vibrate(30L);
            logoLayout.setVisibility(View.VISIBLE);
            trashLayout.setVisibility(View.GONE);
            markAllText.setVisibility(View.VISIBLE);
            unmarkAllText.setVisibility(View.GONE);
            // This restores the trash icon background removed when selection mode started, and the
            // list redraws without checkboxes.
            trashIcon.setBackgroundResource(R.drawable.selector);
            selectionMode = false;
            selectAll = false;
            loadList();
        });
        /* ---------------------------------end---------------------------------- */

        // condition for checking if product user want to see is movie
        if (reportName.equals(G.appResources.getString(R.string.film_report))) {
            // hide some components
            scrollView.setVisibility(View.GONE);
            trashIcon.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);

            // load movie purchases
            loadMovieReport();

            // on scroll changed
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                // A new page is requested only while currentPage has not passed totalPages, and
                // only once the bottom of the scroll content is in view and no page is on its way
                // (the wait layout shows until it comes back). currentPage advances only when a
                // page comes back non-empty.
                if (currentPage <= totalPages && waitLayout.getVisibility() != View.VISIBLE) {
                    if (scrollView.getChildAt(0).getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                        waitLayout.setVisibility(View.VISIBLE); // show wait layout for user interaction
                        // The next page is loaded 2000 ms after the bottom is reached. The wait
                        // layout stays visible until the response arrives.
                        G.mainHandler.postDelayed(() -> loadMovieReport(), 2000L);
                    }
                }
            });
        } else {
            // load previous purchases or shots
            loadList();

            // if we don't have buy of this kind
            if (itemCount == 0) {
                scrollView.setVisibility(View.GONE); // hide scroll view
                trashIcon.setVisibility(View.GONE); // hide trash icon button
                noPurchaseText.setVisibility(View.VISIBLE); // show no buy yet text view

                // tableName is required on every path that is not a film report. Any table name
                // containing "bill" shows the no-payment text instead of the no-purchase text.
                if (tableName.contains("bill")) // pay of this kind
                    noPurchaseText.setText(getResources().getString(R.string.no_pay_yet));
            } else {
                scrollView.setVisibility(View.VISIBLE);
            }
        }
    }

    // delete a selected item from dao database
    private void deleteFromDatabase(int position) {
        // The Room database named "databases" is built on every call. allowMainThreadQueries is
        // required because these calls run on the UI thread. An unknown daoTableName deletes
        // nothing, but a null one throws in the switch.
        ChrDatabase db = Room.databaseBuilder(this, ChrDatabase.class, "databases")
                .allowMainThreadQueries().build();

        switch (daoTableName) {
            case "antivirus":
                db.antivirusDao().deleteById(selectedItems.get(position));
                break;
            case "internet_package":
                db.internetPackageDao().deleteById(selectedItems.get(position));
                break;
            case "pin":
                db.pinDao().deleteById(selectedItems.get(position));
                break;
            case "bill":
                db.billDao().deleteById(selectedItems.get(position));
                break;
            case "topup":
                db.topUpDao().deleteById(selectedItems.get(position));
                break;
            case "giftcard":
                db.giftCardDao().deleteById(selectedItems.get(position));
                break;
            default:
                break;
        }
        db.close();
    }

    // load list of previous purchases from dao database if sdk version is 29 or above
    private void loadFromDatabase() {
        itemCount = 0;
        selectedItems = new ArrayList<>();
        listLayout.removeAllViews();

        // A daoTableName that matches no case leaves the list empty with itemCount at 0. A null
        // value throws.
        switch (daoTableName) {
            case "antivirus":
                loadAntivirusList();
                break;
            case "internet_package":
                loadInternetPackageList();
                break;
            case "pin":
                loadPinList();
                break;
            case "bill":
                loadBillList();
                break;
            case "topup":
                loadTopUpList();
                break;
            case "giftcard":
                loadGiftCardList();
                break;
            default:
                break;
        }
    }

    // delete a selected item from sqlite table
    private void deleteFromSql(int position) {
        try {
            // For pin, the delete keeps the same product-kind filter as the list query, so it only
            // removes rows that belong to the listed kind. whereClause is inserted as-is, so it
            // must already be a complete quoted SQL operand.
            if (tableName.equals("pin")) // there is a where clause
                G.database.execSQL("DELETE FROM " + tableName + " WHERE pin_product_kind LIKE " + whereClause + " AND id=" + selectedItems.get(position));
            else // no where clause
                G.database.execSQL("DELETE FROM " + tableName + " WHERE id=" + selectedItems.get(position));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "update " + tableName + " table exception: ", e, G.logEnabled);
        }
    }

    // load list of old genre recharges and bill pays if sdk version is below 29
    private void loadLegacyList() {
        int columnIndex;
        Cursor cursor;
        itemCount = 0;

        // check if an error occurs for reading purchased list
        try {
            // creates an array list of items we want to delete them
            selectedItems = new ArrayList<>();

            // pin table is filtered by product kind
            if (tableName.equals("pin"))
                cursor = G.database.rawQuery("SELECT * FROM " + tableName + " WHERE pin_product_kind LIKE " + whereClause + " ORDER BY id DESC", null);
            else
                cursor = G.database.rawQuery("SELECT * FROM " + tableName + " ORDER BY id DESC", null);

            // list of columns which have data we want to show them
            ArrayList<String> reallyExistColumn = new ArrayList<>();
            ArrayList<String> reallyExistColumnName = new ArrayList<>();

            // getting all column names from cursor
            String[] columnsFromCursor = cursor.getColumnNames();

            // list of columns which need to have data
            String[] desiredColumns = new String[]{"cell_phone", "bill_id", "payment_id", "pin", "date", "amount", "unit_amount", "bill_amount"};
            ArrayList<String> mainList = new ArrayList<>(Arrays.asList(columnsFromCursor));
            ArrayList<String> compareList = new ArrayList<>(Arrays.asList(desiredColumns));

            // reallyExistColumn follows the order of desiredColumns, not the cursor's column
            // order. For example, a bill table holding bill_id, payment_id, date and bill_amount
            // yields indexes 0 to 3 in exactly that order. The name, product, date and price
            // lookups below depend on this order.
            for (int index = 0; index < compareList.size(); index++) {
                for (int index2 = 0; index2 < mainList.size(); index2++) {
                    if (compareList.get(index).equals(mainList.get(index2))) {
                        // For internet_package the matched "amount" entry is swapped for
                        // "package_name", so the price slot shows the package name. The swap only
                        // happens when the table really has an amount column. The label list
                        // stores the new name, not "amount".
                        if (tableName.equals("internet_package")) {
                            if (compareList.get(index).equals("amount"))
                                compareList.set(index, "package_name");
                        }

                        reallyExistColumn.add(compareList.get(index));
                        reallyExistColumnName.add(getLabel(compareList.get(index)));
                        break;
                    }
                }
            }

            listLayout.removeAllViews(); // remove all views from list layout

            // read all data from database
            while (cursor.moveToNext()) {
                JSONObject content = new JSONObject();

                // copy all columns of the row
                for (int position = 0; position < mainList.size(); position++) {
                    // Each row is copied in full as strings. A NULL column gives a null string,
                    // and JSONObject.put with a null value leaves that key out of the object.
                    columnIndex = cursor.getColumnIndex(mainList.get(position));
                    content.put(mainList.get(position), cursor.getString(columnIndex));
                }

                // Every table read here must have an integer id column. It keys jsonCache as
                // "json" + id and is also used as the view id and the tag.
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                jsonCache.put("json" + id, content);

                // creates a linier layout view
                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView product = specifiedLayout.findViewById(R.id.txtProduct);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView toman = specifiedLayout.findViewById(R.id.imgTooman);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);
                LinearLayout productLayout = specifiedLayout.findViewById(R.id.layProductCenter);

                // setup cardview id
                specifiedLayout.setId(cursor.getInt(cursor.getColumnIndex("id")));
                // setup tag
                specifiedLayout.setTag(cursor.getInt(cursor.getColumnIndex("id")));

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // set name
                name.setText(cursor.getString(cursor.getColumnIndex(reallyExistColumn.get(0))));
                namePreview.setText(reallyExistColumnName.get(0));

                // set product by view visibility
                int checkIndex = 1;
                if (tableName.equals("bill")) {
                    productLayout.setVisibility(View.VISIBLE); // make visible product layout
                    product.setText(cursor.getString(cursor.getColumnIndex(reallyExistColumn.get(1))));
                    checkIndex += 1;
                }

                // set date
                date.setText(cursor.getString(cursor.getColumnIndex(reallyExistColumn.get(checkIndex))));
                checkIndex += 1;

                if (tableName.equals("internet_package")) {
                    toman.setVisibility(View.GONE); // hiding toman icon
                    // Only the text before the first '-' is kept, and the listed operator names
                    // are removed from it.
                    price.setText(cursor.getString(cursor.getColumnIndex(reallyExistColumn.get(checkIndex))).split("[-]")[0]
                            .replace("اینترنت", "").replace("ایرانسل", "")
                            .replace("همراه اول", "").replace("رایتل", ""));
                } else {
                    // set price
                    price.setText(G.formatNumber(cursor.getString(cursor.getColumnIndex(reallyExistColumn.get(checkIndex)))));
                }

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(cursor.getInt(cursor.getColumnIndex("id")));
                    // The tag is boxed as an Integer, so selectedItems.remove takes the
                    // remove(Object) overload and drops that id value rather than the element at
                    // that index. When selectAll is set, every drawn row id is added up front, so
                    // the list matches the checked boxes.
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // This listener keeps selectedItems in step with the box. An empty list
                        // switches back to mark-all. A size equal to itemCount switches to
                        // unmark-all. It only runs after loading has finished, so by then
                        // itemCount holds the final number of drawn rows.
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);

                    // get product kind
                    switch (tableName) {
                        // Java matches switch labels regardless of where they are written, so this
                        // default branch covers every table other than topup, bill and
                        // internet_package. In practice that is the pin table.
                        default:
                            // When the where clause contains "CC", the second '-' segment of
                            // pin_product_kind is lowercased, and any '!' or '#' is stripped
                            // before the drawable lookup. For example, a kind of "CC-MTN!-10000"
                            // gives "operator_mtn". getIdentifier returns 0 when no drawable has
                            // that name.
                            if (whereClause.contains("CC")) {
                                String operatorCode = cursor.getString(cursor.getColumnIndex("pin_product_kind")).split("[-]")[1].toLowerCase();
                                imageProduct.setImageResource(G.appResources.getIdentifier("operator_" + (operatorCode.replace("!", "").replace("#", "")),
                                        "drawable", G.appContext.getPackageName())); // use operator logo as product icon
                            } else {
                                SharedPreferences share = G.appContext.
                                        getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
                                // In the other case, the second segment of pin_product_kind is
                                // used as a shared-preferences key. Its value names a cached image
                                // file. A missing key yields "", and loadProductImage then finds
                                // no file.
                                String productAddress = share.getString(cursor.getString(cursor.getColumnIndex("pin_product_kind")).split("[-]")[1].toLowerCase(), "");
                                imageProduct.setImageBitmap(loadProductImage(productAddress)); // use product icon
                            }

                            break;
                        case "topup":
                            // The operator column is lowercased, and '!' and '#' are removed, so
                            // codes such as "MTN#" and "MTN!" both map to operator_mtn. wimax is
                            // also shown with the mtn logo.
                            String operator = cursor.getString(cursor.getColumnIndex("operator")).toLowerCase();
                            // case operator wimax
                            if (operator.equals("wimax"))
                                operator = "mtn";

                            imageProduct.setImageResource(G.appResources.getIdentifier("operator_" + (operator.replace("!", "").replace("#", "")),
                                    "drawable", G.appContext.getPackageName())); // use operator logo as product icon
                            break;
                        case "bill":
                            String billKind = cursor.getString(cursor.getColumnIndex("bill_type")).toLowerCase();
                            // The drawable name is "bill" followed by the lowercased bill_type. If
                            // no drawable matches, getIdentifier gives 0.
                            imageProduct.setImageResource(G.appResources.getIdentifier("bill" + billKind,
                                    "drawable", G.appContext.getPackageName())); // use bill logo as product icon
                            break;
                        case "internet_package":
                            String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                            imageProduct.setImageResource(packageName.contains("همراه اول") ? R.drawable.operator_mci : packageName.contains("رایتل") ?
                                    R.drawable.operator_rtl : R.drawable.operator_mtn); // use operator logo as product icon
                            break;
                    }

                    // setting product layout width
                    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(dpToPx(64), LinearLayout.LayoutParams.MATCH_PARENT);
                    lParam.setMargins(dpToPx(5), 0, 0, 0); // adding layout margin
                    imageProduct.setLayoutParams(lParam); // passing layout parameter
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }

            cursor.close(); // closing cursor

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", tableName + " reports exception: ", e, G.logEnabled);
        }
    }

    // load list of antivirus list
    private void loadAntivirusList() {
        try {
            // get all rows of antivirus table
            ChrDatabase db = Room.databaseBuilder(this,
                    ChrDatabase.class, "databases").allowMainThreadQueries().build();
            // getAll runs on the UI thread through allowMainThreadQueries. Only JSONException is
            // caught here, so other exceptions, such as one from splitting the product kind,
            // propagate to the caller.
            @SuppressWarnings("ConstantConditions") List<AntivirusEntity> antivirusList = db.antivirusDao().getAll();
            db.close();

            for (int index = 0; index < antivirusList.size(); index++) {
                // get row which user wants
                AntivirusEntity antivirus = antivirusList.get(index);

                // creates list item view
                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);

                namePreview.setText(getResources().getString(R.string.pin));
                name.setText(antivirus.name); // set name

                date.setText(antivirus.date); // set date
                price.setText(antivirus.unitAmount); // set price

                // get product image name from shared preferences
                SharedPreferences share = G.appContext.
                        getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

                // pinProductKind must contain at least one '-'. Its second segment, lowercased, is
                // the shared-preferences key for the product image name. A missing key gives "".
                String productAddress = share.getString(antivirus.pinProductKind.split("[-]")[1].toLowerCase(), "");
                imageProduct.setImageBitmap(loadProductImage(productAddress)); // set product image

                // converting row to a json object
                JSONObject content = new JSONObject();
                content.put("id", antivirus.id);
                content.put("status", antivirus.status);
                content.put("tran_id", antivirus.tranId);
                content.put("unit_amount", antivirus.unitAmount);
                content.put("pin_product_name", antivirus.name);
                content.put("serial", antivirus.serial);
                content.put("count", antivirus.count);
                content.put("date", antivirus.date);
                String isOfflineStr = "1";

                // isOffline becomes "0" only when purchaseKind is exactly this string. Any other value,
                // including a different spelling, is treated as offline "1".
                if (antivirus.purchaseKind.equals("با اینترنت"))
                    isOfflineStr = "0";

                content.put("pin_product_kind", antivirus.pinProductKind);
                content.put("isOffline", isOfflineStr);
                jsonCache.put("json" + antivirus.id, content);

                // setup cardview id
                specifiedLayout.setId(antivirus.id);
                // setup tag
                specifiedLayout.setTag(antivirus.id);

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(antivirus.id);
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "read antivirus list exception: ", e, G.logEnabled);
        }
    }

    // load list of bill list
    private void loadBillList() {
        try {
            // get all rows of bill table
            ChrDatabase db = Room.databaseBuilder(this,
                    ChrDatabase.class, "databases").allowMainThreadQueries().build();
            @SuppressWarnings("ConstantConditions") List<BillEntity> billList = db.billDao().getAll();
            db.close();

            // Rows are drawn in the order getAll returns them, and each view id is the row id so
            // the cached JSON can be found on click.
            for (int index = 0; index < billList.size(); index++) {
                // get row which user wants
                BillEntity bill = billList.get(index);

                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView product = specifiedLayout.findViewById(R.id.txtProduct);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);
                LinearLayout productLayout = specifiedLayout.findViewById(R.id.layProductCenter);

                // get bill logo from resources
                // The bill logo drawable is "bill" plus billType as stored, without lowercasing,
                // unlike the SQLite path. getIdentifier gives 0 if none matches.
                int productLogo = G.appResources.getIdentifier("bill" + bill.billType,
                        "drawable", G.appContext.getPackageName()); // use bill logo as product icon

                productLayout.setVisibility(View.VISIBLE); // make visible product layout
                namePreview.setText(getResources().getString(R.string.bill_id));
                name.setText(bill.billId); // set bill id
                date.setText(bill.date); // set date
                price.setText(bill.billAmount); // set price
                product.setText(bill.paymentId);
                imageProduct.setImageResource(productLogo); // set product logo

                // converting product row to a object
                JSONObject content = new JSONObject();
                content.put("id", bill.id);
                content.put("status", bill.status);
                content.put("tran_id", bill.tranId);
                // ref_id is given the same value as tran_id.
                content.put("ref_id", bill.tranId);
                content.put("bill_amount", bill.billAmount);
                content.put("bill_type", bill.billType);
                content.put("bill_id", bill.billId);
                content.put("payment_id", bill.paymentId);
                content.put("date", bill.date);
                String isOfflineStr = "1";

                if (bill.purchaseKind.equals("با اینترنت"))
                    isOfflineStr = "0";

                content.put("isOffline", isOfflineStr);
                jsonCache.put("json" + bill.id, content);

                // setup cardview id
                specifiedLayout.setId(bill.id);
                // setup tag
                specifiedLayout.setTag(bill.id);

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(bill.id);
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "read bill list exception: ", e, G.logEnabled);
        }
    }

    // load list of previous shots and purchases
    private void loadList() {
        // Below API 29 the list is read from the SQLite tables through G.database, and from API 29
        // on it is read through Room. Both paths reset itemCount and selectedItems and redraw
        // listLayout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            loadLegacyList();
        else
            loadFromDatabase();
    }

    // deleting item from database with tap checks item
    private void deleteItem(int position) {
        // support android version older than 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            deleteFromSql(position);

        // delete some item from dao database
        deleteFromDatabase(position);
    }

    // load list of films ordered by user
    private void loadMovieReport() {
        if (G.isNetworkAvailable()) {
            // getting token
            String token = getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getString("token", "");

            Map<String, String> headers = new HashMap<>();
            // When no token is stored, the header is just "Bearer " with nothing after it.
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");

            Map<String, String> params = new HashMap<>();
            // Pages are numbered from 1, and currentPage is increased in showMoviePurchases after
            // each non-empty page.
            params.put("pageNumber", String.valueOf(currentPage));

            new RequestBuilder()
                    .setContext(G.appContext)
                    .setUrl(G.getProtocol() + "://shop-service.example/api/movie/getPurchaseList")
                    .retries(1)
                    .retries(1)
                    .setHeaders(headers)
                    .setParams(params)
                    .execute(new RequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response, String body) {
                            waitLayout.setVisibility(View.GONE);
                            ErrorLogger.log("", "movie report content: " + body, G.logEnabled);

                            // check if body is not empty
                            if (!body.equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);

                                    // check if has status
                                    if (jsonObject.has("status")) {
                                        // check if status is ok
                                        if (jsonObject.getString("status").equals("Success")) {
                                            JSONArray jsonArray = jsonObject.getJSONArray("purchases");
                                            // totalPages arrives as a string and is parsed here.
                                            // It bounds the scroll listener's paging.
                                            totalPages = Integer.parseInt(jsonObject.getString("totalPages"));
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            showMoviePurchases(jsonArray);
                                        } else {
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            ErrorLogger.log("", "movie report error message: " + jsonObject.getString("errorMessage"), G.logEnabled);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.log("", "movie report exception; ", e, G.logEnabled);
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    connectionErrorLayout.setVisibility(View.VISIBLE);
                                    tryAgainButton.setOnClickListener(v -> {
                                        // Retrying starts again from page 1, on an empty list.
                                        currentPage = 1;
                                        listLayout.removeAllViews();
                                        pleaseWaitLayout.setVisibility(View.VISIBLE);
                                        connectionErrorLayout.setVisibility(View.GONE);
                                        loadMovieReport();
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage) {
                            waitLayout.setVisibility(View.GONE);
                            ErrorLogger.log("", "movie report fail: " + errorMessage, G.logEnabled);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(v -> {
                                currentPage = 1;
                                listLayout.removeAllViews();
                                pleaseWaitLayout.setVisibility(View.VISIBLE);
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadMovieReport();
                            });
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
        } else {
            waitLayout.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);

            // set for film report
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film_report));

            ((Button) findViewById(R.id.btnTryAgain)).setOnClickListener(v -> {
                currentPage = 1;
                listLayout.removeAllViews();
                pleaseWaitLayout.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.GONE);
                loadMovieReport();
            });
        }
    }

    // getting label
    private String getLabel(String columnName) {
        switch (columnName) {
            case "cell_phone":
                return G.appResources.getString(R.string.phone_number);
            case "bill_id":
                return G.appResources.getString(R.string.bill_id);
            case "pin":
                return G.appResources.getString(R.string.pin);
            case "payment_id":
                return G.appResources.getString(R.string.payment_id);
            default:
                return columnName;
        }
    }

    // load list of gift card list
    private void loadGiftCardList() {
        try {
            // get all rows of giftCard table
            ChrDatabase db = Room.databaseBuilder(this,
                    ChrDatabase.class, "databases").allowMainThreadQueries().build();
            @SuppressWarnings("ConstantConditions") List<GiftCardEntity> giftCards = db.giftCardDao().getAll();
            db.close();
            for (int index = 0; index < giftCards.size(); index++) {
                // get row which user wants
                GiftCardEntity giftCard = giftCards.get(index);

                // creates list item view
                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);

                namePreview.setText(getResources().getString(R.string.pin));
                name.setText(giftCard.name); // set name

                date.setText(giftCard.date); // set date
                price.setText(giftCard.unitAmount); // set price

                // get product image name from shared preferences
                SharedPreferences share = G.appContext.
                        getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

                // For gift cards the image key is taken from the second '-' segment of
                // operatorName. The same value is sent to the dialog as pin_product_kind.
                String productAddress = share.getString(giftCard.operatorName.split("[-]")[1].toLowerCase(), "");
                imageProduct.setImageBitmap(loadProductImage(productAddress)); // set product image

                // converting row to a json object
                JSONObject content = new JSONObject();
                content.put("id", giftCard.id);
                content.put("status", giftCard.status);
                content.put("tran_id", giftCard.tranId);
                content.put("unit_amount", giftCard.unitAmount);
                content.put("pin_product_name", giftCard.name);
                content.put("serial", giftCard.serial);
                content.put("count", giftCard.count);
                content.put("date", giftCard.date);
                String isOfflineStr = "1";

                if (giftCard.purchaseKind.equals("با اینترنت"))
                    isOfflineStr = "0";

                content.put("pin_product_kind", giftCard.operatorName);
                content.put("isOffline", isOfflineStr);
                jsonCache.put("json" + giftCard.id, content);

                // setup cardview id
                specifiedLayout.setId(giftCard.id);
                // setup tag
                specifiedLayout.setTag(giftCard.id);

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(giftCard.id);
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "read giftcard list exception: ", e, G.logEnabled);
        }
    }

    // load list of internet package list
    private void loadInternetPackageList() {
        try {
            // get all rows of internetPackage table
            ChrDatabase db = Room.databaseBuilder(this,
                    ChrDatabase.class, "databases").allowMainThreadQueries().build();
            @SuppressWarnings("ConstantConditions") List<InternetPackageEntity> internetPackages = db.internetPackageDao().getAll();
            db.close();

            for (int index = 0; index < internetPackages.size(); index++) {
                // get row which user wants
                InternetPackageEntity internetPackage = internetPackages.get(index);

                // creates list item view
                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView toman = specifiedLayout.findViewById(R.id.imgTooman);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);

                // get operator logo
                int operatorLogo;
                // Operator logos are chosen by name substring, and anything that is neither of the
                // first two falls back to the MTN logo.
                if (internetPackage.packageName.contains("همراه اول"))
                    operatorLogo = R.drawable.operator_mci;
                else if (internetPackage.packageName.contains("رایتل"))
                    operatorLogo = R.drawable.operator_rtl;
                else
                    operatorLogo = R.drawable.operator_mtn;

                // The toman icon is hidden because the price slot shows the package name, not an
                // amount.
                toman.setVisibility(View.GONE);
                namePreview.setText(getResources().getString(R.string.cell_phone));
                name.setText(internetPackage.name); // set name
                date.setText(internetPackage.date); // set date

                price.setText(internetPackage.packageName);
                imageProduct.setImageResource(operatorLogo); // set product logo

                // converting product row to a object
                JSONObject content = new JSONObject();
                content.put("id", internetPackage.id);
                content.put("status", internetPackage.status);
                content.put("tran_id", internetPackage.tranId);
                content.put("amount", internetPackage.amount);
                content.put("package_id", internetPackage.packageId);
                content.put("package_name", internetPackage.packageName);
                content.put("date", internetPackage.date);
                String isOfflineStr = "1";

                if (internetPackage.purchaseKind.equals("با اینترنت"))
                    isOfflineStr = "0";

                content.put("isOffline", isOfflineStr);
                jsonCache.put("json" + internetPackage.id, content);

                // setup cardview id
                specifiedLayout.setId(internetPackage.id);
                // setup tag
                specifiedLayout.setTag(internetPackage.id);

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(internetPackage.id);
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "read internet package list exception: ", e, G.logEnabled);
        }
    }


    // read product image from cache storage
    private Bitmap loadProductImage(String productImageLocation) {
        // creates images file handler
        File imageFile;
        FileInputStream streamIn;
        Bitmap imageBitmap = null;

        try {
            // getting image file
            File dir = new File(G.currentActivity.getCacheDir(), "images");
            // The file is "<name>.jpg" under the cache "images" folder. When the name is empty or
            // the file is absent, the FileNotFoundException is logged and null is returned, so the
            // image view shows nothing.
            imageFile = new File(dir, productImageLocation + ".jpg");
            // open input stream
            streamIn = new FileInputStream(imageFile);
            // decode image
            imageBitmap = BitmapFactory.decodeStream(streamIn);
            streamIn.close();
        } catch (IOException e) {
            e.printStackTrace();
            ErrorLogger.log("", "load product image from internal storage exception: ", e, G.logEnabled);
        }

        // BitmapFactory.decodeStream also returns null when the file cannot be decoded, so callers
        // get null in both failure cases.
        return imageBitmap;
    }

    // load list of pins which added before
    private void loadPinList() {
        try {
            // get all rows of pin table
            ChrDatabase db = Room.databaseBuilder(this,
                    ChrDatabase.class, "databases").allowMainThreadQueries().build();
            @SuppressWarnings("ConstantConditions") List<PinEntity> pinList = db.pinDao().getAll();
            db.close();

            for (int index = 0; index < pinList.size(); index++) {
                // get row which user wants
                PinEntity pin = pinList.get(index);

                // creates list item view
                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);

                // get SIM Card type logo
                int operatorLogo;

                if (pin.productName.contains("همراه اول"))
                    operatorLogo = R.drawable.operator_mci;
                else if (pin.productName.contains("رایتل"))
                    operatorLogo = R.drawable.operator_rtl;
                else
                    operatorLogo = R.drawable.operator_mtn;


                namePreview.setText(getResources().getString(R.string.pin));
                name.setText(pin.pin); // set pin

                date.setText(pin.date); // set date
                price.setText(pin.unitAmount); // set price
                imageProduct.setImageResource(operatorLogo); // set operator logo

                // converting row to a json object
                JSONObject content = new JSONObject();
                content.put("id", pin.id);
                content.put("status", pin.status);
                content.put("tran_id", pin.tranId);
                content.put("unit_amount", pin.unitAmount);
                // Pin rows carry no product name, so an empty string is stored under this key.
                content.put("pin_product_name", "");
                // The serial key is added only when a serial is present, so the dialog gets no
                // serial entry for an empty one.
                if (!pin.serial.equals(""))
                    content.put("serial", pin.serial);
                content.put("pin", pin.pin);
                content.put("count", pin.count);
                content.put("date", pin.date);

                String pinProductKind = "";
                // This switch compares whole product names, while the logo above uses contains. A
                // name that only contains an operator word gets that operator's logo but, when it
                // is not an exact match, the MTN kind.
                switch (pin.productName) {
                    case "همراه اول":
                        pinProductKind = "CC-MCI-";
                        break;
                    case "رایتل":
                        pinProductKind = "CC-RTL-";
                        break;
                    default:
                        pinProductKind = "CC-MTN-";
                        break;
                }
                // The kind is "CC-" plus the operator code plus the unit amount with commas and
                // the currency word removed. For example, product "رایتل" with unit amount "10,000
                // تومان" gives "CC-RTL-10000". Any name not matched exactly falls to MTN.
                pinProductKind = pinProductKind + pin.unitAmount.replace(",", "").replace("تومان", "").trim();

                String isOfflineStr = "1";

                if (pin.purchaseKind.equals("با اینترنت"))
                    isOfflineStr = "0";

                content.put("pin_product_kind", pinProductKind);
                content.put("isOffline", isOfflineStr);
                jsonCache.put("json" + pin.id, content);

                // setup cardview id
                specifiedLayout.setId(pin.id);
                // setup tag
                specifiedLayout.setTag(pin.id);

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(pin.id);
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "read pin list exception: ", e, G.logEnabled);
        }
    }

    // this is for showing user film list has bought before
    private void showMoviePurchases(JSONArray jsonArray) {
        /* check if user has bought some films */
        if (jsonArray.length() > 0) {
            // currentPage moves forward before the items are drawn. This happens only for a
            // non-empty page, which lets the scroll listener ask for the next one.
            currentPage++;

            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject movieContent = jsonArray.getJSONObject(i);
                    String movieName = movieContent.getString("name");
                    String buyDate = movieContent.getString("date");
                    // these fields must be present in every purchase
                    movieContent.getString("refId");
                    String paymentAmount = movieContent.getString("amount");
                    movieContent.getString("filmId");
                    movieContent.getString("filmFileId");
                    movieContent.getString("downloadUrl");

                    // show retrieved data from service
                    // creates new cardView
                    View specifiedLayout = G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                    // txtName shows the movie name here, even though the variable is called
                    // txtCardSerial.
                    TextView txtBuyTime, txtPrice, txtCardSerial;
                    txtBuyTime = specifiedLayout.findViewById(R.id.txtDate);
                    txtPrice = specifiedLayout.findViewById(R.id.txtPrice);
                    txtCardSerial = specifiedLayout.findViewById(R.id.txtName);

                    // getting information
                    txtBuyTime.setText(buyDate);
                    txtCardSerial.setText(movieName);
                    txtPrice.setText(G.formatNumber(paymentAmount));

                    // set card view tag
                    specifiedLayout.setTag(i);

                    // setup on click listener
                    specifiedLayout.setOnClickListener(v -> {
                        // getting logged in users cellphone from identifier file
                        String cellphone = getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getString("cellphone", "");
                        int tag = (int) v.getTag();

                        try {
                            // get json object
                            JSONObject jsonObject = jsonArray.getJSONObject(tag);
                            // adding cellphone into json object
                            jsonObject.put("cellphone", cellphone);
                            // show purchase details after tapping on an item from list
                            showPurchaseDialog(ListActivity.this, jsonObject, "film", "Film-Online",
                                    false, false, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                        }
                    });

                    // adding views into main layout
                    listLayout.addView(specifiedLayout);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log("", "movie report purchase exception: ", e, G.logEnabled);
                scrollView.setVisibility(View.VISIBLE);
                pleaseWaitLayout.setVisibility(View.GONE);
            }
        } else {
            // An empty page hides the scroll view and shows the no-purchase text. currentPage is
            // left unchanged.
            scrollView.setVisibility(View.GONE);
            noPurchaseText.setVisibility(View.VISIBLE);
        }
    }

    // load list of previous top ups
    private void loadTopUpList() {
        try {
            // get all rows of top up table
            ChrDatabase db = Room.databaseBuilder(this,
                    ChrDatabase.class, "databases").allowMainThreadQueries().build();
            @SuppressWarnings("ConstantConditions") List<TopUpEntity> topUpList = db.topUpDao().getAll();
            db.close();
            for (int index = 0; index < topUpList.size(); index++) {
                // get row which user wants
                TopUpEntity topUp = topUpList.get(index);

                // creates list item view
                LinearLayout specifiedLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_purchase_list, null);
                TextView date = specifiedLayout.findViewById(R.id.txtDate);
                TextView name = specifiedLayout.findViewById(R.id.txtName);
                TextView price = specifiedLayout.findViewById(R.id.txtPrice);
                TextView namePreview = specifiedLayout.findViewById(R.id.txtNamePreview);
                ImageView imageProduct = specifiedLayout.findViewById(R.id.imgProduct);
                CheckBox deleteCheckBox = specifiedLayout.findViewById(R.id.chkDelete);

                // get SIM Card type logo
                int operatorLogo;
                if (topUp.productName.contains("همراه اول"))
                    operatorLogo = R.drawable.operator_mci;
                else if (topUp.productName.contains("رایتل"))
                    operatorLogo = R.drawable.operator_rtl;
                else
                    operatorLogo = R.drawable.operator_mtn;
                namePreview.setText(getResources().getString(R.string.cell_phone));
                name.setText(topUp.cellPhone); // set cell phone

                date.setText(topUp.date); // set date
                price.setText(topUp.amount); // set price
                imageProduct.setImageResource(operatorLogo); // set operator logo

                // converting row to a json object
                JSONObject content = new JSONObject();
                content.put("id", topUp.id);
                content.put("status", topUp.status);
                content.put("tran_id", topUp.tranId);
                content.put("amount", topUp.amount);
                content.put("cell_phone", topUp.cellPhone);
                content.put("date", topUp.date);

                String operator;
                // Exact product names map to the operator codes the dialog receives. The suffix
                // '#' or '!' separates variants of the same operator, and any unlisted name
                // becomes plain MTN.
                switch (topUp.productName) {
                    case "همراه اول":
                        operator = "MCI";
                        break;
                    case "رایتل":
                        operator = "RTL";
                        break;
                    case "ایرانسل دائمی":
                        operator = "MTN#";
                        break;
                    case "ایرانسل شگفت انگیز":
                        operator = "MTN!";
                        break;
                    case "رایتل شور انگیز":
                        operator = "RTL!";
                        break;
                    default:
                        operator = "MTN";
                        break;
                }

                String isOfflineStr = "1";

                if (topUp.purchaseKind.equals("با اینترنت"))
                    isOfflineStr = "0";

                content.put("operator", operator);
                content.put("isOffline", isOfflineStr);
                jsonCache.put("json" + topUp.id, content);

                // setup cardview id
                specifiedLayout.setId(topUp.id);
                // setup tag
                specifiedLayout.setTag(topUp.id);

                // setup on click listener
                specifiedLayout.setOnClickListener(v -> {
                    try {
                        // creates new json object
                        JSONObject jsonObject = new JSONObject(jsonCache.getString("json" + v.getId()));

                        // show purchase details after tapping on an item from list
                        showPurchaseDialog(ListActivity.this, jsonObject, tableName, "",
                                false, true, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.log("", tableName + " report content details exception: ", e, G.logEnabled);
                    }
                });

                // on selection mode
                if (selectionMode) {
                    imageProduct.setVisibility(View.GONE);
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    deleteCheckBox.setTag(topUp.id);
                    deleteCheckBox.setChecked(selectAll);

                    // when check box for some of the items checked
                    if (selectAll)
                        selectedItems.add((Integer) deleteCheckBox.getTag());
                    else
                        selectedItems.remove((Integer) deleteCheckBox.getTag());

                    // on check box checked
                    deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked)
                            selectedItems.add((Integer) deleteCheckBox.getTag());
                        else
                            selectedItems.remove((Integer) deleteCheckBox.getTag());
                        // no check box is on
                        if (selectedItems.isEmpty()) {
                            unmarkAllText.setVisibility(View.GONE);
                            markAllText.setVisibility(View.VISIBLE);
                        }

                        // all items are checked
                        if (selectedItems.size() == itemCount) {
                            markAllText.setVisibility(View.GONE);
                            unmarkAllText.setVisibility(View.VISIBLE);
                        }
                    });

                    // normal mode
                } else {
                    deleteCheckBox.setVisibility(View.GONE);
                    imageProduct.setVisibility(View.VISIBLE);
                }

                // adding view to main layout
                listLayout.addView(specifiedLayout);
                itemCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "read top up list exception: ", e, G.logEnabled);
        }
    }
}
