/*
 * Lets the user pick an internet package for a phone number and passes the choice to a payment
 * form. onCreate works out the operator from the saved phone or the saved tarabordOperator and
 * loads the products JSON, either from preferences or from a bundled asset. loadCategories then
 * calls loadProducts to find the operator's package kinds and fills the package spinner.
 * bindCategory places each non-empty category into one of twelve numbered slots, and
 * loadCategoryPackages fills parallel lists and selects the first package. The requestValues
 * ContentValues gathers the request fields and is passed to PaymentFormView.setup. Listeners for
 * the phone edit, operator spinner, tarabord checkbox and package dialog keep putting into it, and
 * applyOperator resets the slots and reloads everything when the operator changes.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;
import model.PackageItem;
import adapter.PackageAdapter;
import widget.PaymentFormView;
import util.ErrorLogger;

public class InternetPackageActivity extends PurchaseResultActivity
{
    /**
     * Lowercase operator code, one of "mci", "mtn" or "rtl". It selects the operator's object in
     * the products JSON and, through getIdentifier, the operator's drawable and
     * "charge_<code>_default" color.
     */
    private String operator = "mci";
    private String packageKind;
    private String packageId;
    private String ussdCode;
    private String price;
    private String otherInfo;
    /**
     * Background color for category slots that are not highlighted; the highlighted slot uses
     * gray_brown instead.
     */
    private int operatorColor;
    private Dialog packageDialog;
    /**
     * Incremented before each contact pick and used as the request code; onActivityResult does not
     * look at the code.
     */
    private int contactRequestCode = 0;
    private LinearLayout otherLayout;
    private String phone;
    private ImageView operatorImage;
    private LinearLayout choosePackageLayout;
    private LinearLayout packageDetailsLayout;
    private ArrayList<String> packageKinds;
    /**
     * True while the tarabord checkbox is unchecked. It turns on operator detection from the typed
     * prefix in the text watcher and lets applyOperator take the operator it is given.
     */
    private boolean shouldCheckValidation;
    /**
     * Fields of the purchase request, keyed by the names the payment form receives, such as
     * "price", "packageId", "cellphone" and "operator".
     */
    private ContentValues requestValues = new ContentValues();
    /**
     * Either "true" or the empty string, sent as "isTarabord" and kept in step with the checkbox.
     */
    private String tarabordFlag = "";
    private String tarabordOperator;
    private TextView otherText, priceText, dayVolumeText, nightVolumeText, durationText, noCategoryValueText;
    /**
     * The following lists run in parallel: index i in each one describes the same package of the
     * current category. loadCategoryPackages rebuilds all of them together.
     */
    private List<String> packageNames;
    private ArrayList<String> prices;
    private ArrayList<String> others;
    private ArrayList<String> durations;
    private ArrayList<String> dayVolumes;
    private ArrayList<String> packageIds;
    private ArrayList<String> ussdCodes;
    private ArrayList<String> nightVolumes;
    private JSONArray products;
    private JSONArray categoryNames;
    /**
     * The current operator's object from the products JSON. Its keys are category names such as
     * currentPackageKind() + " " + kind, and each value is a categoryPackages object.
     */
    private JSONObject operatorPackages;
    /**
     * Maps each category title of the selected kind to a JSON array of package objects.
     */
    private JSONObject categoryPackages;
    private String selectedCategory;
    private boolean hasSelectedCategory;
    private ArrayList<String> categoryKeys;
    /**
     * Title of the slot last highlighted, copied back into currentCategory when the kind changes
     * so that a title with the same name stays highlighted.
     */
    private String savedCategory = "";
    /**
     * Title that should be highlighted when the slots are rebuilt. When it is empty, the title
     * bound to slot 1 takes its place.
     */
    private String currentCategory = "";
    /**
     * Resource entry names such as "txtCategory3" of the slots filled in the last loadCategories,
     * used to hide and recolor them.
     */
    private ArrayList<String> categoryViewIds;
    private ArrayList<Integer> categoryResIds;
    private EditText phoneNumberEdit;
    /**
     * Number of the next free category slot, from 1 to 12; it advances only when a non-empty
     * category is bound.
     */
    private int categoryIndex = 1;
    private LinearLayout rowOneLayout, rowTwoLayout, rowThreeLayout, rowFourLayout, categoryTextLayout, categoryLayout, choosePackageTextLayout;
    /**
     * Set back to true before each rebuild. While it stays true, the first bound slot is
     * highlighted as the fallback.
     */
    private boolean useFirstCategory = true;
    private String duration, dayVolume, nightVolume;
    /**
     * Whether the last key-down on the phone edit was delete; it stops prefix detection while the
     * user is erasing.
     */
    private boolean backspacePressed = false;
    private ChrSpinner packageSpinner, operatorSpinner;
    private CheckBox tarabordCheckBox;
    /**
     * Resource id of the highlighted slot, or 0 when none is highlighted yet.
     */
    private int selectedCategoryId;
    /**
     * Kind shown in the package spinner. When it is empty, loadProducts picks the first kind of
     * the operator.
     */
    private String selectedKind = "";

    /**
     * Shows a list dialog of the current category's packages, built from the parallel lists. A tap
     * on a package copies its fields into the detail views, the fields and requestValues, then
     * closes the dialog.
     */
    private void showPackageDialog()
    {
        packageDialog = new Dialog(this);
        packageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        packageDialog.setCancelable(true);
        packageDialog.setCanceledOnTouchOutside(true);
        packageDialog.setContentView(R.layout.dialog_package);
        packageDialog.show();

        ListView lstContent = packageDialog.findViewById(R.id.lstContent);

        ArrayList<PackageItem> packageArrayList = new ArrayList<>();
        PackageAdapter adapter = new PackageAdapter(packageArrayList);
        lstContent.setAdapter(adapter);
        adapter.clear();

        // packageNames sets the count. This is sound because loadCategoryPackages adds exactly one
        // entry to every list for each package.
        for (int i = 0; i < packageNames.size(); i++)
        {
            PackageItem item = new PackageItem();

            item.duration = durations.get(i);
            item.price = prices.get(i);
            item.dayVolume = dayVolumes.get(i);
            item.nightVolume = nightVolumes.get(i);
            item.ussdCode = ussdCodes.get(i);
            item.packageId = packageIds.get(i);
            item.other = others.get(i);
            // The "other" row of an item stays hidden unless that package has a non-empty "other"
            // text.
            item.visibility = View.GONE;

            if (!others.get(i).equals(""))
            {
                item.visibility = View.VISIBLE;
            }

            adapter.add(item);
        }

        adapter.notifyDataSetChanged();

        // The params map from the adapter carries the tapped package under the keys "price",
        // "other", "duration", "ussd_code", "package_id", "day_volume" and "night_volume".
        adapter.setOnPackageClickListener((view, position, params) ->
        {
            final String price = (String) params.get("price");
            final String other = (String) params.get("other");
            final String duration = (String) params.get("duration");
            final String ussdCode = (String) params.get("ussd_code");
            final String packageId = (String) params.get("package_id");
            final String dayVolume = (String) params.get("day_volume");
            final String nightVolume = (String) params.get("night_volume");

            durationText.setText(duration);
            priceText.setText(G.formatNumber(price));
            dayVolumeText.setText(dayVolume);
            nightVolumeText.setText(nightVolume);
            InternetPackageActivity.this.packageId = packageId;
            InternetPackageActivity.this.ussdCode = ussdCode;
            InternetPackageActivity.this.price = price;

            // These puts make the payment request carry the tapped package instead of the
            // category's default first package.
            requestValues.put("price", InternetPackageActivity.this.price);
            requestValues.put("packageId", InternetPackageActivity.this.packageId);
            requestValues.put("packageTypeChar", InternetPackageActivity.this.ussdCode);

            if (!other.equals(""))
            {
                otherLayout.setVisibility(View.VISIBLE);
                otherText.setText(other);
            } else
            {
                otherLayout.setVisibility(View.GONE);
            }

            packageDialog.dismiss();
        });
    }

    /**
     * Shows the package chosen by loadCategoryPackages in the detail views. It needs duration,
     * volumes, price and otherInfo to be set first.
     */
    private void fillPackageDetails()
    {
        durationText.setText(duration);
        dayVolumeText.setText(dayVolume);
        nightVolumeText.setText(nightVolume);
        priceText.setText(G.formatNumber(price));

        // The check for "0" covers the placeholder that loadCategoryPackages writes for an empty
        // category, so the "other" row is hidden then too.
        if (otherInfo.equals("") || otherInfo.equals("0"))
        {
            otherLayout.setVisibility(View.GONE);
        } else
        {
            otherLayout.setVisibility(View.VISIBLE);
            otherText.setText(otherInfo);
        }
    }

    /**
     * Binds one category title to the named slot view, highlights it when it is the current or
     * fallback category, and gives it a click handler that re-highlights it and loads its
     * packages.
     */
    private void bindCategory(String categoryId, String packageTitle)
    {
        TextView currentView = null;
        int currentViewId = 0;

        // Slots sit in rows of three, so slots 1, 4, 7 and 10 also reveal their row. For example,
        // the fourth non-empty category goes to "txtCategory4" and makes rowTwoLayout visible. A
        // name past slot 12 matches no case and leaves the view null, so that category is not
        // shown.
        switch (categoryId)
        {
            case "txtCategory1":
                currentViewId = R.id.txtCategory1;
                currentView = findViewById(R.id.txtCategory1);
                categoryLayout.setVisibility(View.VISIBLE);
                rowOneLayout.setVisibility(View.VISIBLE);
                // With no current category yet, the first bound title becomes current, so slot 1
                // is highlighted by default.
                if (currentCategory.equals(""))
                {
                    currentCategory = packageTitle;
                }
                break;
            case "txtCategory2":
                currentViewId = R.id.txtCategory2;
                currentView = findViewById(R.id.txtCategory2);
                break;
            case "txtCategory3":
                currentViewId = R.id.txtCategory3;
                currentView = findViewById(R.id.txtCategory3);
                break;
            case "txtCategory4":
                currentViewId = R.id.txtCategory4;
                currentView = findViewById(R.id.txtCategory4);
                rowTwoLayout.setVisibility(View.VISIBLE);
                break;
            case "txtCategory5":
                currentViewId = R.id.txtCategory5;
                currentView = findViewById(R.id.txtCategory5);
                break;
            case "txtCategory6":
                currentViewId = R.id.txtCategory6;
                currentView = findViewById(R.id.txtCategory6);
                break;
            case "txtCategory7":
                currentViewId = R.id.txtCategory7;
                currentView = findViewById(R.id.txtCategory7);
                rowThreeLayout.setVisibility(View.VISIBLE);
                break;
            case "txtCategory8":
                currentViewId = R.id.txtCategory8;
                currentView = findViewById(R.id.txtCategory8);
                break;
            case "txtCategory9":
                currentViewId = R.id.txtCategory9;
                currentView = findViewById(R.id.txtCategory9);
                break;
            case "txtCategory10":
                currentViewId = R.id.txtCategory10;
                currentView = findViewById(R.id.txtCategory10);
                rowFourLayout.setVisibility(View.VISIBLE);
                break;
            case "txtCategory11":
                currentViewId = R.id.txtCategory11;
                currentView = findViewById(R.id.txtCategory11);
                break;
            case "txtCategory12":
                currentViewId = R.id.txtCategory12;
                currentView = findViewById(R.id.txtCategory12);
                break;
        }

        // The shortened text is only for display; the full title goes into the tag, because the
        // tag is the key used to look up the packages.
        String displayTitle = packageTitle.replace("اینترنت ایرانسل", "").replace("اینترنت ثابت", "");

        if (currentViewId != 0)
        {
            // add current found view's id to a list for later use
            categoryViewIds.add(getResources().getResourceEntryName(currentViewId));
            categoryResIds.add(currentViewId);
        }

        if (currentView != null)
        {
            currentView.setVisibility(View.VISIBLE);
            currentView.setTag(packageTitle);
            currentView.setText(displayTitle);

            // If the current category is among this kind's keys, the match branch below will
            // handle the highlight, so the first-slot fallback is turned off.
            for (String categoryKey : categoryKeys)
            {
                if (categoryKey.equals(currentCategory))
                {
                    useFirstCategory = false;
                    break;
                }
            }

            // set up style for current category's package(s)
            if (currentCategory.equals(packageTitle))
            {
                selectedCategoryId = (getResources().getIdentifier(categoryId, "id", getPackageName()));
                loadCategoryPackages(packageTitle);
                currentView.setBackgroundColor(getResources().getColor(R.color.gray_brown));
                savedCategory = packageTitle;
                useFirstCategory = false;
            }

            // This is reached when the current category is not among the keys, for example a title
            // kept from a different kind. The slot being bound, which is slot 1 on the first call,
            // is then highlighted and its packages loaded.
            if (useFirstCategory)
            {
                selectedCategoryId = R.id.txtCategory1;
                loadCategoryPackages(packageTitle);
                currentView.setBackgroundColor(getResources().getColor(R.color.gray_brown));
                savedCategory = packageTitle;
                useFirstCategory = false;
            }

            // Each slot other than the selected one gets the operator color. This also undoes a
            // highlight if the id does not match.
            if (currentViewId != selectedCategoryId)
            {
                currentView.setBackgroundColor(operatorColor);
            }

            final TextView tempView = currentView;
            currentView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag holds the full category title. Saving it in both fields keeps this
                    // category highlighted after a later kind or operator change if that title
                    // still exists.
                    savedCategory = tempView.getTag().toString();
                    currentCategory = tempView.getTag().toString();

                    // Recolors every recorded slot: the tapped one gets gray_brown and the rest
                    // get the operator color.
                    for (int i = 0; i < categoryViewIds.size(); i++)
                    {
                        if (categoryViewIds.get(i).equals(getResources().getResourceEntryName(v.getId())))
                        {
                            findViewById(v.getId()).setBackgroundColor(getResources().getColor(R.color.gray_brown));
                        } else
                        {
                            findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setBackgroundColor(operatorColor);
                        }
                    }

                    loadCategoryPackages(tempView.getTag().toString());
                }
            });
        }
    }

    /**
     * Rebuilds the parallel lists from categoryPackages[category] and makes the first package the
     * current selection. Each package object must hold all eleven string keys read below; a
     * missing one throws, stops the loop and leaves the lists partly filled.
     */
    private void loadCategoryPackages(String category)
    {
        packageNames = new ArrayList<>();
        prices = new ArrayList<>();
        others = new ArrayList<>();
        durations = new ArrayList<>();
        ussdCodes = new ArrayList<>();
        dayVolumes = new ArrayList<>();
        packageIds = new ArrayList<>();
        nightVolumes = new ArrayList<>();

        try
        {
            JSONArray packageArray = categoryPackages.getJSONArray(category);

            for (int i = 0; i < packageArray.length(); i++)
            {
                JSONObject jsonObject = packageArray.getJSONObject(i);

                final String id = jsonObject.getString("id");
                final String name = jsonObject.getString("name");
                String price = jsonObject.getString("price");
                String other = jsonObject.getString("other");
                final String ussdCode = jsonObject.getString("ussdCode");
                String duration = jsonObject.getString("duration");
                String dayVolume = jsonObject.getString("dayVolume");
                String volumeUnit = jsonObject.getString("volumeUnit");
                String nightVolume = jsonObject.getString("nightVolume");
                String dayUsageRange = jsonObject.getString("dayUsageRange");
                String nightUsageRange = jsonObject.getString("nightUsageRange");

                packageNames.add(name);
                prices.add(price);
                others.add(other);
                packageIds.add(id);
                ussdCodes.add(ussdCode);
                durations.add(duration);

                // Builds a volume text from value, unit and usage range, for example "5", "GB" and
                // a range giving "5 GB <range>". An empty volume becomes a fixed placeholder word.
                if (!dayVolume.equals(""))
                {
                    dayVolumes.add(dayVolume + " " + volumeUnit + " " + dayUsageRange);
                } else
                {
                    dayVolumes.add("ندارد");
                }

                if (!nightVolume.equals(""))
                {
                    nightVolumes.add(nightVolume + " " + volumeUnit + " " + nightUsageRange);
                } else
                {
                    nightVolumes.add("ندارد");
                }
            }

            // The first package becomes the default selection, so the details and the request are
            // filled before the user opens the dialog.
            if (packageNames.size() > 0)
            {
                ussdCode = ussdCodes.get(0);
                otherInfo = others.get(0);
                packageId = packageIds.get(0);
                duration = durations.get(0);
                price = prices.get(0);
                dayVolume = dayVolumes.get(0);
                nightVolume = nightVolumes.get(0);
            } else
            {
                // An empty category sets everything to "0", which fillPackageDetails treats as
                // having no "other" text.
                ussdCode = duration = dayVolume = nightVolume = "0";
                packageId = otherInfo = "0";
                price = "0";
            }

            requestValues.put("packageId", packageId);
            requestValues.put("packageTypeChar", ussdCode);
            requestValues.put("price", price);

            fillPackageDetails();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the categories of selectedCategory for the current operator. loadProducts must run
     * first because it sets operatorPackages, categoryNames and packageKinds, which the spinner
     * and the code below use.
     */
    private void loadCategories()
    {
        loadProducts();
        setupPackageSpinner();

        try
        {
            // The operator has no packages at all, so only the no-category message is shown.
            if (operatorPackages == null)
            {
                categoryTextLayout.setVisibility(View.GONE);
                choosePackageLayout.setVisibility(View.GONE);
                choosePackageTextLayout.setVisibility(View.GONE);

                noCategoryValueText.setVisibility(View.VISIBLE);
                return;
            }

            // The loop stops on the first name equal to selectedCategory. Otherwise the flag holds
            // the result of the last comparison, which is false.
            for (int i = 0; i < categoryNames.length(); i++)
            {
                if (categoryNames.get(i).toString().equals(selectedCategory))
                {
                    hasSelectedCategory = true;
                    break;
                } else
                {
                    hasSelectedCategory = false;
                }
            }

            if (hasSelectedCategory)
            {
                noCategoryValueText.setVisibility(View.GONE);

                categoryTextLayout.setVisibility(View.VISIBLE);
                choosePackageLayout.setVisibility(View.VISIBLE);
                choosePackageTextLayout.setVisibility(View.VISIBLE);
            } else
            {
                categoryTextLayout.setVisibility(View.GONE);
                choosePackageLayout.setVisibility(View.GONE);
                choosePackageTextLayout.setVisibility(View.GONE);

                noCategoryValueText.setVisibility(View.VISIBLE);
            }

            // If selectedCategory is not a key, this throws and the catch logs it, so no slots are
            // rebuilt and the no-category message set above stays visible.
            categoryPackages = operatorPackages.getJSONObject(selectedCategory);

            Iterator currentIterator = categoryPackages.keys();

            categoryViewIds = new ArrayList<>();
            categoryResIds = new ArrayList<>();
            categoryKeys = new ArrayList<>();
            // The record lists and the fallback flag are reset because bindCategory appends to
            // them and reads them for each slot.
            useFirstCategory = true;

            for (int i = 0; i < categoryPackages.names().length(); i++)
            {
                String categoryKey = categoryPackages.names().getString(i);
                categoryKeys.add(categoryKey);
            }

            // Only categories with at least one package take a slot, and categoryIndex advances
            // only then, so the slots stay packed. For example, keys A (empty), B and C put B in
            // slot 1 and C in slot 2.
            while (currentIterator.hasNext())
            {
                String current = (String) currentIterator.next();

                if (categoryPackages.getJSONArray(current).length() > 0)
                {
                    bindCategory("txtCategory" + String.valueOf(categoryIndex), current);
                    categoryIndex++;
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            ErrorLogger.log("", "initialize internet package exception: ", e, G.logEnabled);
        }
    }

    /**
     * Fills the package spinner with the current kinds and selects selectedKind. Choosing a kind
     * sets a new selectedCategory, hides every slot and row, and calls loadCategories again.
     */
    private void setupPackageSpinner()
    {
        packageSpinner.setChrData(packageKinds);
        packageSpinner.setSelection(packageKinds.indexOf(selectedKind));
        packageSpinner.refresh();

        packageSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener()
        {
            @Override
            public void onChrItemClick(String title, String value, int position, int id)
            {
                packageKind = title;
                selectedCategory = currentPackageKind() + " " + packageKind;
                selectedKind = title;

                selectedCategoryId = 0;
                categoryIndex = 1;

                if (categoryViewIds != null)
                {
                    rowOneLayout.setVisibility(View.GONE);
                    rowTwoLayout.setVisibility(View.GONE);
                    rowFourLayout.setVisibility(View.GONE);
                    rowThreeLayout.setVisibility(View.GONE);

                    if (categoryViewIds.size() > 0)
                    {
                        for (int i = 0; i < categoryViewIds.size(); i++)
                        {
                            InternetPackageActivity.this.findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setVisibility(View.GONE);
                        }
                    }
                }

                // Restores the last highlighted title so that the same category stays selected in
                // the new kind when it exists there.
                currentCategory = savedCategory;

                loadCategories();
            }
        });
    }

    /**
     * Finds the products entry whose key is "internetPackages", reads
     * values.twoStepCategorizedFormat[operator], and collects the distinct kinds from its category
     * names.
     */
    private void loadProducts()
    {
        packageKinds = new ArrayList<>();

        try
        {
            for (int i = 0; i < products.length(); i++)
            {
                JSONObject productItem = products.getJSONObject(i);
                final String key = productItem.getString("key");

                if (key.equals("internetPackages"))
                {
                    JSONObject valuesObject = productItem.getJSONObject("values");

                    JSONObject operatorObject = valuesObject.getJSONObject("twoStepCategorizedFormat");
                    operatorPackages = operatorObject.getJSONObject(operator.toLowerCase());
                    categoryNames = operatorPackages.names();
                }
            }

            if (categoryNames == null)
            {
                return;
            }

            // The kind is the second space-separated word of a trimmed name, so a name "<prefix>
            // <kind>" yields "<kind>". A one-word name has two fixed words removed instead.
            // Duplicates are added only once.
            for (int i = 0; i < categoryNames.length(); i++)
            {
                String category = categoryNames.getString(i).trim();
                String[] words = category.split(" ");
                String kind;

                if (words.length > 1)
                {
                    kind = words[1];
                } else
                {
                    kind = categoryNames.getString(i).trim().replace("معمولی", "").replace("ثابت", "");
                }

                if (!packageKinds.contains(kind))
                {
                    packageKinds.add(kind);
                }
            }

            // When no kind is chosen yet, for example after an operator change cleared
            // selectedKind, the first kind of this operator is used.
            if (selectedKind.equals(""))
            {
                selectedKind = packageKinds.get(0);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            ErrorLogger.log("","internet package content exception: ", e, G.logEnabled);
        }
    }

    /**
     * Maps a phone prefix to an operator code. Fewer than three characters keep the spinner's
     * value. "093", "090" and "094" give "mtn", "092" gives "rtl", and any other prefix gives
     * "mci", so "0912" yields "mci".
     */
    private String operatorFromPhone(String phone)
    {
        if (phone.length() < 3)
        {
            return operatorSpinner.getSelectedItemValue();
        } else if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("094"))
        {
            return "mtn";
        } else if (phone.startsWith("092"))
        {
            return "rtl";
        } else
        {
            return "mci";
        }
    }

    /**
     * Returns the first word of a category name: one fixed word for an "mtn" number starting
     * "094", another for every other case. It reads the edit text, so that text must be current
     * before selectedCategory is built.
     */
    private String currentPackageKind()
    {
        if (operator.equals("mtn") && phoneNumberEdit.getText().toString().startsWith("094"))
        {
            return "ثابت";
        } else
        {
            return "معمولی";
        }
    }

    /**
     * Switches the screen to an operator by setting the colors and logo, rebuilding
     * selectedCategory and the slots, and reloading categories and packages. It then puts the
     * phone, operator and tarabord state into requestValues.
     */
    private void applyOperator(String operatorToSet, String phoneNumber, int selection, String sender)
    {
        phone = phoneNumberEdit.getText().toString();

        // With validation off and a caller other than the operator spinner, the saved
        // tarabordOperator replaces the given operator.
        if (!shouldCheckValidation && !sender.equals("chrOperatorSpinner"))
        {
            operator = tarabordOperator.toLowerCase();
        } else
        {
            operator = operatorToSet;
        }

        int mainColorId;

        // mainColorId colors the details panel and operatorColor colors the unselected slots.
        switch (operator)
        {
            case "mci":
                mainColorId = R.color.charge_mci_default;
                operatorColor = getResources().getColor(R.color.dark_blue);
                break;
            case "mtn":
                mainColorId = R.color.charge_mtn_default;
                operatorColor = getResources().getColor(R.color.orange);
                break;
            case "rtl":
                mainColorId = R.color.charge_rtl_default;
                operatorColor = getResources().getColor(R.color.dark_purple);
                break;
            default:
                mainColorId = 0;
                break;
        }

        // Resetting the text fires any text watcher still attached, so the text watcher removes
        // itself before calling this. The selection must lie within the text, and callers pass the
        // text length or the cursor position.
        phoneNumberEdit.setText(phone);
        phoneNumberEdit.setSelection(selection);

        packageDetailsLayout.setBackgroundColor(getResources().getColor(mainColorId));
        operatorImage.setImageResource(getResources().getIdentifier(operator, "drawable", getPackageName()));

        selectedCategory = currentPackageKind() + " " + packageKind;

        // Category slots are numbered from 1. The reset makes the next loadCategories fill the
        // slots from txtCategory1 again, with no slot kept as selected.
        categoryIndex = 1;
        selectedCategoryId = 0;

        // set visibility to gone to reset internet package activity ui widgets(all to first time user runs activity)
        rowOneLayout.setVisibility(View.GONE);
        rowTwoLayout.setVisibility(View.GONE);
        rowFourLayout.setVisibility(View.GONE);
        rowThreeLayout.setVisibility(View.GONE);
        if (categoryViewIds != null && categoryViewIds.size() > 0)
        {
            for (int i = 0; i < categoryViewIds.size(); i++)
            {
                InternetPackageActivity.this.findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setVisibility(View.GONE);
            }
        }

        loadCategories();

        // Stored after loadCategories so that the request holds the final operator, which the
        // package lookup also used.
        requestValues.put("cellphone", phone);
        requestValues.put("operator", this.operator.toLowerCase());
        requestValues.put("shouldCheckValidation", shouldCheckValidation);
        requestValues.put("isTarabord", tarabordFlag);
    }

    @Override
    public void onBackPressed()
    {
        // Clears G.sessionExpired before finishing, which is the same thing the logo click does.
        super.onBackPressed();
        G.sessionExpired = false;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful result is treated as a contact pick, and G.readContacts writes the picked
        // number into the phone edit.
        if (resultCode == RESULT_OK)
        {
            G.readContacts(this, data, phoneNumberEdit);
        }
    }

    /**
     * The setup order matters. Views are found first, then the operator is derived and the
     * products JSON is loaded, because loadCategories needs the views, the operator and products.
     * The listeners and requestValues are set up after that, and finally the payment form is
     * built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_package);

        PurchaseResultActivity.finishPreviousActivity();
        setupActionBar();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());

        final ImageView loadFromContacts = findViewById(R.id.loadFromContacts);
        priceText = findViewById(R.id.txtPrice);
        otherText = findViewById(R.id.txtOther);
        durationText = findViewById(R.id.txtDuration);
        dayVolumeText = findViewById(R.id.txtDayVolume);
        nightVolumeText = findViewById(R.id.txtNightVolume);
        TextView tarabordText = findViewById(R.id.txtTarabord);

        noCategoryValueText = findViewById(R.id.txtNoCategoryValue);
        otherLayout = findViewById(R.id.layoutOther);
        categoryLayout = findViewById(R.id.layoutCategory);
        final LinearLayout mainLayout = findViewById(R.id.layoutMain);
        categoryTextLayout = findViewById(R.id.layoutCategoryText);
        choosePackageLayout = findViewById(R.id.layoutChoosePackage);
        packageDetailsLayout = findViewById(R.id.layoutPackageDetails);
        rowOneLayout = findViewById(R.id.layoutCategoryRowOne);
        rowTwoLayout = findViewById(R.id.layoutCategoryRowTwo);
        rowFourLayout = findViewById(R.id.layoutCategoryRowFour);
        rowThreeLayout = findViewById(R.id.layoutCategoryRowThree);
        choosePackageTextLayout = findViewById(R.id.layoutChoosePackageText);
        operatorImage = findViewById(R.id.imgOperator);
        packageSpinner = findViewById(R.id.chrSpinner);
        operatorSpinner = findViewById(R.id.chrOperatorSpinner);
        tarabordCheckBox = findViewById(R.id.chkTarabord);
        phoneNumberEdit = findViewById(R.id.edtPhoneNumber);

        phone = G.userInfoPrefs.getString("phone", "");
        tarabordOperator = G.userInfoPrefs.getString("tarabord_operator", "");

        // Matches exactly 11 digits: "09", then 3, 0 or 4, then eight digits, for example
        // "09351234567". The checks below only look at the prefix. Any other number keeps "mci".
        if (phone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})"))
        {
            operator = "mtn";
            operatorColor = getResources().getColor(R.color.orange);
        }

        // These prefix checks come after the pattern check and override it for "091", "099" and
        // "092" numbers.
        if (phone.startsWith("091") || phone.startsWith("099"))
        {
            operator = "mci";
            operatorColor = getResources().getColor(R.color.dark_blue);
        }

        if (phone.startsWith("092"))
        {
            operator = "rtl";
            operatorColor = getResources().getColor(R.color.dark_purple);
        }

        // Titles and values are added in the same order, so spinner position i shows title i and
        // returns value i.
        ArrayList<String> operatorTitles = new ArrayList<>();
        operatorTitles.add(getResources().getString(R.string.mci));
        operatorTitles.add(getResources().getString(R.string.mtn));
        operatorTitles.add(getResources().getString(R.string.rtl));

        ArrayList<String> operatorValues = new ArrayList<>();
        operatorValues.add("mci");
        operatorValues.add("mtn");
        operatorValues.add("rtl");

        operatorSpinner.setChrData(operatorTitles);
        operatorSpinner.setChrValue(operatorValues);

        // A saved tarabordOperator overrides the operator taken from the phone, ticks the checkbox
        // and selects that operator in the spinner.
        if (tarabordOperator != null && !tarabordOperator.equals(""))
        {
            operator = tarabordOperator.toLowerCase();
            tarabordCheckBox.setChecked(true);

            operatorSpinner.setSelection(operatorValues.indexOf(tarabordOperator.toLowerCase()));
        }

        operatorSpinner.refresh();
        operatorSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener()
        {
            @Override
            public void onChrItemClick(String title, String value, int position, int id)
            {
                // The kind is reset to the first entry and selectedKind is cleared, so
                // loadProducts picks the first kind of the new operator.
                packageKind = packageKinds.get(0);
                selectedKind = "";
                applyOperator(value, phone, phone.length(), "chrOperatorSpinner");
            }
        });

        // The checkbox state decides the initial mode. When it is checked, the operator comes from
        // the spinner and prefix detection is off.
        if (tarabordCheckBox.isChecked())
        {
            operatorSpinner.setVisibility(View.VISIBLE);
            shouldCheckValidation = false;
            tarabordFlag = "true";
        } else
        {
            operatorSpinner.setVisibility(View.INVISIBLE);
            shouldCheckValidation = true;
            tarabordFlag = "";
        }

        // Shared by the checkbox and its label. A tap on the label, which is a ChrTextView, flips
        // the checkbox by hand, while a tap on the box has already flipped it.
        View.OnClickListener toggleTarabord = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedKind = "";
                packageKind = packageKinds.get(0);

                if (v.getClass() == ChrTextView.class)
                {
                    tarabordCheckBox.setChecked(!tarabordCheckBox.isChecked());
                }

                String phoneNumber = phoneNumberEdit.getText().toString();
                String newOperator;

                // Checked means the operator comes from the spinner; unchecked means it is
                // detected again from the number's prefix.
                if (tarabordCheckBox.isChecked())
                {
                    operatorSpinner.setVisibility(View.VISIBLE);
                    shouldCheckValidation = false;
                    tarabordFlag = "true";
                    newOperator = operatorSpinner.getSelectedItemValue();
                } else
                {
                    operatorSpinner.setVisibility(View.INVISIBLE);
                    shouldCheckValidation = true;
                    tarabordFlag = "";
                    newOperator = operatorFromPhone(phoneNumber);
                }

                applyOperator(newOperator, phoneNumber, phoneNumber.length(), "chrOperatorSpinner");

                requestValues.put("shouldCheckValidation", shouldCheckValidation);
                requestValues.put("isTarabord", tarabordFlag);
            }
        };

        tarabordCheckBox.setOnClickListener(toggleTarabord);
        tarabordText.setOnClickListener(toggleTarabord);

        // The color resource name is built from the operator, for example "charge_mtn_default",
        // which matches the colors that applyOperator picks.
        packageDetailsLayout.setBackgroundColor(getResources().getColor(getResources().getIdentifier("charge_" + operator.toLowerCase() + "_default", "color", getPackageName())));
        operatorImage.setImageResource(getResources().getIdentifier(operator.toLowerCase(), "drawable", getPackageName()));

        if (operator.equals("mtn"))
        {
            operatorColor = getResources().getColor(R.color.orange);
        }

        if (operator.equals("mci"))
        {
            operatorColor = getResources().getColor(R.color.dark_blue);
        }

        if (operator.equals("rtl"))
        {
            operatorColor = getResources().getColor(R.color.dark_purple);
        }

        logoText.setText(getResources().getString(R.string.internet_package));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A short 30 ms vibration, then the screen closes just as it does on back.
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                G.sessionExpired = false;
                finish();
            }
        });

        phoneNumberEdit.setText(phone);
        phoneNumberEdit.setSelection(phoneNumberEdit.length());

        // load products from saved data, falling back to the bundled asset file
        packageKinds = new ArrayList<>();

        try
        {
            SharedPreferences preferences = getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
            // Data saved in preferences under "data" takes priority. The bundled asset is read in
            // any case and parsed only when nothing is saved.
            String productString = preferences.getString("data", "");
            final String appData = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
            JSONObject applicationData;

            if (productString.equals(""))
            {
                applicationData = new JSONObject(appData);
            } else
            {
                applicationData = new JSONObject(productString);
            }

            products = applicationData.getJSONArray("products");
        } catch (JSONException e)
        {
            e.printStackTrace();
            ErrorLogger.log("", "internet package sim kind array exception: ", e, G.logEnabled);
        }

        if (packageKinds.isEmpty())
        {
            packageKinds.add(0, "اعتباری");
            packageKinds.add(1, "دایمی");
        }

        // once the page loaded, set selected kind package to index 0
        packageKind = packageKinds.get(0);

        // The phone edit already holds the number here, so currentPackageKind can read its prefix.
        selectedCategory = currentPackageKind() + " " + packageKind;

        // load categories
        categoryIndex = 1;
        selectedCategoryId = 0;

        // On a fresh start categoryViewIds is still null, so this reset is skipped.
        if (categoryViewIds != null)
        {
            // set visibility to gone to reset internet package activity ui widgets(all to first time user runs activity)
            rowOneLayout.setVisibility(View.GONE);
            rowTwoLayout.setVisibility(View.GONE);
            rowFourLayout.setVisibility(View.GONE);
            rowThreeLayout.setVisibility(View.GONE);

            if (categoryViewIds.size() > 0)
            {
                for (int i = 0; i < categoryViewIds.size(); i++)
                {
                    InternetPackageActivity.this.findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setVisibility(View.GONE);
                }
            }
        }

        currentCategory = savedCategory;

        loadCategories();

        loadFromContacts.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                G.sessionExpired = false;
                pickContact(InternetPackageActivity.this);
            }
        });

        phoneNumberEdit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down events set the flag. Returning false lets the edit still handle
                // the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    backspacePressed = keyCode == KeyEvent.KEYCODE_DEL;
                }

                return false;
            }
        });

        phoneNumberEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // More characters than were replaced means something was inserted, so it is not a
                // deletion.
                if (count > before)
                {
                    backspacePressed = false;
                }

                // Detection runs only on insertions while validation is on. The watcher detaches
                // itself because applyOperator sets the text again, which would call it
                // recursively.
                if (!backspacePressed && shouldCheckValidation)
                {
                    phoneNumberEdit.removeTextChangedListener(this);

                    // Every insertion into a number with a known prefix re-applies the operator.
                    // For example, each digit typed after "092" applies "rtl" again and reloads
                    // the categories.
                    if (s.toString().startsWith("091") || s.toString().startsWith("099"))
                    {
                        applyOperator("mci", s.toString(), phoneNumberEdit.getSelectionStart(), "edtPhoneNumber");
                    }

                    if (s.toString().startsWith("093") || s.toString().startsWith("090") || s.toString().startsWith("094"))
                    {
                        applyOperator("mtn", s.toString(), phoneNumberEdit.getSelectionStart(), "edtPhoneNumber");
                    }

                    if (s.toString().startsWith("092"))
                    {
                        applyOperator("rtl", s.toString(), phoneNumberEdit.getSelectionStart(), "edtPhoneNumber");
                    }

                    phoneNumberEdit.addTextChangedListener(this);
                }

                // The cellphone field follows the edit on every change, including deletions.
                requestValues.put("cellphone", phoneNumberEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        choosePackageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPackageDialog();
            }
        });

        // These values come from the first package that loadCategories selected.
        // "operatingCellphone" holds the saved profile phone, while "cellphone" holds the edit's
        // current text.
        requestValues.put("price", price);
        requestValues.put("packageId", packageId);
        requestValues.put("packageTypeChar", ussdCode);
        requestValues.put("operatingCellphone", phone);
        requestValues.put("cellphone", phoneNumberEdit.getText().toString());
        requestValues.put("email", G.userInfoPrefs.getString("email", ""));
        requestValues.put("operator", operator.toLowerCase());
        requestValues.put("shouldCheckValidation", shouldCheckValidation);
        requestValues.put("isTarabord", tarabordFlag);

        // The payment form goes at the end of the main layout, and its "pin" view goes into the
        // package details panel.
        PaymentFormView paymentFormView = new PaymentFormView(this);
        paymentFormView.setup(this, getString(R.string.buy_internet_package), "internet_package", requestValues);
        mainLayout.addView(paymentFormView);
        packageDetailsLayout.addView(paymentFormView.createView("pin"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Once it is granted, the contact picker opens
        // under a fresh request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            try
            {
                contactRequestCode++;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, contactRequestCode);
            } catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                // The failure is reported silently through ACRA with a custom tag, after the user
                // sees a generic error toast.
                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else
        {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }
}
