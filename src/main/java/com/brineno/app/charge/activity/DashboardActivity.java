/*
 * Main dashboard screen: it builds the service buttons, side drawer and badges, and runs an in-app
 * update flow. onCreate wires views and listeners and, while G.startupCheckDone is false,
 * schedules a delayed update check or shows a stored disable message. It fills the numbered layout
 * slots from the configured main services, replays stored SMS purchase reports and sends the FCM
 * token. The update path runs showUpdateDialog, then downloadUpdate, which downloads the APK on a
 * background thread and calls installApk when done. forceUpdate, derived from the minimum
 * supported version, removes the not-now choice and makes cancelling close the app. Service and
 * share settings come from the stored share_preferences JSON, or from a bundled asset when none is
 * stored.
 */
package com.brineno.app.charge.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.room.Room;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.brineno.app.res.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

import network.RequestBuilder;
import network.RequestCallback;

import helper.DialogBuilder;
import util.ErrorLogger;
import util.FileDownloader;

public class DashboardActivity extends PurchaseResultActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private TextView newsCountView;


    private TextView ticketCountView;

    private LinearLayout ticketCountLayout;
    private SharedPreferences disablePreferences;
    private Dialog dialog;
    private AlertDialog builderDialog;
    /**
     * Next numbered slot to fill, as in layout1 to layout8. setupServiceItems advances it after
     * each service, and setupServiceItem steps it back for an unknown type, so the next service
     * reuses that slot.
     */
    private int serviceLayoutIndex = 1;
    /**
     * Cleared on back press, so an update check still pending on the handler shows no dialog when
     * it fires.
     */
    private boolean updateDialogEnabled = true;

    private LinearLayout shareAppLayout;
    private LinearLayout shareDividerLayout;

    /**
     * Shows or hides the share entry and its divider from features.sharing in the config. A parse
     * error or a missing features or sharing key hides both and logs the exception.
     */
    private void applyShareVisibility() {
        SharedPreferences sharePreferences = G.appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
        String shareJson = sharePreferences.getString("data", "");
        String srcJson = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
        try {
            JSONObject srcObject;
            // An empty stored string means no config has been saved, so the bundled asset JSON is
            // parsed instead.
            if (shareJson.equals("")) {
                srcObject = new JSONObject(srcJson);
            } else {
                srcObject = new JSONObject(shareJson);
            }

            boolean shareFeature = srcObject.getJSONObject("features").getBoolean("sharing");
            // Guarded because the views are only assigned partway through onCreate; the call there
            // comes after the assignment.
            if (shareAppLayout != null) {
                if (shareFeature) {
                    shareAppLayout.setVisibility(View.VISIBLE);
                    shareDividerLayout.setVisibility(View.VISIBLE);
                } else {
                    shareAppLayout.setVisibility(View.GONE);
                    shareDividerLayout.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (shareAppLayout != null) {
                shareAppLayout.setVisibility(View.GONE);
                shareDividerLayout.setVisibility(View.GONE);
            }
            ErrorLogger.log("", "share app status exception: ", e, G.logEnabled);
        }
    }

    /**
     * Replays purchase reports queued in the sms preferences as a JSON array. Each entry holds a
     * serialized purchase object, its purchase kind and a table name. A malformed entry stops the
     * loop and resets the stored queue to an empty array, so entries after it are discarded.
     */
    private void showSmsReports() {
        SharedPreferences sms = getSharedPreferences("sms", MODE_PRIVATE);
        // The "[]" default turns a missing key into a loop with no iterations.
        String messageSms = sms.getString("report_list", "[]");

        try {
            JSONArray array = new JSONArray(messageSms);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String jsonObj = object.getString("jsonObject");
                String purchaseKind = object.getString("purchaseKind");
                String tableName = object.getString("tableName");
                boolean isPurchaseActivity = false;
                // Only the pin and topup tables are flagged as purchase-activity results; every
                // other table name is shown with that flag false.
                if (tableName.equals("pin") || tableName.equals("topup")) {
                    isPurchaseActivity = true;
                }
                showPurchaseDialog(this, new JSONObject(jsonObj), tableName, purchaseKind, true, isPurchaseActivity,true);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            SharedPreferences.Editor editor = sms.edit();
            editor.putString("report_list", "[]");
            editor.apply();
            ErrorLogger.log("", "show sms report by shared preference exception: ", je, G.logEnabled);
        }
    }

    /**
     * Set by showUpdateDialog when the installed version is below G.minSupportedVersion. When
     * true, cancelling the download goes through the close-app confirmation, and onResume runs the
     * exit calls instead of refreshing badges.
     */
    boolean forceUpdate = false;

    /**
     * Shows a progress dialog and downloads the APK, named after G.latestVersion, into
     * cache/images on a new thread. Progress fills the bar, the percent text and the
     * downloaded-of-total megabyte text. Completion dismisses the dialog and starts installApk. An
     * error toasts either a cancellation or a generic error, depending on downloadCanceled.
     * exitApp becomes the cancel listener's confirm-close flag.
     */
    private void downloadUpdate(String downloadUrl, boolean exitApp) {
        Dialog downloadDialog = new Dialog(G.currentActivity);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.downloader_dialog);
        // Back presses cannot dismiss this dialog, so the cancel control is how the user ends a
        // download early.
        downloadDialog.setCancelable(false);
        final ProgressBar progressBar = downloadDialog.findViewById(R.id.downlloaderDialog_Progress);
        final LinearLayout cancelDownload = downloadDialog.findViewById(R.id.downlloaderDialogCancel);
        final ChrTextView downloaded = downloadDialog.findViewById(R.id.downloaderDialog_Downloaded);
        final ChrTextView mb = downloadDialog.findViewById(R.id.txtMb);
        final ChrTextView percent = downloadDialog.findViewById(R.id.txtPercent);
        // The same downloader instance goes to the thread and to the cancel listener, so a cancel
        // tap stops this particular download.
        final FileDownloader downloader = new FileDownloader();
        FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(long totalBytes, long downloadedBytes, int progress) {
                progressBar.setProgress(progress);
                String percentText = "% " + progress;
                percent.setText(percentText);
                String totalMb = formatMegabytes(totalBytes);
                String downloadedMb = formatMegabytes(downloadedBytes);
                // Downloaded and total sizes, each formatted by formatMegabytes, are joined with a
                // fixed separator word; the unit label goes in its own view.
                downloaded.setText(downloadedMb + " " + "از" + " " + totalMb);
                mb.setText("مگابایت");
            }

            @Override
            public void onComplete(File file) {
                downloadDialog.cancel();
                installApk();
            }

            @Override
            public void onError() {
                if (downloadCanceled) {
                    showToast(getString(R.string.downloadCanceled));
                } else {
                    showToast(getString(R.string.unknown_error));
                }
            }
        };
        cancelDownload.setOnClickListener(new CancelClickListener(this, exitApp, cancelDownload, downloader, downloadDialog));
        // Must match the directory and file name that installApk rebuilds from G.latestVersion,
        // because onComplete does not pass its File along.
        String savePath = new File(getCacheDir(), "images").getPath();
        // The download runs off the main thread, and the dialog is shown right after the thread
        // starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.download(downloadUrl, G.latestVersion + ".apk", savePath, downloadListener);
            }
        }).start();
        downloadDialog.show();
    }


    /**
     * Reads ticket_count, default 0, and shows the badge with that number only when it is
     * non-zero. The badge views are looked up here if they are still null.
     */
    private void updateTicketCount() {
        int ticketCount = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).getInt("ticket_count", 0);
        if (ticketCountLayout == null) {
            ticketCountLayout = findViewById(R.id.layTicketCount);
        }
        if (ticketCountView == null) {
            ticketCountView = findViewById(R.id.txtTicketCount);
        }
        if (ticketCount == 0) {
            ticketCountLayout.setVisibility(View.GONE);
        } else {
            ticketCountLayout.setVisibility(View.VISIBLE);
            ticketCountView.setText(String.valueOf(ticketCount));
        }
    }

    /**
     * Shows the exit dialog with the stored error message when the disable flag in
     * disable_preferences is true. onCreate uses this instead of the update check when no network
     * is available at startup.
     */
    private void showDisableMessage() {
        boolean disable = disablePreferences.getBoolean("disable", false);
        if (disable) {
            showExitDialog(disablePreferences.getString("error_message", ""));
        }
    }

    /**
     * After 2000 ms on the main handler, offers the update dialog when G.latestVersion exceeds the
     * installed version code. It does so only on Android 7.1 and lower, or when canInstall is
     * true. canInstall becomes true on Android 8 and up whenever canRequestPackageInstalls()
     * returns without throwing.
     */
    private void scheduleUpdateCheck() {

        boolean canInstall = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getPackageManager().canRequestPackageInstalls();
                canInstall = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ErrorLogger.log("", "request download dialog: " + canInstall, G.logEnabled);
        ErrorLogger.log("", "version: " + G.latestVersion, G.logEnabled);
        ErrorLogger.log("", "last version: " + G.getVersionCode(), G.logEnabled);

        // Copied into an effectively final local so the anonymous Runnable can capture it.
        boolean finalCanInstall = canInstall;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (G.latestVersion > G.getVersionCode()) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 || finalCanInstall) {
                        showUpdateDialog();
                    }
                }
            }
        };
        // When this fires, showUpdateDialog still checks updateDialogEnabled, so a back press in
        // the meantime suppresses the dialog.
        G.mainHandler.postDelayed(runnable, 2000);
    }

    /**
     * Returns the enabled dashboard services in the fixed order of the services array, not in the
     * config's order. Names in the config that are not in that array are dropped. For example,
     * config ["Bill","Pin"] returns {"Pin","Bill"}.
     */
    private String[] getMainServices() {
        try {
            SharedPreferences shareAppPreferences = getSharedPreferences("share_preferences", MODE_PRIVATE);
            String shareData = shareAppPreferences.getString("data", "");
            String srcJson = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
            JSONObject srcObject;
            if (shareData.equals("")) {
                srcObject = new JSONObject(srcJson);
            } else {
                srcObject = new JSONObject(shareData);
            }
            JSONArray mainServices = srcObject.getJSONArray("mainServices");
            String[] services = new String[]{"Pin","TopUp","InternetPackage","Bill","Charity","OtherProducts","Reports","OperatorsServices"};
            // An empty array falls back to every service. A missing mainServices key makes
            // getJSONArray throw, which reaches the same full list in the catch.
            if (mainServices != null && mainServices.length() > 0) {
                // Enabled services, in the dashboard's fixed order
                String[] dashboardServices = new String[mainServices.length()];
                // Counts the matches written so far. A service listed twice in the config is
                // written twice, so ["Pin","Pin"] yields Pin, Pin. Each config entry matches at
                // most one known name, so the index never exceeds the array's length.
                int index = 0;
                for (String service : services) {
                    for (int i = 0; i < mainServices.length(); i++) {
                        if (service.equals(mainServices.getString(i))) {
                            dashboardServices[index] = service;
                            index++;
                        }
                    }
                }
                // Trims the slots left empty by unknown names; for example, ["Bill","Pin","Foo"]
                // fills two of three slots and returns {"Pin","Bill"}.
                return Arrays.copyOf(dashboardServices, index);
            } else {
                return new String[]{"Pin","TopUp","InternetPackage","Bill","Charity","OtherProducts","Reports","OperatorsServices"};
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("", "dashboard content dictionary  exception: ", e, G.logEnabled);
            return new String[]{"Pin","TopUp","InternetPackage","Bill","Charity","OtherProducts","Reports","OperatorsServices"};
        }
    }

    /**
     * Binds one numbered slot to a service type. It picks the slot's image, text and container by
     * slot name, and the title, icon and background by type. It then shows the slot, tags it with
     * the type and sets a click listener that opens the activity named after the tag.
     */
    private void setupServiceItem(String layoutViewName, String type) {
        String title = "";
        Drawable drawable = null;
        ImageView imageView = null;
        ChrTextView textView = null;
        LinearLayout layout = null;
        Drawable drawableLayout = null;
        switch (layoutViewName) {
            case "layout1":
                imageView = findViewById(R.id.img1);
                textView = findViewById(R.id.txt1);
                layout = findViewById(R.id.layout1);
                break;
            case "layout2":
                imageView = findViewById(R.id.img2);
                textView = findViewById(R.id.txt2);
                layout = findViewById(R.id.layout2);
                break;
            case "layout3":
                imageView = findViewById(R.id.img3);
                textView = findViewById(R.id.txt3);
                layout = findViewById(R.id.layout3);
                break;
            case "layout4":
                imageView = findViewById(R.id.img4);
                textView = findViewById(R.id.txt4);
                layout = findViewById(R.id.layout4);
                break;
            case "layout5":
                imageView = findViewById(R.id.img5);
                textView = findViewById(R.id.txt5);
                layout = findViewById(R.id.layout5);
                break;
            case "layout6":
                imageView = findViewById(R.id.img6);
                textView = findViewById(R.id.txt6);
                layout = findViewById(R.id.layout6);
                break;
            case "layout7":
                imageView = findViewById(R.id.img7);
                textView = findViewById(R.id.txt7);
                layout = findViewById(R.id.layout7);
                break;
            case "layout8":
                imageView = findViewById(R.id.img8);
                textView = findViewById(R.id.txt8);
                layout = findViewById(R.id.layout8);
                break;
        }
        switch (type) {
            case "Pin":
                title = getResources().getString(R.string.charge_pin);
                drawable = getResources().getDrawable(R.drawable.ic_charge_pin);
                drawableLayout = getResources().getDrawable(R.drawable.button_charge_pin);
                break;
            case "TopUp":
                title = getResources().getString(R.string.charge_topup);
                drawable = getResources().getDrawable(R.drawable.ic_charge_topup);
                drawableLayout = getResources().getDrawable(R.drawable.button_charge_topup);
                break;
            case "InternetPackage":
                title = getResources().getString(R.string.internet_packages);
                drawable = getResources().getDrawable(R.drawable.ic_internet_package);
                drawableLayout = getResources().getDrawable(R.drawable.button_internet_packages);
                break;
            case "Bill":
                title = getResources().getString(R.string.pay_bill);
                drawable = getResources().getDrawable(R.drawable.ic_pay_bill);
                drawableLayout = getResources().getDrawable(R.drawable.button_pay_bill);
                break;
            case "Charity":
                title = getResources().getString(R.string.charity);
                drawable = getResources().getDrawable(R.drawable.ic_charity);
                drawableLayout = getResources().getDrawable(R.drawable.button_charity);
                break;
            case "OtherProducts":
                title = getResources().getString(R.string.other_products);
                drawable = getResources().getDrawable(R.drawable.ic_other_products);
                drawableLayout = getResources().getDrawable(R.drawable.button_other_products);
                break;
            case "Reports":
                title = getResources().getString(R.string.reports);
                drawable = getResources().getDrawable(R.drawable.ic_reports);
                drawableLayout = getResources().getDrawable(R.drawable.button_reports);
                break;
            case "OperatorsServices":
                title = getResources().getString(R.string.operator_services);
                drawable = getResources().getDrawable(R.drawable.ic_operator_services);
                drawableLayout = getResources().getDrawable(R.drawable.button_operators_services);
                break;
        }
        // An unknown type leaves drawableLayout null. Decrementing serviceLayoutIndex makes the
        // caller's following increment land on this same slot again. A slot name past layout8
        // leaves layout null, so the service is skipped without any rollback.
        if (drawableLayout == null) {
            serviceLayoutIndex--;
        } else {

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                // The click handler reads this tag rather than the captured type.
                layout.setTag(type);

                layout.setBackground(drawableLayout);
                imageView.setImageDrawable(drawable);
                textView.setText(title);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);
                        String clickType = v.getTag().toString();
                        // The operator services screen is looked up as Operators rather than as
                        // OperatorsServices.
                        if (clickType.equals("OperatorsServices")) {
                            clickType = "Operators";
                        }

                        try {
                            // Service activities are looked up by name in this package
                            Intent serviceIntent = new Intent(DashboardActivity.this, Class.forName(DashboardActivity.class.getPackage().getName() + "." + clickType + "Activity"));
                            // Bill opens with G.savedBillId and G.savedPaymentId cleared and the
                            // bill title passed as the activity_name extra.
                            if (v.getTag().toString().equals("Bill")) {
                                G.savedBillId = "";
                                G.savedPaymentId = "";
                                serviceIntent.putExtra("activity_name", G.appResources.getString(R.string.pay_bill));
                            }
                            G.sessionExpired = false;
                            startActivity(serviceIntent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(G.currentActivity, getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                            ErrorLogger.log("", "Class Not Found Exception: ", e, G.logEnabled);
                        }
                    }
                });
            }
        }
    }

    /**
     * When launched with a ticket_id extra, opens MessengerActivity on that ticket, with empty
     * ticket_status and message extras.
     */
    private void handleTicketIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.get("ticket_id") != null) {
                String ticketId = bundle.getString("ticket_id");
                Intent intentMessenger = new Intent(DashboardActivity.this, MessengerActivity.class);
                intentMessenger.putExtra("ticket_id", ticketId);
                intentMessenger.putExtra("ticket_status", "");
                intentMessenger.putExtra("message", "");
                startActivity(intentMessenger);
            }
        }
    }

    /**
     * Runs only when previous_activity is "splash", and then cancels every notification whose id
     * is stored as a string in the values set. Each entry must be a decimal integer string,
     * because Integer.parseInt throws on anything else.
     */
    private void cancelNotifications() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("previous_activity")) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    if (bundle.getString("previous_activity").equals("splash")) {
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                        Set<String> codes = sharedPreferences.getStringSet("values", new HashSet<String>());
                        for (String code : codes) {
                            int notifyCode = Integer.parseInt(code);
                            notificationManager.cancel(notifyCode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the stored FCM token, authenticated with the user token or, if that is empty, the
     * guest token. Nothing is sent when both are empty or when fcm_sent is already true. fcm_sent
     * becomes true only on a response whose status is "Success". Any other status, a parse error
     * or a failure stores false, so the next onCreate sends the token again.
     */
    private void sendFcmToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        String fcmToken = sharedPreferences.getString("fcm_token", G.defaultFcmToken);
        String token = "";

        String userToken = sharedPreferences.getString("token", "");
        String guestToken = sharedPreferences.getString("guest_token", "");


        boolean sendCondition = false;

        // Logs only whether each token is present, not its value.
        ErrorLogger.log("", "user token: " + (userToken == null || userToken.isEmpty() ? "empty" : "present"), G.logEnabled);
        ErrorLogger.log("", "send fcm token: " + (fcmToken == null || fcmToken.isEmpty() ? "empty" : "present"), G.logEnabled);

        if (!userToken.equals("")) {
            token = userToken;
            sendCondition = true;
        } else if (!guestToken.equals("")) {
            token = guestToken;
            sendCondition = true;
        }
        if (sendCondition) {
            if (!sharedPreferences.getBoolean("fcm_sent", false)) {

                String requestUrl = G.getProtocol() + "://service.example/api/updateFcmToken";
                HashMap<String, String> body = new HashMap<>();
                body.put("fcmToken", fcmToken);


                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("Accept", "application/json");


                new RequestBuilder()
                        .setContext(DashboardActivity.this)
                        .setUrl(requestUrl)
                        .setTimeout(20)
                        .retries(1)
                        .setMethod((byte) 1)
                        .setParams(body)
                        .setHeaders(headers)
                        .execute(new RequestCallback() {
                            @Override
                            public void onSuccess(JSONObject data, String tag) {
                                ErrorLogger.log("LOG", "dashboard send fcm token success: " + tag, G.logEnabled);
                                // An empty tag skips the preference update entirely, leaving
                                // fcm_sent as it was.
                                if (!tag.equals("")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    try {
                                        String status = "";
                                        if (data.has("status")) {
                                            status = data.getString("status");
                                        }
                                        if (status.equals("Success")) {
                                            editor.putBoolean("fcm_sent", true);
                                        } else {
                                            editor.putBoolean("fcm_sent", false);
                                            // If errorMessage is missing, getString throws into
                                            // the catch below, which also stores false.
                                            ErrorLogger.log("LOG", "dashboard send fcm token error: " + data.getString("errorMessage"), G.logEnabled);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        editor.putBoolean("fcm_sent", false);
                                        ErrorLogger.log("LOG", "dashboard send fcm token exception: ", e, G.logEnabled);
                                    }
                                    editor.apply();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String error) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("fcm_sent", false);
                                editor.apply();
                                ErrorLogger.log("LOG", "dashboard send fcm token failure: " + error, G.logEnabled);
                            }

                            @Override
                            public void onFinish() {
                            }
                        });

            }
        }
    }

    /**
     * Fills layout1, layout2 and onward in the order getMainServices returns, continuing from the
     * current serviceLayoutIndex.
     */
    private void setupServiceItems() {
        String[] data = getMainServices();
        for (String serviceName : data) {
            setupServiceItem("layout" + serviceLayoutIndex, serviceName);
            serviceLayoutIndex++;
        }
    }

    /**
     * Shows a non-cancelable update prompt unless back has been pressed. Below
     * G.minSupportedVersion the prompt has only the download button and forceUpdate is set.
     * Otherwise forceUpdate is cleared and a not-now button is added. builderDialog is kept so
     * onSaveInstanceState can record that it was showing.
     */
    public void showUpdateDialog() {
        if (updateDialogEnabled) {
            AlertDialog.Builder updateDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.downloadTitle))
                    .setMessage(getString(R.string.downloadText))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.downloadNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadUpdate(G.updateDownloadUrl, forceUpdate);
                        }
                    });
            if (G.getVersionCode() < G.minSupportedVersion) {
                forceUpdate = true;
            } else {
                forceUpdate = false;
                updateDialog.setNegativeButton(getString(R.string.notNow), null);
            }
            builderDialog = updateDialog.create();

            builderDialog.show();
        }
    }


    /**
     * Counts news rows whose is_read is '0', through the raw database below Android 10 and through
     * a Room database on 10 and up. The badge is shown only for a positive count; hiding it at
     * zero is left to the caller, as onResume does. Any exception is logged and leaves the badge
     * unchanged.
     */
    public void updateNewsCount() {
        int newsCount = 0;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Cursor unReadNews = G.database.rawQuery("SELECT * FROM news WHERE is_read='0'", null);
                newsCount = unReadNews.getCount();
                unReadNews.close();
            } else {

                ChrDatabase databaseRoom = Room.databaseBuilder(this, ChrDatabase.class, "databases").allowMainThreadQueries().build();

                newsCount = databaseRoom.newsDao().getUnreadNews().size();
                databaseRoom.close();
            }

            if (newsCount > 0) {
                newsCountView.setVisibility(View.VISIBLE);
                newsCountView.setText(String.valueOf(newsCount));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "dashboard news exception: ", e, G.logEnabled);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
     */
    protected void dialNumber(String number) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(dialIntent);
    }

    /**
     * After the default back handling, records the dashboard as the active section and cancels
     * notification id 0. It then runs the same exit calls as a confirmed close, and disables any
     * update dialog still pending on the handler.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("activeSection", "dashboard");
        editor.apply();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        G.verifyGuest("exit", "dashboard");
        G.retryEnabled = false;
        updateDialogEnabled = false;
    }

    /**
     * Shared handler for drawer and header entries; each branch checks a separate id, so only the
     * branch matching the view runs. Every tap vibrates for 30 ms first.
     */
    @Override
    public void onClick(View v) {
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
        if (v.getId() == R.id.layFaq) {
            startActivity(new Intent(DashboardActivity.this, FaqActivity.class));
            G.sessionExpired = false;
        }
        if (v.getId() == R.id.layNews) {
            startActivity(new Intent(DashboardActivity.this, NewsActivity.class));
            G.sessionExpired = false;
        }
        if (v.getId() == R.id.laySupport) {
            startActivity(new Intent(DashboardActivity.this, SupportActivity.class));
            G.sessionExpired = false;
        }
        if (v.getId() == R.id.actionbarLogo) {
            // The drawer sits on the right edge, so the logo opens and closes it by Gravity.RIGHT.
            if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                this.drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                this.drawerLayout.openDrawer(Gravity.RIGHT);

            }
        }
        if (v.getId() == R.id.layRemainCharge) {
            showOperatorDialog();
        }
        if (v.getId() == R.id.layShareApp) {
            shareApp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        setupActionBar();
        ActivityHelper.handleIntent(G.appContext, DashboardActivity.this, getIntent());
        finishPreviousActivity();


        disablePreferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor disableEditor = disablePreferences.edit();
        // An Exit extra finishes the activity and ends the process before any further setup runs.
        boolean exit = getIntent().getBooleanExtra("Exit", false);
        if (exit) {
            finish();
            System.exit(0);
        }
        // On recreation, brings back the operator dialog, and re-runs the update check if the
        // update dialog was showing.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("save_dialog_state")) {
                showOperatorDialog();
            }
            if (savedInstanceState.getBoolean("save_disable_state")) {
                if (G.isNetworkAvailable()) {
                    scheduleUpdateCheck();
                }
                if (disablePreferences.getBoolean("disable", false)) {
                    showExitDialog(disablePreferences.getString("error_message", ""));
                }
            }
            if (savedInstanceState.getBoolean("save_builder_state")) {
                if (G.isNetworkAvailable()) {
                    scheduleUpdateCheck();
                }
                // Setting the flag here stops the block below from scheduling a second check.
                G.startupCheckDone = true;
            }
        }

        // Runs on a first creation: with network it schedules the delayed update check, without it
        // it shows the stored disable message.
        if (!G.startupCheckDone) {
            if (G.isNetworkAvailable()) {
                scheduleUpdateCheck();
            } else {
                showDisableMessage();
            }

            G.startupCheckDone = true;
        }
        setupServiceItems();

        handleTicketIntent();
        cancelNotifications();


        drawerLayout = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_right, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        };
        this.drawerLayout.setDrawerListener(drawerToggle);

        newsCountView = findViewById(R.id.txtNewsCount);

        ticketCountView = findViewById(R.id.txtTicketCount);

        shareAppLayout = findViewById(R.id.layShareApp);
        shareDividerLayout = findViewById(R.id.layShareDiv);
        final LinearLayout layFaq = findViewById(R.id.layFaq);
        logoLayout = findViewById(R.id.actionbarLogo);
        final LinearLayout layNews = findViewById(R.id.layNews);
        ticketCountLayout = findViewById(R.id.layTicketCount);
        final LinearLayout layRules = findViewById(R.id.layRules);
        final LinearLayout layAboutUs = findViewById(R.id.layAboutUs);
        final LinearLayout laySupport = findViewById(R.id.laySupport);
        final LinearLayout layUserInfo = findViewById(R.id.layUserInfo);
        final LinearLayout layRemainCharge = findViewById(R.id.layRemainCharge);

        layFaq.setOnClickListener(this);
        layNews.setOnClickListener(this);
        laySupport.setOnClickListener(this);
        layUserInfo.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);

        logoLayout.setOnClickListener(this);
        logoLayout.setOnClickListener(this);
        layRemainCharge.setOnClickListener(this);
        // Needs shareAppLayout assigned above, because this method changes nothing while that
        // field is null.
        applyShareVisibility();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateNewsCount();
            }
        };
        // The news badge is counted 500 ms later on the main handler.
        G.mainHandler.postDelayed(runnable, 500);

        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
        // This replaces the listener set to the activity above, so user-info taps use this
        // handler, which passes move=false.
        layUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, UserInfoActivity.class).putExtra("move", false));
                G.sessionExpired = false;
            }
        });
        layAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, AboutUsActivity.class));
                G.sessionExpired = false;
            }
        });
        layRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, RulesActivity.class));
                G.sessionExpired = false;
            }
        });

        // SMS reports are replayed and the FCM token send is attempted on every creation,
        // recreations included; fcm_sent limits the actual request.
        showSmsReports();
        sendFcmToken();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the first permission in this result is now granted, retries the update download
        // with the current forceUpdate value; either way a toast reports the outcome.
        if (requestCode == 100) {
            if (permissions.length > 0 && androidx.core.content.ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                downloadUpdate(G.updateDownloadUrl, forceUpdate);
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Refreshes share visibility on every resume. Under a forced update, returning here runs the
     * exit calls instead of refreshing badges. Otherwise the news badge is hidden first, so that
     * updateNewsCount, which only shows it, can reflect a drop to zero.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyShareVisibility();
        if (forceUpdate) {
            SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("activeSection", "dashboard");
            editor.apply();

            G.verifyGuest("exit", "dashboard");
            G.retryEnabled = false;

        } else {
            updateTicketCount();
            newsCountView.setVisibility(View.GONE);
            updateNewsCount();

        }

    }

    /**
     * Records which dialogs are showing, so onCreate can rebuild the operator dialog and re-run
     * the update check.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (operatorDialog != null && operatorDialog.isShowing()) {
            savedInstanceState.putBoolean("save_dialog_state", true);
        }
        if (builderDialog != null && builderDialog.isShowing()) {
            savedInstanceState.putBoolean("save_builder_state", true);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Set by CancelClickListener, and read by the download's onError to choose its toast.
     */
    boolean downloadCanceled = false;

    /**
     * Divides by 1024 twice and keeps one decimal: 5242880 bytes gives "5.0" and 1572864 gives
     * "1.5". String.format uses the default locale, so the decimal separator follows it.
     */
    public String formatMegabytes(float bytes) {
        float mb = bytes / 1024 / 1024;
        return String.format("%.1f", mb);
    }

    /**
     * Rebuilds the path that downloadUpdate saved to. On Android 7 and up the file goes through a
     * FileProvider content URI with read permission granted, because file URIs cannot be handed to
     * other apps there. Older versions use a file URI with ACTION_VIEW and the APK MIME type.
     */
    protected void installApk() {
        File cacheDir = new File(G.currentActivity.getCacheDir(), "images");
        File file = new File(cacheDir, G.latestVersion + ".apk");
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(G.appContext,
                    "com.brineno.app.res_1035.fileprovider",
                    file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(fileUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
    }

    /**
     * Kept so row clicks can dismiss the dialog and onSaveInstanceState can check whether it is
     * showing.
     */
    private Dialog operatorDialog = null;

    /**
     * Builds a dialog with three rows, each pairing a code string with a label and an operator
     * image; codes and images are matched by index. Tapping a row dials its code and dismisses the
     * dialog.
     */
    public void showOperatorDialog() {
        final DialogBuilder builder = new DialogBuilder(this, getApplicationContext());
        builder.setCancelable(false);
        builder.setDialogType("noContent");
        builder.setTitle(this.getResources().getString(R.string.choose_operator));
        builder.setWidth(340);

        String[] codes = new String[]{"*141*1#", "*140*11#", "*140#"};
        int[] operatorDrawables = new int[]{R.drawable.operator_mtn, R.drawable.operator_mci, R.drawable.operator_rtl};

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParams);

        for (int i = 0; i < 3; i++) {
            LinearLayout parentLayout = new LinearLayout(this);
            parentLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            parentLayout.setLayoutParams(parentLayoutParams);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(60));
            layout.setLayoutParams(dialogLayoutParams);

            ChrTextView code = new ChrTextView(this);
            code.setText(codes[i]);
            code.setTextSize(20);
            code.setTextColor(this.getResources().getColor(R.color.black));
            code.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            code.setLayoutParams(codeParams);

            ChrTextView text = new ChrTextView(this);
            text.setText(this.getResources().getString(R.string.code));
            text.setTextSize(20);
            text.setTextColor(this.getResources().getColor(R.color.black));
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            textParams.setMargins(dpToPx(10), 0, dpToPx(15), 0);
            text.setLayoutParams(textParams);

            ImageView iv = new ImageView(this);
            iv.setImageResource(operatorDrawables[i]);


            layout.addView(code);
            layout.addView(text);
            layout.addView(iv);

            LinearLayout divider = new LinearLayout(this);
            divider.setOrientation(LinearLayout.VERTICAL);
            divider.setBackgroundColor(getResources().getColor(R.color.divider));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.setMargins(0, dpToPx(8), 0, dpToPx(10));
            divider.setLayoutParams(dividerParams);


            parentLayout.addView(layout);
            // Dividers go only between rows, so the last row (i == 2) gets none.
            if (i != 2) {
                parentLayout.addView(divider);
            }
            contentLayout.addView(parentLayout);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LinearLayout container = ((LinearLayout) v);
                    // Child 0 is the code text view, because it is the first view added to each
                    // row.
                    TextView txt = (TextView) container.getChildAt(0);

                    // "#" is percent-encoded because an unencoded "#" in a tel: URI starts a
                    // fragment, and the rest of the code would be cut off.
                    String calling_code = txt.getText().toString().replace("#", Uri.encode("#"));
                    dialNumber(calling_code);
                    if (operatorDialog.isShowing() == true) {
                        operatorDialog.dismiss();
                    }
                }
            });
        }

        builder.addView(contentLayout);
        builder.setPadding(10, 2, 10, 10);
        // Assigned after the rows are built; rows can only be tapped once the dialog is shown, so
        // the field is set by then.
        operatorDialog = builder.show();
    }

    /**
     * Shares the installed APK file from publicSourceDir through a chooser titled with the app
     * name. Any exception is logged and shown as a generic error toast.
     */
    public void shareApp() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File originalApk = new File(applicationInfo.publicSourceDir);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(originalApk));
            startActivity(Intent.createChooser(intent, getString(R.string.shareApp) + " " + G.appName));
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.unknown_error));
            ErrorLogger.log("", "share app exception: ", e, G.logEnabled);
        }

    }


}
