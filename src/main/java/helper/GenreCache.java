package helper;

import android.content.Context;

import org.json.JSONArray;

/**
 * Keeps the movie genre list (objects with "key" and "title") for ActivityHelper.getGenreName.
 */
public class GenreCache {

	static final String PREFS = "genre_preferences";

	public static void saveGenres(Context context, JSONArray genres) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("genres", genres.toString()).apply();
	}
}
