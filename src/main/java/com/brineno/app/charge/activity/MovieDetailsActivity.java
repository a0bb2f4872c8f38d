/*
 * Shows one film or series, chosen by the id and type extras of the starting intent, and leads a
 * logged-in user into buying it. loadMovieDetails posts those two values, fills the text views
 * from the reply, puts the poster in an auto-advancing slider and, for a series, stores each
 * season's episode list in seasons. Buying goes through requestCart, which fills four parallel
 * quality lists that showQualityPicker (films, in its own dialog) or showEpisodeQualityPicker
 * (series, inside the episode dialog) then reads. For a series, showEpisodePicker must run first:
 * it sets episodeLayout and, through populateEpisodes, selectedEpisodeId, both of which
 * requestCart needs.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.purchase.ui.PurchaseResultActivity;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.res.R;

import helper.ActivityHelper;

import network.RequestBuilder;
import network.RequestCallback;

import core.ChargeService;
import helper.DialogBuilder;
import util.ErrorLogger;

import adapter.ImageSliderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses logoText, drawerIcon, backIcon, logoLayout, setupActionBar and finishPreviousActivity
 * without declaring them, so they come from PurchaseResultActivity; onCreate hides the drawer
 * icon, shows the back icon and makes the logo area close this screen.
 */
public class MovieDetailsActivity extends PurchaseResultActivity {

    private TextView typeText, nameText, castText, moreText, lessText, scoreText, directorText, timeText, overviewText, yearText;
    private LinearLayout pleaseWaitLayout, connectionErrorLayout, noInternetLayout, episodeLayout;
    private Button retryButton, noInternetRetryButton;
    private ScrollView scrollView;
    /**
     * Maps a season title from buildSeasonTitle to that season's episode array, kept as a JSON
     * string and parsed again by populateEpisodes. It stays null until a series load succeeds, and
     * each successful series load replaces it with a new object.
     */
    private JSONObject seasons;
    private ViewPager imagePager;
    /**
     * Advances the slider; cancelled when a reload replaces it and when the screen is destroyed.
     */
    private Timer sliderTimer;
    /**
     * Index of the next slider page to show; showNextSlide resets it to 0 when it reaches the
     * adapter's page count.
     */
    private int slideIndex = 0;
    /**
     * movieId and movieType come from the intent extras in onCreate, and every branch on the item
     * kind compares movieType with "series". selectedQuality holds the id of the highlighted
     * quality row sent with a purchase; selectedEpisodeId holds the chosen episode's id, and an
     * empty value makes requestCart refuse a series request.
     */
    private String movieId, movieType, selectedQuality = "", selectedEpisodeId = "";
    /**
     * Four parallel lists in which index i describes the same cart entry (id, file size, price,
     * quality label). They are null until the first successful cart reply and are replaced on
     * every later one.
     */
    private ArrayList<String> qualityIds, qualitySizes, qualityPrices, qualityLabels;
    
