/*
 * Serves as the Android Application subclass and as a static toolkit shared by the rest of the
 * app. onCreate fills the static context, resources, fonts and preferences, opens the SQLite
 * database below Android Q, and starts up to two background requests: one caches the server's
 * initialize data under the "data" key of share_preferences, and one fetches the car fine update
 * date. The package price, USSD info and USSD prefix lookups read that cached data, or a bundled
 * asset when nothing is stored yet. Activity logging runs verifyGuest into saveUserActivity, which
 * hands batches of ten to sendUserActivities to post one after another.
 */
package com.brineno.app.charge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brineno.app.charge.activity.SupportOnlineActivity;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.acra.annotation.ReportsCrashes;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestCallback;
import network.RequestBuilder;

import util.ErrorLogger;
import util.WeekdayHelper;

/**
 * ACRA reads this annotation when ACRA.init runs in onCreate and posts crash reports to the given
 * form URI.
 */
@ReportsCrashes(
    formUri = "http://crash-reports.example/crashes/report",
    formKey = ""
)
public class G extends Application {

	/**
	 * Passed as the last argument to every ErrorLogger call in this class.
	 */
	public static boolean        logEnabled    = false;
	public static boolean        supportRedirect = false, enableSmsFlag = true, firstRunFlag = true, pendingEnterReport = true, appInBackground = false, startupCheckDone = false, pendingMoviePurchase = false, pendingProductsRefresh = false;
	public static String         appName,
								 appUrl,
								 aboutUsText;
	/**
	 * Set in onCreate and set again by initDatabaseFolder. Most static helpers here read it, so
	 * they need onCreate to have run first.
	 */
	public static Context        appContext;
	public static Activity       previousActivity;
	/**
	 * The toasts, dialogs, share intents and screenshot files in this class all use this activity,
	 * so it must be set before any of those helpers is called.
	 */
	public static Activity       currentActivity;
	public static Resources      appResources;
	@SuppressWarnings("CanBeFinal")
	public static JSONArray      products;
	public static boolean        sessionExpired = false;
	public static boolean        retryEnabled;
	public static Typeface       mitraFont, boldFont;
	public static Drawable       actionColorDrawable;
	public static LayoutInflater layoutInflater;
	/**
	 * sharePrefs is reassigned to the "share_preferences" file by each method that reads the
	 * cached initialize data.
	 */
	public static SharedPreferences userInfoPrefs, sharePrefs;
	/**
	 * Set only below Android Q, as the internal files directory followed by a slash.
	 */
	public static String         storagePath;
	public static String         defaultFcmToken = "";
	public static String         savedBillId;
	/**
	 * Stays null on Android Q and above, or when the storage permission is not granted, so any
	 * code that uses it must check for null.
	 */
	public static SQLiteDatabase database;
	public static String         databaseFolder;
	/**
	 * latestVersion and minSupportedVersion come from the "updateData" object of the initialize
	 * response.
	 */
	public static int            latestVersion, minSupportedVersion, spareCounter;
	public static String         updateDownloadUrl    ="";
	public static Handler        mainHandler          = new Handler();
	public static Intent         startIntent          = null;

	/**
	 * purchaseSchemaPrefix is built in onCreate as the app's schema prefix followed by
	 * "://purchase/".
	 */
	public static String  purchaseSchemaPrefix = "", carFineLastUpdate = "", savedPaymentId;

	/** Parses the digits of a string as a long, dropping separators and any other characters */
	public static Long toDigitsLong(String input) {
		try {
			// Java's \d matches only ASCII 0-9, so Persian digits are stripped as well. For
			// example "12,500 ریال" gives 12500.
			return Long.parseLong(input.replaceAll("[^\\d]", ""));
		}
		catch (Exception e) {
			// An empty result, a null input or a value above Long.MAX_VALUE all throw and end
			// here, so the method returns 0 instead.
			e.printStackTrace();
			return 0L;
		}
	}

	/** a function to validate cell phone number */
	@SuppressWarnings("SameParameterValue")
	public static boolean validateCellphone(String input, String operator, boolean showMessage) {
		boolean isValid                = false;
		boolean rulesPassed            = false;
		String  message                = "";
		// Needs at least 11 characters. The operator patterns below then decide the exact form.
		if (input != null && !TextUtils.isEmpty(input) && input.length() >= 11) {
			rulesPassed = true;
		}
		else {
			message = appResources.getString(R.string.incorrect_cellphone);
		}

		// MCI accepts "091" plus 8 digits, or "0990" plus 7 digits. Both forms are 11 characters.
		if (operator.equals("MCI") && !input.matches("(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))")) {
			message = appResources.getString(R.string.incorrect_mci_cellphone);
			rulesPassed = false;
		}

		// MTN accepts "093", "090" or "094" followed by 8 digits.
		if (operator.equals("MTN") && !input.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
			message = appResources.getString(R.string.incorrect_mtn_cellphone);
			rulesPassed = false;
		}

		// RTL and WiMax are checked only by prefix, so any length of 11 or more passes for them.
		if(operator.equals("RTL") && !input.startsWith("092")){
			message =appResources.getString(R.string.incorrect_rtl_cellphone);
			rulesPassed =false;
		}

		if(operator.equals("WiMax") && !input.startsWith("094")){
			message =appResources.getString(R.string.incorrect_wimax_cellphone);
			rulesPassed =false;
		}

		// With an empty operator, a failed generic 11-digit match leaves isValid false. Otherwise
		// the earlier checks decide.
		if (operator.equals("") && !input.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
			// For example, "0935xxxxxxx" with an empty operator matches the generic pattern, so
			// isValid takes rulesPassed (true). "0955xxxxxxx" fails the pattern, and this message
			// is shown when showMessage is set.
			message = appResources.getString(R.string.incorrect_cellphone);
		}
		else {
			isValid = rulesPassed;
		}
		if (showMessage && !isValid) {
			Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
		}
		return isValid;
	}

