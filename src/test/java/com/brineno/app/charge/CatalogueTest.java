/*
 * Robolectric tests of the catalogue screens: charities, other products, movies, movie lists,
 * movie details, slider timers and teasers. Each test builds activities directly and drives them
 * with clicks. It follows navigation by reading the intents an activity starts and building the
 * next activity from them. A stub server, started once per class, answers the app's requests.
 * Several tests swap one of its routes, or change CatalogueService data, inside try/finally so
 * later tests get the default answers again. Answers arrive on other threads, so assertions on
 * loaded content wait through GTest.waitFor. Tests share state through G's static fields and the
 * SharedPreferences the app's initialize call writes.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.brineno.app.charge.GTest.db;
import static com.brineno.app.charge.GTest.find;
import static com.brineno.app.charge.GTest.waitFor;
import static com.brineno.app.charge.GTest.waitForStart;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.brineno.app.charge.activity.CharityActivity;
import com.brineno.app.charge.activity.DialogActivity;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.activity.MovieActivity;
import com.brineno.app.charge.activity.MovieDetailsActivity;
import com.brineno.app.charge.activity.MovieListActivity;
import com.brineno.app.charge.activity.OtherProductsActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.PlayTeaserActivity;
import com.brineno.app.charge.activity.ProductActivity;
import com.brineno.app.charge.activity.ProductDetailsActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import helper.ActivityHelper;
import stub.CatalogueService;
import stub.InitService;
import stub.PurchaseService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before the first test of the class; every test below depends on the stub
		// answering.
		StubServer.start();
	}

	private static SharedPreferences prefs(String name) {
		// Opens the same private preference file the app writes under this name, through the app
		// context.
		return G.appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The initialize call of this start has answered and stored its data. */
	private static void waitForInitialize() throws Exception {
		// A missing key reads as the empty default, so it counts as not answered yet. waitFor's
		// assertion fails after about 20 s.
		waitFor(() -> !prefs("share_preferences").getString("data", "").isEmpty());
	}

	private static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false. The id must exist in the
		// activity's layout, or findViewById returns null and this throws.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View view, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Scrolls the film list to its end. Robolectric draws no frames, so the scroll is reported as the next frame would report it. */
	private static void scrollToEnd(MovieListActivity list) throws Exception {
		ScrollView scroll = list.findViewById(R.id.scroll);
		// The scroll view's first child holds the rows; scrollTo clamps to the largest possible
		// offset, so its bottom edge lands at the end of the list.
		scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
		// dispatchOnScrollChanged is hidden from the public API, so it is called by reflection.
		// This fires every OnScrollChangedListener the activity registered on the tree observer.
		java.lang.reflect.Method scrolled = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		scrolled.setAccessible(true);
		scrolled.invoke(scroll.getViewTreeObserver());
	}

	/** The live threads of java.util.Timer objects. */
	private static Set<Thread> timers() {
		// java.util.Timer names its thread "Timer-" followed by a counter unless it is given a
		// name, so only unnamed timers are counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void charityCardsDetailsAndDonationByLinkOrDialWithAnEmptyWayHidden() throws Exception {
		// Waits first so the app's own write of "data" cannot land after the edited copy and
		// overwrite it.
		waitForInitialize();
		// The round trip through a string parses a new object, so the edit below leaves
		// InitService.data unchanged for other tests.
		JSONObject data = new JSONObject(InitService.data.toString());
		// An empty paymentUrl on the second charity is meant to hide its online way.
		data.getJSONArray("charities").getJSONObject(1).put("paymentUrl", "");
		// commit writes synchronously, so CharityActivity reads the edited data when it is
		// created.
		prefs("share_preferences").edit().putString("data", data.toString()).commit();
		JSONObject first = data.getJSONArray("charities").getJSONObject(0);

		CharityActivity charity = Robolectric.buildActivity(CharityActivity.class).setup().get();
		LinearLayout cards = charity.findViewById(R.id.layoutRoot);
		assertEquals(2, cards.getChildCount());
		assertEquals(first.getString("name"), text(cards.getChildAt(0), R.id.txtCharity));

		cards.getChildAt(0).findViewById(R.id.txtDetails).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		// The address text is found anywhere in the dialog's decor view by substring. Its first
		// URLSpan must carry the first charity's link.
		TextView message = (TextView) find(details.getWindow().getDecorView(), first.getString("address"));
		assertEquals("http://charity-one.example", ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].getURL());
		details.onBackPressed();
		assertFalse(details.isShowing());

		cards.getChildAt(0).findViewById(R.id.layPay).performClick();
		Dialog donate = ShadowDialog.getLatestDialog();
		donate.findViewById(R.id.layOnlinePurchase).performClick();
		Intent online = shadowOf(charity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertEquals(first.getString("paymentUrl"), online.getDataString());
		donate.findViewById(R.id.layOfflinePurchase).performClick();
		Intent dial = shadowOf(charity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// In a tel: URI '#' would start a fragment, so the USSD code's '#' is expected as %23.
		assertEquals("tel:" + first.getString("paymentUssd").replace("#", "%23"), dial.getDataString());
		donate.onBackPressed();
		assertFalse(donate.isShowing());

		// the second charity has no payment link: only the USSD way is offered
		cards.getChildAt(1).findViewById(R.id.layPay).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, second.findViewById(R.id.layOnlinePurchase).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.layOfflinePurchase).getVisibility());
	}

	@Test
	public void otherProductsFromARetryThenFreePackagesDownloadAndPaidOnesGoToTheForm() throws Exception {
		waitForInitialize();
		// Without products the screen opens on its connection error; the retry tap then fetches
		// them and fills two rows.
		G.products = null;
		OtherProductsActivity other = Robolectric.buildActivity(OtherProductsActivity.class).setup().get();
		assertTrue(shown(other, R.id.layoutConnectionError));
		other.findViewById(R.id.tryAgain).performClick();
		LinearLayout rows = other.findViewById(R.id.layRoot);
		waitFor(() -> rows.getChildCount() == 2);

		rows.getChildAt(1).findViewById(R.id.rlProduct).performClick();
		Intent toKinds = shadowOf(other).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), toKinds.getComponent().getClassName());
		ProductActivity kinds = Robolectric.buildActivity(ProductActivity.class, toKinds).setup().get();
		View kindsRow = ((LinearLayout) kinds.findViewById(R.id.layProducts)).getChildAt(0);
		// In the test, layFirst is the free kind and laySecond is the paid one; each starts
		// ProductDetailsActivity.
		kindsRow.findViewById(R.id.layFirst).performClick();
		Intent toPackages = shadowOf(kinds).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), toPackages.getComponent().getClassName());

		// the free kind: each package gets its own download link
		ProductDetailsActivity packages = Robolectric.buildActivity(ProductDetailsActivity.class, toPackages).setup().get();
		LinearLayout main = packages.findViewById(R.id.layoutMain);
		// The Get button is taken as the last child of the main layout.
		Button get = (Button) main.getChildAt(main.getChildCount() - 1);
		get.performClick();
		// The download link arrives asynchronously, so the view intent is waited for rather than
		// read at once.
		Intent download = waitForStart(packages);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith("/AN-Basic-1U-Free.apk"));
		packages.findViewById(R.id.chrSpinner).performClick();
		// The package picker is an AlertDialog list; item 1 is the second package, which changes
		// the link from 1U to 3U.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		get.performClick();
		assertTrue(waitForStart(packages).getDataString().endsWith("/AN-Basic-3U-Free.apk"));

		// the paid kind: the purchase form, whose USSD way gets the picked package and its price
		G.userInfoPrefs.edit().putString("phone", "09121234567").commit();
		kindsRow.findViewById(R.id.laySecond).performClick();
		ProductDetailsActivity paid = Robolectric.buildActivity(ProductDetailsActivity.class, shadowOf(kinds).getNextStartedActivity()).setup().get();
		paid.findViewById(R.id.chrSpinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The second paid package shows its price with a thousands separator: 120000 is shown as
		// "120,000".
		assertEquals("120,000", text(paid.getWindow().getDecorView(), R.id.txtAmount));
		find(paid.getWindow().getDecorView(), G.appResources.getString(R.string.offline)).performClick();
		Intent ussd = shadowOf(paid).getNextStartedActivity();
		assertEquals(PermissionsResultActivity.class.getName(), ussd.getComponent().getClassName());
		// Both extras are joined with '|' so one assertion checks the package code and the raw
		// price, which has no separator.
		assertEquals("AN-Plus-1U-1Y|120000", ussd.getStringExtra("operator") + "|" + ussd.getStringExtra("price"));

		// its online way, paid: the receipt is saved for the antivirus report, not the charge-card one
		find(paid.getWindow().getDecorView(), G.appResources.getString(R.string.online)).performClick();
		Intent toPayment = waitForStart(paid);
		// The Token extra of the payment intent is handed to PurchaseService.pay, so the stub
		// treats that order as paid when the result screen asks.
		PurchaseService.pay(toPayment.getStringExtra("Token"));
		// The result screen is built from the payment intent, and the dialog screen from the
		// intent that follows it; together they store the receipt.
		Robolectric.buildActivity(ResultsActivity.class, toPayment).setup();
		Robolectric.buildActivity(DialogActivity.class, waitForStart(paid)).setup();
		// The first antivirus row keeps the Persian package title and the formatted amount with
		// its currency word, while the pin table stays empty.
		assertEquals("اشتراک یک‌ساله - یک کاربر|120,000 تومان", db().antivirusDao().getAll().get(0).name + "|" + db().antivirusDao().getAll().get(0).unitAmount);
		assertEquals(0, db().pinDao().getAll().size());
	}

	@Test
	public void moviesShowGenresSliderAndRowsAndASearchNeedsTwoCharacters() throws Exception {
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class).setup().get();
		// layMovieView turns visible once the movie page has loaded, so the counts below are read
		// after that.
		waitFor(() -> shown(movie, R.id.layMovieView));
		assertEquals(3, ((ViewPager) movie.findViewById(R.id.view_pager)).getAdapter().getCount());
		LinearLayout categories = movie.findViewById(R.id.layMain);
		assertEquals(CatalogueService.genres.size(), categories.getChildCount());
		// Waits until the genre key "action" resolves to the stub's genre name, which shows that
		// the genre names were stored.
		waitFor(() -> ActivityHelper.getGenreName(G.appContext, "action").equals(CatalogueService.genres.get("action")));

		LinearLayout tiles = categories.getChildAt(0).findViewById(R.id.layHScroll);
		// The first tile of the first genre row opens details for film 101 as a movie.
		tiles.getChildAt(0).findViewById(R.id.rlyMovie).performClick();
		Intent toDetails = shadowOf(movie).getNextStartedActivity();
		assertEquals(MovieDetailsActivity.class.getName(), toDetails.getComponent().getClassName());
		assertEquals("101", toDetails.getStringExtra("id"));
		assertEquals("movie", toDetails.getStringExtra("type"));

		// The search view's child at index 1 is its text field and the one at index 0 is its
		// search button.
		ViewGroup search = movie.findViewById(R.id.chrSearchView);
		((EditText) search.getChildAt(1)).setText("R");
		search.getChildAt(0).performClick();
		// A one-character query is refused with the two-character toast, and no screen is started.
		assertEquals(G.appResources.getString(R.string.enter_two_words), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(movie).getNextStartedActivity());
		((EditText) search.getChildAt(1)).setText("Road");
		search.getChildAt(0).performClick();
		Intent toSearch = shadowOf(movie).getNextStartedActivity();
		assertEquals(MovieListActivity.class.getName(), toSearch.getComponent().getClassName());
		assertEquals("Road", toSearch.getStringExtra("query"));
		assertEquals("search", toSearch.getStringExtra("from"));
	}

	@Test
	public void movieListPagesAGenreSortsAndSearchesWithNotFoundAndRetry() throws Exception {
		// Opens a genre list for drama, filtered by the country and trending extras.
		Intent genre = new Intent(G.appContext, MovieListActivity.class).putExtra("from", "genre").putExtra("genre", "drama")
			.putExtra("country", "1").putExtra("trending", "4");
		MovieListActivity list = Robolectric.buildActivity(MovieListActivity.class, genre).setup().get();
		LinearLayout rows = list.findViewById(R.id.layMain);
		waitFor(() -> rows.getChildCount() == 2);
		// the sort in use, tapped again, keeps its rows and its next page
		list.findViewById(R.id.txtPopular).performClick();
		scrollToEnd(list);
		waitFor(() -> rows.getChildCount() == 3);
		// Changing the sort reloads from the first page, so two rows remain with the newest film
		// first.
		list.findViewById(R.id.txtNewest).performClick();
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("The Long Road(2021)", text(rows.getChildAt(0), R.id.txtName));
		// another sort picked while the next page is on its way: that page is dropped
		scrollToEnd(list);
		// The scroll sends the next-page request, and the looper clock moves two seconds before
		// the sort changes. The page that answers afterwards must not be appended to the new
		// sort's rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list.findViewById(R.id.txtMovieScore).performClick();
		waitFor(() -> rows.getChildCount() == 2);
		scrollToEnd(list);
		waitFor(() -> rows.getChildCount() == 3);
		assertEquals("The Long Road(2021)", text(rows.getChildAt(2), R.id.txtName));

		Intent nothing = new Intent(G.appContext, MovieListActivity.class).putExtra("from", "search").putExtra("query", "zzz");
		MovieListActivity notFound = Robolectric.buildActivity(MovieListActivity.class, nothing).setup().get();
		waitFor(() -> shown(notFound, R.id.txtNotFoundFilm));

		StubServer.Route search = StubServer.routes.get("/api/movie/search");
		// The search route now returns null, which the test expects to end in the connection error
		// layout.
		StubServer.routes.put("/api/movie/search", call -> null);
		MovieListActivity failed;
		try {
			Intent road = new Intent(G.appContext, MovieListActivity.class).putExtra("from", "search").putExtra("query", "Road");
			failed = Robolectric.buildActivity(MovieListActivity.class, road).setup().get();
			waitFor(() -> shown(failed, R.id.layConnectionError));
		}
		finally {
			// Restored in finally so later tests get the real search even when waitFor's assertion
			// fails.
			StubServer.routes.put("/api/movie/search", search);
		}
		// The retry runs against the restored route and must find the one matching film.
		failed.findViewById(R.id.tryAgain).performClick();
		LinearLayout found = failed.findViewById(R.id.layMain);
		waitFor(() -> found.getChildCount() == 1);
		assertEquals("The Long Road(2021)", text(found.getChildAt(0), R.id.txtName));
	}

	@Test
	public void movieDetailsNeedALoginThenSellQualitiesAndSeriesEpisodes() throws Exception {
		Intent film = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "102").putExtra("type", "movie");
		// The controller is kept so pause and resume can be replayed after the login.
		ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, film).setup();
		MovieDetailsActivity details = controller.get();
		waitFor(() -> shown(details, R.id.scroll));
		assertEquals("The Long Road", text(details.getWindow().getDecorView(), R.id.txtName));
		assertEquals(1, ((ViewPager) details.findViewById(R.id.pagerMovieDetails)).getAdapter().getCount());

		// With no login stored, the watch tap opens LoginActivity and tells it it came from a
		// movie.
		details.findViewById(R.id.rlySeeMovie).performClick();
		Intent login = shadowOf(details).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("movie", login.getStringExtra("parent_activity"));

		// back from a successful verification: the purchase goes on
		prefs("user_identifier_variable").edit().putBoolean("is_login", true).commit();
		G.pendingMoviePurchase = true;
		// pause().resume() runs onResume again, which must reopen the purchase and show the
		// quality dialog.
		controller.pause().resume();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layQuality) != null);
		Dialog qualities = ShadowDialog.getLatestDialog();
		assertEquals(2, ((LinearLayout) qualities.findViewById(R.id.layQuality)).getChildCount());
		Button buy = qualities.findViewById(R.id.btnUnderstand);
		assertEquals(G.appResources.getString(R.string.purchase), buy.getText().toString());
		buy.performClick();
		Intent toPayment = waitForStart(details);
		assertEquals(ResultsActivity.class.getName(), toPayment.getComponent().getClassName());
		// PurchaseService.orders is keyed by the OrderHash extra. The stored order names film 102
		// and the picked quality, 102-720.
		JSONObject order = PurchaseService.orders.get(toPayment.getStringExtra("OrderHash"));
		assertEquals("102", order.getString("productId"));
		assertEquals("102-720", order.getString("quality"));
		qualities.onBackPressed();
		assertFalse(qualities.isShowing());

		Intent series = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "201").putExtra("type", "series");
		MovieDetailsActivity seriesDetails = Robolectric.buildActivity(MovieDetailsActivity.class, series).setup().get();
		waitFor(() -> shown(seriesDetails, R.id.scroll));
		seriesDetails.findViewById(R.id.rlySeeMovie).performClick();
		Dialog episodes = ShadowDialog.getLatestDialog();
		LinearLayout episodeFiles = episodes.findViewById(R.id.layEpisodeMain);
		// The episode dialog loads the first episode's files asynchronously: one episode, one
		// quality.
		waitFor(() -> episodeFiles.getChildCount() == 1);
		assertEquals(1, ((LinearLayout) episodeFiles.findViewById(R.id.layQuality)).getChildCount());
		// an episode with nothing to sell: the error toast, and the last episode's files are gone
		JSONArray files = CatalogueService.carts.put("201-1-2", new JSONArray());
		try {
			episodes.findViewById(R.id.chrEpisodeSpinner).performClick();
			// Item 1 picks the second episode, whose cart is now empty.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			waitFor(() -> G.appResources.getString(R.string.app_error).equals(ShadowToast.getTextOfLatestToast()));
		}
		finally {
			CatalogueService.carts.put("201-1-2", files);
		}
		assertEquals(0, episodeFiles.getChildCount());
		episodes.onBackPressed();
		assertFalse(episodes.isShowing());
		// a series' details carry no teaser address
		assertFalse(shown(seriesDetails, R.id.txtTeaser));

		Intent free = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "103").putExtra("type", "movie");
		MovieDetailsActivity freeDetails = Robolectric.buildActivity(MovieDetailsActivity.class, free).setup().get();
		waitFor(() -> shown(freeDetails, R.id.scroll));
		freeDetails.findViewById(R.id.rlySeeMovie).performClick();
		// The earlier quality dialog is excluded, because getLatestDialog keeps returning it until
		// the free film's dialog appears.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layQuality) != null && ShadowDialog.getLatestDialog() != qualities);
		assertEquals(G.appResources.getString(R.string.free_download), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnUnderstand));

		Intent unknown = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "999").putExtra("type", "movie");
		Robolectric.buildActivity(MovieDetailsActivity.class, unknown).setup();
		// The toast text for the unknown id 999 is the message the stub answers with.
		waitFor(() -> "movie not found".equals(ShadowToast.getTextOfLatestToast()));
		// a series whose details failed has no seasons to offer
		Intent noSeries = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "299").putExtra("type", "series");
		MovieDetailsActivity noSeasons = Robolectric.buildActivity(MovieDetailsActivity.class, noSeries).setup().get();
		waitFor(() -> shown(noSeasons, R.id.scroll));
		Dialog last = ShadowDialog.getLatestDialog();
		noSeasons.findViewById(R.id.rlySeeMovie).performClick();
		// The latest dialog is still the same instance, so tapping watch on a failed series opened
		// nothing.
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void sliderTimersStopWithTheFilmScreens() throws Exception {
		// The snapshot is taken first. After each destroy, containsAll passes only when no Timer
		// thread started since then is still alive.
		Set<Thread> before = timers();
		ActivityController<MovieActivity> movie = Robolectric.buildActivity(MovieActivity.class).setup();
		waitFor(() -> shown(movie.get(), R.id.layMovieView));
		movie.destroy();
		waitFor(() -> before.containsAll(timers()));

		// details that fail to parse build a slider too; the retry's slider replaces it
		StubServer.Route details = StubServer.routes.get("/api/movie/getDetails");
		// StubServer.success() is an answer the details screen cannot parse, so it lands on the
		// connection error but still builds a slider.
		StubServer.routes.put("/api/movie/getDetails", call -> StubServer.success());
		Intent film = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "102").putExtra("type", "movie");
		ActivityController<MovieDetailsActivity> failed;
		try {
			failed = Robolectric.buildActivity(MovieDetailsActivity.class, film).setup();
			waitFor(() -> shown(failed.get(), R.id.layConnectionError));
		}
		finally {
			StubServer.routes.put("/api/movie/getDetails", details);
		}
		// The retry runs against the restored route; its slider's timer must stop with the screen
		// as well.
		failed.get().findViewById(R.id.tryAgain).performClick();
		waitFor(() -> "The Long Road".equals(text(failed.get().getWindow().getDecorView(), R.id.txtName)));
		failed.destroy();
		waitFor(() -> before.containsAll(timers()));
	}

	@Test
	public void teaserPlaysItsUrlAndWithoutOneTheScreenStays() throws Exception {
		String url = "https://backend.example/teasers/102.mp4";
		Intent film = new Intent(G.appContext, MovieDetailsActivity.class).putExtra("id", "102").putExtra("type", "movie");
		MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, film).setup().get();
		waitFor(() -> shown(details, R.id.txtTeaser));
		details.findViewById(R.id.txtTeaser).performClick();
		// The teaser screen is built from the intent the details screen started, with film 102's
		// teaser address.
		PlayTeaserActivity teaser = Robolectric.buildActivity(PlayTeaserActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		ShadowVideoView video = shadowOf((VideoView) teaser.findViewById(R.id.videoView));
		assertEquals(url, video.getVideoURIString());
		// ShadowVideoView records the URI it was given; START shows that start() was called.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Built with no intent extras: the video gets no URI and the screen stays open.
		PlayTeaserActivity none = Robolectric.buildActivity(PlayTeaserActivity.class).setup().get();
		assertNull(shadowOf((VideoView) none.findViewById(R.id.videoView)).getVideoURIString());
		assertFalse(none.isFinishing());
	}
}
