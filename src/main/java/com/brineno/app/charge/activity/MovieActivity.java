/*
 * Shows a movie landing screen: an auto-advancing slider of top movies and, below it, one
 * horizontal row of movie tiles per category, both built from a single discover response. onCreate
 * wires the action bar, search box and view references, starts loadGenreList to refresh the saved
 * genre list, allocates the six parallel slider lists and then calls loadDiscover. loadDiscover
 * switches among the please-wait, connection-error, no-internet and content layouts; on a
 * "Success" status it hands topMovies to loadTopMovies and categoriesList to loadCategories. Every
 * retry button reruns both requests, and onDestroy stops the slider timer.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;
import helper.GenreCache;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSearchView;
import com.brineno.app.res.R;

import network.RequestBuilder;
import network.RequestCallback;

import util.ErrorLogger;

import adapter.MovieSliderAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieActivity extends PurchaseResultActivity {
    private ViewPager viewPager;
    private Button tryAgainButton;
    private Button retryButton;
    private LinearLayout mainLayout;
    private LinearLayout movieView;
    private LinearLayout pleaseWaitLayout;
    private LinearLayout connectionErrorLayout;
    private LinearLayout noInternetLayout;
    private TextView needInternetText;

    /**
     * Parallel lists: entry i of each belongs to the i-th top movie, and all six are appended
     * together in loadTopMovies so they keep the same length. They are created in onCreate before
     * loadDiscover, whose callback fills them.
     */
    private ArrayList<String> movieIds;
    private ArrayList<String> backdropUrls;
    private ArrayList<String> titles;
    private ArrayList<String> extras;
    private ArrayList<String> genres;
    private ArrayList<String> types;

    /**
     * Index of the page the next slider tick will show; it is reset to 0 once it reaches the
     * adapter's page count.
     */
    private int currentPage = 0;

    /**
     * Advances the slider; cancelled when the screen is destroyed.
     */
    private Timer sliderTimer;

    /**
     * Parses each top-movie object into the parallel lists, builds the slider adapter from them
     * and starts the auto-advance timer. A JSONException skips everything after the failing item,
     * so items already appended stay in the lists but no adapter or timer is set up.
     */
    private void loadTopMovies(JSONArray array) {
        try {
            JSONObject jObj;
            String id;
            String year;
            String type;
            String title;
            String genre;
            String backDrop;
            for (int i = 0; i < array.length(); i++) {
                jObj = array.getJSONObject(i);
                id = jObj.getString("id");
                year = jObj.getString("year");
                // read only so that a missing key fails the item
                jObj.getString("rate");
                type = jObj.getString("type");
                title = jObj.getString("title");
                genre = jObj.getString("genres");
                // typeFa and poster are read and discarded as well, so their absence also throws.
                jObj.getString("typeFa");
                jObj.getString("poster");
                backDrop = jObj.getString("backDrop");

                // Each comma-separated genre key is lowercased, turned into a display name by
                // ActivityHelper.getGenreName and joined with a separator that is left off after
                // the last one; for example "Drama,Crime" gives the name for drama, the separator,
                // then the name for crime. A value without a comma is mapped as one key.
                String flattenGenre = "";
                if (genre.contains(",")) {
                    String[] genreList = genre.split(",");
                    for (int j = 0; j < genreList.length; j++) {
                        ErrorLogger.log("MOVIE", "film genre: " + flattenGenre, G.logEnabled);
                        flattenGenre += ActivityHelper.getGenreName(
                                G.appContext, genre.split(",")[j].toLowerCase());
                        if (j != genreList.length - 1) {
                            flattenGenre += "، ";
                        }
                    }
                } else {
                    flattenGenre += ActivityHelper.getGenreName(
                            G.appContext, genre.toLowerCase());
                }

                movieIds.add(id);
                // An empty string for every item keeps this list the same length as the others the
                // adapter indexes.
                extras.add("");
                types.add(type);
                backdropUrls.add(backDrop);
                genres.add(flattenGenre);
                // The slider title combines title and year; for example title "X" and year "2010"
                // give "X(2010)".
                titles.add(title + "(" + year + ")");
            }

            final MovieSliderAdapter adapter = new MovieSliderAdapter(
                    MovieActivity.this, backdropUrls, titles, extras,
                    genres, movieIds, types);

            viewPager.setAdapter(adapter);

            // auto-advance the slider, wrapping around at the end
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // With 3 pages the ticks show pages 0, 1 and 2; currentPage then equals 3, is
                    // reset, and the fourth tick shows page 0 again. The post-increment leaves it
                    // pointing at the following page.
                    if (currentPage == adapter.getCount()) {
                        currentPage = 0;
                    }
                    viewPager.setCurrentItem(currentPage++, true);
                }
            };

            sliderTimer = new Timer();
            // The first tick comes after 500 ms, then one every 5000 ms.
            sliderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(runnable);
                }
            }, 500, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("MOVIE", "top movie exception: ",
                    e, G.logEnabled);
        }
    }

    /**
     * For each category, inflates a block with its icon, display name and a link to the full list,
     * fills the block's horizontal row with one tile per movie and appends the block to
     * mainLayout. A JSONException stops processing there, leaving blocks already added on screen.
     */
    private void loadCategories(JSONArray array) {
        try {
            JSONObject jObj;
            String icon;
            String genre;

            for (int i = 0; i < array.length(); i++) {
                jObj = array.getJSONObject(i);
                icon = jObj.getString("icon");
                genre = jObj.getString("genre");
                final JSONArray jArray = jObj.getJSONArray("list");

                View view = G.layoutInflater.inflate(
                        R.layout.view_genre_list, null);

                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                TextView genreText = view.findViewById(R.id.txtGenre);
                TextView listText = view.findViewById(R.id.txtMovieList);
                ImageView genreImage = view.findViewById(R.id.imgGenre);

                loadImage(genreImage, icon);

                final LinearLayout genreLayout = view.findViewById(R.id.layGenre);
                final LinearLayout horizontalLayout = view.findViewById(R.id.layHScroll);

                genreText.setText(ActivityHelper.getGenreName(G.appContext,
                        genre.toLowerCase()));

                // The raw genre key, not the display name, is stored in the tag and passed as the
                // genre extra; the country, trending and from extras are fixed values.
                listText.setTag(genre);
                listText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        Intent nextIntent = new Intent(MovieActivity.this,
                                MovieListActivity.class);
                        nextIntent.putExtra("genre", tag);
                        nextIntent.putExtra("country", "1");
                        nextIntent.putExtra("trending", "4");
                        nextIntent.putExtra("from", "genre");
                        startActivity(nextIntent);
                    }
                });

                for (int j = 0; j < jArray.length(); j++) {
                    jObj = jArray.getJSONObject(j);
                    String fid;
                    String ftype;
                    String ftitle;
                    String fbackDrop;

                    fid = jObj.getString("id");
                    ftype = jObj.getString("type");
                    ftitle = jObj.getString("title");
                    // Read and discarded like the top-movie fields, so a missing key throws and
                    // ends the parsing.
                    jObj.getString("typeFa");
                    jObj.getString("poster");
                    fbackDrop = jObj.getString("backDrop");


                    View genreView = G.layoutInflater.inflate(
                            R.layout.view_movie_genre_icon, null);

                    genreView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    final RelativeLayout genreRelativeLayout = genreView.findViewById(R.id.rlyMovie);
                    ImageView movieImage = genreView.findViewById(R.id.imgMovie);
                    TextView movieText = genreView.findViewById(R.id.txtMovie);

                    loadImage(movieImage, fbackDrop);

                    movieText.setText(ftitle);

                    // Packs id and type as "id,type" for the click handler to split; for example
                    // id 42 with type movie gives "42,movie".
                    genreRelativeLayout.setTag(fid + "," + ftype);

                    // Copied into a final local so the layout listener, which runs later, knows
                    // this tile's index in the row.
                    final int innerPosition = j;
                    // size each icon to a quarter of the row; the last one gets no right margin
                    horizontalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                genreLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) genreRelativeLayout.getLayoutParams();

                                // The tile's right margin as inflated from its layout is reused as
                                // the gap between tiles.
                                int iconMargin = iconLayoutParams.rightMargin;

                                int layoutWidth = genreLayout.getWidth();
                                // Four tiles share the row's width minus four margins, using
                                // integer division; for example a 1000 px row with an 8 px margin
                                // gives (1000 - 32) / 4 = 242 px square tiles.
                                int iconWidth = (layoutWidth - (4 * iconMargin)) / 4;

                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, iconWidth);

                                if (innerPosition == jArray.length() - 1) {
                                    layoutParams.setMargins(0, 0, 0, 0);
                                } else {
                                    layoutParams.setMargins(0, 0, iconMargin, 0);
                                }

                                genreRelativeLayout.setLayoutParams(layoutParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.log("MOVIE", "genre list on global layout exception: ",
                                        e, G.logEnabled);
                            }
                        }
                    });

                    genreRelativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String tag = (String) v.getTag();
                            // Element 0 is the id and element 1 the type, as packed into the tag
                            // above.
                            String[] idAndType = tag.split(",");
                            ErrorLogger.log("MOVIE", "movie tag: " + tag,
                                    G.logEnabled);
                            Intent nextIntent = new Intent(MovieActivity.this,
                                    MovieDetailsActivity.class);
                            nextIntent.putExtra("id", idAndType[0]);
                            nextIntent.putExtra("type", idAndType[1]);
                            startActivity(nextIntent);
                        }
                    });

                    horizontalLayout.addView(genreView);
                }

                mainLayout.addView(view);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("MOVIE", "categories list genre exception: ",
                    e, G.logEnabled);
        }
    }

    /**
     * When G.isNetworkAvailable() returns true, requests the discover payload; otherwise it swaps
     * the wait layout for the no-internet layout and arms its retry button.
     */
    private void loadDiscover() {
        if (G.isNetworkAvailable()) {
            new RequestBuilder()
                    .setContext(G.appContext)
                    .setUrl(G.getProtocol() + "://backend.example/api/movie/discover")
                    .setMethod(0)
                    .setContentType((byte) 1)
                    .execute(new RequestCallback() {
                        @Override
                        public void onFailure(int i, String s) {
                            // On failure the wait layout gives way to the connection-error layout;
                            // its button brings back the wait layout and reruns both loadGenreList
                            // and loadDiscover.
                            ErrorLogger.log("MOVIE", "movie fail: " + s,
                                    G.logEnabled);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                                            connectionErrorLayout.setVisibility(View.GONE);
                                            loadGenreList();
                                            loadDiscover();
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onSuccess(JSONObject jObject, String s) {
                            ErrorLogger.log("MOVIE", "top movie content: " + s,
                                    G.logEnabled);
                            // An empty body, or a body without a status key, changes no layout, so
                            // the wait layout stays visible; only the slider sizing listener below
                            // is still added.
                            if (!s.equals("")) {
                                try {
                                    JSONObject jObj = new JSONObject(s);
                                    if (jObj.has("status")) {
                                        String status = jObj.getString("status");
                                        if (status.equals("Success")) {
                                            // getJSONObject and getJSONArray throw if discover,
                                            // topMovies or categoriesList is missing, which sends
                                            // control to the catch and the connection-error layout
                                            // instead of the content. loadTopMovies and
                                            // loadCategories catch their own parse errors, so
                                            // those do not reach this catch.
                                            JSONObject jDiscover = jObj.getJSONObject("discover");
                                            JSONArray topMovies = jDiscover.getJSONArray("topMovies");
                                            JSONArray categories = jDiscover.getJSONArray("categoriesList");

                                            loadTopMovies(topMovies);
                                            loadCategories(categories);

                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            movieView.setVisibility(View.VISIBLE);
                                        } else {
                                            // A non-success status still reveals the content
                                            // layout, holding no items, before the server's
                                            // errorMessage is read and shown.
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            movieView.setVisibility(View.VISIBLE);

                                            String errorMessage = jObj.getString("errorMessage");
                                            Toast.makeText(G.appContext, errorMessage,
                                                    Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("MOVIE", "movie error: " + errorMessage,
                                                    G.logEnabled);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.log("MOVIE", "movie exception: ",
                                            e, G.logEnabled);
                                    // The catch shows the same connection-error layout and retry
                                    // behaviour as a failed request.
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    connectionErrorLayout.setVisibility(View.VISIBLE);
                                    tryAgainButton.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                                    connectionErrorLayout.setVisibility(View.GONE);
                                                    loadGenreList();
                                                    loadDiscover();
                                                }
                                            }
                                    );
                                }
                            }

                            // make the slider half as tall as it is wide
                            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    try {
                                        viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        // The listener is removed first so the sizing runs once;
                                        // for example a pager 1080 px wide gets a height of 540
                                        // px.
                                        int viewWidth = viewPager.getWidth();
                                        int viewHeight = viewWidth / 2;

                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
                                        viewPager.setLayoutParams(layoutParams);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorLogger.log("", "image slider on global layout exception: ",
                                                e, G.logEnabled);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        } else {
            // Offline, no request is sent; the retry button restores the wait layout and runs both
            // loads again, repeating this check.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film));

            retryButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                            noInternetLayout.setVisibility(View.GONE);
                            loadGenreList();
                            loadDiscover();
                        }
                    }
            );
        }
    }

    /**
     * Fetches the genre list and passes the "genres" array to GenreCache.saveGenres. It runs
     * without a network check and changes no layout, so its failures only log or, for a
     * non-success status, show the server's errorMessage.
     */
    private void loadGenreList() {
        new RequestBuilder()
                .setContext(G.appContext)
                .setUrl(G.getProtocol() + "://backend.example/api/movie/getGenres")
                .setMethod(0)
                .setContentType((byte) 1)
                .execute(new RequestCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        ErrorLogger.log("MOVIE", "genre list fail: " + s,
                                G.logEnabled);
                    }

                    @Override
                    public void onSuccess(JSONObject jo, String s) {
                        ErrorLogger.log("MOVIE", "genre list content: " + s,
                                G.logEnabled);
                        // An empty body or one without a status key is logged above and otherwise
                        // ignored.
                        if (!s.equals("")) {
                            try {
                                JSONObject jObj = new JSONObject(s);
                                if (jObj.has("status")) {
                                    String status = jObj.getString("status");
                                    if (status.equals("Success")) {
                                        JSONArray jArray = jObj.getJSONArray("genres");
                                        GenreCache.saveGenres(G.appContext, jArray);
                                    } else {
                                        String errorMessage = jObj.getString("errorMessage");
                                        Toast.makeText(G.appContext, errorMessage,
                                                Toast.LENGTH_LONG).show();
                                        ErrorLogger.log("MOVIE", "genre list error: " + errorMessage,
                                                G.logEnabled);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ErrorLogger.log("MOVIE", "genre list exception: ",
                                        e, G.logEnabled);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        // As in the other screens, finishPreviousActivity and setupActionBar come before the
        // inherited action-bar views are configured.
        PurchaseResultActivity.finishPreviousActivity();
        setupActionBar();
        ActivityHelper.handleIntent(G.appContext, this, getIntent());

        logoText.setText(G.appContext.getString(R.string.film));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // Tapping the logo area vibrates for 30 ms, finishes the screen and clears the session
        // flag.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                finish();
                G.sessionExpired = false;
            }
        });

        mainLayout = findViewById(R.id.layMain);
        movieView = findViewById(R.id.layMovieView);
        pleaseWaitLayout = findViewById(R.id.layPleaseWait);
        connectionErrorLayout = findViewById(R.id.layConnectionError);
        noInternetLayout = findViewById(R.id.layNoInternetAccess);
        viewPager = findViewById(R.id.view_pager);
        TextView mostPopularText = findViewById(R.id.txtPopularView);
        TextView theBestText = findViewById(R.id.txtTheBestView);
        needInternetText = findViewById(R.id.txtNeedInternetAccess);
        tryAgainButton = findViewById(R.id.tryAgain);
        retryButton = findViewById(R.id.btnTryAgain);

        ChrSearchView searchView = findViewById(R.id.chrSearchView);
        // Both search callbacks need at least two characters; a shorter query shows a toast
        // instead of opening MovieListActivity with from set to "search".
        searchView.setOnChrSearchClickListener(new ChrSearchView.OnSearchClickListener() {
            @Override
            public void onSearchClick(String query) {
                if (query.length() > 1) {
                    Intent nextIntent = new Intent(MovieActivity.this,
                            MovieListActivity.class);
                    nextIntent.putExtra("query", query);
                    nextIntent.putExtra("from", "search");
                    startActivity(nextIntent);
                } else {
                    Toast.makeText(G.appContext,
                            G.appResources.getString(R.string.enter_two_words),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onQueryChange(String query) {
                ErrorLogger.log("MOVIE", "query: " + query,
                        G.logEnabled);
            }

            @Override
            public void onSearchAction(boolean isOpen, String query) {
                // A search action with isOpen false does nothing.
                if (isOpen) {
                    if (query.length() > 1) {
                        Intent nextIntent = new Intent(MovieActivity.this,
                                MovieListActivity.class);
                        nextIntent.putExtra("query", query);
                        nextIntent.putExtra("from", "search");
                        startActivity(nextIntent);
                    } else {
                        Toast.makeText(G.appContext,
                                G.appResources.getString(R.string.enter_two_words),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // loadGenreList is fired without waiting for its result, so it runs alongside the discover
        // request.
        loadGenreList();

        // The lists must exist before loadDiscover, whose success callback appends to them through
        // loadTopMovies.
        movieIds = new ArrayList<>();
        backdropUrls = new ArrayList<>();
        titles = new ArrayList<>();
        extras = new ArrayList<>();
        genres = new ArrayList<>();
        types = new ArrayList<>();

        loadDiscover();
    }

    @Override
    protected void onDestroy() {
        // sliderTimer is still null when loadTopMovies never reached the scheduling step, for
        // example when offline or after a parse error, hence the check.
        if (sliderTimer != null) {
            sliderTimer.cancel();
        }
        super.onDestroy();
    }
}
