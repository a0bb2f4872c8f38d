/*
 * Shows the user's support tickets in a paged list with open and closed tabs, loads more pages as
 * the user scrolls to the end, and opens a ticket's conversation or the new-ticket screen on tap.
 * onCreate binds the views, wires the scroll, tab and click listeners, and starts an avatar
 * download when no cached file matches the stored phone number. onResume then either sends the
 * user to login or, after 50 ms, calls resetTickets for the open tab. resetTickets clears the six
 * parallel lists and the paging counters before loadTickets posts the page request. The success
 * callback appends one entry per ticket to every list, rebuilds the adapter and updates the tab
 * colours and clickability.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestBuilder;
import network.RequestCallback;

import app.purchase.ui.PurchaseResultActivity;

import adapter.TicketListAdapter;

import util.AvatarCache;
import util.ErrorLogger;

/**
 * مربوط به فعالیت مشاهده تمام چت های فعلی
 */

public class SupportOnlineActivity extends PurchaseResultActivity {

    private TextView openTicketText;
    private TextView closeTicketText;

    private LinearLayout noTicketLayout;

    private LinearLayout openTicketLayout;
    private LinearLayout closedTicketLayout;
    private LinearLayout openTicketDivider;
    private LinearLayout closedTicketDivider;

    private RecyclerView ticketList;
    private TicketListAdapter ticketAdapter;

    /**
     * Parallel lists: index i of each holds one field of the same ticket. They are filled together
     * in the success callback and cleared together in resetTickets, so they must stay the same
     * length for the adapter.
     */
    private ArrayList<String> dates;
    private ArrayList<String> statuses;
    private ArrayList<String> types;
    private ArrayList<String> ids;
    private ArrayList<String> titles;
    private ArrayList<Boolean> showHints;   //نمایش پیام زیر بنر نکته

    private Dialog waitDialog;

    /**
     * 1-based page sent as pageNumber; the scroll listener increments it before a next-page load,
     * and it is decremented again when that load is skipped offline or fails.
     */
    private int currentPage = 1;    //صفحه فعلی لیست
    /**
     * Replaced by the server's totalPage value on each successful response; loadTickets does
     * nothing once currentPage exceeds it.
     */
    private int totalPages = 1;     //تعداد صفحات
    /**
     * Adapter size at which the next page is requested; it starts at 10 and only grows, to the
     * item count seen while scrolling down.
     */
    private int loadedItemCount = 10;        //تعداد آیتم های نمایش داده شده
    private int totalItemCount = 0;
    /**
     * First fully visible position saved before a next-page load and restored after the adapter is
     * rebuilt, so the list does not jump back to the top.
     */
    private int firstVisiblePosition = 0;  //موقعیت هنگام لود صفحه بعد

    /**
     * Sent as the type parameter: "closed" for the closed tab, empty for the open tab; it also
     * picks which tab is shown active after a load.
     */
    private String ticketType = "";

    private boolean avatarDownloaded = false;

    //ریست کردن لیست
    private void resetTickets(String type) {
        // Clearing every list before loading means the next adapter holds only the chosen tab's
        // tickets; the page and the paging threshold return to their starting values.
        dates.clear();
        types.clear();
        statuses.clear();
        ids.clear();
        titles.clear();
        showHints.clear();

        currentPage = 1;
        loadedItemCount = 10;
        ticketType = type;
        loadTickets();
    }

