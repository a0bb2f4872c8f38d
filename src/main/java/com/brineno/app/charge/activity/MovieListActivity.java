/*
 * Fetches movies from the server and shows them as rows, either for one genre (paged, with sort
 * tabs) or for a search query. onCreate reads the intent extras and picks the mode, then starts
 * the first request through loadMovieList or searchMovies. Both requests share the wait,
 * connection-error and no-internet panels, and on success both pass the "movies" array to
 * showMovies, which appends one inflated row per movie to mainLayout. In genre mode the scroll
 * listener, the sort tabs and the response handler all share pageNumber, totalPages, hasMore and
 * trending, with trending holding the current sort code.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helper.ActivityHelper;
import network.RequestBuilder;
import network.RequestCallback;
import app.purchase.ui.PurchaseResultActivity;
import util.ErrorLogger;

public class MovieListActivity extends PurchaseResultActivity {
    private ScrollView scrollView;
    /**
     * mainLayout receives the movie rows. waitLayout shows while a further page loads, and
     * pleaseWaitLayout covers the first load and each sort change. The connection-error and
     * no-internet panels take its place when loading fails.
     */
    private LinearLayout mainLayout, waitLayout, pleaseWaitLayout, connectionErrorLayout, noInternetLayout;
    private TextView notFoundText, needInternetText;
    /**
     * A sourceType of "genre" selects genre mode and any other value selects search mode. trending
     * is the sort code sent to the server, and lastSort is the last applied code, so clicking the
     * already active tab reloads nothing.
     */
    private String sourceType, searchQuery, genre, country, trending, lastSort;
    private Button tryAgainButton, noInternetRetryButton;
    /**
     * pageNumber is the next page to request and starts at 1; totalPages is overwritten from
     * "totalPage" in each genre response that has a status.
     */
    private int totalPages = 1, pageNumber = 1;
    /**
     * Gates the scroll listener: it is false while a scroll-triggered page is pending and once the
     * last page has been shown.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list);
        setupActionBar();
        finishPreviousActivity();
        Bundle bundle = getIntent().getExtras();
        String pageTitle = G.appContext.getString(R.string.film);
        boolean shouldSaving = false;

        if (bundle != null) {
            // Any non-null "shouldSaving" extra, even an empty one, makes the intent go to
            // handleIntent.
            shouldSaving = bundle.getString("shouldSaving") != null;
            sourceType = bundle.getString("from");

            // Genre mode also keeps country and trending, which loadMovieList sends as request
            // parameters.
            if (sourceType.equals("genre")) {
                genre = bundle.getString("genre");
                country = bundle.getString("country");
                trending = bundle.getString("trending");
                pageTitle = G.appContext.getString(R.string.film) + " - " + G.appContext.getString(R.string.genre) + " " + helper.ActivityHelper.getGenreName(G.appContext, genre.toLowerCase());

            } else {
                searchQuery = bundle.getString("query");
                pageTitle = G.appContext.getString(R.string.search_results) + " «" + searchQuery + "»";
            }
        }

        if (shouldSaving)
            helper.ActivityHelper.handleIntent(G.appContext, this, getIntent());

        // lastSort starts equal to the incoming trending, so the tab for the sort the screen
        // opened with does not trigger a reload.
        lastSort = trending;

        logoText.setText(pageTitle);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // Tapping the title bar vibrates for 30 ms, closes this screen and clears
        // G.sessionExpired.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
                G.sessionExpired = false;
            }
        });

        scrollView = findViewById(R.id.scroll);
        waitLayout = findViewById(R.id.layWait);
        mainLayout = findViewById(R.id.layMain);
        pleaseWaitLayout = findViewById(R.id.layPleaseWait);
        connectionErrorLayout = findViewById(R.id.layConnectionError);
        noInternetLayout = findViewById(R.id.layNoInternetAccess);
        LinearLayout categorizedLayout = findViewById(R.id.layCategorized);

        ProgressBar progressBar = findViewById(R.id.progress);
        Drawable progressDrawable = getResources().getDrawable(R.drawable.my_progress);
        progressBar.setProgressDrawable(progressDrawable);

        TextView txtOrder = findViewById(R.id.txtOrder);
        TextView txtNewest = findViewById(R.id.txtNewest);
        TextView txtPopular = findViewById(R.id.txtPopular);
        notFoundText = findViewById(R.id.txtNotFoundFilm);
        TextView txtMovieScore = findViewById(R.id.txtMovieScore);
        needInternetText = findViewById(R.id.txtNeedInternetAccess);
        tryAgainButton = findViewById(R.id.tryAgain);
        noInternetRetryButton = findViewById(R.id.btnTryAgain);

        if (sourceType.equals("genre")) {
            loadMovieList();

            // Load the next page once the list is scrolled to its bottom
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Worked case: child bottom 2400, viewport height 1800, scrollY 600 gives diff
                    // 0, so the bottom is reached. The pageNumber check stops loading once
                    // pageNumber has passed totalPages.
                    if (hasMore && pageNumber <= totalPages) {
                        View view = scrollView.getChildAt(0);
                        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                        if (diff <= 0) {
                            // Cleared before the delayed load so the scroll events that keep
                            // arriving during the 2000 ms wait do not queue more loads. After a
                            // failed page it stays false, so only the retry button loads again.
                            hasMore = false;
                            waitLayout.setVisibility(View.VISIBLE);
                            G.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadMovieList();
                                }
                            }, 2000);
                        }
                    }
                }
            });
        } else {
            // Search mode hides the sort header and the categorized layout and makes a single
            // unpaged search.
            txtOrder.setVisibility(View.GONE);
            categorizedLayout.setVisibility(View.GONE);
            searchMovies();
        }

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps each tab to its server sort code: score "3", newest "2", popular "4". Any
                // other view id leaves trending unchanged.
                switch (v.getId()) {
                    case R.id.txtMovieScore:
                        trending = "3";
                        break;
                    case R.id.txtNewest:
                        trending = "2";
                        break;
                    case R.id.txtPopular:
                        trending = "4";
                        break;
                }

                // Only a different sort clears the list and restarts paging at page 1; selectSortTab
                // then highlights the tab and loads page 1.
                if (!lastSort.equals(trending)) {
                    pageNumber = 1;
                    mainLayout.removeAllViews();
                    selectSortTab(v.getId());
                }

                // Stored after the comparison so that the next click is compared against the sort
                // now in effect.
                lastSort = trending;
            }
        };

        txtNewest.setOnClickListener(onClick);
        txtPopular.setOnClickListener(onClick);
        txtMovieScore.setOnClickListener(onClick);
    }

    /**
     * Sends trending, pageNumber, genre and country. sort and page copy the state at send time so
     * the response can be matched against the state when it arrives.
     */
    private void loadMovieList() {
        if (G.isNetworkAvailable()) {
            final String sort = trending;
            final int page = pageNumber;
            HashMap<String, String> params = new HashMap<>();
            params.put("trending", trending);
            params.put("pageNumber", String.valueOf(pageNumber));
            // Lowercased the same way as the genre passed to getGenreName for the title.
            params.put("genre", genre.toLowerCase());
            params.put("country", country);

            new RequestBuilder().setContext(G.appContext).setUrl(G.getProtocol() + "://app-server.example/api/movie/getList").setMethod(1).setContentType((byte) 1).setParams(params).execute(new RequestCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    // The retry button requests the same page again, because pageNumber only
                    // advances after a successful page.
                    ErrorLogger.log("", "movie list fail: " + error, G.logEnabled);
                    waitLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    connectionErrorLayout.setVisibility(View.VISIBLE);
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                            connectionErrorLayout.setVisibility(View.GONE);
                            loadMovieList();
                        }
                    });
                }

                @Override
                public void onSuccess(JSONObject json, String content) {
                    ErrorLogger.log("", "movie list content: " + content, G.logEnabled);
                    // A page of an earlier sort, or one already shown, is dropped.
                    if (!sort.equals(trending) || page != pageNumber)
                        return;
                    // Paging works again after any other successful response, even one that adds
                    // no movies.
                    hasMore = true;
                    waitLayout.setVisibility(View.GONE);

                    // An empty body hides only waitLayout, so on a first load pleaseWaitLayout
                    // stays visible.
                    if (!content.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);

                            // A response without "status" is dropped apart from hiding waitLayout.
                            // totalPage is read before the status is checked, so a response
                            // missing it goes to the catch branch even when its status is not
                            // "Success".
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                totalPages = Integer.parseInt(jsonObject.getString("totalPage"));

                                if (status.equals("Success")) {
                                    JSONArray mArray = jsonObject.getJSONArray("movies");
                                    showMovies(mArray);
                                    // Example: with totalPages 3, after page 3 is shown pageNumber
                                    // becomes 4, which is greater than 3, so hasMore turns false
                                    // and scrolling no longer requests pages.
                                    pageNumber += 1;
                                    if (pageNumber > totalPages)
                                        hasMore = false;

                                } else {
                                    // On a server-side error the list area stays visible with
                                    // whatever rows it already has, the message is toasted, and
                                    // pageNumber does not change.
                                    scrollView.setVisibility(View.VISIBLE);
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    String error = jsonObject.getString("errorMessage");
                                    Toast.makeText(G.appContext, error, Toast.LENGTH_LONG).show();
                                    ErrorLogger.log("", "movie list error: " + error, G.logEnabled);
                                }
                            }
                        } catch (JSONException e) {
                            // For malformed JSON the error panel is shown and its retry button
                            // repeats the request for the current pageNumber and trending.
                            e.printStackTrace();
                            ErrorLogger.log("", "movie list exception: ", e, G.logEnabled);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                    connectionErrorLayout.setVisibility(View.GONE);
                                    loadMovieList();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Without a network no request is made. The retry button calls loadMovieList again,
            // which checks the network again before sending.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film_list));
            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    loadMovieList();
                }
            });
        }
    }

    /**
     * Sends only the query. There is no paging and no stale-response check, so each successful
     * response appends its movies to mainLayout.
     */
    private void searchMovies() {
        if (G.isNetworkAvailable()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("query", searchQuery);

            new RequestBuilder().setContext(G.appContext).setUrl(G.getProtocol() + "://app-server.example/api/movie/search").setMethod(1).setContentType((byte) 1).setParams(params).execute(new RequestCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    // As in loadMovieList, the retry button repeats the same search after a failed
                    // request.
                    ErrorLogger.log("", "query fail: " + error, G.logEnabled);
                    waitLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    connectionErrorLayout.setVisibility(View.VISIBLE);
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                            connectionErrorLayout.setVisibility(View.GONE);
                            searchMovies();
                        }
                    });
                }

                @Override
                public void onSuccess(JSONObject json, String content) {
                    ErrorLogger.log("", "query content: " + content, G.logEnabled);
                    // Hidden here, and pleaseWaitLayout is hidden only by the branches below, so a
                    // body without "status" leaves the wait panel showing.
                    waitLayout.setVisibility(View.GONE);

                    if (!content.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);

                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");

                                // A successful search with an empty array ends in showMovies'
                                // not-found state instead of an empty list.
                                if (status.equals("Success")) {
                                    JSONArray mArray = jsonObject.getJSONArray("movies");
                                    showMovies(mArray);
                                } else {
                                    // A server error shows the list area, which is empty here
                                    // because this mode adds rows only on success, and toasts
                                    // errorMessage.
                                    scrollView.setVisibility(View.VISIBLE);
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    String error = jsonObject.getString("errorMessage");
                                    Toast.makeText(G.appContext, error, Toast.LENGTH_LONG).show();
                                    ErrorLogger.log("", "query error: " + error, G.logEnabled);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON shows the error panel; its retry button calls
                            // searchMovies again with the same query.
                            e.printStackTrace();
                            ErrorLogger.log("", "query exception: ", e, G.logEnabled);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                    connectionErrorLayout.setVisibility(View.GONE);
                                    searchMovies();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Same no-internet handling as loadMovieList, except that retry calls searchMovies.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film_list));
            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    searchMovies();
                }
            });
        }
    }

    /**
     * Appends one row per array element to mainLayout without clearing it first, so clearing on a
     * sort change is up to the caller.
     */
    private void showMovies(JSONArray mArray) {
        // Only search mode treats an empty array as "not found". In genre mode an empty page just
        // reveals the list unchanged.
        if (sourceType.equals("search") && mArray.length() <= 0) {
            scrollView.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.GONE);
            notFoundText.setVisibility(View.VISIBLE);

        } else {
            scrollView.setVisibility(View.VISIBLE);
            pleaseWaitLayout.setVisibility(View.GONE);

            try {
                for (int i = 0; i < mArray.length(); i++) {
                    JSONObject mObject = mArray.getJSONObject(i);
                    // Each element must have all ten string fields. The first missing one throws,
                    // which ends the loop and keeps the rows already added.
                    String rate = mObject.getString("rate"),
                            year = mObject.getString("year"),
                            movieId = mObject.getString("id"),
                            title = mObject.getString("title"),
                            genres = mObject.getString("genres"),
                            typeFa = mObject.getString("typeFa"),
                            poster = mObject.getString("poster"),
                            movieType = mObject.getString("type"),
                            backDrop = mObject.getString("backDrop"),
                            overview = mObject.getString("overview");

                    // The row is inflated without a parent and attached to mainLayout at the end
                    // of this iteration.
                    View view = G.layoutInflater.inflate(R.layout.view_movie_list, null);
                    TextView txtName = view.findViewById(R.id.txtName),
                            txtType = view.findViewById(R.id.txtType),
                            txtGenre = view.findViewById(R.id.txtGenre),
                            txtScore = view.findViewById(R.id.txtScore),
                            txtAboutMovie = view.findViewById(R.id.txtAboutMovie);
                    LinearLayout llayMovie = view.findViewById(R.id.layMovie);
                    final ImageView imgMovie = view.findViewById(R.id.imgMovie);

                    // Shadows the genre field. A comma-separated list is split, each part is
                    // lowercased and mapped by getGenreName, and the names are joined with "، ".
                    // For example, "Drama,Action" becomes the name for drama, then "، ", then the
                    // name for action.
                    String genre = "";
                    if (genres.contains(",")) {
                        String genreArr[] = genres.split(",");
                        for (int j = 0; j < genreArr.length; j++) {
                            genre += helper.ActivityHelper.getGenreName(G.appContext, genres.split(",")[j].toLowerCase());
                            if (j != genreArr.length - 1)
                                genre += "، ";
                        }
                    } else
                        genre = helper.ActivityHelper.getGenreName(G.appContext, genres.toLowerCase());

                    // No space separates title and year, so "Heat" and "1995" give "Heat(1995)".
                    String movieTitle = title + "(" + year + ")";
                    txtScore.setText(rate);
                    txtType.setText(typeFa);
                    txtName.setText(movieTitle);
                    txtGenre.setText(genre);
                    txtAboutMovie.setText(overview);
                    loadImage(imgMovie, poster);

                    // movieId and movieType are per-iteration finals, so each row opens
                    // MovieDetailsActivity with its own "id" and "type" extras.
                    llayMovie.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MovieListActivity.this, MovieDetailsActivity.class);
                            intent.putExtra("id", movieId);
                            intent.putExtra("type", movieType);
                            startActivity(intent);
                        }
                    });

                    mainLayout.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.log("MOVIE", "set movie exception: ", e, G.logEnabled);
            }
        }
    }

    /**
     * The chosen tab gets white text on movie_red and the other tabs get the reverse. The list is
     * hidden behind pleaseWaitLayout until loadMovieList's response reveals it.
     */
    private void selectSortTab(int txtId) {
        int txtArr[] = {R.id.txtPopular, R.id.txtNewest, R.id.txtMovieScore};
        for (final int i : txtArr) {
            TextView txt = findViewById(i);
            // Each tab's tag is set to its own view id.
            txt.setTag(i);

            if (txtId == i) {
                txt.setTextColor(getResources().getColor(R.color.white));
                txt.setBackgroundColor(getResources().getColor(R.color.movie_red));
                scrollView.setVisibility(View.GONE);
                pleaseWaitLayout.setVisibility(View.VISIBLE);
                // Called only for the matching tab, so one request is made per sort change. It
                // comes last, so without a network its no-internet panel replaces the wait panel.
                loadMovieList();
            } else {
                txt.setTextColor(getResources().getColor(R.color.movie_red));
                txt.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }
}