    /**
     * Posts the id and type and, on a "Success" status, shows the details; a failed request or a
     * parse error shows the connection-error layout, and no network shows the no-internet layout,
     * each with a retry button that calls this method again. The slider setup at the end of
     * onSuccess runs for every reply, even an empty or failed one.
     */
    private void loadMovieDetails() {
        if (G.isNetworkAvailable()) {
            
            // Parallel lists for the slider adapter; only the poster is added, so the slider has
            // one page after a successful load and none otherwise.
            final ArrayList<String> IMAGES = new ArrayList<>();
            final ArrayList<String> HEADLINE = new ArrayList<>();
            
            HashMap<String, String> params = new HashMap<>();
            params.put("id", movieId);
            params.put("type", movieType);
            new RequestBuilder()
                .setContext(G.appContext)
                .setUrl(G.getProtocol() + "://app-api.example/api/movie/getDetails")
                .setTimeout(1)
                .setTimeout(1)
                .setParams(params)
                .execute(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response, String dataInfo) {
                        ErrorLogger.log("MOVIE", "movie details content: " + dataInfo, G.logEnabled);
                        // An empty body skips all parsing but still falls through to the slider
                        // setup, which then gets empty lists.
                        if (!dataInfo.equals("")) {
                            try {
                                final JSONObject jsonObject = new JSONObject(dataInfo);
                                // A reply without a status key changes no layout, so the
                                // please-wait layout stays on screen.
                                if (jsonObject.has("status")) {
                                    if (jsonObject.getString("status").equals("Success")) {
                                        scrollView.setVisibility(View.VISIBLE);
                                        pleaseWaitLayout.setVisibility(View.GONE);
                                        JSONObject movies = jsonObject.getJSONObject("movies");
                                        // Values read and discarded here still have to exist: a
                                        // missing key throws JSONException and sends the whole
                                        // load to the connection-error layout.
                                        movies.getString("id");
                                        String year = movies.getString("year");
                                        String rate = movies.getString("rate");
                                        movies.getString("type");
                                        String title = movies.getString("title");
                                        String typeFa = movies.getString("typeFa");
                                        String poster = movies.getString("poster");
                                        String director = movies.getString("director");
                                        movies.getString("backDrop");
                                        String overview = movies.getString("overview");
                                        String detailType;
                                        // For a series the header reads the series label, a dash
                                        // and the title, and the season map is rebuilt; a film
                                        // gets the film label instead.
                                        if (movieType.equals("series")) {
                                            detailType = G.appContext.getString(R.string.series) + " - " + title;
                                            JSONObject seasonObject = movies.getJSONObject("seasons");
                                            // A fresh object on every load keeps seasons from an
                                            // earlier reply out of the new one.
                                            seasons = new JSONObject();
                                            // Walks the season keys by index, storing each array
                                            // under its title; for example keys "1" and "2" become
                                            // the titles from buildSeasonTitle(1) and
                                            // buildSeasonTitle(2), each holding that season's
                                            // array as a string.
                                            for (int j = 0; j < seasonObject.length(); j++) {
                                                JSONArray episodeArray = seasonObject.getJSONArray(seasonObject.names().getString(j));
                                                // Season keys must be numeric strings; another
                                                // key's NumberFormatException goes to the handler
                                                // below. buildSeasonTitle titles a number outside 1
                                                // to 20 by the number itself, so no season
                                                // overwrites another in seasons.
                                                seasons.put(buildSeasonTitle(Integer.parseInt(seasonObject.names().getString(j))), episodeArray.toString());
                                            }
                                        } else {
                                            detailType = G.appContext.getString(R.string.film) + " - " + title;
                                        }
                                        logoText.setText(detailType);
                                        JSONArray cast = movies.getJSONArray("casts");
                                        StringBuilder actors = new StringBuilder();
                                        // Joins the cast nameFa values with an escaped separator
                                        // and a space; for names A, B and C the result is A,
                                        // separator, " B", separator, " C". Because the test is
                                        // whether the builder is still empty, an empty first name
                                        // is replaced by the next name instead of leaving a
                                        // leading separator.
                                        for (int k = 0; k < cast.length(); k++) {
                                            JSONObject castMember = cast.getJSONObject(k);
                                            castMember.getString("name");
                                            String nameFa = castMember.getString("nameFa");
                                            if (actors.toString().equals("")) {
                                                actors = new StringBuilder(nameFa);
                                            } else {
                                                actors.append("\u060c ").append(nameFa);
                                            }
                                        }
                                        
                                        // The poster is the only slider image, and its headline is
                                        // an empty string so both lists stay the same length.
                                        IMAGES.add(poster);
                                        HEADLINE.add("");
                                        nameText.setText(title);
                                        scoreText.setText(rate);
                                        typeText.setText(typeFa);
                                        timeText.setText("");
                                        yearText.setText(year);
                                        directorText.setText(director);
                                        castText.setText(actors.toString());
                                        overviewText.setText(overview);
                                        // A teaser address, when the details carry one, shows the teaser control.
                                        final String teaser = movies.optString("teaser");
                                        if (!teaser.equals("")) {
                                            findViewById(R.id.txtTeaser).setVisibility(View.VISIBLE);
                                            findViewById(R.id.txtTeaser).setOnClickListener(view -> startActivity(new Intent(MovieDetailsActivity.this, PlayTeaserActivity.class).putExtra("teaser_url", teaser)));
                                        }
                                        // Deferred with post so the line count is read after the
                                        // text has been laid out; a count of three or fewer hides
                                        // the "more" link, since there is nothing to expand.
                                        overviewText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int lineCount = overviewText.getLineCount();
                                                if (lineCount <= 3) {
                                                    moreText.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    } else {
                                        // A non-success status still reveals the content area and
                                        // shows the server's errorMessage in a toast; if that key
                                        // is missing, the JSONException goes to the handler below.
                                        scrollView.setVisibility(View.VISIBLE);
                                        pleaseWaitLayout.setVisibility(View.GONE);
                                        String error = jsonObject.getString("errorMessage");
                                        Toast.makeText(G.appContext, error, Toast.LENGTH_LONG).show();
                                        ErrorLogger.log("MOVIE", "movie details error: " + error, G.logEnabled);
                                    }
                                }
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                                ErrorLogger.log("MOVIE", "movie details exception: ", e, G.logEnabled);
                                
                                pleaseWaitLayout.setVisibility(View.GONE);
                                connectionErrorLayout.setVisibility(View.VISIBLE);
                                // setOnClickListener replaces any listener from an earlier
                                // failure, so each click starts one reload.
                                retryButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        pleaseWaitLayout.setVisibility(View.VISIBLE);
                                        connectionErrorLayout.setVisibility(View.GONE);
                                        loadMovieDetails();
                                    }
                                });
                            }
                        }
                        
                        // A new adapter is built for every reply, replacing the slider's previous
                        // pages.
                        final ImageSliderAdapter adapter = new ImageSliderAdapter(MovieDetailsActivity.this, IMAGES, HEADLINE);
                        imagePager.setAdapter(adapter);
                        
                        // Timer ticks run on the timer's own thread, so each tick posts
                        // showNextSlide to this Handler, which runs it on the thread that is
                        // running this callback, where the view changes are made.
                        final Handler handler = new Handler();
                        final Runnable showNextSlide = new Runnable() {
                            public void run() {
                                // With one page: the first tick shows page 0 and sets slideIndex
                                // to 1; the next tick sees 1 equal to the count, resets to 0 and
                                // shows page 0 again. With no pages, slideIndex is reset to 0
                                // before each setCurrentItem call.
                                if (slideIndex == adapter.getCount()) {
                                    slideIndex = 0;
                                }
                                imagePager.setCurrentItem(slideIndex++, true);
                            }
                        };
                        // A reload's timer replaces the earlier one, which is stopped first.
                        if (sliderTimer != null) {
                            sliderTimer.cancel();
                        }
                        sliderTimer = new Timer();
                        // The first tick comes 500 ms after scheduling, then one every 5000 ms
                        // until the timer is cancelled.
                        sliderTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(showNextSlide);
                            }
                        }, 500, 5000);
                        ViewTreeObserver viewTreeObserver = imagePager.getViewTreeObserver();
                        // Waits for layout so the pager's real width is known, then gives the
                        // pager a height of width * 5 / 4 with integer division; for example a
                        // width of 1080 gives 1350. The listener removes itself on its first call,
                        // so later layouts do not resize the pager again.
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    imagePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    int pagerWidth = imagePager.getWidth();
                                    LinearLayout.LayoutParams params =
                                        new LinearLayout.LayoutParams(pagerWidth, pagerWidth * 5 / 4);
                                    imagePager.setLayoutParams(params);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ErrorLogger.log("", "image slider on global layout exception: ", ex, G.logEnabled);
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void onFailure(int errorCode, String error) {
                        ErrorLogger.log("MOVIE", "movie details fail: " + error, G.logEnabled);
                        
                        pleaseWaitLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pleaseWaitLayout.setVisibility(View.VISIBLE);
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadMovieDetails();
                            }
                        });
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        } else {
            // Without network no request is made; the no-internet layout replaces the wait layout
            // until its retry button is pressed.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    loadMovieDetails();
                }
            });
        }
    }

    /**
     * Opens a dialog, closed by Back, with season and episode spinners. Without loaded seasons (the
     * details failed or list none) it opens nothing. Filling the first season immediately also
     * triggers a cart request for its first episode.
     */
    private void showEpisodePicker() {
        if (seasons == null || seasons.length() == 0) {
            return;
        }
        final DialogBuilder episodeDialog = new DialogBuilder(MovieDetailsActivity.this, getApplicationContext());
        episodeDialog.setTitle(getResources().getString(R.string.select_episode));
        episodeDialog.setTitleColor(R.color.movie_red);
        episodeDialog.setDialogType("custom");
        View episodeView = G.layoutInflater.inflate(R.layout.view_season_list, null);
        // Stored in a field because requestCart clears it and showEpisodeQualityPicker fills it
        // with the quality rows for the chosen episode; both need this dialog to have been built
        // first.
        episodeLayout = episodeView.findViewById(R.id.layEpisodeMain);
        final ChrSpinner seasonSpinner = episodeView.findViewById(R.id.chrSeasonSpinner);
        final ChrSpinner episodeSpinner = episodeView.findViewById(R.id.chrEpisodeSpinner);
        final ArrayList<String> seasonList = new ArrayList<>();
        // Copies the keys into a list so a spinner index can be turned back into a season key in
        // the listener below.
        for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
            seasonList.add(it.next());
        }
        // Fills the episode spinner for the first season before the season spinner is set up and
        // before the dialog is shown.
        populateEpisodes(episodeSpinner, seasons, seasonList.get(0));
        seasonSpinner.setChrData(seasonList);
        seasonSpinner.refresh();
        seasonSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String chrTitle, String chrData, int chrIndex, int tag) {
                // chrIndex indexes seasonList in the same order that was handed to setChrData, so
                // it picks the matching season key.
                populateEpisodes(episodeSpinner, seasons, seasonList.get(chrIndex));
            }
        });
        episodeDialog.addView(episodeView);
        episodeDialog.show();
    }

    /**
     * Builds one row per cart entry from the quality lists into a new dialog. The first row starts
     * highlighted and selected; clicking a row selects its id, highlights only that row and
     * relabels the button by its price. listSize is the cart length, so it matches the lists'
     * size.
     */
    private void showQualityPicker(final int listSize) {
        final DialogBuilder qualityDialog = new DialogBuilder(MovieDetailsActivity.this, getApplicationContext());
        qualityDialog.setTitle(getResources().getString(R.string.see_movie));
        qualityDialog.setTitleColor(R.color.movie_red);
        qualityDialog.setDialogType("custom");
        View qualityView = G.layoutInflater.inflate(R.layout.view_movie_purchase, null);
        
        final LinearLayout qualityLayout = qualityView.findViewById(R.id.layQuality);
        final Button purchaseButton = qualityView.findViewById(R.id.btnUnderstand);
        // When the first price equals this fixed escaped string the button shows the free-download
        // label, otherwise the purchase label; the row click handler applies the same test to the
        // clicked row's price.
        if (qualityPrices.get(0).equals("\u0631\u0627\u06cc\u06af\u0627\u0646")) {
            purchaseButton.setText(getResources().getString(R.string.free_download));
        } else {
            purchaseButton.setText(getResources().getString(R.string.purchase));
        }
        purchaseButton.setBackgroundColor(getResources().getColor(R.color.dark_green));
        // Preselects the first entry, so pressing the button without picking a row buys the
        // highlighted first quality.
        selectedQuality = qualityIds.get(0);
        for (int i = 0; i < listSize; i++) {
            View movieView = G.layoutInflater.inflate(R.layout.view_quality, null);
            LinearLayout layQualityContent = movieView.findViewById(R.id.layQualityContent);
            if (i == 0) {
                layQualityContent.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            } else {
                layQualityContent.setBackgroundColor(getResources().getColor(R.color.white));
            }
            final TextView txtPrice = movieView.findViewById(R.id.txtPrice);
            final TextView txtQuality = movieView.findViewById(R.id.txtQuality);
            final TextView txtFileVolume = movieView.findViewById(R.id.txtFileVolume);
            txtPrice.setText(qualityPrices.get(i));
            txtQuality.setText(qualityLabels.get(i));
            txtFileVolume.setText(qualitySizes.get(i));
            // The tag packs the id and the price as "id,price", which the click handler splits
            // again; for example "17,5000" splits into "17" and "5000".
            layQualityContent.setTag(qualityIds.get(i) + "," + qualityPrices.get(i));
            // Row ids 0 to listSize - 1 let the click handler find every row inside qualityLayout
            // by index and compare it with the clicked row's id.
            layQualityContent.setId(i);
            layQualityContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] tagDetail = ((String) view.getTag()).split(",");
                    selectedQuality = tagDetail[0];
                    // Walks every row so exactly one, the clicked one, ends up highlighted and the
                    // rest white.
                    for (int i = 0; i < listSize; i++) {
                        LinearLayout qualityRow;
                        qualityRow = qualityLayout.findViewById(i);
                        if (i == view.getId()) {
                            qualityRow.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                        } else {
                            qualityRow.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                    if (tagDetail[1].equals("\u0631\u0627\u06cc\u06af\u0627\u0646")) {
                        purchaseButton.setText(getResources().getString(R.string.free_download));
                    } else {
                        purchaseButton.setText(getResources().getString(R.string.purchase));
                    }
                }
            });
            qualityLayout.addView(movieView);
        }
        // Sends movieId, movieType and selectedQuality, the saved "cellphone" value (empty string
        // when absent), the "email" value read through G.userInfoPrefs (empty string when absent)
        // and a final empty string.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChargeService.PurchaseRequest purchaseRequest = new ChargeService.PurchaseRequest();
                SharedPreferences userIdentifierPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                purchaseRequest.send(movieId, movieType, selectedQuality, userIdentifierPreferences.getString("cellphone", ""), G.userInfoPrefs.getString("email", ""), "");
            }
        });
        qualityDialog.addView(qualityView);
        qualityDialog.show();
    }

    /**
     * Builds a title-less dialog that neither Back nor an outside touch can close, so the caller
     * has to dismiss it itself.
     */
    private Dialog createWaitDialog() {
        Dialog waitDialog = new Dialog(MovieDetailsActivity.this, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        return waitDialog;
    }
    
    /**
     * Asks for the purchase options of the current item: for a series the selected episode with
     * type "episode", otherwise movieId and movieType. A successful, non-empty cart fills the
     * quality lists and opens the picker that fits the item kind; every failure ends in a toast.
     */
    private void requestCart() {
        if (G.isNetworkAvailable()) {
            // The wait dialog is shown before the parameters are built, and both onSuccess and
            // onFailure dismiss it.
            final Dialog waitDialog = createWaitDialog();
            waitDialog.show();
            HashMap<String, String> params = new HashMap<>();
            if (movieType.equals("series")) {
                if (selectedEpisodeId.equals("")) {
                    Toast.makeText(G.currentActivity, getResources().getString(R.string.choose_episode), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The last episode's options go, so they cannot be bought for this one.
                    episodeLayout.removeAllViews();
                    params.put("type", "episode");
                    params.put("id", selectedEpisodeId);
                }
            } else {
                // A film is requested by its own id and the type taken from the intent.
                params.put("id", movieId);
                params.put("type", movieType);
            }
            new RequestBuilder()
                .setContext(G.appContext)
                .setUrl(G.getProtocol() + "://app-api.example/api/movie/getCart")
                .setTimeout(1)
                .setMethod((byte) 1)
                .setParams(params)
                .execute(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response, String dataInfo) {
                        // Dismissed before any parsing, so every success outcome, including a
                        // parse error, closes the wait dialog.
                        waitDialog.dismiss();
                        ErrorLogger.log("MOVIE", "movie quality request content: " + dataInfo, G.logEnabled);
                        // An empty body only closes the wait dialog; no options and no toast
                        // appear.
                        if (!dataInfo.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(dataInfo);
                                if (jsonObject.has("status")) {
                                    if (jsonObject.getString("status").equals("Success")) {
                                        JSONArray cart = jsonObject.getJSONArray("cart");
                                        // New lists for every reply keep the previous item's
                                        // options from mixing into the indexes of this one.
                                        qualityIds = new ArrayList<>();
                                        qualitySizes = new ArrayList<>();
                                        qualityPrices = new ArrayList<>();
                                        qualityLabels = new ArrayList<>();
                                        // Every cart entry must carry id, name, size, amount and
                                        // quality; one missing key throws JSONException and ends
                                        // in the error toast with the lists only partly filled.
                                        for (int i = 0; i < cart.length(); i++) {
                                            JSONObject jsonCart = cart.getJSONObject(i);
                                            String id = jsonCart.getString("id");
                                            jsonCart.getString("name");
                                            String size = jsonCart.getString("size");
                                            String amount = jsonCart.getString("amount");
                                            String quality = jsonCart.getString("quality");
                                            qualityIds.add(id);
                                            qualitySizes.add(size);
                                            qualityPrices.add(amount);
                                            qualityLabels.add(quality);
                                        }
                                        // For a series the options go inside the episode dialog
                                        // that is already open. A film gets its own dialog. An
                                        // empty cart has nothing to pick, so it gets the error toast.
                                        if (cart.length() == 0) {
                                            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        } else if (movieType.equals("series")) {
                                            showEpisodeQualityPicker(cart.length());
                                        } else {
                                            showQualityPicker(cart.length());
                                        }
                                    } else {
                                        // A non-success status shows the server's errorMessage; a
                                        // missing errorMessage key falls to the JSONException
                                        // handler instead.
                                        String error = jsonObject.getString("errorMessage");
                                        Toast.makeText(G.appContext, error, Toast.LENGTH_LONG).show();
                                        ErrorLogger.log("MOVIE", "movie quality request fail: " + error, G.logEnabled);
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed JSON or a missing key shows the generic app error
                                // toast.
                                e.printStackTrace();
                                Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                ErrorLogger.log("MOVIE", "movie qulaity request exception: ", e, G.logEnabled);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String error) {
                        // A failed request closes the wait dialog and shows the generic app error
                        // toast, whatever the error code.
                        waitDialog.dismiss();
                        Toast.makeText(G.currentActivity, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        ErrorLogger.log("MOVIE", "movie quality request fail: " + error, G.logEnabled);
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        } else {
            // Without network no wait dialog is shown and no request is made.
            Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) +
                "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Same row building and selection logic as showQualityPicker, but the rows go into
     * episodeLayout inside the open episode dialog, and the purchase sends selectedEpisodeId with
     * type "episode". Clearing episodeLayout first keeps only one block of options on screen.
     */
    private void showEpisodeQualityPicker(final int listSize) {
        episodeLayout.removeAllViews();
        View movieView = G.layoutInflater.inflate(R.layout.view_movie_purchase, null);
        
        final LinearLayout qualityLayout = movieView.findViewById(R.id.layQuality);
        final Button purchaseButton = movieView.findViewById(R.id.btnUnderstand);
        if (qualityPrices.get(0).equals("\u0631\u0627\u06cc\u06af\u0627\u0646")) {
            purchaseButton.setText(getResources().getString(R.string.free_download));
        } else {
            purchaseButton.setText(getResources().getString(R.string.purchase));
        }
        purchaseButton.setBackgroundColor(getResources().getColor(R.color.dark_green));
        // Preselects the first entry so the button works before any row is clicked.
        selectedQuality = qualityIds.get(0);
        for (int i = 0; i < listSize; i++) {
            View qualityView = G.layoutInflater.inflate(R.layout.view_quality, null);
            LinearLayout layQualityContent = qualityView.findViewById(R.id.layQualityContent);
            if (i == 0) {
                layQualityContent.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            } else {
                layQualityContent.setBackgroundColor(getResources().getColor(R.color.white));
            }
            TextView txtPrice = qualityView.findViewById(R.id.txtPrice);
            TextView txtQuality = qualityView.findViewById(R.id.txtQuality);
            TextView txtFileVolume = qualityView.findViewById(R.id.txtFileVolume);
            txtPrice.setText(qualityPrices.get(i));
            txtQuality.setText(qualityLabels.get(i));
            txtFileVolume.setText(qualitySizes.get(i));
            // Same "id,price" tag format as in showQualityPicker, split again by the click handler
            // below.
            layQualityContent.setTag(qualityIds.get(i) + "," + qualityPrices.get(i));
            // Ids 0 to listSize - 1 let the click handler find each row inside qualityLayout.
            layQualityContent.setId(i);
            layQualityContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] tagDetail = ((String) view.getTag()).split(",");
                    selectedQuality = tagDetail[0];
                    for (int i = 0; i < listSize; i++) {
                        LinearLayout qualityRow = qualityLayout.findViewById(i);
                        if (i == view.getId()) {
                            qualityRow.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                        } else {
                            qualityRow.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                    if (tagDetail[1].equals("\u0631\u0627\u06cc\u06af\u0627\u0646")) {
                        purchaseButton.setText(getResources().getString(R.string.free_download));
                    } else {
                        purchaseButton.setText(getResources().getString(R.string.purchase));
                    }
                }
            });
            qualityLayout.addView(qualityView);
        }
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChargeService.PurchaseRequest purchaseRequest = new ChargeService.PurchaseRequest();
                SharedPreferences userIdentifierPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                // The purchase names the episode rather than the series, so the selected quality
                // must belong to the cart fetched for selectedEpisodeId.
                purchaseRequest.send(selectedEpisodeId, "episode", selectedQuality, userIdentifierPreferences.getString("cellphone", ""), G.userInfoPrefs.getString("email", ""), "");
            }
        });
        episodeLayout.addView(movieView);
    }

    /**
     * Parses the season's stored episode array, labels each entry by a fixed escaped prefix
     * followed by its 1-based position rather than by its name, selects the first episode and
     * requests its cart. For three episodes the labels end in 1, 2 and 3. Picking another entry
     * selects that episode and requests its cart.
     */
    private void populateEpisodes(final ChrSpinner episodeSpinner, JSONObject seasonObject, String seasonName) {
        final ArrayList<String> episodeIds = new ArrayList<>();
        final ArrayList<String> episodeNames = new ArrayList<>();
        try {
            // The season map stores each array as a string, so it is parsed again here; seasonName
            // must be one of its keys.
            JSONArray episodeArray = new JSONArray(seasonObject.getString(seasonName));
            for (int i = 0; i < episodeArray.length(); i++) {
                JSONObject jsonEpisode = episodeArray.getJSONObject(i);
                String id = jsonEpisode.getString("id");
                jsonEpisode.getString("nameFa");
                String episodeNumber = "\u0642\u0633\u0645\u062a " + (i + 1);
                episodeIds.add(id);
                episodeNames.add(episodeNumber);
                if (i == 0) {
                    selectedEpisodeId = id;
                }
            }
            selectedEpisodeId = episodeIds.get(0);
            requestCart();
            episodeSpinner.setChrData(episodeNames);
            episodeSpinner.refresh();
            episodeSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
                @Override
                public void onChrItemClick(String title, String value, int position, int id) {
                    // position indexes episodeIds in the same order as the labels given to
                    // setChrData, so it picks the matching episode id.
                    selectedEpisodeId = episodeIds.get(position);
                    requestCart();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.log("MOVIE", "episode exception: ", e, G.logEnabled);
        }
    }

    /**
     * Reads the id and type extras, wires the action bar, finds the views, starts the details load
     * and sets up the buy, "more" and "less" listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        setupActionBar();
        finishPreviousActivity();
        Intent startupIntent = getIntent();
        Bundle startupBundle = startupIntent.getExtras();
        boolean needSaving = false;
        if (startupBundle != null) {
            // Either extra, when present as a string, sets needSaving, which decides whether the
            // intent is handed to ActivityHelper.handleIntent.
            if (startupBundle.getString("shouldSaving") != null ||
                startupBundle.getString("need_saving") != null) {
                needSaving = true;
            }
            // Both stay null when the intent has no extras.
            movieId = startupBundle.getString("id");
            movieType = startupBundle.getString("type");
        }
        if (needSaving) {
            ActivityHelper.handleIntent(G.appContext, MovieDetailsActivity.this, getIntent());
        }
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // A tap on the logo area vibrates for 30 ms, closes the screen and sets G.sessionExpired
        // to false.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
                G.sessionExpired = false;
            }
        });
        typeText = findViewById(R.id.txtType);
        nameText = findViewById(R.id.txtName);
        castText = findViewById(R.id.txtCast);
        moreText = findViewById(R.id.txtMore);
        lessText = findViewById(R.id.txtLess);
        scoreText = findViewById(R.id.txtScore);
        directorText = findViewById(R.id.txtDirector);
        timeText = findViewById(R.id.txtMovieTime);
        overviewText = findViewById(R.id.txtAboutMovie);
        yearText = findViewById(R.id.txtProduceYear);
        pleaseWaitLayout = findViewById(R.id.layPleaseWait);
        connectionErrorLayout = findViewById(R.id.layConnectionError);
        noInternetLayout = findViewById(R.id.layNoInternetAccess);
        retryButton = findViewById(R.id.tryAgain);
        noInternetRetryButton = findViewById(R.id.btnTryAgain);
        scrollView = findViewById(R.id.scroll);
        RelativeLayout seeMovieBtn = findViewById(R.id.rlySeeMovie);
        imagePager = findViewById(R.id.pagerMovieDetails);
        
        // Runs after every view field has been assigned, because even its offline branch changes
        // those views at once.
        loadMovieDetails();
        // Needs network and the saved "is_login" flag (false when absent). Without the flag it
        // opens LoginActivity with "parent_activity" set to "movie"; with it, a series opens the
        // episode picker and a film goes straight to requestCart.
        seeMovieBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (G.isNetworkAvailable()) {
                    SharedPreferences userIdentifierPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                    if (!userIdentifierPreferences.getBoolean("is_login", false)) {
                        Intent loginIntent = new Intent(MovieDetailsActivity.this, LoginActivity.class);
                        loginIntent.putExtra("parent_activity", "movie");
                        startActivity(loginIntent);
                    } else {
                        if (movieType.equals("series")) {
                            showEpisodePicker();
                        } else {
                            requestCart();
                        }
                    }
                } else {
                    Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        // "More" removes the line limit and swaps itself for "less"; "less" sets the limit back to
        // three lines and swaps back.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreText.setVisibility(View.GONE);
                lessText.setVisibility(View.VISIBLE);
                overviewText.setMaxLines(Integer.MAX_VALUE);
            }
        });
        lessText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lessText.setVisibility(View.GONE);
                moreText.setVisibility(View.VISIBLE);
                overviewText.setMaxLines(3);
            }
        });
    }
    
    /**
     * When G.pendingMoviePurchase is set, this reopens the purchase flow and then clears the flag so it
     * fires once. For a series whose seasons are not loaded, showEpisodePicker opens nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (G.pendingMoviePurchase) {
            if (movieType.equals("series")) {
                showEpisodePicker();
            } else {
                requestCart();
            }
            G.pendingMoviePurchase = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (sliderTimer != null) {
            sliderTimer.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Maps season numbers 1 to 20 to fixed escaped titles. Any other number, including 0 or a
     * negative, is its own title, for example "21".
     */
    private String buildSeasonTitle(int seasonNumber) {
        // Defaults to the number's decimal text, so any number without a case keeps it.
        String seasonTitle = String.valueOf(seasonNumber);
        // Each case replaces the default with its own escaped title; the twenty titles share the
        // same first escaped word and differ after its space, so no two numbers from 1 to 20 get
        // the same title.
        switch (seasonNumber) {
            case 1:
                seasonTitle = "\u0641\u0635\u0644 \u0627\u0648\u0644";
                break;
            case 2:
                seasonTitle = "\u0641\u0635\u0644 \u062f\u0648\u0645";
                break;
            case 3:
                seasonTitle = "\u0641\u0635\u0644 \u0633\u0648\u0645";
                break;
            case 4:
                seasonTitle = "\u0641\u0635\u0644 \u0686\u0647\u0627\u0631\u0645";
                break;
            case 5:
                seasonTitle = "\u0641\u0635\u0644 \u067e\u0646\u062c\u0645";
                break;
            case 6:
                seasonTitle = "\u0641\u0635\u0644 \u0634\u0634\u0645";
                break;
            case 7:
                seasonTitle = "\u0641\u0635\u0644 \u0647\u0641\u062a\u0645";
                break;
            case 8:
                seasonTitle = "\u0641\u0635\u0644 \u0647\u0634\u062a\u0645";
                break;
            case 9:
                seasonTitle = "\u0641\u0635\u0644 \u0646\u0647\u0645";
                break;
            case 10:
                seasonTitle = "\u0641\u0635\u0644 \u062f\u0647\u0645";
                break;
            case 11:
                seasonTitle = "\u0641\u0635\u0644 \u06cc\u0627\u0632\u062f\u0647\u0645";
                break;
            case 12:
                seasonTitle = "\u0641\u0635\u0644 \u062f\u0648\u0627\u0632\u062f\u0647\u0645";
                break;
            case 13:
                seasonTitle = "\u0641\u0635\u0644 \u0633\u06cc\u0632\u062f\u0647\u0645";
                break;
            case 14:
                seasonTitle = "\u0641\u0635\u0644 \u062c\u0647\u0627\u0631\u062f\u0647\u0645";
                break;
            case 15:
                seasonTitle = "\u0641\u0635\u0644 \u067e\u0627\u0646\u0632\u062f\u0647\u0645";
                break;
            case 16:
                seasonTitle = "\u0641\u0635\u0644 \u0634\u0627\u0646\u0632\u062f\u0647\u0645";
                break;
            case 17:
                seasonTitle = "\u0641\u0635\u0644 \u0647\u0641\u062f\u0647\u0645";
                break;
            case 18:
                seasonTitle = "\u0641\u0635\u0644 \u0647\u062c\u062f\u0647\u0645";
                break;
            case 19:
                seasonTitle = "\u0641\u0635\u0644 \u0646\u0648\u0632\u062f\u0647\u0645";
                break;
            case 20:
                seasonTitle = "\u0641\u0635\u0644 \u0628\u06cc\u0633\u062a\u0645";
                break;
        }
        return seasonTitle;
    }
    
}
