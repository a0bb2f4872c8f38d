/*
 * Lists an operator's services from a JSON object passed in the launching intent and turns each
 * entry into an action. onCreate builds one row per key and puts a collapsible guide block first.
 * Tapping a row does one of four things: it dials a code directly, opens a fill-in dialog for
 * codes that hold placeholder words, starts another screen, or opens showServiceDialog with the
 * entry's value parsed as a nested list. showInputDialog calls configureInputFields to pick field
 * labels and a pending action, collects typed values into activity fields through text watchers,
 * and on confirm substitutes them into the template and dials it. Every dial first checks the
 * CALL_PHONE permission; when it is missing, the code shows an explanation and hands the code to
 * PermissionsResultActivity instead.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

import helper.DialogBuilder;

import util.ErrorLogger;

/**
 * logoText, drawerIcon, backIcon, logoLayout and setupActionBar are not declared here and come
 * from the base class.
 */
public class ServiceDetailsActivity extends PurchaseResultActivity {

    /**
     * Entered values are kept on the activity, not on the dialog; each input dialog clears them,
     * the action and ussdCode, which is set only by a matching case in the confirm handler.
     */
    private String ussdCode, pendingAction;
    /**
     * The first group (chargePin through intendedNumber) holds what the user types. Each one is
     * written only by the watcher of the field whose label matches, and read by the confirm
     * handler. title, servicesJson and operatorName come from the intent extras. operatorName is
     * also spliced into resource names and passed to validateCellphone.
     */
    private String chargePin = "", servicesJson = "", title = "", amountRial = "", songPin = "", oldNumber = "", newNumber = "", oldSongPin = "", newSongPin = "", operatorName = "", intendedNumber = "";
    /**
     * Set by configureInputFields. The starting array with one empty label means that, if no
     * keyword has matched yet, the first input dialog shows a single unlabeled field.
     */
    private String[] fieldLabels = {""};

