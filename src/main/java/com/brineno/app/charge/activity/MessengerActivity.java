/*
 * Shows the message thread of one support ticket, loads it page by page, sends new messages and
 * can close the ticket. onCreate reads the ticket extras, wires the action bar, scroll, close and
 * send listeners, and queues the first loadMessages call. loadMessages posts the current page
 * number, then a background thread walks the returned messages, downloads avatars missing from
 * AvatarCache and hands each message to addMessageView, which builds the bubble on the UI thread
 * and inserts it at the top; sendMessage appends the user's own message at the bottom instead.
 * currentPage and totalPages are shared between the scroll listeners and the request callbacks: a
 * scroll to the top raises currentPage, a failed or skipped load lowers it, and a successful
 * response can update totalPages. All three requests carry the stored bearer token, and an
 * errorMessage equal to the undefined_user string logs the user out instead of showing a toast.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrScrollView;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import image.BitmapUtils;

import network.RequestBuilder;
import network.RequestCallback;

import app.purchase.ui.PurchaseResultActivity;

import util.AvatarCache;
import helper.DialogBuilder;
import util.ErrorLogger;
import util.ImageRequestQueue;

public class MessengerActivity extends PurchaseResultActivity {
    /**
     * Taken from the "ticket_id" extra and used as the key of every request and of the
     * saved-ticket entry that removeSavedTicket drops; it stays empty only when the intent has no
     * extras at all.
     */
    private String ticketId = "";
    private EditText messageInput;
    private LinearLayout messageLayout;
    private ChrScrollView scrollView;
    /**
     * Compared by the close listener with the closed-status string to decide between the
     * closed_before toast and the confirmation dialog.
     */
    private String ticketStatus = "";
    /**
     * Each showWaitDialog call overwrites this field, and the request callbacks dismiss whatever
     * dialog it holds when they run.
     */
    private Dialog waitDialog;
    /**
     * Created on the main thread by showWaitDialogAsync while the message thread waits for an
     * avatar download, and dismissed by that thread afterwards.
     */
    private Dialog delayedWaitDialog;
    /**
     * One-based page number sent as pageNumber; the scroll-to-top listener raises it, and a failed
     * load or missing network lowers it again so the same page is retried.
     */
    private int currentPage = 1;
    /**
     * Starts at 1 so the first load is allowed; a Success response that carries totalPage replaces
     * it, and loadMessages sends nothing while currentPage is above it.
     */
    private int totalPages = 1;
    /**
     * Holds the thread that turns the latest page of messages into views; each successful load
     * starts a new one and stores it here.
     */
    private Thread messageThread;
    private int pageLimit = 10, requestedPage = 0;
    /**
     * Set by the message thread while it scans the saved avatar file names; true means a file
     * named after the sender id exists, so no download is started. When the cache lists no files
     * the loop does not run and the value from the previous message stays in place.
     */
    private boolean senderMatched = false;

    /**
     * Clears G.sessionExpired before leaving, the same steps as tapping the logo area.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.sessionExpired = false;
        finish();
    }

    /**
     * Sets up the screen for a single ticket; removeSavedTicket runs last because it needs
     * ticketId, which is only filled once the extras are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        setupActionBar();
        // The screen layout masked to its size bits picks the title size in dp: 15 on small
        // screens, 19 on large and extra large ones, and the default 17 for normal or undefined
        // sizes.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int logoSize = 17;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                logoSize = 15;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                logoSize = 19;
                break;
        }

        logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, logoSize);
        logoText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // Swaps the drawer icon for a back icon and the close action, and shows the line that
        // later holds the ticket's creation date.
        logoTimeText.setVisibility(View.VISIBLE);
        drawerIcon.setVisibility(View.GONE);
        closeText.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        // Vibrates for 30 ms, then clears G.sessionExpired and finishes the activity as the back
        // button does.
        logoLayout.setOnClickListener(v -> {
            Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);
            G.sessionExpired = false;
            finish();
        });

        String message = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // ticket_id and ticket_status are read with no default, so a missing key gives null
            // here; only message falls back to an empty string.
            ticketId = extras.getString("ticket_id");
            ticketStatus = extras.getString("ticket_status");
            message = extras.getString("message", "");
        }

        // message stays "" when the intent has no extras or no message. Any non-empty value shows
        // the ticket_message toast on arrival.
        if (!message.equals("")) {
            Toast.makeText(G.currentActivity, getResources().getString(R.string.ticket_message), Toast.LENGTH_LONG).show();
        }

        // Tapping close on a ticket whose status already equals the closed-status string only
        // shows a toast; any other status opens the confirmation dialog, which then calls
        // closeTicket.
        closeText.setOnClickListener(v -> {
            if (ticketStatus.equals("بسته شده")) {
                Toast.makeText(G.currentActivity, getResources().getString(R.string.closed_before), Toast.LENGTH_LONG).show();
            } else {
                showCloseConfirm();
            }
        });

        scrollView = findViewById(R.id.scrollTicket);
        // View.setOnScrollChangeListener exists only from API 23; older devices use the view tree
        // listener, which passes no positions, so the scroll offsets are read from the view
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Reaching the top of the scroll view asks for the next, older page. Once
                    // currentPage passes totalPages, loadMessages sends nothing, so further top
                    // scrolls only raise the counter. A page that fails to load lowers it again.
                    if (scrollY == 0) {
                        if (requestedPage > pageLimit) {
                            pageLimit = requestedPage;
                        }

                        // Example: after the first page loads with totalPages 2, a scroll to the
                        // top sets currentPage to 2 and requests page 2; the next scroll to the
                        // top makes it 3, and loadMessages sends nothing.
                        currentPage++;
                        loadMessages();
                    }
                }
            });
        } else {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = scrollView.getScrollX();
                    int scrollY = scrollView.getScrollY();
                    // Same rule as the API 23 listener: only a vertical offset of 0 asks for the
                    // next page.
                    if (scrollY == 0) {
                        if (requestedPage > pageLimit) {
                            pageLimit = requestedPage;
                        }

                        currentPage++;
                        loadMessages();
                    }
                }
            });
        }

        messageInput = findViewById(R.id.edtMessage);
        ImageView icoSend = findViewById(R.id.imgSendMessage);
        messageLayout = findViewById(R.id.layoutMessage);

        // Posting the first load 50 ms later on the main handler makes it run after onCreate has
        // returned and every listener above is in place.
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMessages();
            }
        }, 50);


        icoSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        removeSavedTicket();
    }

    /**
     * Removes this ticket id from the "values" string set in the user_identifier_variable
     * preferences and lowers ticket_count by one. The loop walks a copy (newSet) because the
     * stored set is edited while looping, and removing from the set being iterated would throw
     * ConcurrentModificationException. Any exception is logged and swallowed, so opening the
     * screen goes on.
     */
    private void removeSavedTicket() {
        try {
            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable",
                    Context.MODE_PRIVATE);

            Set<String> savedStringSet = new HashSet<>();
            // The empty set passed as the default comes back when "values" has never been saved,
            // so the loop finds nothing to remove.
            savedStringSet = sharedPreferences.getStringSet("values", savedStringSet);

            Set<String> newSet = new HashSet<>();
            newSet.addAll(savedStringSet);

            for (Iterator<String> i = newSet.iterator(); i.hasNext(); ) {
                String ticketVal = i.next();
                if (ticketId.equals(ticketVal)) {
                    savedStringSet.remove(ticketId);
                    // A missing count defaults to 1 and a stored 0 is treated as 1, so the saved
                    // value cannot drop below zero; for example 3 becomes 2, while 0 or a missing
                    // key becomes 0.
                    int ticketCount = sharedPreferences.getInt("ticket_count", 1);
                    if (ticketCount == 0)
                        ticketCount = 1;
                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                    prefsEditor.putStringSet("values", savedStringSet);
                    prefsEditor.putInt("ticket_count", ticketCount - 1);
                    prefsEditor.apply();
                }
            }
            newSet.addAll(savedStringSet);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.log("", "delete ticket exception: ", ex, G.logEnabled);
        }
    }

    /**
     * Sends the close request with the ticket id appended to the path, using method code 0 where
     * the other two requests use 1. A "Success" status finishes the activity; any other status
     * shows or acts on errorMessage. Without a network only a toast shows and no wait dialog
     * opens.
     */
    private void closeTicket() {
        if (G.isNetworkAvailable()) {
            showWaitDialog();

            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable",
                    Context.MODE_PRIVATE);
            // When no token is stored the header becomes "Bearer " followed by nothing.
            String token = sharedPreferences.getString("token", "");

            String url = G.getProtocol() + "://service-host.example/api/closeTicket/" + ticketId;

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("Authorization", "Bearer " + token);
            headerParams.put("Accept", "application/json");

            new RequestBuilder().setContext(this).setUrl(url).setTimeout(20).setMethod(0).setContentType((byte) 1).setHeaders(headerParams).execute(new RequestCallback() {
                @Override
                public void onFailure(int statusCode, String error) {
                    // Each callback dismisses the wait dialog before doing anything else, so it
                    // does not stay up after a failure.
                    waitDialog.dismiss();

                    ErrorLogger.log("", "close ticket failure: " + error, G.logEnabled);
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONObject response, String responseText) {
                    waitDialog.dismiss();

                    // An empty body only closes the wait dialog; no toast or navigation follows.
                    if (!responseText.equals("")) {
                        try {
                            JSONObject rootObj = new JSONObject(responseText);

                            String status = "";
                            // A missing status is treated like a failure and takes the
                            // errorMessage branch; if errorMessage is also missing, getString
                            // throws and the catch shows unknown_error.
                            if (rootObj.has("status"))
                                status = rootObj.getString("status");
                            if (status.equals("Success")) {
                                finish();
                            } else {
                                String errMessage = rootObj.getString("errorMessage");
                                // An errorMessage equal to the undefined_user string logs the user
                                // out instead of showing a toast; the error is logged in both
                                // cases.
                                if (errMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                    G.logout(MessengerActivity.this);
                                } else {
                                    Toast.makeText(G.currentActivity, errMessage, Toast.LENGTH_LONG).show();
                                }
                                ErrorLogger.log("", "close ticket error: " + errMessage, G.logEnabled);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();

                            ErrorLogger.log("", "close ticket exception: ", ex, G.logEnabled);

                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFinish() {

                }
            });
        } else {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new untitled dialog with the dialog_wait layout that cannot be cancelled by back or
     * by touching outside, and stores it in waitDialog.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * Builds the close confirmation through DialogBuilder with an orange title and a row of two
     * buttons added in the order No, Yes. The click listeners are set after show() because they
     * capture the Dialog that show() returns.
     */
    private void showCloseConfirm() {
        DialogBuilder dialogBuilder = new DialogBuilder(this, getApplicationContext()).setDialogType("simpleDialog")
                .setTitle(getString(R.string.attention)).setTitleColor(R.color.orange);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("", getString(R.string.sure_to_close));

        LinearLayout btnLayout = new LinearLayout(this);
        btnLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The button row is 55 dp tall with 10 dp margins above and below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(55));
        layoutParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
        btnLayout.setLayoutParams(layoutParams);

        TextView btnNo = new ChrTextView(this);
        btnNo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        btnNo.setText(getString(R.string.no));
        btnNo.setTextColor(getResources().getColor(R.color.black));
        btnNo.setBackground(getResources().getDrawable(R.drawable.button_buy_again));
        btnNo.setTextSize(16);
        // A width of 0 with weight 0.5 on each button splits the row evenly; the margins of 20/10
        // and 10/20 dp leave 20 dp at each outer edge and 20 dp between the buttons.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        layoutParams2.setMargins(dpToPx(20), 0, dpToPx(10), 0);
        btnNo.setLayoutParams(layoutParams2);

        TextView btnYes = new ChrTextView(this);
        btnYes.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        btnYes.setText(getString(R.string.yes));
        btnYes.setTextColor(getResources().getColor(R.color.black));
        btnYes.setBackground(getResources().getDrawable(R.drawable.button_buy_again));
        btnYes.setTextSize(16);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        layoutParams3.setMargins(dpToPx(10), 0, dpToPx(20), 0);
        btnYes.setLayoutParams(layoutParams3);

        btnLayout.addView(btnNo);
        btnLayout.addView(btnYes);

        dialogBuilder.addView(btnLayout);

        Dialog simpleDialog = dialogBuilder.show();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog closes before the close request runs, so it is not left open
                // when success finishes the activity.
                simpleDialog.dismiss();
                closeTicket();
            }
        });

        // No only closes the dialog; the ticket stays open.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpleDialog.dismiss();
            }
        });
    }

    /**
     * Builds the same wait dialog as showWaitDialog but posts the work to the main handler, since
     * it is called from the message thread and views must be created and shown on the UI thread.
     * delayedWaitDialog is set when the posted runnable runs, not when this method returns.
     */
    private void showWaitDialogAsync() {
        G.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delayedWaitDialog = new Dialog(MessengerActivity.this);
                delayedWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                delayedWaitDialog.setCancelable(false);
                delayedWaitDialog.setCanceledOnTouchOutside(false);
                delayedWaitDialog.setContentView(R.layout.dialog_wait);
                delayedWaitDialog.show();
            }
        });
    }

    /**
     * Fetches one page of the ticket's messages with ticketId and pageNumber. On Success it sets
     * the ticket title and creation date in the action bar, updates totalPages and starts a thread
     * that builds the message views; the first page also scrolls to the bottom.
     */
    private void loadMessages() {
        // Example: with totalPages 3 and currentPage 4 the method returns at once, with no dialog,
        // no toast and no change to currentPage.
        if (currentPage <= totalPages) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();

                SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable",
                        Context.MODE_PRIVATE);
                String token = sharedPreferences.getString("token", "");

                String url = G.getProtocol() + "://service-host.example/api/getTicketMessages";

                Map<String, String> rawParams = new HashMap<>();
                rawParams.put("ticketId", ticketId);
                rawParams.put("pageNumber", String.valueOf(currentPage));

                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Authorization", "Bearer " + token);
                headerParams.put("Accept", "application/json");

                new RequestBuilder().setContext(this).setUrl(url).setTimeout(20).setMethod(1).setContentType((byte) 1).setParams(rawParams).setHeaders(headerParams).execute(new RequestCallback() {
                    @Override
                    public void onFailure(int statusCode, String error) {
                        waitDialog.dismiss();
                        // Undoes the increment made by the scroll listener so the same page is
                        // asked for again; on the first load this drops currentPage to 0, and the
                        // next scroll to the top requests page 1 again.
                        currentPage--;

                        ErrorLogger.log("", "get ticket message list failure: " + error, G.logEnabled);
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(JSONObject response, String responseText) {
                        waitDialog.dismiss();

                        if (!responseText.equals("")) {
                            try {
                                JSONObject rootObj = new JSONObject(responseText);
                                String status = "";
                                if (rootObj.has("status"))
                                    status = rootObj.getString("status");
                                if (status.equals("Success")) {
                                    JSONObject ticket = rootObj.getJSONObject("ticket");
                                    String ticket_title = ticket.getString("title");
                                    String ticket_date = ticket.getString("date");
                                    logoText.setText(ticket_title);
                                    // The created_in string is joined directly to the date text,
                                    // with nothing in between.
                                    logoTimeText.setText(getResources().getString(R.string.created_in) + ticket_date);

                                    JSONArray messages = rootObj.getJSONArray("messages");
                                    // Without totalPage in the response the previous count is
                                    // kept.
                                    if (rootObj.has("totalPage"))
                                        totalPages = rootObj.getInt("totalPage");
                                    // The messages are processed off the UI thread because the
                                    // avatar step can wait two seconds per message; the views
                                    // still reach the screen through addMessageView's
                                    // runOnUiThread.
                                    messageThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each row goes in at index 0, so a page is shown in
                                            // reverse array order: messages [a, b, c] end up as c,
                                            // b, a from top to bottom, and later, older pages
                                            // stack above them.
                                            for (int i = 0; i < messages.length(); i++) {
                                                try {
                                                    // Reading the element as a string and parsing it
                                                    // again works whether the element is a nested object
                                                    // or a string holding JSON text.
                                                    String message = messages.getString(i);
                                                    JSONObject messageObj = new JSONObject(message);
                                                    String id = messageObj.getString("id");
                                                    String sender = messageObj.getString("sender_type");
                                                    String sender_name = messageObj.getString("sender_name");
                                                    String content = messageObj.getString("content");
                                                    String avatar = messageObj.getString("avatar");
                                                    String date = messageObj.getString("date");
                                                    String senderID = messageObj.getString("sender_id");
                                                    // Any missing field or wrongly typed seen value
                                                    // throws a JSONException, which the catch below
                                                    // handles per message, so only that message is
                                                    // skipped and the loop goes on.
                                                    boolean seen = messageObj.getBoolean("seen");

                                                    // A fresh cache object for each message, keyed by
                                                    // sender_id, or by sender_name when sender_id is
                                                    // empty.
                                                    AvatarCache imageCache = new AvatarCache();
                                                    if (!senderID.equals("")) {
                                                        imageCache.setOwnerId(senderID);

                                                        for (String fileName : imageCache.getSavedFileNames()) {
                                                            // Saved files are named "<id>.png"; removing ".png"
                                                            // and trimming both sides lets "42.png" match a
                                                            // sender_id of " 42".
                                                            String savedSenderID = fileName.replace(".png", "");
                                                            if (savedSenderID.trim().equals(senderID.trim())) {
                                                                senderMatched = true;
                                                                break;
                                                            } else {
                                                                senderMatched = false;
                                                            }
                                                        }

                                                        // A download starts only for a sender with no saved
                                                        // file and a non-empty avatar URL; with an empty
                                                        // URL, addMessageView falls back to the default
                                                        // user_avatar drawable.
                                                        if (!senderMatched) {
                                                            if (!avatar.equals("")) {
                                                                showWaitDialogAsync();
                                                                Response.Listener listener = new Response.Listener<Bitmap>() {
                                                                    @Override
                                                                    public void onResponse(Bitmap responseBitmap) {
                                                                        // The downloaded bitmap is resized to 32 dp and
                                                                        // saved under the cache's owner id, where
                                                                        // addMessageView later looks it up through
                                                                        // getFileName.
                                                                        Bitmap avatarImage = BitmapUtils.resize(responseBitmap, dpToPx(32));
                                                                        imageCache.saveAvatar(avatarImage);
                                                                    }
                                                                };

                                                                Response.ErrorListener errorListener = new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError volleyError) {

                                                                    }
                                                                };
                                                                // Passing 0 for the maximum width and height tells
                                                                // Volley not to scale the image down while decoding.
                                                                ImageRequest request = new ImageRequest(avatar, listener, 0, 0, null, errorListener);
                                                                ImageRequestQueue.getInstance(MessengerActivity.this).addToRequestQueue(request);
                                                                // Give the avatar download time to finish before the message is drawn
                                                                Thread.sleep(2000);
                                                                delayedWaitDialog.dismiss();
                                                            }
                                                        }
                                                    } else {
                                                        // With no sender_id no download is attempted, but a
                                                        // file already cached under the sender name is still
                                                        // shown.
                                                        imageCache.setOwnerId(sender_name);
                                                    }

                                                    // isPush false makes addMessageView insert this row
                                                    // above the rows already shown.
                                                    addMessageView(content, sender, sender_name, date, seen, false, imageCache);
                                                } catch (JSONException | InterruptedException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    messageThread.start();

                                    // Only the first page scrolls to the bottom; pages loaded by
                                    // scrolling to the top leave the scroll position where it is.
                                    if (currentPage < 2) {
                                        scrollView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.fullScroll(View.FOCUS_DOWN);
                                            }
                                        }, 50);
                                    }
                                } else {
                                    // Same error handling as closeTicket: undefined_user logs out,
                                    // any other errorMessage is shown as a toast, and both are
                                    // logged.
                                    String errMessage = rootObj.getString("errorMessage");
                                    if (errMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                        G.logout(MessengerActivity.this);
                                    } else {
                                        Toast.makeText(G.currentActivity, errMessage, Toast.LENGTH_LONG).show();
                                    }
                                    ErrorLogger.log("", "get ticket message list error: " + errMessage, G.logEnabled);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();

                                ErrorLogger.log("", "get ticket message list exception: ", ex, G.logEnabled);

                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } else {
                // Without a network the page request is dropped and the earlier increment undone,
                // so the next scroll to the top asks for the same page.
                currentPage--;
                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the typed text for this ticket. Empty input returns before any request, while
     * whitespace-only text is still sent. On Success the input is cleared, the message is appended
     * at the bottom dated a_moment_ago, the ticket_message toast is shown and the view scrolls to
     * the end.
     */
    private void sendMessage() {
        String message = messageInput.getText().toString();
        if (message.equals(""))
            return;

        if (G.isNetworkAvailable()) {
            showWaitDialog();

            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable",
                    Context.MODE_PRIVATE);
            // The stored cellphone serves as both the sender name and the AvatarCache owner id of
            // the local bubble.
            String cellphone = sharedPreferences.getString("cellphone", "");
            String token = sharedPreferences.getString("token", "");

            String url = G.getProtocol() + "://service-host.example/api/sendTicketMessage";

            Map<String, String> rawParams = new HashMap<>();
            rawParams.put("ticketId", ticketId);
            rawParams.put("message", message);

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("Authorization", "Bearer " + token);
            headerParams.put("Accept", "application/json");

            new RequestBuilder().setContext(this).setUrl(url).setTimeout(20).setMethod(1).setContentType((byte) 1).setParams(rawParams).setHeaders(headerParams).execute(new RequestCallback() {
                @Override
                public void onFailure(int statusCode, String error) {
                    waitDialog.dismiss();

                    ErrorLogger.log("", "send ticket message failure: " + error, G.logEnabled);
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONObject response, String responseText) {
                    waitDialog.dismiss();

                    if (!responseText.equals("")) {
                        try {
                            JSONObject rootObj = new JSONObject(responseText);

                            String status = "";
                            if (rootObj.has("status"))
                                status = rootObj.getString("status");
                            if (status.equals("Success")) {
                                AvatarCache imageCache = new AvatarCache();
                                imageCache.setOwnerId(cellphone);

                                String date = getResources().getString(R.string.a_moment_ago);
                                messageInput.setText("");
                                // sender "user" gives the right-side client styling, seen false
                                // gives the single tick, and isPush true appends the row at the
                                // bottom.
                                addMessageView(message, "user", cellphone, date, false, true, imageCache);

                                Toast.makeText(G.currentActivity, getResources().getString(R.string.ticket_message), Toast.LENGTH_LONG).show();

                                // Scrolls to the newly added message at the bottom of the list.
                                scrollView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                }, 10);
                            } else {
                                String errMessage = rootObj.getString("errorMessage");
                                if (errMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                    G.logout(MessengerActivity.this);
                                } else {
                                    Toast.makeText(G.currentActivity, errMessage, Toast.LENGTH_LONG).show();
                                }
                                ErrorLogger.log("", "send ticket message error: " + errMessage, G.logEnabled);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();

                            ErrorLogger.log("", "send ticket message exception: ", ex, G.logEnabled);

                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFinish() {

                }
            });
        } else {
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one message row and adds it on the UI thread, so it can be called from the message
     * thread. The row pairs the bubble (weight 3) with an empty spacer (weight 2), giving the
     * bubble three fifths of the width; for "user" the spacer comes first, pushing the bubble
     * right. The bubble stacks a header (name and 35 dp avatar), the text, and a detail line with
     * tick and date.
     */
    private void addMessageView(String message, String sender, String senderName, String date, boolean seen, boolean isPush, AvatarCache imageCache) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout layoutrow = new LinearLayout(MessengerActivity.this);
                layoutrow.setOrientation(LinearLayout.HORIZONTAL);
                layoutrow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 20 bottom margin and the bubble padding below are raw pixels, not dp.
                layoutParams.setMargins(0, 0, 0, 20);
                layoutrow.setLayoutParams(layoutParams);

                LinearLayout messageContainer = new LinearLayout(MessengerActivity.this);
                messageContainer.setPadding(20, 20, 20, 20);
                messageContainer.setOrientation(LinearLayout.VERTICAL);
                messageContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams2.weight = 3f;
                // Only a sender of exactly "user" gets the client styling; any other sender_type
                // uses the server background on the left.
                if (sender.equals("user")) {
                    messageContainer.setBackground(getResources().getDrawable(R.drawable.client_message_background));
                    layoutParams2.gravity = Gravity.RIGHT;
                } else {
                    messageContainer.setBackground(getResources().getDrawable(R.drawable.server_message_background));
                    layoutParams2.gravity = Gravity.LEFT;
                }
                messageContainer.setLayoutParams(layoutParams2);

                LinearLayout layoutSpace = new LinearLayout(MessengerActivity.this);
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams5.weight = 2f;
                layoutSpace.setLayoutParams(layoutParams5);
                if (sender.equals("user")) {
                    layoutrow.addView(layoutSpace);
                    layoutrow.addView(messageContainer);
                } else {
                    layoutrow.addView(messageContainer);
                    layoutrow.addView(layoutSpace);
                }

                LinearLayout senderLayout = new LinearLayout(MessengerActivity.this);
                senderLayout.setOrientation(LinearLayout.HORIZONTAL);
                senderLayout.setGravity(Gravity.CENTER_VERTICAL);
                senderLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView senderText = new ChrTextView(MessengerActivity.this);
                senderText.setTextSize(13);
                senderText.setText(senderName);
                senderText.setTextColor(getResources().getColor(R.color.grey));
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                if (sender.equals("user")) {
                    senderText.setGravity(Gravity.RIGHT);
                    layoutParams3.setMargins(0, 0, 10, 0);
                } else {
                    senderText.setGravity(Gravity.LEFT);
                    layoutParams3.setMargins(10, 0, 0, 0);
                }
                senderText.setLayoutParams(layoutParams3);

                Bitmap bitmap;
                ImageView senderImage = new ImageView(MessengerActivity.this);
                // The avatar is read from the cache's own file name; when loadAvatar returns null
                // the default user_avatar drawable is shown.
                if ((bitmap = imageCache.loadAvatar(imageCache.getFileName())) != null) {
                    senderImage.setImageBitmap(bitmap);
                } else {
                    senderImage.setImageResource(R.drawable.user_avatar);
                }
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(35));
                senderImage.setLayoutParams(layoutParams4);

                if (sender.equals("user")) {
                    senderLayout.addView(senderText);
                    senderLayout.addView(senderImage);
                } else {
                    senderLayout.addView(senderImage);
                    senderLayout.addView(senderText);
                }

                TextView messageText = new ChrTextView(MessengerActivity.this);
                messageText.setGravity(Gravity.RIGHT);
                messageText.setTextColor(getResources().getColor(R.color.dark_grey));
                messageText.setTextSize(15);
                messageText.setText(message);
                messageText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout detailLayout = new LinearLayout(MessengerActivity.this);
                detailLayout.setOrientation(LinearLayout.HORIZONTAL);
                detailLayout.setGravity(Gravity.CENTER_VERTICAL);
                detailLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView tickImage = new ImageView(MessengerActivity.this);
                tickImage.setImageResource(R.drawable.double_tick);
                tickImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The tick is visible only on the user's own messages; seen then picks the double
                // tick or the single tick, replacing the double tick set when the view was
                // created.
                if (sender.equals("user")) {
                    tickImage.setVisibility(View.VISIBLE);
                } else {
                    tickImage.setVisibility(View.GONE);
                }

                if (seen) {
                    tickImage.setImageResource(R.drawable.double_tick);
                } else {
                    tickImage.setImageResource(R.drawable.tick);
                }

                TextView dateText = new ChrTextView(MessengerActivity.this);
                if (sender.equals("user")) {
                    dateText.setGravity(Gravity.RIGHT);
                } else {
                    dateText.setGravity(Gravity.LEFT);
                }
                dateText.setTextSize(11);
                dateText.setText(date);
                dateText.setTextColor(getResources().getColor(R.color.grey));
                // Width 0 with weight 1 lets the date fill whatever width the tick leaves.
                dateText.setLayoutParams(new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                detailLayout.addView(tickImage);
                detailLayout.addView(dateText);

                messageContainer.addView(senderLayout);
                messageContainer.addView(messageText);
                messageContainer.addView(detailLayout);

                // isPush true appends at the bottom for a message just sent; false inserts at
                // index 0 for rows loaded from a page.
                if (isPush)
                    messageLayout.addView(layoutrow);
                else
                    messageLayout.addView(layoutrow, 0);
            }
        });
    }
}