    private void showWaitDialog() {
        // A new dialog that cannot be cancelled is created on every load and kept in waitDialog so
        // both request callbacks can dismiss it; back and outside touches cannot close it while
        // the request runs.
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    //بارگیری تمام تیکت های کاربر
    private void loadTickets() {

        // Stops requests past the last page the server reported, e.g. scrolling on page 3 of 3
        // raises currentPage to 4 and no request is sent.
        if (currentPage <= totalPages) {

            if(G.isNetworkAvailable()) {
                showWaitDialog();
            } else {
                Toast.makeText(G.currentActivity,
                        G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection),
                        Toast.LENGTH_LONG).show();
                // Undoing the scroll handler's increment lets the next scroll to the end ask for
                // this same page again.
                currentPage--;  //صفحه بارگیری نشد
                return;
            }

            /* وضعیت لاگین کاربر */
            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            // A missing token gives an empty string, sent as "Bearer " with nothing after it.
            final String token = sharedPreferences.getString("token", "");

            //آدرس سرور
            String url = G.getProtocol() + "://service.example/api/getTicketList";
            HashMap<String, String> params = new HashMap<>();
            params.put("type", ticketType);
            params.put("pageNumber", String.valueOf(currentPage));

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");

            new RequestBuilder()
                    .setContext(this)
                    .setUrl(url)
                    .setTimeout(20)
                    .setMethod(1)
                    .setContentType((byte) 1)
                    .setParams(params)
                    .setHeaders(headers)
                    .execute(new RequestCallback() {
                        @Override
                        public void onFailure(int statusCode, String error) {
                            // The dialog is dismissed first so it never stays up after a failed
                            // request; the page number is then rolled back the same way as when
                            // offline.
                            waitDialog.dismiss();
                            currentPage--;  //صفحه بارگیری نشد
                            ErrorLogger.log("", "ticket list failure: " + error, G.logEnabled);
                            Toast.makeText(G.currentActivity,
                                    G.appResources.getString(R.string.unknown_error),
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(JSONObject response, String body) {
                            waitDialog.dismiss();
                            // An empty body leaves the lists and views untouched; only the dialog
                            // is closed.
                            if (!body.equals("")) {
                                try {
                                    JSONObject responseJson = new JSONObject(body);
                                    String responseStatus = "";
                                    if (responseJson.has("status"))
                                        responseStatus = responseJson.getString("status");

                                    // A missing status becomes an empty string and takes the error
                                    // branch.
                                    if (responseStatus.equals("Success")) {
                                        final JSONArray jsonArray = responseJson.getJSONArray("tickets");

                                        if (responseJson.has("totalPage"))
                                            totalPages = responseJson.getInt("totalPage");

                                        // Visibility follows this page's array only: an empty page
                                        // hides the list and shows the no-ticket layout.
                                        if (jsonArray.length() == 0) {
                                            ticketList.setVisibility(View.GONE);
                                            noTicketLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            ticketList.setVisibility(View.VISIBLE);
                                            noTicketLayout.setVisibility(View.GONE);
                                        }

                                        if (jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // Each element is read as a string and parsed again
                                                // into an object; a missing key or a wrong type
                                                // throws JSONException, which the catch below turns
                                                // into a generic error toast. The numeric id is
                                                // stored as a string to match the other lists.
                                                final JSONObject ticket = new JSONObject(jsonArray.getString(i));

                                                ids.add(String.valueOf(ticket.getInt("id")));
                                                showHints.add(ticket.getBoolean("showHint"));

                                                dates.add(ticket.getString("date"));
                                                types.add(ticket.getString("type"));
                                                titles.add(ticket.getString("title"));
                                                statuses.add(ticket.getString("status"));
                                            }

                                            // The adapter is rebuilt over all the accumulated
                                            // lists on every page, so the position has to be set
                                            // again right after.
                                            ticketAdapter = new TicketListAdapter(
                                                    G.currentActivity, dates, types, statuses, ids, titles, showHints);

                                            ticketList.setAdapter(ticketAdapter);

                                            // Page 1 starts at the top; later pages return to the
                                            // position saved by the scroll listener, e.g. a user
                                            // whose first fully visible item was 4 sees item 4
                                            // again after items 10 to 19 arrive.
                                            if (currentPage == 1)
                                                ticketList.scrollToPosition(0);
                                            else
                                                ticketList.scrollToPosition(firstVisiblePosition);

                                            ticketAdapter.setOnItemClickListener(new TicketListAdapter.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(View view, int position, LinkedHashMap item) {
                                                    // Ticket id, title and status are read from the
                                                    // adapter's item map under these keys and passed
                                                    // unchanged as MessengerActivity extras.
                                                    String ticketId = (String) item.get("ticket_id");
                                                    String ticketTitle = (String) item.get("message");
                                                    String status = (String) item.get("ticket_status");

                                                    /* ریدایرکت به صفحه تیکت ها */
                                                    Intent intent = new Intent(SupportOnlineActivity.this, MessengerActivity.class);
                                                    intent.putExtra("message", ticketTitle);
                                                    intent.putExtra("ticket_id", ticketId);
                                                    intent.putExtra("ticket_status", status);
                                                    G.sessionExpired = false;
                                                    startActivity(intent);
                                                }
                                            });
                                        }

                                        // The active tab is made unclickable so tapping it again
                                        // does not reload, while the other tab stays clickable for
                                        // switching; the active tab is coloured pink and the other
                                        // grey.
                                        if (ticketType.equals("closed")) {
                                            openTicketLayout.setClickable(true);
                                            closedTicketLayout.setClickable(false);

                                            setTabActive(closedTicketDivider, closeTicketText);
                                            setTabInactive(openTicketDivider, openTicketText);
                                        } else {
                                            openTicketLayout.setClickable(false);
                                            closedTicketLayout.setClickable(true);

                                            setTabInactive(closedTicketDivider, closeTicketText);
                                            setTabActive(openTicketDivider, openTicketText);
                                        }

                                    } else {
                                        // Without errorMessage this getString throws and the catch
                                        // shows the generic error; the undefined-user text logs
                                        // the user out instead of showing a toast.
                                        final String errorMessage = responseJson.getString("errorMessage");
                                        ErrorLogger.log("", "ticket list error: " + errorMessage, G.logEnabled);
                                        if (errorMessage.equals(G.appResources.getString(R.string.undefined_user))) {
                                            G.logout(SupportOnlineActivity.this);
                                        } else /* نمایش پیغام خطا */
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.log("", "ticket list exception: ", e, G.logEnabled);
                                    Toast.makeText(G.currentActivity,
                                            G.appResources.getString(R.string.unknown_error),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }
    }

    private void setTabInactive(LinearLayout tabDividerLayout, TextView tabText) {
        // Grey text and divider mark a tab as not selected; setTabActive colours the same two
        // views pink.
        tabText.setTextColor(getResources().getColor(R.color.grey));
        tabDividerLayout.setBackgroundColor(getResources().getColor(R.color.grey));
    }

    private void setTabActive(LinearLayout tabDividerLayout, TextView tabText) {
        tabText.setTextColor(getResources().getColor(R.color.pink));
        tabDividerLayout.setBackgroundColor(getResources().getColor(R.color.pink));
    }

    /**
     * عملکرد فلش
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.sessionExpired = false;
        finish();
    }

    /**
     * پیکربندی فعالیت
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_online);

        /* نوار عنوان */
        setupActionBar();
        logoText.setText(G.appContext.getString(R.string.support_info));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        /* رویداد کلیک رو عنوان */
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 30 ms vibration acknowledges the title tap, which closes the screen like the
                // back key.
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                /* بازگشت به صفحه قبل */
                G.sessionExpired = false;
                finish();
            }
        });

        /* دریافت فایل آواتار از سرور */
        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        final String avatarUrl = sharedPreferences.getString("avatar_url", "");
        final String cellphone = sharedPreferences.getString("cellphone", "").trim();

        /* کش کردن فایل آواتار */
        AvatarCache avatarCache = new AvatarCache();

        // Cached avatars are named after the phone number plus .png, and a match ends the search,
        // e.g. number 123 matches 123.png. With no saved files the flag keeps its false default.
        for(String fileName : avatarCache.getSavedFileNames()) {
            String savedCellphone = fileName.replace(".png", "").trim();
            if(savedCellphone.equals(cellphone)) {
                avatarDownloaded = true;
                break;
            } else {
                avatarDownloaded = false;
            }
        }

        // A download starts only when no cached file matched and a URL is stored; the owner id is
        // set to the phone number before execute.
        if(!avatarDownloaded) {
            if(!avatarUrl.equals("")) {
                avatarCache.setOwnerId(cellphone);
                avatarCache.execute(avatarUrl);
            }
        }

        //تعاریف
        openTicketText = findViewById(R.id.txtOpenTicket);
        closeTicketText = findViewById(R.id.txtCloseTicket);

        openTicketLayout = findViewById(R.id.layoutOpenTicket);
        closedTicketLayout = findViewById(R.id.layoutClosedTicket);
        openTicketDivider = findViewById(R.id.layoutOpenTicketDivider);
        closedTicketDivider = findViewById(R.id.layoutClosedTicketDivider);

        noTicketLayout = findViewById(R.id.layoutNoTicket);
        RelativeLayout newTicketLayout = findViewById(R.id.layoutCreateNewTicket);

        //لیست تمام تیکت های کاربر
        dates = new ArrayList<>();
        types = new ArrayList<>();
        titles = new ArrayList<>();
        statuses = new ArrayList<>();
        ids = new ArrayList<>();
        showHints = new ArrayList<>();

        ticketList = findViewById(R.id.rclTicket);
        ticketList.setLayoutManager(new LinearLayoutManager(this));

        //رویداد اسکرول
        ticketList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger paging. The threshold rises to the adapter's
                // current count, so with 10 items the next page loads when item 9 is fully
                // visible, and after that page brings the count to 20, at item 19. A first page
                // with fewer than 10 items never reaches position 9, so no further page is
                // requested.
                if (dy > 0) { //check for scroll down
                    totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    if (totalItemCount > loadedItemCount) {
                        loadedItemCount = totalItemCount;
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == loadedItemCount - 1) {
                        // Incremented before loadTickets so the next page is requested;
                        // loadTickets or its failure callback rolls it back when the load does not
                        // happen.
                        currentPage++;
                        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        /* بارگیری صفحه بعد */
                        loadTickets();
                    }
                }
            }
        });

        // Open is the starting tab, so it starts unclickable, matching the state a successful load
        // sets.
        openTicketLayout.setClickable(false);

        //رویداد کلیک بر روی تب بسته شده
        closedTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs restarts paging from page 1 with the chosen type.
                resetTickets("closed");
            }
        });

        //رویداد کلیک بر روی تب باز
        openTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty type selects the open tickets.
                resetTickets("");
            }
        });

        //رویداد کلیک بر روی تیکت جدید
        newTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //انتقال به صفحه ایجاد تیکت جدید
                startActivity(new Intent(SupportOnlineActivity.this, CreateTicketActivity.class));
                G.sessionExpired = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before leaving, so a later return here loads the list instead of
        // redirecting again.
        if(G.supportRedirect) {
            G.supportRedirect = false;
            /* انتقال به صفحه ورود */
            startActivity(new Intent(SupportOnlineActivity.this, LoginActivity.class));
            finish();
        } else {
            //بارگیری لیست
            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetTickets("");
                }
            }, 50);
        }
    }
}