    /**
     * Does the same as the logo tap listener in onCreate, without the vibration: it sets
     * G.sessionExpired to false and then finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        G.sessionExpired = false;

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.partner_content);
        setupActionBar();


        final LinearLayout layProducts = findViewById(R.id.layProducts);
        // When the intent has no extras, servicesJson stays empty, the JSON parse below throws,
        // and the screen shows no rows.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title");
            servicesJson = extras.getString("values");
            operatorName = extras.getString("operatorName");
        }


        logoText.setText(title);
        drawerIcon.setVisibility(View.GONE);

        backIcon.setVisibility(View.VISIBLE);

        // The logo area acts as a second back control. It gives a short haptic tap, sets the same
        // flag as onBackPressed, and closes the screen.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // vibrate takes a duration in milliseconds, so this gives a 30 ms tap.
                final Vibrator _vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                _vibrator.vibrate(30);

                G.sessionExpired = false;

                finish();
            }
        });

        try {

            // Each key of this object becomes one row, with its value as the action. A parse
            // failure jumps to the catch at the end and leaves the list as far as it was built.
            final JSONObject extraGuideList = new JSONObject(servicesJson);

            for (int i = 0; i < extraGuideList.names().length(); i++) {


                final String fieldName = extraGuideList.names().getString(i);
                final String fieldValue = extraGuideList.get(extraGuideList.names().getString(i)).toString();


                // Builds a drawable name from the operator, so "Xyz" gives
                // "button_xyz_collapse_border". getIdentifier returns 0 when no such drawable
                // exists.
                final int buttonCollapseBorder = G.appResources.getIdentifier("button_" + operatorName.toLowerCase() + "_collapse_border", "drawable", getPackageName());


                // the guide entry is shown as an expandable header on top
                if (fieldName.equals("\u0631\u0627\u0647\u0646\u0645\u0627")) {


                    // Reached only for the key equal to the escaped guide literal. Its value is
                    // shown as HTML text under a header that expands on tap.
                    @SuppressLint("InflateParams") final LinearLayout servicesHeader = (LinearLayout) G.layoutInflater.inflate(R.layout.view_services_header, null);


                    final LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    servicesHeader.setLayoutParams(_params);


                    final LinearLayout layoutGuide = servicesHeader.findViewById(R.id.layoutGuide);
                    final LinearLayout layoutHeader = servicesHeader.findViewById(R.id.layoutTitle);
                    final TextView txtHeader = servicesHeader.findViewById(R.id.txtHeader);
                    final TextView txtGuide = servicesHeader.findViewById(R.id.txtGuide);


                    layoutHeader.setBackground(G.appResources.getDrawable(buttonCollapseBorder));
                    final LinearLayout.LayoutParams expandParams = (LinearLayout.LayoutParams) layoutHeader.getLayoutParams();
                    // Keeps the header's original bottom margin. Expanding sets it to 0, and
                    // collapsing must restore this value on the same params object.
                    final int paramsMargin = expandParams.bottomMargin;

                    txtHeader.setText(fieldName);
                    // The value is rendered as HTML, and LinkMovementMethod makes any links in it
                    // respond to taps.
                    txtGuide.setText(Html.fromHtml(fieldValue));
                    txtGuide.setMovementMethod(LinkMovementMethod.getInstance());


                    final int buttonExpandBorder = G.appResources.getIdentifier("button_" + operatorName.toLowerCase() + "_expand_border", "drawable", getPackageName());


                    layoutHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final int backgroundID;

                            // The open or closed state is read from the guide's visibility, so
                            // there is no separate flag to keep in sync.
                            if (layoutGuide.getVisibility() == View.VISIBLE) {

                                layoutGuide.setVisibility(View.GONE);

                                backgroundID = buttonCollapseBorder;

                                expandParams.setMargins(0, 0, 0, paramsMargin);

                            } else {

                                layoutGuide.setVisibility(View.VISIBLE);

                                backgroundID = buttonExpandBorder;

                                expandParams.setMargins(0, 0, 0, 0);
                            }

                            // Re-applying the params makes the margin change take effect on the
                            // next layout pass.
                            layoutHeader.setBackground(G.appResources.getDrawable(backgroundID));
                            layoutHeader.setLayoutParams(expandParams);
                        }
                    });

                    // Index 0 puts the guide above every other row, whatever position its key had
                    // in the JSON.
                    layProducts.addView(servicesHeader, 0);


                } else {


                    // Every non-guide key becomes a tappable row whose label is the key.
                    @SuppressLint("InflateParams") final LinearLayout servicesContent = (LinearLayout) G.layoutInflater.inflate(R.layout.view_operator_services, null);


                    final LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    servicesContent.setLayoutParams(_params);


                    final LinearLayout layoutContent = servicesContent.findViewById(R.id.layoutContent);
                    final TextView txtServiceKind = servicesContent.findViewById(R.id.txtServiceKind);


                    layoutContent.setBackground(G.appResources.getDrawable(buttonCollapseBorder));
                    txtServiceKind.setText(fieldName);
                    // The raw value is stored on the view, so the click handler reads it back from
                    // the tapped view rather than from loop state.
                    layoutContent.setTag(fieldValue);


                    layoutContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final LinearLayout _contentLayout = (LinearLayout) v;

                            // Relies on the first child of layoutContent being the TextView that
                            // holds the service name.
                            final String _fieldName = ((TextView) _contentLayout.getChildAt(0)).getText().toString();
                            final String _fieldValue = _contentLayout.getTag().toString();


                            // A value starting with '*' or '#' is treated as a dial code, either
                            // to call directly or to fill in first.
                            if (_fieldValue.startsWith("*") || _fieldValue.startsWith("#")) {


                                // Any of these words anywhere in the code means it needs user
                                // input. For example, "*1*pin#" opens the input dialog, while
                                // "*141#" is dialed at once.
                                if ((_fieldValue.contains("number") || _fieldValue.contains("numbers") || _fieldValue.contains("code") || _fieldValue.contains("pin"))) {

                                    showInputDialog(_fieldName, _fieldValue);

                                } else {


                                    // Check permission
                                    if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                        // Without the call permission, the code explains why it is
                                        // needed. The button then forwards the code to
                                        // PermissionsResultActivity instead of dialing here.
                                        final DialogBuilder builder = new DialogBuilder(G.currentActivity, G.appContext).setDialogType("simpleDialog").setTitle(G.appResources.getString(R.string.attention));
                                        builder.setCancelable(false);
                                        builder.setMessage("", G.appResources.getString(R.string.services_permission_description));

                                        @SuppressLint("InflateParams") final LinearLayout callView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
                                        final Button btnUnderstand = callView.findViewById(R.id.btnUnderstand);
                                        builder.setFooterLayout(callView);
                                        final Dialog callDialog = builder.show();


                                        btnUnderstand.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {

                                                callDialog.dismiss();

                                                // The code travels under the "operator" extra, with
                                                // "service" set to "operatorsServices".
                                                Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                                intent.putExtra("service", "operatorsServices");
                                                intent.putExtra("operator", _fieldValue);
                                                startActivity(intent);
                                            }
                                        });

                                    } else {

                                        // '#' is percent-encoded as "%23" because in a tel URI an
                                        // unencoded '#' would start a fragment and be lost. For
                                        // example, "*141#" becomes "tel:*141%23".
                                        final Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _fieldValue.replace("#", Uri.encode("#"))));
                                        startActivity(CallIntent);
                                    }
                                }

                            } else {

                                // The first name is matched exactly. The second is a contains
                                // test, so longer names that include it also open the top-up
                                // screen.
                                if (_fieldName.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a")) {

                                    final Intent internetPackage = new Intent(G.currentActivity, InternetPackageActivity.class);
                                    internetPackage.putExtra("operatorName", operatorName);
                                    startActivity(internetPackage);
                                } else if (_fieldName.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633")) {

                                    final Intent chargeIntent = new Intent(G.currentActivity, TopUpActivity.class);
                                    chargeIntent.putExtra("activityName", "WiMax");
                                    chargeIntent.putExtra("activityTitle", _fieldName);
                                    chargeIntent.putExtra("operatorName", operatorName);
                                    startActivity(chargeIntent);

                                } else {

                                    // Any other value is handed on as a nested JSON object. A
                                    // value that does not parse makes showServiceDialog log the
                                    // error and show nothing.
                                    showServiceDialog(fieldName, fieldValue);
                                }

                                // The flag is reset only for the two screens started above, not
                                // when the nested dialog opens.
                                if (_fieldName.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a") || _fieldName.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633")) {
                                    G.sessionExpired = false;
                                }
                            }
                        }
                    });


                    // Ordinary rows are appended in the order names() returns the keys.
                    layProducts.addView(servicesContent);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();

            // Logging goes through ErrorLogger gated by G.logEnabled, and the stack trace is
            // printed either way.
            ErrorLogger.log("", "services details list exception: ", e, G.logEnabled);
        }
    }

    /**
     * Shows a nested list in a custom dialog. The guide key is handled as in onCreate but as plain
     * text, not HTML. Every other row dials its value directly on tap, with no check for
     * placeholder words. A JSON error occurs before show, so no dialog appears.
     */
    private void showServiceDialog(String headerTitle, String servicesValues) {

        try {

            // Color resource id looked up by operator name, for example "charge_xyz_default". It
            // is 0 when no such color exists.
            final int chargeDefaultColor = G.appResources.getIdentifier("charge_" + operatorName.toLowerCase() + "_default", "color", getPackageName());


            final DialogBuilder builder = new DialogBuilder(G.currentActivity, G.appContext);
            builder.setCancelable(false);
            builder.setTitle(headerTitle);
            builder.setDialogType("custom");
            builder.setTitleColor(chargeDefaultColor);


            @SuppressLint("InflateParams") final LinearLayout servicesLayout = new LinearLayout(G.currentActivity);
            servicesLayout.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams servicesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            servicesLayout.setLayoutParams(servicesParams);


            // Parsed before the dialog is shown, so bad input stops here and nothing is displayed.
            final JSONObject extraGuideList = new JSONObject(servicesValues);

            for (int i = 0; i < extraGuideList.names().length(); i++) {


                final String fieldName = extraGuideList.names().getString(i);
                final String fieldValue = extraGuideList.get(extraGuideList.names().getString(i)).toString();


                if (fieldName.equals("\u0631\u0627\u0647\u0646\u0645\u0627")) {


                    @SuppressLint("InflateParams") final LinearLayout servicesHeader = (LinearLayout) G.layoutInflater.inflate(R.layout.view_services_header, null);


                    final LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    servicesHeader.setLayoutParams(_params);


                    final LinearLayout layoutGuide = servicesHeader.findViewById(R.id.layoutGuide);
                    final LinearLayout layoutHeader = servicesHeader.findViewById(R.id.layoutTitle);
                    final TextView txtHeader = servicesHeader.findViewById(R.id.txtHeader);
                    final TextView txtGuide = servicesHeader.findViewById(R.id.txtGuide);


                    layoutHeader.setBackground(G.appResources.getDrawable(chargeDefaultColor));
                    final LinearLayout.LayoutParams expandParams = (LinearLayout.LayoutParams) layoutHeader.getLayoutParams();
                    final int paramsMargin = expandParams.bottomMargin;

                    txtHeader.setText(fieldName);
                    // Unlike the top-level guide, the text is set as-is, so any HTML in it is not
                    // rendered.
                    txtGuide.setText(fieldValue);


                    final int buttonExpandBorder = G.appResources.getIdentifier("button_" + operatorName.toLowerCase() + "_expand_border", "drawable", getPackageName());


                    layoutHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final int backgroundID;

                            if (layoutGuide.getVisibility() == View.VISIBLE) {

                                layoutGuide.setVisibility(View.GONE);

                                backgroundID = chargeDefaultColor;

                                expandParams.setMargins(0, 0, 0, paramsMargin);

                            } else {

                                layoutGuide.setVisibility(View.VISIBLE);

                                backgroundID = buttonExpandBorder;

                                expandParams.setMargins(0, 0, 0, 0);
                            }

                            layoutHeader.setBackground(G.appResources.getDrawable(backgroundID));
                            layoutHeader.setLayoutParams(expandParams);
                        }
                    });


                    // As in onCreate, the guide goes to the top and the service rows follow in key
                    // order.
                    servicesLayout.addView(servicesHeader, 0);


                } else {

                    @SuppressLint("InflateParams") final LinearLayout servicesContent = (LinearLayout) G.layoutInflater.inflate(R.layout.view_operator_services, null);


                    final LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    servicesContent.setLayoutParams(_params);


                    final LinearLayout layoutContent = servicesContent.findViewById(R.id.layoutContent);
                    final TextView txtServiceKind = servicesContent.findViewById(R.id.txtServiceKind);


                    layoutContent.setBackground(G.appResources.getDrawable(chargeDefaultColor));
                    txtServiceKind.setText(fieldName);
                    layoutContent.setTag(fieldValue);


                    layoutContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The tag holds the row's raw value, which is dialed as it stands.
                            final String _fieldValue = v.getTag().toString();


                            // Check permission
                            if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                final DialogBuilder builder = new DialogBuilder(G.currentActivity, G.appContext).setDialogType("simpleDialog").setTitle(G.appResources.getString(R.string.attention));
                                builder.setCancelable(false);
                                builder.setMessage("", G.appResources.getString(R.string.services_permission_description));

                                @SuppressLint("InflateParams") final LinearLayout callView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
                                final Button btnUnderstand = callView.findViewById(R.id.btnUnderstand);
                                builder.setFooterLayout(callView);
                                final Dialog callDialog = builder.show();


                                btnUnderstand.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        callDialog.dismiss();

                                        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                        intent.putExtra("service", "operatorsServices");
                                        intent.putExtra("operator", _fieldValue);
                                        startActivity(intent);
                                    }
                                });

                            } else {

                                // Same '#' to "%23" encoding as in onCreate, so a trailing '#'
                                // survives in the tel URI.
                                final Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _fieldValue.replace("#", Uri.encode("#"))));
                                startActivity(CallIntent);
                            }
                        }
                    });

                    servicesLayout.addView(servicesContent);
                }
            }


            // The list is attached and the dialog shown only after every entry has been built.
            builder.addView(servicesLayout);
            builder.show();


        } catch (JSONException e) {

            e.printStackTrace();

            ErrorLogger.log("", "services derails content list exception: ", e, G.logEnabled);
        }
    }

    /**
     * Builds a fill-in dialog for a code template. It creates one labeled field per label, stores
     * typed text in activity fields, and on confirm checks the values and substitutes them for the
     * placeholder words before dialing.
     */
    private void showInputDialog(String headerTitle, String servicesValues) {
        // A new dialog starts with empty values, action and code, not those of an earlier one.
        chargePin = amountRial = songPin = oldNumber = newNumber = oldSongPin = newSongPin = intendedNumber = pendingAction = ussdCode = "";

        // Accepts an insertion only if every inserted character is an ASCII letter or digit.
        // Returning null keeps the input, and returning "" drops the whole insertion. For example,
        // pasting "12-3" is rejected entirely because of the '-'.
        final InputFilter englishLetters = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (; start < end; start++)// check each inserted character
                    if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String.valueOf(source.charAt(start))).matches())
                        return "";

                return null;
            }
        };

        // Operator-specific title color, resolved the same way as in showServiceDialog.
        final int chargeDefaultColor = G.appResources.getIdentifier("charge_" + operatorName.toLowerCase() + "_default", "color", getPackageName());

        final DialogBuilder builder = new DialogBuilder(G.currentActivity, G.appContext);
        builder.setCancelable(false);
        builder.setTitle(headerTitle);
        builder.setDialogType("custom");
        builder.setTitleColor(chargeDefaultColor);


        // Must run before the loop below, because it sets fieldLabels and pendingAction. If no
        // keyword matches, the labels from the previous call stay in place and no action is set,
        // so confirm dials nothing.
        configureInputFields(servicesValues);

        @SuppressLint("InflateParams") final LinearLayout fieldsLayout = new LinearLayout(G.currentActivity);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams fieldsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldsLayout.setLayoutParams(fieldsParams);


        // The field order follows the label order. A transport charge shows the charge pin, then
        // the amount, then the target number.
        for (String fieldName : fieldLabels) {

            @SuppressLint("InflateParams") final LinearLayout dataInput = (LinearLayout) G.layoutInflater.inflate(R.layout.view_insert_dialog, null);


            final LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dataInput.setLayoutParams(_params);

            final EditText edtHolder = dataInput.findViewById(R.id.edtHolder);
            // The label is used as the field's key. The watcher compares it with the same label
            // strings configureInputFields used, so a field's label decides which activity field
            // it fills.
            edtHolder.setTag(fieldName);
            edtHolder.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {

                    // The watcher is detached while it edits the text, so setText calls below do
                    // not call onTextChanged again. It is reattached at the end.
                    edtHolder.removeTextChangedListener(this);


                    // Rules shared by the three phone-number fields.
                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.intended_number)) || edtHolder.getTag().equals(G.appResources.getString(R.string.old_number)) || edtHolder.getTag().equals(G.appResources.getString(R.string.new_number))) {

                        // The 11-character cap works with the confirm handler's length < 11 check,
                        // so an accepted number has exactly 11 characters.
                        edtHolder.setFilters(new InputFilter[]{englishLetters, new InputFilter.LengthFilter(11)});

                        edtHolder.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        // With at most one character, a first character that is not a digit clears
                        // the field. For example, "a" or "-" is cleared and "0" stays. An empty
                        // field also fails parseInt and is set to empty again.
                        if (s.length() < 2) {

                            try {
                                Integer.parseInt(s.toString());
                            } catch (NumberFormatException ignored) {
                                edtHolder.setText("");
                            }
                        }
                    }

                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.amount_rial))) {

                        // The formatted text is both written back into the field and stored. Its
                        // digits are what gets substituted for "amount".
                        amountRial = G.formatNumber(s.toString());

                        // The formatted text is written back while the watcher is detached, which
                        // avoids an endless update loop.
                        edtHolder.setText(amountRial);
                    }

                    // The remaining labels copy the text exactly as typed into their own field.
                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.song_pin))) {
                        songPin = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.new_song_pin))) {
                        newSongPin = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.old_song_pin))) {
                        oldSongPin = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.old_number))) {
                        oldNumber = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.new_number))) {
                        newNumber = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.intended_number))) {
                        intendedNumber = s.toString();
                    }

                    // This label fills chargePin, which both the insertPin and transportCharge
                    // actions read.
                    if (edtHolder.getTag().equals(G.appResources.getString(R.string.charge_pin_regex))) {
                        chargePin = s.toString();
                    }

                    // Keeps the cursor at the end after the text may have been replaced above.
                    if (edtHolder.length() > 0) {
                        edtHolder.setSelection(edtHolder.length());
                    }

                    edtHolder.addTextChangedListener(this);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            final TextView txtName = dataInput.findViewById(R.id.txtName);
            txtName.setText(fieldName);


            fieldsLayout.addView(dataInput);
        }


        builder.addView(fieldsLayout);


        @SuppressLint("InflateParams") final LinearLayout confirmLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_confirm_insert_dialog, null);


        final LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmLayout.setLayoutParams(confirmParams);


        final Button btnReturn = confirmLayout.findViewById(R.id.btnReturn);
        final Button btnConfirm = confirmLayout.findViewById(R.id.btnConfirm);
        builder.setFooterLayout(confirmLayout);

        // The dialog is shown before the buttons get listeners, and both listeners close over the
        // returned Dialog to dismiss it.
        final Dialog dialog = builder.show();


        // Each failed check shows a message or returns and leaves the dialog open with its values,
        // so the user can correct them and confirm again.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final String fillAllBlanks = G.appResources.getString(R.string.please_fill_all_blanks);


                // fill the USSD template with the entered values
                switch (pendingAction) {

                    // String.replace swaps every occurrence. For example, "*1*pin#" with pin 1234
                    // becomes "*1*1234#".
                    case "insertPin":

                        if (!chargePin.equals("")) {

                            ussdCode = servicesValues.replace("pin", chargePin);

                        } else {
                            Toast.makeText(G.appContext, fillAllBlanks, Toast.LENGTH_LONG).show();

                            return;
                        }

                        break;

                    case "insertNumber":

                        if (!intendedNumber.equals("")) {

                            // Together with the 11-character filter, this passes only numbers of
                            // exactly 11 characters.
                            if (intendedNumber.length() < 11) {
                                Toast.makeText(G.appContext, G.appResources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // When validation fails, this handler returns without showing its own
                            // message.
                            if (!G.validateCellphone(intendedNumber, operatorName.toUpperCase(), true)) {
                                return;
                            }

                            // For example, "*2*number#" with 09120000000 becomes
                            // "*2*09120000000#".
                            ussdCode = servicesValues.replace("number", intendedNumber);

                        } else {
                            Toast.makeText(G.appContext, fillAllBlanks, Toast.LENGTH_LONG).show();

                            return;
                        }

                        break;

                    // The single song code replaces the "first song code" placeholder.
                    case "insertWaitingSong":

                        if (!songPin.equals("")) {

                            ussdCode = servicesValues.replace("first song code", songPin);

                        } else {
                            Toast.makeText(G.appContext, fillAllBlanks, Toast.LENGTH_LONG).show();

                            return;
                        }

                        break;

                    case "changeWaitingSong":

                        if (!oldSongPin.equals("") && !newSongPin.equals("")) {

                            // The same old and new code is rejected before any substitution.
                            if (oldSongPin.equals(newSongPin)) {
                                Toast.makeText(G.appContext, G.appResources.getString(R.string.same_code), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The old code is substituted first, then the new one. For example,
                            // "*3*old song code*new song code#" with 111 and 222 becomes
                            // "*3*111*222#".
                            ussdCode = servicesValues.replace("old song code", oldSongPin).replace("new song code", newSongPin);

                        } else {
                            Toast.makeText(G.appContext, fillAllBlanks, Toast.LENGTH_LONG).show();

                            return;
                        }

                        break;

                    // Checks run in a fixed order: both numbers present, each 11 characters long,
                    // each passing validateCellphone, and finally the two being different.
                    case "changeNumber":

                        if (!oldNumber.equals("") && !newNumber.equals("")) {

                            if (oldNumber.length() < 11 || newNumber.length() < 11) {
                                Toast.makeText(G.appContext, G.appResources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (!G.validateCellphone(oldNumber, operatorName.toUpperCase(), true)) {
                                return;
                            }

                            if (!G.validateCellphone(newNumber, operatorName.toUpperCase(), true)) {
                                return;
                            }

                            if (oldNumber.equals(newNumber)) {
                                Toast.makeText(G.appContext, G.appResources.getString(R.string.same_cellphone), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // For example, "*4*old numbers*new numbers#" with two valid numbers A
                            // and B becomes "*4*A*B#".
                            ussdCode = servicesValues.replace("old numbers", oldNumber).replace("new numbers", newNumber);

                        } else {
                            Toast.makeText(G.appContext, fillAllBlanks, Toast.LENGTH_LONG).show();

                            return;
                        }

                        break;

                    // All three values are required. Only the target number gets the length and
                    // operator checks.
                    case "transportCharge":

                        if (!chargePin.equals("") && !intendedNumber.equals("") && !amountRial.equals("")) {

                            if (intendedNumber.length() < 11) {
                                Toast.makeText(G.appContext, G.appResources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (!G.validateCellphone(intendedNumber, operatorName.toUpperCase(), true)) {
                                return;
                            }

                            // "pins" is replaced first, then "destination numbers", then "amount".
                            // With pin 99, number 09120000000 and amount "1,000", the template
                            // "*2*pins*destination numbers*amount#" becomes
                            // "*2*99*09120000000*1000#".
                            ussdCode = servicesValues.replace("pins", chargePin).replace("destination numbers", intendedNumber).replace("amount", String.valueOf(G.toDigitsLong(amountRial)));

                        } else {
                            Toast.makeText(G.appContext, fillAllBlanks, Toast.LENGTH_LONG).show();

                            return;
                        }

                        break;
                }


                // ussdCode is only set by a matching case above; it is empty when no case matched.
                if (!ussdCode.equals("")) {

                    // Check permission
                    if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        // Uses call_permission_description, a different message from the one shown
                        // for direct service rows.
                        final DialogBuilder builder = new DialogBuilder(G.currentActivity, G.appContext).setDialogType("simpleDialog").setTitle(G.appResources.getString(R.string.attention));
                        builder.setCancelable(false);
                        builder.setMessage("", G.appResources.getString(R.string.call_permission_description));

                        @SuppressLint("InflateParams") final LinearLayout callView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
                        final Button btnUnderstand = callView.findViewById(R.id.btnUnderstand);
                        builder.setFooterLayout(callView);
                        final Dialog callDialog = builder.show();


                        // Copies the code now, because a later showInputDialog clears the ussdCode
                        // field before this button might be pressed.
                        final String _ussdCode = ussdCode;

                        btnUnderstand.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Closes both the input dialog and the explanation before handing
                                // over.
                                dialog.dismiss();

                                callDialog.dismiss();

                                Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                intent.putExtra("service", "operatorsServices");
                                intent.putExtra("operator", _ussdCode);
                                startActivity(intent);
                            }
                        });

                        // Skips dialing here, since the code is passed to
                        // PermissionsResultActivity instead.
                        return;
                    }

                    // Same '#' encoding as the direct dial paths.
                    final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode.replace("#", Uri.encode("#"))));
                    startActivity(intent);

                    // The input dialog closes only after the call intent has been started.
                    dialog.dismiss();
                }
            }
        });

        // Closing discards nothing. The stored values stay until the next showInputDialog clears
        // them.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Chooses the labels and pending action from the placeholder words in the template. The first
     * match wins, so the order of the checks matters.
     */
    private void configureInputFields(String servicesValues) {

        // Checked before "first song code"; a change template holds both "new song code" and "old
        // song code".
        if (servicesValues.contains("new song code")) {

            fieldLabels = new String[]{G.appResources.getString(R.string.new_song_pin), G.appResources.getString(R.string.old_song_pin)};

            pendingAction = "changeWaitingSong";
        } else if (servicesValues.contains("first song code")) {

            fieldLabels = new String[]{G.appResources.getString(R.string.song_pin)};

            pendingAction = "insertWaitingSong";
        } else if (servicesValues.contains("amount")) {

            // "amount" is checked before "old numbers", "number" and "pin". A transport template
            // such as "*2*pins*destination numbers*amount#" contains all of those words, so this
            // order keeps it out of the insertNumber and insertPin actions.
            fieldLabels = new String[]{G.appResources.getString(R.string.charge_pin_regex), G.appResources.getString(R.string.amount_rial), G.appResources.getString(R.string.intended_number)};

            pendingAction = "transportCharge";
        } else if (servicesValues.contains("old numbers")) {

            // Must come before the plain "number" test, because "old numbers" contains "number".
            fieldLabels = new String[]{G.appResources.getString(R.string.old_number), G.appResources.getString(R.string.new_number)};

            pendingAction = "changeNumber";
        } else if (servicesValues.contains("number")) {

            fieldLabels = new String[]{G.appResources.getString(R.string.intended_number)};

            pendingAction = "insertNumber";
        } else if (servicesValues.contains("pin")) {

            // Reached only when no earlier word matched. For example, "*1*pin#" gives a single pin
            // field.
            fieldLabels = new String[]{G.appResources.getString(R.string.charge_pin_regex)};

            pendingAction = "insertPin";
        }
    }
}