	/**
	 * Returns the price of one internet package, or "" when it is not found. The part before the
	 * first "-" names the category. For example, "Daily - 1GB" looks in
	 * categorizedFormat[discountKey]["Daily"] for an entry whose name equals the whole string
	 * "Daily - 1GB".
	 */
	public static String getPackagePrice(String packageName, String discountKey) {
		JSONArray products;
		JSONObject allPackages;
		String price = "";
		String[] packageArr=packageName.split("-");
		try {
			sharePrefs = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
			// The cached initialize response written by initializeProducts takes priority. The
			// bundled asset is used only when nothing has been cached yet.
			String data = sharePrefs.getString("data", "");
			String defaultData = readAssetJson("assumptions/applicationInitializeDataNew.json");
			if (data.equals("")) allPackages = new JSONObject(defaultData);
			else allPackages = new JSONObject(data);
			products = allPackages.getJSONArray("products");
			JSONArray packageArray = null;
			for (int i = 0; i < products.length(); i++) {
				JSONObject singleProduct = products.getJSONObject(i);
				// A later "internetPackages" entry would overwrite packageArray, so the last match
				// wins.
				if (singleProduct.getString("key").equals("internetPackages")) {
					JSONObject singleValue = singleProduct.getJSONObject("values");
					JSONObject categorizedFormat = singleValue.getJSONObject("categorizedFormat");
					JSONObject packageList = categorizedFormat.getJSONObject(discountKey);
					if(packageList.has(packageArr[0].trim()))
						packageArray = packageList.getJSONArray(packageArr[0].trim());
				}
			}
			if (packageArray != null) {
				for (int i = 0; i < packageArray.length(); i++) {
					String title = packageArray.getJSONObject(i).getString("name");
					// If several entries share the name, the last matching price is kept.
					if(title.equals(packageName))
						price = packageArray.getJSONObject(i).getString("price");
					else if(title.equals(""))
						Toast.makeText(currentActivity, appResources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			ErrorLogger.log("", "read package amount from sms exception: ", e,logEnabled);
		}
		// A JSONException, for example a missing discountKey, is logged and leaves price as "".
		return price;
	}



	/**
	 * Works like getPackagePrice but returns "id;ussdCode". For example, id "12" and code "X" give
	 * "12;X". The separator is set only on a match, so a package that is not found returns "".
	 */
	public static String getPackageUssdInfo(String packageName, String operator) {
		JSONArray products;
		JSONObject allPackages;
		String packageId = "";
		String packageCode = "";
		String[] packageArr=packageName.split("-");
		String separator="";
		try {
			sharePrefs = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
			String data = sharePrefs.getString("data", "");
			String defaultData = readAssetJson("assumptions/applicationInitializeDataNew.json");
			if (data.equals("")) allPackages = new JSONObject(defaultData);
			else allPackages = new JSONObject(data);
			products = allPackages.getJSONArray("products");
			JSONArray packageArray = null;
			for (int i = 0; i < products.length(); i++) {
				JSONObject singleProduct = products.getJSONObject(i);
				if (singleProduct.getString("key").equals("internetPackages")) {
					JSONObject singleValue = singleProduct.getJSONObject("values");
					JSONObject categorizedFormat = singleValue.getJSONObject("categorizedFormat");
					JSONObject packageList = categorizedFormat.getJSONObject(operator);
					if(packageList.has(packageArr[0].trim()))
						packageArray = packageList.getJSONArray(packageArr[0].trim());
				}
			}
			if (packageArray != null) {
				for (int i = 0; i < packageArray.length(); i++) {
					String title = packageArray.getJSONObject(i).getString("name");
					if(title.equals(packageName)) {
						packageCode = packageArray.getJSONObject(i).getString("ussdCode");
						packageId = packageArray.getJSONObject(i).getString("id");
						separator=";";
					}else if(title.equals(""))
						Toast.makeText(currentActivity, appResources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			ErrorLogger.log("", "read package id from sms exception: ", e,logEnabled);
		}
		return packageId + separator + packageCode;
	}

	// Application startup
	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA is started before anything else so that crashes in the rest of startup are
		// reported.
		ACRA.init(this);
		// appContext and appResources must be assigned before the helpers below, because they read
		// these statics.
		appContext = getApplicationContext();
		getBaseContext();
		appResources = getResources();
		// Below Android Q the database folder is under internal files, which other apps cannot
		// read. On Q and above no database is opened here and database stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			storagePath = appContext.getFilesDir().toString() + "/";
			File db = new File(storagePath);
			db.getParentFile().mkdirs();
			databaseFolder = "databases";
			ErrorLogger.log("", "database path: " + storagePath, logEnabled);
			// Tables are created only when the storage permission is already granted. Otherwise
			// database stays null for this process.
			if (appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
				initDatabaseFolder(appContext);
				createTables();
			}
		}
		mitraFont      = Typeface.createFromAsset(appContext.getAssets(), "fonts/mitra.ttf");
		boldFont       = Typeface.createFromAsset(appContext.getAssets(), "fonts/IRANSansMobileBold.ttf");
		Typeface.createFromAsset(appContext.getAssets(), "fonts/IRANSansMobileLight.ttf");
		userInfoPrefs    = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		purchaseSchemaPrefix = getString(R.string.schemaPrefix) + "://purchase/";
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		SharedPreferences          userIdentifierPreference = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor                     = userIdentifierPreference.edit();
		// Every start clears "activeSection" in user_identifier_variable.
		editor.putString("activeSection", "");
		editor.apply();
		loadResourceStrings();
		// initializeProducts and fetchCarFineLastUpdate return at once, and their responses fill
		// the static fields later. Code that runs right after startup may still see the bundled
		// defaults or an empty carFineLastUpdate.
		initializeProducts();
		getVersionName();
		fetchCarFineLastUpdate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The database is null when it was never opened (Android Q and above, or no permission),
		// so the null check avoids closing it.
		if (database != null) {
			database.close();
		}
	}

	private void loadResourceStrings() {
		String numericId = getString(R.string.NumericId);
		padLeft(numericId, 6 - numericId.length());
		getString(R.string.WebserviceID);
		// These fields are read from string resources once per process, here in onCreate.
		appName         = getString(R.string.Name);
		aboutUsText      = getString(R.string.AboutUs);
		appUrl           = getString(R.string.Url);
		// Resources.getColor(int) is deprecated since API 23 but still returns the color.
		actionColorDrawable = new ColorDrawable(appResources.getColor(R.color.ActionColor));
	}

	/**
	 * Chooses the icon by prefix: 091/099, then 093/090, then 092. Any other prefix, 094 included,
	 * gets a placeholder icon that is then hidden. The view still keeps its space because it is
	 * INVISIBLE, not GONE.
	 */
	private static void setOperatorIcon(String cellPhone, ImageView operatorIcon) {
		if (cellPhone.startsWith("091") || cellPhone.startsWith("099")) {
			operatorIcon.setImageResource(R.drawable.mci_contact);
		}
		else if(cellPhone.startsWith("093") || cellPhone.startsWith("090")){
			operatorIcon.setImageResource(R.drawable.operator_mtn);
		}
		else if(cellPhone.startsWith("092")){
			operatorIcon.setImageResource(R.drawable.rtl_contact);
		}
		else {
			operatorIcon.setImageResource(R.drawable.operator_rtl);
			operatorIcon.setVisibility(View.INVISIBLE);
		}
	}

	public static void setUserInfoSaved(boolean value) {
		// Writes nothing if onCreate has not yet set userInfoPrefs.
		if (userInfoPrefs != null) {
			SharedPreferences.Editor userInfoEdit = userInfoPrefs.edit();
			userInfoEdit.putBoolean("isUserInfoSaved", value).apply();
		}
	}


	public static boolean isUserInfoSaved() {
		try {
			// If userInfoPrefs is still null, the exception is caught and false is returned.
			return userInfoPrefs.getBoolean("isUserInfoSaved", false);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds n leading zeros. For example, padLeft("42", 4) gives "000042". A zero or negative n
	 * returns the input unchanged.
	 */
	public static String padLeft(String stringToPad , int n) {
		for (int i = 0; i < n ; i++) {
			stringToPad = "0" + stringToPad;
		}
		return stringToPad;
	}

	private static void setCellphone(String number, EditText edt) {
		// For example, "+98 912 345 6789" becomes "+989123456789" and then "09123456789". replace
		// changes every "+98" in the string, not only the leading one.
		number = number.replaceAll("\\s", "");
		if(number.startsWith("+98"))
			number = number.replace("+98","0");
		edt.setText(number);
		// Puts the cursor after the last digit.
		edt.setSelection(number.length());
	}

	/** Hides the soft keyboard, using a fresh view when nothing has focus */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = activity.getCurrentFocus();
		if (currentFocus == null) {
			currentFocus = new View(activity);
		}
		inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
	}

	public static void shareReceipt() {
		// Reads the file that takeScreenshot writes. The authority must match a FileProvider
		// declared with packageName + ".fileprovider", or getUriForFile throws.
		File        imagePath = new File(currentActivity.getCacheDir(), "images");
		File        newFile   = new File(imagePath, "receipt.jpg");
		Uri         contentUri = FileProvider.getUriForFile(currentActivity, appContext.getPackageName() + ".fileprovider", newFile);
		if (contentUri != null) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
			// The MIME type comes from the provider, which takes it from the ".jpg" extension.
			shareIntent.setDataAndType(contentUri, currentActivity.getContentResolver().getType(contentUri));
			shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			currentActivity.startActivity(Intent.createChooser(shareIntent, "Choose an app"));
		}
	}

	public static void shareText(String subject, String body) {
		Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
		txtIntent.setType("text/plain");
		txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		currentActivity.startActivity(Intent.createChooser(txtIntent ,appResources.getString(R.string.shareApp)));
	}

	/**
	 * Captures the dialog's root view. When Index is 0 it writes a copy with the bottom cropped
	 * off. section 0 removes 36% of the height, and any other value removes a fifth. For a 1000 px
	 * tall capture that leaves 640 px or 800 px. Any other Index writes the full bitmap.
	 */
	public static void takeScreenshot(Dialog dialog, int Index,int section) {
		try {
			Environment.getExternalStorageDirectory().toString();
			View rootView          = dialog.getWindow().getDecorView().getRootView();
			rootView.setDrawingCacheEnabled(true);
			// The drawing cache is copied before caching is turned off, because turning it off can
			// recycle the cached bitmap.
			Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
			rootView.setDrawingCacheEnabled(false);
			int cuttedPixel;
			if(section == 0)
				cuttedPixel = (int) (bitmap.getHeight()*0.36);
			else
				cuttedPixel = bitmap.getHeight()/5;
			Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (bitmap.getHeight() - cuttedPixel));
			File dir = new File(currentActivity.getCacheDir(), "images");
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
			// Every call overwrites the same cache/images/receipt.jpg.
			FileOutputStream fout = new FileOutputStream(dir + "/" + "receipt" + ".jpg");
			if (Index == 0) {
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			}
			else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			}
			fout.flush();
			fout.close();
			shareReceipt();
		}
		catch (Throwable e) {
			e.printStackTrace();
			ErrorLogger.log("", "take screen shot exception: ", e,logEnabled);
		}
	}

	/**
	 * Returns hour:minute with no padding, so 09:05 gives "9:5". A weekday value above 6 picks
	 * GMT+3:30, and any other value picks GMT+4:30. A weekday string that is not a number throws
	 * NumberFormatException to the caller.
	 */
	public static String getCurrentTime() {
		Calendar c = null;
		WeekdayHelper weekdayHelper = new WeekdayHelper();
		if (Integer.parseInt(weekdayHelper.getWeekday()) > 6) {
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT+3:30"));
		}
		else {
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT+4:30"));
		}
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	public static String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		// The result is year/month/day without padding, so day 7 of month 3 gives "<year>/3/7".
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int month      = cal.get(Calendar.MONTH) + 1;
		return cal.get(Calendar.YEAR) + "/" + month + "/" + dayOfMonth;
	}

	/**
	 * این متود دریافت ترتیب اعمال کاربر و ارسال را در طول استفاده از اپلیکیشن انجام می دهد
	 * **/
	public static void saveUserActivity(String exitState, String toast) {
		// Appends one timestamped status to the "activities" JSON array in
		// user_identifier_variable, then splits the whole array into batches of ten and starts
		// sending them. Because every call appends first, the array always has at least one entry.
		try {

		    SharedPreferences userIdentifierPreference = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userIdentifierPreference.edit();
			String token = userIdentifierPreference.getString("token", "");
			String storedActivities = userIdentifierPreference.getString("activities", "");
			JSONArray allActivities, activityPack;
			// These two values are written on every call. The shown code does not read them.
			editor.putBoolean("user_activity_mode", true);
			editor.putInt("wait_time", 120000);
			// if activity list array is empty then make a new array and put new activity in it
			if (storedActivities.equals("")) allActivities = new JSONArray();
			// else store the previous content of array to that temporary array
			else allActivities = new JSONArray(storedActivities);
			int n = 1;
			// A user token takes priority. Without one, the guest token from verifyGuest is used,
			// which may also be "".
			if (token.equals("")) token = userIdentifierPreference.getString("guest_token", "") ;
			Date currentDate = Calendar.getInstance().getTime();
			// SimpleDateFormat uses the default locale here, so the digits may not be ASCII.
			// sendUserActivities converts Persian digits back before sending.
			String savingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
			// add the new activity to the array
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("time", savingTime);
			jsonObject.put("status", exitState);
			allActivities.put(jsonObject);
			// put temp array back to the main array
			editor.putString("activities", String.valueOf(allActivities));
			editor.apply();
			int actLength = allActivities.length();
			/*cut activities array into pieces with size 10*/
			ArrayList<JSONArray> batches = new ArrayList<>();
			// m counts the full batches already cut and n the next batch boundary. For 23 entries:
			// at c=9 it cuts 0..9, at c=19 it cuts 10..19, and at c=22 the tail rule cuts 20..22,
			// giving 3 batches. For exactly 20 entries the tail rule never fires (20 > 20 is
			// false), so there are 2 batches.
			for (int  m = 0, c = 0; c < actLength; c++){
				if((c + 1) == n * 10){
					activityPack = new JSONArray();
					int counter = m * 10;
					m = n;
					for (int k = counter; k < n * 10; k++)
						activityPack.put(allActivities.get(k));
					batches.add(activityPack);
					n++;
				}
			/* If all activities is less than maxBatchSize so its for a pack and its last time to sending*/
				if(actLength < n * 10 && actLength > m * 10 && c == actLength - 1) {
					activityPack  = new JSONArray();
					int counter = m * 10;
					for (int j = counter; j < actLength; j++) {
						activityPack.put(allActivities.get(j));
					}
					batches.add(activityPack);
					n++;
				}
			}
			ArrayList<JSONArray> listOfActivity = new ArrayList<>(batches);
			/*save batches to static variable batches  for next run */
			pendingActivityBatches = new ArrayList<>(listOfActivity);
			sendUserActivities(exitState, toast, 0, token, listOfActivity);
		}
		catch (JSONException e) {
			e.printStackTrace();
			ErrorLogger.log("", "update user activity json exception: ", e,logEnabled);
			if (exitState.equals("exit")) {
				// When the app is exiting, a JSON failure still ends the process, because no send
				// will run to do it.
				System.exit(0);
			}

		}
	}

	/**
	 * Written by saveUserActivity each time it builds batches.
	 */
	private static ArrayList<JSONArray> pendingActivityBatches;

	/**
	 * Skips the request only when there is no user token but a guest token is already stored. In
	 * every other case, including a logged-in user, it asks the server for a new guest token.
	 * Every path ends in saveUserActivity, so activities are logged even if verification fails.
	 */
	public static void verifyGuest(String exitState, String toast) {
		SharedPreferences userIdentifierPreference = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = userIdentifierPreference.edit();
		String token = userIdentifierPreference.getString("token", "");
		userIdentifierPreference.getString("fcm_token", "");
		// in case app already check for guest and got a token then save activities
		if (token.equals("") && !userIdentifierPreference.getString("guest_token", "").equals("")) {
			saveUserActivity(exitState, toast);
			return;
		}
		// make sure that guest token not exist then connect to server and get a new token
		HashMap<String, String> params = new HashMap<>();
		String                  url    = G.getProtocol() + "://app-api.example/api/verifyAsGuest";
		// put parameters to send to server
		params.put("fcmToken", userIdentifierPreference.getString("fcm_token", defaultFcmToken));
		params.put("webserviceId",appResources.getString(R.string.WebserviceID));
		params.put("deviceId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("osType", "Android");
		params.put("deviceManufacturer", Build.MANUFACTURER);
		params.put("deviceModel", Build.MODEL);
		params.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
		params.put("appVersion",G.getVersionName() );
		new RequestBuilder()
			.setContext(appContext)
			.setUrl(url)
			.setMethod(1)
			.setContentType((byte) 1)
			.setTimeout(40)
			.setParams(params)
			.execute(new RequestCallback() {
				@Override
				public void onSuccess(JSONObject response, String result) {
					// An empty result leaves the stored guest token untouched and goes straight to
					// saving activities.
					if (!result.equals("")) {
						try {
							JSONObject jsonObject             = new JSONObject(result);
							String     status               = jsonObject.has("status") ? jsonObject.getString("status") : "";
							if (status.equals("Success")) {
								String guestToken = jsonObject.getString("token");
								editor.putString("guest_token", guestToken);
								ErrorLogger.log("", "guest token received", logEnabled);
							}
							else {
								String errrMsg = jsonObject.getString("errorMessage");
								// A server error or malformed reply clears guest_token, so the
								// next verifyGuest call tries again.
								editor.putString("guest_token", "");
								ErrorLogger.log("", "guest entry error: " + errrMsg, logEnabled);
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
							editor.putString("guest_token", "");
							ErrorLogger.log("", "guest entry exception: ", e,logEnabled);
						}
						editor.apply();
					}
					saveUserActivity(exitState, toast);
				}
				@Override
				public void onFailure(int statusCode, String error) {
					editor.putString("guest_token", "");
					editor.apply();
					saveUserActivity(exitState, toast);
					ErrorLogger.log("","guest data error: " + error, logEnabled);
				}
				@Override
				public void onFinish() {}
			});
	}

	/**
	 * Reads paymentGateways.ussdPrefix from the cached or bundled initialize data. A
	 * JSONException, including a missing key, returns the built-in prefix instead.
	 */
	public static String getUssdPrefix() {
		try {
			sharePrefs = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
			String data = sharePrefs.getString("data", "");
			String defaultData = readAssetJson("assumptions/applicationInitializeDataNew.json");
			JSONObject allPackages = data.equals("") ? new JSONObject(defaultData) : new JSONObject(data);
			return allPackages.getJSONObject("paymentGateways").getString("ussdPrefix");
		}
		catch (JSONException e) {
			e.printStackTrace();
			ErrorLogger.log("", "ussd pref exception: ", e,logEnabled);
			// fallback prefix when the initialize data has none
			return "*733*4*97*";
		}
	}

	/**
	 * دریافت نتایج به صورت آرایه ارسال می شود و یک درخواست ارسال می شود برای هر داده
	 * **/
	private static void sendUserActivities(final String exitState, final String toast, int counter, String token, final ArrayList activityList){
		SharedPreferences userIdentifierPreference = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
		HashMap<String, String> params = new HashMap<>();
		String url = G.getProtocol() + "://app-api.example/api/updateUserActivity";
		// put parameters to send to server
		String converdedActivity = toEnglishDigits(String.valueOf(activityList.get(counter)));
		params.put("activities", converdedActivity);
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + token);
		headers.put("Accept", "application/json");
		// clear stored activities immediately
		final SharedPreferences.Editor editor = userIdentifierPreference.edit();
		// The stored list is cleared before the request, and the batches live only in activityList
		// from here on. Batches not yet sent when a failure occurs are not stored again.
		editor.putString("activities", "");
		editor.apply();
		new RequestBuilder()
			.setContext(appContext)
			.setUrl(url)
			.setMethod(1)
			.setContentType((byte) 1)
			.setHeaders(headers)
			.setParams(params)
			.execute(new RequestCallback() {
				@Override
				public void onSuccess(JSONObject response, String result) {
					// counter is captured from the enclosing call, so each callback advances from
					// its own batch index.
					int indexCounter = counter;
					indexCounter ++;
					if(indexCounter < activityList.size())
						sendUserActivities(exitState, toast, indexCounter,token,activityList);
					else{
						if (exitState.equals("exit")) System.exit(0);
					}
				}
				@Override
				public void onFailure(int statusCode, String error) {
					ErrorLogger.log("","user activity error: " + error, logEnabled);
					editor.putString("activities", "");
					editor.apply();
					if (exitState.equals("exit")) System.exit(0);
				}
				@Override
				public void onFinish() {}
			});
	}

	/**
	 * Returns 1000 when the package lookup fails. On Android P and above the long version code is
	 * cast to int, which keeps only its low 32 bits.
	 */
	public static int getVersionCode() {
		PackageInfo pinfo;
		int versionCode = 1000;
		try {
			pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				versionCode = (int) pinfo.getLongVersionCode();
			}
			else {
				versionCode = pinfo.versionCode;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
			ErrorLogger.log("", "app version code exception: ", e,logEnabled);
		}
		return versionCode;
	}

	public static String getVersionName() {
		// This text is returned instead of a version when the package lookup fails.
		String versionName = "app version name not found exception";
		PackageInfo pinfo;
		try {
			pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.log("", "app version name exception: ", e,logEnabled);
		}
		return versionName;
	}

	public static String toPersianDigits(String input) {
		String[]    num = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		String[] farsi = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
		// Each hit replaces every copy of that digit in the whole string. Each Persian digit is
		// one char, so the length and the loop index stay valid. For example "120" becomes "۱۲۰".
		for (int i = 0 ; i < input.length(); i++) {
			if (Arrays.asList(num).indexOf(input.substring(i ,i + 1)) >= 0) input = input.replace(num[Arrays.asList(num).indexOf(input.substring(i ,i + 1))],farsi[Arrays.asList(num).indexOf(input.substring(i ,i + 1))]);
		}
		return input;
	}

	public static String toEnglishDigits(String input) {
		String[]    num = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		String[] farsi = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
		for (int i = 0 ; i < input.length(); i++) {
			// This is the reverse mapping. sendUserActivities runs it on each batch before
			// posting.
			if (Arrays.asList(farsi).indexOf(input.substring(i ,i + 1)) >= 0) input = input.replace(farsi[Arrays.asList(farsi).indexOf(input.substring(i ,i + 1))],num[Arrays.asList(farsi).indexOf(input.substring(i ,i + 1))]);
		}
		return input;
	}

	/**
	 * "PX" and "SP" map to their units, and any other text, including "DIP", is treated as dp. The
	 * result is truncated toward zero, so 350 dp at density 2.0 gives 700 px and 10.5 px gives 10.
	 */
	public static int dimenToPx(String unit, float value) {
		int unitType = 0;

        switch (unit) {
            case "PX":
                unitType = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "SP":
                unitType = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "DIP":
            default:
                unitType = TypedValue.COMPLEX_UNIT_DIP;
                break;
        }

        DisplayMetrics metrics = appResources.getDisplayMetrics();
		return (int) TypedValue.applyDimension(unitType, value, metrics);
	}

	public static void initDatabaseFolder(Context initialContext) {
		// Replaces the global appContext with the given context.
		appContext = initialContext;
		try {
            // Depends on storagePath and databaseFolder, which onCreate sets only below Android Q.
            // Without them the path starts with "null".
            File apkStorage = new File(storagePath + databaseFolder);
			if (!apkStorage.exists()) {
				apkStorage.mkdirs();
				ErrorLogger.log("", "file not exist", logEnabled);
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			System.out.println("Database doesn't exist");
			ErrorLogger.log("", "Database doesn't exist exception: ", e,logEnabled);
		}

	}

	public static void createTables() {
		try {
			// IF NOT EXISTS makes repeated calls harmless. Amounts, dates and flags are stored as
			// TEXT or BOOLEAN as declared, so callers compare them as strings. Any failure is
			// logged and leaves database as it was.
			database = SQLiteDatabase.openOrCreateDatabase(storagePath + databaseFolder + "/" + "database.db", null);
			database.execSQL("CREATE  TABLE  IF NOT EXISTS topup (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,operator TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS internet_package (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,package_id TEXT,package_name TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS pin (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,pin_product_kind TEXT, pin_product_name TEXT, unit_amount TEXT, count TEXT, pin TEXT, serial TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS bill (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT,ref_id TEXT, tran_id TEXT,bill_type TEXT, bill_amount TEXT, bill_id TEXT, payment_id TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS news (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , title TEXT, content TEXT, is_read TEXT, date TEXT)");
		}
		catch (Exception e) {
			e.printStackTrace();
		    ErrorLogger.log("", "create database exception: ", e,logEnabled);
		}
	}

	public static void setDialogWidth(Dialog dialog) {
		int screenSize = appResources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int orientation = appResources.getConfiguration().orientation;

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dialog.getWindow().getAttributes());

		// The 400 is raw pixels, not dp. It is used only for landscape screens larger than the
		// normal size class, and every other case fills the width.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
			params.width = 400;
		}
		else {
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
		}

		dialog.getWindow().setAttributes(params);
	}

	public static String formatNumber(String digit) {
		try {
			// Groups digits using the default locale. For example "12a345" becomes 12345, which
			// gives "12,345" in an English locale. Empty or unparseable input gives "0", not "",
			// because toDigitsLong returns 0.
			return String.format("%,d", toDigitsLong(digit));
		}
		catch (Exception e) {
            e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads the contact chosen with a picker intent and puts one of its mobile numbers into edt.
	 * Each number is normalized to a leading 0, and duplicates and numbers that fail the 11-digit
	 * pattern are dropped. If none remains, the dialog closes with a toast. If exactly one
	 * remains, it is filled in directly. Otherwise a row for each number is listed for the user to
	 * tap.
	 */
	public static void readContacts(final Activity act, final Intent data, final EditText edt) {
		String phoneNumber = null;
		Uri    uri         = data.getData();
		// phoneContact is declared outside the cursor loop, so numbers from one row of the cursor
		// also count as duplicates for later rows.
		ArrayList<JSONObject> phoneContact = new ArrayList<>();
		Cursor res         = act.managedQuery(uri, null, null, null, null);
		ContentResolver cr  = act.getContentResolver();
		if (res.getCount() > 0) {
			while (res.moveToNext()) {
				final String id   = res.getString(res.getColumnIndex(ContactsContract.Contacts._ID));
				final String name = res.getString(res.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (Integer.parseInt(res.getString(res.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
					// The dialog is shown before the numbers are read. The single-number and
					// no-number branches close it right away.
					final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setContentView(R.layout.dialog_phone_number);
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.copyFrom(dialog.getWindow().getAttributes());
					params.width = G.dimenToPx("DIP", 350);
					dialog.getWindow().setAttributes(params);
					TextView txtName = dialog.findViewById(R.id.txtContactName);
					final LinearLayout layout = dialog.findViewById(R.id.layoutContent);
					txtName.setText(name);
					dialog.show();

					while (pCur.moveToNext()) {
						int phoneType =  pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
						if (phoneNumber.startsWith("+98") || phoneNumber.startsWith("98")) {
							// For example, "+989123456789" loses "+98" and becomes "9123456789",
							// and the leading 0 makes it "09123456789". A number stored as "98..."
							// is handled the same way.
							phoneNumber = phoneNumber.replaceFirst("^\\+?98", "").trim();
							if (!phoneNumber.startsWith("0")) phoneNumber = "0" + phoneNumber;
						}
						boolean isExist = false;

						for (JSONObject object : phoneContact) {
							try {
								if (object.getString("cellphone").trim().equals(phoneNumber)) {
									isExist = true;
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ErrorLogger.log("", "contact json exception: ", e,logEnabled);
							}
						}
						// The pattern keeps only 11-digit numbers starting with 090, 091, 092,
						// 093, 094 or 099, so landline numbers never reach the list.
						if (!isExist && phoneNumber.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
							JSONObject contact  = new JSONObject();
							try {
								contact.put("cellphone", phoneNumber);
								contact.put("type", phoneType);
								phoneContact.add(contact);
							} catch (JSONException e) {
								e.printStackTrace();
								ErrorLogger.log("", "duplicate contact json exception: ", e,logEnabled);
							}
						}
					}
					pCur.close();
					if(phoneContact.size() == 0){
						dialog.dismiss();
						Toast.makeText(G.currentActivity,G.appResources.getString(R.string.no_contact_phone_number),Toast.LENGTH_LONG).show();
					}
					for (int i = 0; i < phoneContact.size(); i++) {
						try {
							JSONObject contact = phoneContact.get(i);
							int type = contact.getInt("type");
							final String cellphone = contact.getString("cellphone");
							int drawable;
							// Any other type gets the generic icon.
							switch (type) {
								case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
									drawable = R.drawable.ic_mobile_contact;
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
									drawable = R.drawable.ic_home;
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
									drawable = R.drawable.ic_work_number;
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
								case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
								case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
									drawable = R.drawable.ic_fax;
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
									drawable = R.drawable.ic_work_number;
									break;
								default:
									drawable = R.drawable.ic_other;
							}
							// Each row holds the type icon, the number with weight 0.6, and the
							// operator icon chosen by setOperatorIcon, followed by a 2 px divider
							// line.
							if (phoneContact.size() > 1) {
								LinearLayout contactLayout = new LinearLayout(currentActivity);
								contactLayout.setPadding(10, 10, 10, 10);
								contactLayout.setOrientation(LinearLayout.HORIZONTAL);
								contactLayout.setGravity(Gravity.CENTER);
								contactLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								ImageView contactTypeIcon = new ImageView(currentActivity);
								contactTypeIcon.setImageResource(drawable);
								LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								iconParams.setMargins(0, 0, dimenToPx("DIP", 15), 0);
								contactTypeIcon.setLayoutParams(iconParams);
								final ChrTextView txtRslt = new ChrTextView(currentActivity);
								txtRslt.setText(cellphone);
								txtRslt.setTextSize(18);
								txtRslt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
								txtRslt.setTextColor(appResources.getColor(R.color.black));
								txtRslt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
								ImageView operatorIcon = new ImageView(currentActivity);
								setOperatorIcon(cellphone, operatorIcon);
								operatorIcon.setLayoutParams(new LinearLayout.LayoutParams(dimenToPx("DIP", 30), dimenToPx("DIP", 30)));
								contactLayout.addView(contactTypeIcon);
								contactLayout.addView(txtRslt);
								contactLayout.addView(operatorIcon);
								LinearLayout horizontalBorder = new LinearLayout(currentActivity);
								horizontalBorder.setBackgroundColor(appResources.getColor(R.color.divider));
								horizontalBorder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
								layout.addView(contactLayout);
								layout.addView(horizontalBorder);
								contactLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(cellphone.length() <= 11){
											setCellphone(txtRslt.getText().toString(), edt);
											dialog.dismiss();
										}else{
											Toast.makeText(currentActivity,appResources.getString(R.string.more_than_11_character),Toast.LENGTH_LONG).show();
										}

									}
								});
							}else{
								// With one number there is nothing to choose, so the field is
								// filled and the dialog closes.
								setCellphone(cellphone, edt);
								dialog.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ErrorLogger.log("", "contact list json exception: ", e,logEnabled);
						}
					}
				}
				else {
					Toast.makeText(currentActivity, appResources.getString(R.string.no_contact_phone_number), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Matches case-insensitively. Any value other than RTL or MCI, including an empty string or
	 * "MTN", returns the MTN name.
	 */
	public static String getOperatorName(String operatorEN) {
		String operatorFA;
		switch(operatorEN.toUpperCase()) {
		case "RTL":
			operatorFA = appContext.getResources().getString(R.string.rtl);
			break;
		case "MCI":
			operatorFA = appContext.getResources().getString(R.string.mci);
			break;
		default:
			operatorFA = appContext.getResources().getString(R.string.mtn);
		}
		return operatorFA;
	}

	@SuppressLint("NewApi")
	public static int getNavigationBarHeight(Activity activity) {
		int viewHeight, screenHeight, navBarHeight, resourceId;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			resourceId = appResources.getIdentifier("navigation_bar_height", "dimen", "android");
			if(resourceId > 0 && activity.getClass().getSimpleName().equals("CreateTicketActivity"))
				navBarHeight = appResources.getDimensionPixelSize(resourceId);
			else
				navBarHeight = 0;
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			viewHeight = metrics.heightPixels;
			display.getRealMetrics(metrics);
			screenHeight = metrics.heightPixels;
			if (screenHeight > viewHeight) {
				return screenHeight - viewHeight - navBarHeight;
			}
		}
		return 0;
	}

	public static boolean isAppInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks is deprecated and, on newer Android versions, may list only the caller's
		// own tasks. An empty list returns false.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return (!tasks.isEmpty() && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName()));
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Counts a network that is still connecting as available.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static String readAssetJson(String fileName) {
		String json = null;
		try {
			InputStream is = appResources.getAssets().open(fileName);
			// The buffer is sized by available() and filled with one read, which is how this
			// method reads the whole asset. An IOException returns null, and callers pass the
			// result straight to new JSONObject.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
		    ex.printStackTrace();
			ErrorLogger.log("", "load json from assets io exception: ", ex,logEnabled);
			return null;
		}
		return json;
	}

	public static void logout(Activity context) {
		SharedPreferences          userIdentifierPreference = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor                     = userIdentifierPreference.edit();
		// Clears the login fields, sets ticket_count to 0 and stores an empty "values" set.
		editor.putString("token", "");
		editor.putString("uid", "");
		editor.putBoolean("is_login", false);
		editor.putString("cellphone", "");
		editor.putStringSet("values", new HashSet<String>());
		editor.putInt("ticket_count", 0);
		editor.apply();
		// Avoids opening SupportOnlineActivity on top of itself. The "should_finish" extra and
		// supportRedirect are set only when it is started.
		if(!currentActivity.getClass().getSimpleName().equals("SupportOnlineActivity")){
			Intent supportIntent = new Intent(context, SupportOnlineActivity.class);
			supportIntent.putExtra("should_finish", true);
			supportRedirect = true;
			context.startActivity(supportIntent);
		}
		Toast.makeText(context, G.appResources.getString(R.string.can_not_access), Toast.LENGTH_LONG).show();
		// Resets the flag so the next expired session can trigger logout again.
		G.sessionExpired = false;
		context.finish();
	}
	
	/**
	 * An instance method, called once from onCreate. It sends nothing when there is no network. On
	 * success carFineLastUpdate holds the server date with Persian digits, and it stays "" until
	 * then or after any failure.
	 */
	public void fetchCarFineLastUpdate(){
		if (G.isNetworkAvailable()) {
			String url = G.getProtocol() + "://webservice.example/services/v3/EasyCharge/drivingBillLastUpdate";
			HashMap<String, String> params = new HashMap<>();
			params.put("webserviceId", appResources.getString(R.string.WebserviceID));
			new RequestBuilder()
				.setContext(appContext)
				.setUrl(url)
				.setMethod(1)
				.setContentType((byte) 1)
				.setParams(params)
				.setTimeout(20)
				.execute(new RequestCallback() {
					@Override
					public void onSuccess(JSONObject response, String result) {
						ErrorLogger
							.log("", "car fine last update in G response: " + result, logEnabled);
						try {
							JSONObject jsonObject = new JSONObject(result);
							String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
							if (status.equals("Success")) {
								carFineLastUpdate = toPersianDigits(jsonObject.getString("lastUpdate"));
							}
							else {
								String msg = jsonObject.getString("errorMessage");
								ErrorLogger.log("", "car fine G last update error: " + msg,logEnabled);
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
							ErrorLogger.log("", "car fine G exception, last update: ", ex,logEnabled);
						}
					}
					@Override
					public void onFailure(int statusCode, String error) {
						ErrorLogger.log("","car fine last update G on failure: " + error,logEnabled);
					}
					@Override
					public void onFinish() {}
				});
		}
	}

	/**
	 * The whole response is saved under "data" before the other fields are parsed. A missing key
	 * later on therefore stops only the remaining steps and still leaves the cache that
	 * getPackagePrice, getPackageUssdInfo and getUssdPrefix read.
	 */
	public static void initializeProducts() {
		sharePrefs = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
		HashMap<String, String> params = new HashMap<>();
		params.put("webserviceId", appResources.getString(R.string.WebserviceID));
		params.put("appVersion", String.valueOf(G.getVersionCode()));
		params.put("isMarketVersion", appResources.getString(R.string.IsMarketVersion));
		final String url = G.getProtocol() + "://webservice.example/services/v3/EasyCharge/applicationInitializeDataNew";
		new RequestBuilder()
			.setContext(appContext)
			.setUrl(url)
			.setMethod(1)
			.setTimeout(30)
			.setContentType((byte) 1)
			.setParams(params)
			.execute(new RequestCallback() {
				@Override
				public void onSuccess(JSONObject response, String result) {
					try {
						ErrorLogger.log("", "initialize content response: " + result, logEnabled);
						SharedPreferences disablePreferences = appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editDisablePrefs = disablePreferences.edit();
						JSONObject allPackages = new JSONObject(result);
						SharedPreferences.Editor editSp = sharePrefs.edit();
						editSp.putString("data", allPackages.toString());
						editSp.apply();
						SharedPreferences supportPrefs = appContext.getSharedPreferences("support",	Context.MODE_PRIVATE);
						SharedPreferences.Editor editSupportPrefs = supportPrefs.edit();
						editSupportPrefs.putString("phone", allPackages.getJSONObject("support").getString("phone")).apply();
						products = allPackages.getJSONArray("products");
						JSONObject update = new JSONObject(result);
						update            = update.getJSONObject("updateData");
						minSupportedVersion = update.getInt("minVersion");
						latestVersion     = update.getInt("version");
						// The protocol replaces every "https" in the URL. Since getProtocol
						// returns "https", the URL is unchanged.
						updateDownloadUrl = update.getString("downloadURL").replace("https", G.getProtocol());
						JSONObject accessFlag = new JSONObject(result);
						accessFlag = accessFlag.getJSONObject("activation");
						boolean canAccessForOneMonth = accessFlag.getBoolean("status");
						String accessMessage = accessFlag.getString("message");
						// A false activation status stores disable=true together with the server
						// message in disable_preferences.
						editDisablePrefs.putBoolean("disable",!canAccessForOneMonth);
						editDisablePrefs.putString("error_message", accessMessage);
						editDisablePrefs.apply();
						new JSONObject(result).getJSONArray("charities");
						SharedPreferences ruleShare = appContext.getSharedPreferences("rules_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor ruleEdit  = ruleShare.edit();
						ruleEdit.putString("rules_text",String.valueOf(allPackages.getString ("privacyPolicyContent")) );
						ruleEdit.apply();
					}
					catch (JSONException e) {
						e.printStackTrace();
						ErrorLogger.log("","initialize product exception: " , e, logEnabled);
					}
				}
				@Override
				public void onFailure(int statusCode, String error) {
					ErrorLogger.log("","initialize product  failure: " + error, logEnabled);
				}
				@Override
				public void onFinish() {}
			});
	}

	@SuppressWarnings("SameParameterValue")
	public static String getProtocol() {
		// Every request URL in this class is built from this value.
		return "https";
	}

}
