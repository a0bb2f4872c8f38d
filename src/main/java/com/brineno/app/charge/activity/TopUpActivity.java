/*
 * Builds a mobile top-up form: it loads per-operator amount lists from a bundled JSON asset and
 * saved initialize data, picks a starting operator, and wires listeners on the phone field, amount
 * field, seek bar, checkboxes and operator spinner. Every listener writes into the shared
 * chargeParams, which onCreate finally hands to a PaymentFormView. applyOperator and
 * applyOperatorAtCursor redraw the form and chargeParams for one operator from the per-operator
 * index fields, so the amount arrays and views must be ready before the first of these calls. A
 * picked contact comes back through onActivityResult into the phone field.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSeekBar;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;
import widget.PaymentFormView;
import util.ErrorLogger;

public class TopUpActivity extends PurchaseResultActivity implements View.OnClickListener {

	// <editor-fold defaultstate="collapsed" desc="Fields">

	// view objects
	private EditText phoneEdit, amountEdit;
	private TextView seekBarToolTip, amazingChargeText;
	private ChrSeekBar amountSeekBar;
	private ImageView operatorImage;

	private LinearLayout chargeDetailsLayout, amazingChargeLayout;
	private CheckBox tarabordCheck, amazingChargeCheck;
	private ChrSpinner operatorSpinner;
	private Bundle extras;
	/**
	 * Raised by one on each granted permission and used as the contact picker's request code;
	 * onActivityResult does not compare it.
	 */
	private int contactRequestCode = 0;

	// simple objects
	private String[] mciAmounts, mtnAmounts, rtlAmounts;
	/**
	 * selectedOperator can differ from operator: the amazing-charge listener sets it to operator
	 * plus "!", and applyOperator may set it to "WiMax".
	 */
	private String operator, phone, email, tarabord = "", activityName = "", selectedOperator = "MCI";
	/**
	 * Last seek bar position per operator, so switching operators restores each one's own amount
	 * instead of sharing a single position.
	 */
	private int operatorButtonRes, mciIndex = 0, mtnIndex = 0, rtlIndex = 0;
	/**
	 * Set on each key-down in the phone field and cleared when the text grows; while true, the
	 * phone watcher skips operator detection.
	 */
	private boolean deleteKeyPressed = false;

	// <editor-fold defaultstate="collapsed" desc="Complex Fields">

	// contentValues objects
	private ContentValues chargeParams;
	/**
	 * Set from whether the operator's JSON has an "amountRange" key; applyOperator uses them to
	 * enable or disable free typing in the amount field.
	 */
	private boolean mciHasRange = false, mtnHasRange = false, rtlHasRange = false;
	/**
	 * False while tarabord is checked, so the phone watcher stops switching operator by prefix; it
	 * is also sent in chargeParams.
	 */
	private boolean shouldCheckValidation = true;
	// </editor-fold>
	// </editor-fold>

	{
		// The instance initializer runs before onCreate, so every listener and applyOperator call
		// can write into chargeParams without a null check.
		chargeParams = new ContentValues();
	}

	// <editor-fold defaultstate="collapsed" desc="applying charge page operator (MCI, MTN, RTL)">
	/**
	 * @param operator
	 *            operator code (MCI, MTN or RTL)
	 */
	private void applyOperator(String operator) {

		// setChecked does not fire the amazing-charge click listener, so the "!" suffix is cleared
		// by assigning selectedOperator directly below.
		amazingChargeCheck.setChecked(false);
		String cellphone = phoneEdit.getText().toString(), amount = "";

		// An empty phone field falls back to the stored user phone, or to the last number kept by
		// applyOperatorAtCursor.
		if (cellphone.equals(""))
			cellphone = phone;

		this.operator = operator;
		selectedOperator = operator;
		operatorButtonRes = 0;
		// visibility starts as View.VISIBLE, so RTL, which never sets it, shows
		// the amazing-charge row. MCI hides it.
		int visibility = View.VISIBLE, maxRange = 0, progress = 0;
		// onCreate calls this before it puts email into chargeParams, so a missing stored email is
		// sent as an empty string.
		if (email == null)
			email = "";

		switch (operator) {
			case "MCI":
				operatorButtonRes = R.drawable.button_mci;
				// Seek bar progress runs 0..max inclusive, so max is the last index: 5 MCI amounts
				// give max 4 and positions 0 to 4.
				maxRange = mciAmounts.length - 1;
				progress = mciIndex;
				amount = mciAmounts[mciIndex];
				amountEdit.setEnabled(mciHasRange);
				visibility = View.GONE;
				break;
			case "MTN":
				// In WiMax mode a number starting 090, 091, 092 or 093 is replaced by the bare
				// prefix "094", and selectedOperator becomes "WiMax".
				if (extras != null) {
					if (activityName.equals("WiMax")) {
						if (cellphone.startsWith("093") || cellphone.startsWith("090") || cellphone.startsWith("091") || cellphone.startsWith("092"))
							cellphone = "094";
						selectedOperator = "WiMax";
					}
				}

				operatorButtonRes = R.drawable.button_mtn;
				maxRange = mtnAmounts.length - 1;
				progress = mtnIndex;
				amazingChargeText.setText(R.string.irancell_amazing_charge);
				amount = mtnAmounts[mtnIndex];
				// The amazing-charge row stays visible unless the activity was opened with extras
				// whose activityName contains "WiMax".
				visibility = (extras == null || !activityName.contains("WiMax")) ? View.VISIBLE : View.GONE;
				amountEdit.setEnabled(mtnHasRange);
				break;
			case "RTL":
				operatorButtonRes = R.drawable.button_rtl;
				maxRange = rtlAmounts.length - 1;
				amazingChargeText.setText(R.string.rightel_amazing_charge);
				progress = rtlIndex;
				amount = rtlAmounts[rtlIndex];
				amountEdit.setEnabled(rtlHasRange);
				break;
			// An unknown operator code leaves max and progress at 0, no background resource and
			// the literal amount "null".
			default:
				amount = "null";
				break;
		}

		// Once onCreate has attached the phone watcher this setText runs it; the watcher
		// re-detects the operator only while shouldCheckValidation is true, so a spinner choice
		// made under tarabord is kept.
		phoneEdit.setText(cellphone);
		phoneEdit.setSelection(cellphone.length());
		// The new max is set first, so the operator's saved index is not clamped to the old max.
		amountSeekBar.setMax(maxRange);
		// this.operator is already updated, so if the progress listener fires it reads the new
		// operator's amount array and stores the position in that operator's index.
		amountSeekBar.setProgress(progress);
		amountEdit.setText(amount);
		// The tooltip shows the formatted amount while amountEdit gets the raw one; the amount
		// watcher reformats the field and rewrites price.
		seekBarToolTip.setText(G.formatNumber(amount));

		amazingChargeLayout.setVisibility(visibility);
		chargeDetailsLayout.setBackgroundResource(operatorButtonRes);

		// The operator image is found by resource name, e.g. "MTN" becomes drawable "mtn";
		// getIdentifier returns 0 when no such drawable exists.
		int resId = getResources().getIdentifier(operator.toLowerCase(), "drawable", getPackageName());
		operatorImage.setImageResource(resId);

		chargeParams.put("cellphone", cellphone);
		chargeParams.put("operator", this.operator);
		chargeParams.put("price", G.toDigitsLong(amount));
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="applying charge page operator (MCI, MTN, RTL) at cursor position">
	/**
	 * @param operator
	 *            operator code (MCI, MTN or RTL)
	 * @param cursorStart
	 *            cursor position to restore in the phone field
	 */
	private void applyOperatorAtCursor(String operator, int cursorStart) {
		amazingChargeCheck.setChecked(false);
		// Unlike applyOperator, the field text is copied into phone, so a later applyOperator on
		// an empty field falls back to the last typed number, not the stored one.
		phone = phoneEdit.getText().toString();
		this.operator = operator;
		selectedOperator = operator;
		operatorButtonRes = 0;
		int visibility = View.VISIBLE, maxRange = 0, progress = 0;
		// There is no WiMax handling or image update here; the phone watcher sets the operator
		// image itself after calling this.
		String amount = null;

		switch (operator) {
			case "MCI":
				operatorButtonRes = R.drawable.button_mci;
				maxRange = mciAmounts.length - 1;
				progress = mciIndex;
				amount = mciAmounts[mciIndex];
				amountEdit.setEnabled(mciHasRange);
				visibility = View.GONE;
				break;
			case "MTN":
				operatorButtonRes = R.drawable.button_mtn;
				maxRange = mtnAmounts.length - 1;
				progress = mtnIndex;
				amazingChargeText.setText(R.string.irancell_amazing_charge);
				amount = mtnAmounts[mtnIndex];
				visibility = (extras == null || !activityName.contains("WiMax")) ? View.VISIBLE : View.GONE;
				amountEdit.setEnabled(mtnHasRange);
				break;
			case "RTL":
				operatorButtonRes = R.drawable.button_rtl;
				maxRange = rtlAmounts.length - 1;
				amazingChargeText.setText(R.string.rightel_amazing_charge);
				progress = rtlIndex;
				amount = rtlAmounts[rtlIndex];
				amountEdit.setEnabled(rtlHasRange);
				break;
			default:
				amount = "null";
				break;
		}

		// The calling watcher has removed itself, so this setText does not recurse; the cursor
		// goes back to the position the watcher read before the call.
		phoneEdit.setText(phone);
		phoneEdit.setSelection(cursorStart);
		amountSeekBar.setMax(maxRange);
		amountSeekBar.setProgress(progress);
		amountEdit.setText(amount);
		seekBarToolTip.setText(amount);

		amazingChargeLayout.setVisibility(visibility);
		chargeDetailsLayout.setBackgroundResource(operatorButtonRes);
		chargeParams.put("price", G.toDigitsLong(amount));
		chargeParams.put("cellphone", phone);
		chargeParams.put("operator", this.operator);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="detecting charge page operator (MCI, MTN, RTL) method">
	private String detectOperator(String phoneNumber) {

		// check if user has entered number so far or not
		if (phoneNumber.length() < 3)
			return operator;

		// check number and find its operator
		if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090") || phoneNumber.startsWith("094"))
			// {93, 90 & 94} phone, that is MTN
			return "MTN";
		else if (phoneNumber.startsWith("092"))
			// {92} phone, that is RTL
			return "RTL";
		else
			// any other phone, that is MCI
			return "MCI";
	}
	// </editor-fold>

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK result is handed to G.readContacts with the phone field, whatever the
		// request code; failures are logged and the screen stays as it was.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			try {
				G.readContacts(this, data, phoneEdit);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log("", "get contact list exception top up activity: ", e, G.logEnabled);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The session-expired flag is cleared on every back press before the activity finishes.
		super.onBackPressed();
		G.sessionExpired = false;
		this.finish();
	}

	@Override
	public void onClick(View view) {
		// Every click routed here vibrates for 30 ms before the view id is checked.
		Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(30L);
		// The logo acts like back: the same flag reset and finish, without super.onBackPressed.
		if (view.getId() == R.id.actionbarLogo) {
			G.sessionExpired = false;
			this.finish();
		}
		if (view.getId() == R.id.imgInformation)
			showSimDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);
		setupActionBar();
		this.finishPreviousActivity();
		SharedPreferences sp = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		boolean disable = sp.getBoolean("disable", false);
		// A disabled flag only shows the exit dialog; the rest of the setup still runs.
		if (disable) {
			showExitDialog(sp.getString("error_message", ""));
		}

		SharedPreferences prefInitializeData = G.appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
		String initializeData = prefInitializeData.getString("data", "");

		String data = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
		JSONObject jsonObject;
		// The bundled asset JSON is read first, then the saved initialize data when there is any:
		// each non-empty saved list replaces the bundled one, and a list the saved data lacks or
		// leaves empty stays bundled.
		for (String json : new String[] {data, initializeData.equals("") ? data : initializeData}) try {
			// A JSONException ends only the current pass: if the saved data lacks "RTL", MCI and
			// MTN are already taken from it while RTL keeps the bundled list. The hasRange flags
			// follow the saved data even when its list is empty.
			jsonObject = new JSONObject(json);

			JSONObject operatorsChargeRange = jsonObject.getJSONObject("operatorsChargeRange");
			JSONObject topUpCharge = operatorsChargeRange.getJSONObject("topUp");

			JSONObject JSONObjectOfMCI = topUpCharge.getJSONObject("MCI");
			JSONArray jsonArrayOfMCIAmountList = JSONObjectOfMCI.getJSONArray("amountList");
			// A present amountRange key allows free typing in the amount field. The amount arrays
			// are assigned only for non-empty lists.
			mciHasRange = JSONObjectOfMCI.has("amountRange");
			if (jsonArrayOfMCIAmountList.length() > 0)
				mciAmounts = ActivityHelper.toStringArray(jsonArrayOfMCIAmountList);

			JSONObject JSONObjectOfMTN = topUpCharge.getJSONObject("MTN");
			JSONArray jsonArrayOfMTNAmountList = JSONObjectOfMTN.getJSONArray("amountList");
			mtnHasRange = JSONObjectOfMTN.has("amountRange");
			if (jsonArrayOfMTNAmountList.length() > 0)
				mtnAmounts = ActivityHelper.toStringArray(jsonArrayOfMTNAmountList);

			JSONObject JSONObjectOfMRTL = topUpCharge.getJSONObject("RTL");
			JSONArray jsonArrayOfRTLAmountList = JSONObjectOfMRTL.getJSONArray("amountList");
			rtlHasRange = JSONObjectOfMRTL.has("amountRange");
			if (jsonArrayOfRTLAmountList.length() > 0)
				rtlAmounts = ActivityHelper.toStringArray(jsonArrayOfRTLAmountList);

		} catch (JSONException e) {
			e.printStackTrace();
			ErrorLogger.log("", "operators charge range exception: ", e, G.logEnabled);
		}

		// logoText, drawerIcon, backIcon and logoLayout are inherited from the parent activity.
		logoText.setText(G.appResources.getString(R.string.charge_topup));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);

		logoLayout.setOnClickListener(this);

		ScrollView scrollContainer = findViewById(R.id.scrollView);
		TextView tarabordText = findViewById(R.id.txtTarabord);
		seekBarToolTip = findViewById(R.id.SeekBarToolTip);
		amazingChargeText = findViewById(R.id.txtAmazingCharge);
		amountSeekBar = findViewById(R.id.SeekBar);
		tarabordCheck = findViewById(R.id.chkTarabord);
		amazingChargeCheck = findViewById(R.id.AmazingCharge);
		phoneEdit = findViewById(R.id.editPhone);
		amountEdit = findViewById(R.id.editAmount);
		LinearLayout mainLayout = findViewById(R.id.layoutMain);
		amazingChargeLayout = findViewById(R.id.layoutAmazingCharge);
		chargeDetailsLayout = findViewById(R.id.layoutChargeDetails);
		ImageView infoImage = findViewById(R.id.imgInformation);
		operatorImage = findViewById(R.id.imgOperator);
		operatorSpinner = findViewById(R.id.chrOperatorSpinner);

		scrollContainer.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		infoImage.setOnClickListener(this);

		phone = G.userInfoPrefs.getString("phone", null);
		email = G.userInfoPrefs.getString("email", null);

		// The starting operator comes from the stored phone's prefix: 093, 090 or 094 give MTN,
		// 092 gives RTL, anything else MCI, e.g. "0921..." gives RTL.
		operator = "MCI";

		operatorImage.setImageResource(R.drawable.mci);

		if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("094")) {
			operator = "MTN";
			operatorImage.setImageResource(R.drawable.mtn);
		}

		if (phone.startsWith("092")) {
			operator = "RTL";
			operatorImage.setImageResource(R.drawable.rtl);
		}

		// With extras, any non-null "shouldSaving" string hands the intent to
		// ActivityHelper.handleIntent, and activityName "WiMax" hides the spinner, tarabord and
		// amazing-charge rows and forces MTN.
		extras = this.getIntent().getExtras();
		boolean shouldSaving = false;
		if (extras != null) {
			shouldSaving = !(extras.getString("shouldSaving") == null);

			activityName = extras.getString("activityName");
			if (activityName.equals("WiMax")) {
				operatorSpinner.setVisibility(View.GONE);
				tarabordCheck.setVisibility(View.GONE);
				tarabordText.setVisibility(View.GONE);
				amazingChargeLayout.setVisibility(View.GONE);
				logoText.setText("خرید شارژ وایمکس");
				operator = "MTN";
			}
		}

		if (shouldSaving)
			ActivityHelper.handleIntent(G.appContext, this, getIntent());

		// A saved tarabord operator replaces the prefix-based one except in WiMax mode, checks the
		// box and preselects the spinner by key index, e.g. "RTL" gives position 2.
		String tarabordOperator = G.userInfoPrefs.getString("tarabord_operator", "");

		ArrayList<String> spinnerValues = new ArrayList<>();
		spinnerValues.add(getResources().getString(R.string.mci));
		spinnerValues.add(getResources().getString(R.string.mtn));
		spinnerValues.add(getResources().getString(R.string.rtl));

		// Keys match the display names by index; the spinner passes the key, not the name, to its
		// listener.
		ArrayList<String> spinnerKeys = new ArrayList<>();
		spinnerKeys.add("MCI");
		spinnerKeys.add("MTN");
		spinnerKeys.add("RTL");

		operatorSpinner.setChrData(spinnerValues);
		operatorSpinner.setChrValue(spinnerKeys);

		if (tarabordOperator != null && !tarabordOperator.equals("")) {
			if (!activityName.equals("WiMax"))
				operator = tarabordOperator;
			tarabordCheck.setChecked(true);
			operatorSpinner.setSelection(spinnerKeys.indexOf(tarabordOperator));
		}

		// refresh comes after data, keys and selection are set, so the spinner shows the
		// preselected entry.
		operatorSpinner.refresh();

		operatorSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
			@Override
			public void onChrItemClick(String title, String value, int position, int id) {
				applyOperator(value);
			}
		});

		// The start state repeats the tarabord click listener's branches so the screen opens
		// consistent with the checkbox.
		if (tarabordCheck.isChecked()) {
			operatorSpinner.setVisibility(View.VISIBLE);
			shouldCheckValidation = false;
			tarabord = "true";
		} else {
			operatorSpinner.setVisibility(View.INVISIBLE);
			shouldCheckValidation = true;
			tarabord = "";
		}

		// WiMax hides the spinner even when a saved tarabord operator checked the box above.
		if (activityName.equals("WiMax"))
			operatorSpinner.setVisibility(View.GONE);

		View.OnClickListener tarabordClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String operatorSelectedItemValue = "";

				// A click on the label text toggles the checkbox by hand; a click on the CheckBox
				// itself has already toggled it. The exact class is compared, not instanceof.
				if (v.getClass() == ChrTextView.class) {
					tarabordCheck.setChecked(!tarabordCheck.isChecked());
				}

				// Checked takes the spinner's current key; unchecked asks detectOperator about the
				// typed number, e.g. "0935..." gives MTN, and fewer than 3 digits keep the current
				// operator.
				if (tarabordCheck.isChecked()) {
					operatorSpinner.setVisibility(View.VISIBLE);
					shouldCheckValidation = false;
					tarabord = "true";
					operatorSelectedItemValue = operatorSpinner.getSelectedItemValue();
				} else {
					operatorSpinner.setVisibility(View.INVISIBLE);
					shouldCheckValidation = true;
					tarabord = "";
					operatorSelectedItemValue = detectOperator(phoneEdit.getText().toString());
				}
				applyOperator(operatorSelectedItemValue);

				// Written after applyOperator so these two keys reflect the new checkbox state.
				chargeParams.put("shouldCheckValidation", shouldCheckValidation);
				chargeParams.put("isTarabord", tarabord);

			}
		};

		tarabordCheck.setOnClickListener(tarabordClickListener);
		tarabordText.setOnClickListener(tarabordClickListener);

		// <editor-fold defaultstate="collapsed" desc="AmazingCharge Listener">
		View.OnClickListener amazingClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getClass() == ChrTextView.class) {
					amazingChargeCheck.setChecked(!amazingChargeCheck.isChecked());
				}

				// The amazing flag is sent as a suffix on the operator code, e.g. "MTN" becomes
				// "MTN!"; applyOperator later clears the box and writes the plain code.
				if (amazingChargeCheck.isChecked())
					selectedOperator = operator + "!";
				else {
					selectedOperator = operator;

				}

				chargeParams.put("operator", selectedOperator);

			}
		};

		amazingChargeCheck.setOnClickListener(amazingClickListener);
		amazingChargeText.setOnClickListener(amazingClickListener);
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="SeekBar Listener">
		amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String stringAmount = "";
				// The position is stored in the current operator's index, so switching away and
				// back restores that operator's amount.
				switch (operator) {
					case "MCI":
						mciIndex = progress;
						stringAmount = mciAmounts[mciIndex];
						break;
					case "MTN":
						mtnIndex = progress;
						stringAmount = mtnAmounts[mtnIndex];
						break;
					case "RTL":
						rtlIndex = progress;
						stringAmount = rtlAmounts[rtlIndex];
						break;
					default:
						stringAmount = "null";
						break;
				}
				// The tooltip is moved to the thumb's left bound so it follows the slider.
				int left = amountSeekBar.getSeekBarThumb().getBounds().left;
				seekBarToolTip.setX(left);
				seekBarToolTip.setText(G.formatNumber(stringAmount));
				// This setText runs the amount watcher, which reformats the field and writes price
				// again.
				amountEdit.setText(stringAmount);
				chargeParams.put("price", G.toDigitsLong(stringAmount));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// </editor-fold>

		amountEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The cursor is read and the watcher removed before any setText, so reformatting
				// does not re-enter this method; it is added back at the end.
				int selectionStart = amountEdit.getSelectionStart();
				amountEdit.removeTextChangedListener(this);
				String formatted = G.formatNumber(s.toString());

				// At exactly 4 characters a leading comma or zero is dropped, moving a cursor at 2
				// to 4 back one; without a comma the text is formatted and the cursor moves
				// forward one unless it was at 1; with a comma the cursor moves back one.
				if (s.toString().length() == 4) {
					if (s.toString().startsWith(",") || s.toString().startsWith("0")) {
						amountEdit.setText(s.toString().substring(1));

						if (selectionStart == 2 || selectionStart == 3 || selectionStart == 4) {
							amountEdit.setSelection(selectionStart - 1);
						} else {
							amountEdit.setSelection(selectionStart);
						}
					} else {
						if (!s.toString().contains(",")) {
							if (selectionStart == 1) {
								amountEdit.setText(formatted);
								amountEdit.setSelection(selectionStart);
							} else {
								amountEdit.setText(formatted);
								amountEdit.setSelection(selectionStart + 1);
							}
						} else {
							amountEdit.setText(formatted);
							amountEdit.setSelection(selectionStart - 1);

						}
					}
				} else if (s.toString().length() > 4) {
					amountEdit.setText(formatted);
					amountEdit.setSelection(selectionStart);
				}

				// Price is always re-read from the field after any reformatting.
				chargeParams.put("price", G.toDigitsLong(amountEdit.getText().toString()));
				amountEdit.addTextChangedListener(this);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Called after the seek bar and amount listeners exist, so the first amount fills the
		// field and price; the phone watcher is not yet attached.
		applyOperator(operator);

		phoneEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down updates the flag; returning false lets the EditText still handle
				// the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					deleteKeyPressed = keyCode == KeyEvent.KEYCODE_DEL;
				}
				return false;
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// A change that adds characters clears the delete flag, so typing after a deletion
				// resumes detection.
				if (count > before)
					deleteKeyPressed = false;

				// Prefix detection runs only while not deleting, outside WiMax mode and with
				// tarabord off; the watcher removes itself because applyOperatorAtCursor calls
				// setText.
				if (!deleteKeyPressed && !activityName.equals("WiMax") && shouldCheckValidation) {

					phoneEdit.removeTextChangedListener(this);

					// 091 or 099 give MCI, 093, 090 or 094 MTN, 092 RTL; other prefixes keep the
					// current operator.
					if (s.toString().startsWith("091") || s.toString().startsWith("099")) {

						applyOperatorAtCursor("MCI", phoneEdit.getSelectionStart());
						operatorImage.setImageResource(R.drawable.mci);
					}

					if (s.toString().startsWith("093") || s.toString().startsWith("090") || s.toString().startsWith("094")) {
						applyOperatorAtCursor("MTN", phoneEdit.getSelectionStart());
						operatorImage.setImageResource(R.drawable.mtn);

					}

					if (s.toString().startsWith("092")) {
						applyOperatorAtCursor("RTL", phoneEdit.getSelectionStart());
						operatorImage.setImageResource(R.drawable.rtl);
					}

					phoneEdit.addTextChangedListener(this);
				}
				// The cellphone key is updated on every change, including while deleting, in WiMax
				// mode or under tarabord.
				chargeParams.put("cellphone", phoneEdit.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.loadFromContacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickContact(TopUpActivity.this);
			}
		});

		// This initial snapshot is later overwritten by the listeners for cellphone, price,
		// operator, isTarabord and shouldCheckValidation; activityName, operatingCellphone and
		// email are written only here.
		chargeParams.put("operator", operator);
		chargeParams.put("activityName", activityName);
		chargeParams.put("cellphone", phoneEdit.getText().toString());
		chargeParams.put("price", G.toDigitsLong(amountEdit.getText().toString()));
		chargeParams.put("operatingCellphone", phone);
		chargeParams.put("email", email);
		chargeParams.put("isTarabord", tarabord);
		chargeParams.put("shouldCheckValidation", shouldCheckValidation);

		PaymentFormView paymentFormView = new PaymentFormView(this);
		// The payment form gets chargeParams at setup, and its "topup" view is placed inside the
		// charge details box.
		paymentFormView.setup(this, getString(R.string.buy_charge), "topup", chargeParams);
		mainLayout.addView(paymentFormView);

		chargeDetailsLayout.addView(paymentFormView.createView("topup"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// the result array is empty when the request was interrupted
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
			try {
				// Each grant bumps the request code before opening the contact picker; the result
				// comes back through onActivityResult.
				contactRequestCode++;
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), contactRequestCode);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(getString(R.string.unknown_error));
				ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
				ACRA.getErrorReporter().handleSilentException(e);
			}

		} else {
			Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
		}
	}

}
