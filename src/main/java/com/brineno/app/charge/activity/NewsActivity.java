/*
 * Shows the stored news items as a vertical list of title rows and opens an item when its row is
 * tapped. onCreate binds the views, then loadNews picks a source by Android version. Below Android
 * 10 (Q), loadNewsFromCursor queries the news table through G.database; otherwise loadNewsFromRoom
 * reads NewsEntity rows from the Room database. Both loaders inflate one view_news row per item,
 * mark unread items with an icon, and store the item's fields in the row's tag so the click
 * handler can build an intent for ActivityHelper.handleIntent. After the list is built, the
 * activity's own launching intent is passed to the same helper.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.room.Room;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.brineno.app.res.R;

import java.util.List;

import app.purchase.ui.PurchaseResultActivity;

import util.ErrorLogger;

import entity.NewsEntity;

public class NewsActivity extends PurchaseResultActivity {
    private TextView noListText;
    private LinearLayout mainLayout;
    private LinearLayout permissionLayout;
    private Button accessButton;
    /**
     * Each loader reassigns this for every row, so it holds only the read icon of the last row
     * built; click handlers look up their own row's icon instead of using this field.
     */
    private ImageView readIcon;

    /**
     * Builds the database on every call with main-thread queries allowed, reads all rows with
     * newsDao().getAll() and closes the database before any view work. Rows appear in the order
     * getAll returns them.
     */
    private void loadNewsFromRoom() {
        ChrDatabase db = Room.databaseBuilder(this, ChrDatabase.class, "databases")
                .allowMainThreadQueries().build();
        List<NewsEntity> newsLists = db.newsDao().getAll();
        db.close();
        for (int i = 0; i < newsLists.size(); i++) {
            // This runs on each iteration, so the "no news yet" text stays visible only when there
            // are no rows.
            noListText.setVisibility(View.GONE);
            NewsEntity news = newsLists.get(i);
            LinearLayout newsView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_news, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            newsView.setLayoutParams(params);
            LinearLayout titleLayout = newsView.findViewById(R.id.layoutNewsTitle);
            TextView titleTxt = newsView.findViewById(R.id.txtTitle);
            readIcon = newsView.findViewById(R.id.imgRead);
            titleTxt.setText(news.title);
            // Values other than "0" and "1" leave the icon as the layout defines it.
            switch (news.isRead) {
                case "0":
                    readIcon.setVisibility(View.VISIBLE);
                    break;
                case "1":
                    readIcon.setVisibility(View.GONE);
                    break;
            }
            // The tag holds the fields as {id, date, title, content}, and the click handler reads
            // them back by index 0..3, so any text, "|" included, stays in its own field.
            titleLayout.setTag(new String[]{news.id + "", news.date, news.title, news.content});
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] data = (String[]) view.getTag();
                    Intent intent = new Intent();
                    intent.putExtra("date", data[1]);
                    intent.putExtra("title", data[2]);
                    intent.putExtra("news_id", data[0]);
                    // Both "news_id" and "room_news_id" carry the same id string, taken from tag
                    // index 0.
                    intent.putExtra("room_news_id", data[0]);
                    intent.putExtra("content", data[3]);
                    // Looks up the icon through the captured newsView, so only this row's icon is
                    // hidden. This line changes only what is on screen.
                    newsView.findViewById(R.id.imgRead).setVisibility(View.GONE);
                    ActivityHelper.handleIntent(G.appContext, NewsActivity.this, intent);
                }
            });
            mainLayout.addView(newsView);
        }
    }

    /**
     * Reads rows newest first (id descending) and builds the same rows as loadNewsFromRoom, with
     * is_read read as a string and matched against "0" and "1". The try-with-resources closes the
     * cursor whether or not reading fails.
     */
    private void loadNewsFromCursor() {
        try (Cursor cursor = G.database.rawQuery("SELECT * FROM news ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                noListText.setVisibility(View.GONE);
                LinearLayout.LayoutParams params;
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String isRead = cursor.getString(cursor.getColumnIndex("is_read"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                LinearLayout newsView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_news, null);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                newsView.setLayoutParams(params);
                LinearLayout titleLayout = newsView.findViewById(R.id.layoutNewsTitle);
                TextView titleTxt = newsView.findViewById(R.id.txtTitle);
                readIcon = newsView.findViewById(R.id.imgRead);
                titleTxt.setText(title);
                switch (isRead) {
                    case "0":
                        readIcon.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                        readIcon.setVisibility(View.GONE);
                        break;
                }
                titleLayout.setTag(new String[]{id + "", date, title, content});
                titleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] data = (String[]) view.getTag();
                        Intent intent = new Intent();
                        intent.putExtra("date", data[1]);
                        intent.putExtra("title", data[2]);
                        intent.putExtra("news_id", data[0]);
                        intent.putExtra("room_news_id", data[0]);
                        intent.putExtra("content", data[3]);
                        newsView.findViewById(R.id.imgRead).setVisibility(View.GONE);
                        ActivityHelper.handleIntent(G.appContext, NewsActivity.this, intent);
                    }
                });
                mainLayout.addView(newsView);
            }
        } catch (Exception e) {
            // Any failure while querying or reading, such as a missing table or column, hides the
            // empty text and shows the permission panel. Rows added before the failure stay in
            // mainLayout.
            noListText.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            accessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button starts the permission screen only while WRITE_EXTERNAL_STORAGE is
                    // not granted; once it is granted a tap does nothing, and the list is not
                    // reloaded here.
                    if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        launchPermissionActivity(10);
                    }
                }
            });
            ErrorLogger.log("", "get news list exception: ", e, G.logEnabled);
        }
    }

    // Older devices read the legacy SQLite table, newer ones the Room database.
    private void loadNews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            loadNewsFromCursor();
        } else {
            loadNewsFromRoom();
        }
    }

    private void handleIncomingIntent() {
        ActivityHelper.handleIntent(G.appContext, this, getIntent());
    }

    /**
     * Opens PermissionsResultActivity in a new task with the extras "service" =
     * "simple_permission" and "operator" = "news".
     */
    private void launchPermissionActivity(int action) {
        Intent intent;
        intent = new Intent(G.appContext, PermissionsResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("service", "simple_permission");
        intent.putExtra("operator", "news");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Below Android 6.0 (M), the dashboard is started with FLAG_ACTIVITY_CLEAR_TOP, so a
        // DashboardActivity already in the task comes forward and the activities above it are
        // closed. On newer versions the activity just finishes. G.sessionExpired is reset on both
        // paths.
        super.onBackPressed();
        G.sessionExpired = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // One try block wraps all setup, so a failure at any step skips every later step,
        // including loading and intent handling, and is only logged.
        try {
            setupActionBar();
            finishPreviousActivity();
            noListText = findViewById(R.id.txtNoList);

            mainLayout = findViewById(R.id.layMain);
            permissionLayout = findViewById(R.id.layoutPermission);
            accessButton = findViewById(R.id.btnAccess);

            noListText.setText(R.string.no_news_yet);
            logoText.setText(G.appResources.getString(R.string.news));
            drawerIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.VISIBLE);
            // The action-bar logo acts as a back button: a 30 ms vibration, then the same
            // dashboard-or-finish logic as onBackPressed.
            logoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(30);
                    G.sessionExpired = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Intent intent = new Intent(NewsActivity.this, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                }
            });
            loadNews();
            // Runs after loadNews, so the list is already built when the launching intent is
            // handled.
            handleIncomingIntent();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "news exception: ", e, G.logEnabled);
        }
    }

    @Override
    protected void onResume() {
        // G.currentActivity is set before super.onResume(), so code reached from the superclass's
        // onResume already sees this activity.
        G.currentActivity = NewsActivity.this;
        super.onResume();
    }

}
