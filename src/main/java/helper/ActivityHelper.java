package helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.room.Room;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.brineno.app.res.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ErrorLogger;

/**
 * Static helpers of the screens: the start hook, genre labels and the initialize data.
 */
public class ActivityHelper {

	/**
	 * Called at each screen's start. An intent with a news item (news_id) shows it and marks it
	 * read. The screen of an intent with shouldSaving / need_saving is the one the next screen's
	 * finishPreviousActivity() finishes.
	 */
	public static void handleIntent(Context context, Activity activity, Intent intent) {
		G.currentActivity = activity;
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null)
			return;
		if (extras.getString("shouldSaving") != null || extras.getString("need_saving") != null)
			G.previousActivity = activity;
		if (extras.getString("news_id") != null)
			showNews(context, activity, extras);
	}

	private static void showNews(Context context, Activity activity, Bundle extras) {
		DialogBuilder builder = new DialogBuilder(activity, context)
				.setDialogType("simpleDialog")
				.setTitle(extras.getString("title"));
		builder.setMessage(extras.getString("date"), extras.getString("content"));
		LinearLayout understandView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
		Button btnUnderstand = understandView.findViewById(R.id.btnUnderstand);
		builder.addView(understandView);
		final Dialog dialog = builder.show();
		btnUnderstand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		try {
			int id = Integer.parseInt(extras.getString("news_id"));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				G.database.execSQL("UPDATE news SET is_read = '1' WHERE id = ?", new Object[]{id});
			else
				database(context).newsDao().markAsRead(id);
		} catch (Exception e) {
			ErrorLogger.log("", "mark news read exception: ", e, G.logEnabled);
		}
	}

	private static ChrDatabase database(Context context) {
		return Room.databaseBuilder(context, ChrDatabase.class, "databases").allowMainThreadQueries().build();
	}

	/**
	 * The title of a genre key from the list GenreCache saved; the key itself when it is not there.
	 */
	public static String getGenreName(Context context, String key) {
		String genres = context.getSharedPreferences(GenreCache.PREFS, Context.MODE_PRIVATE).getString("genres", "[]");
		try {
			JSONArray list = new JSONArray(genres);
			for (int i = 0; i < list.length(); i++) {
				JSONObject genre = list.getJSONObject(i);
				if (genre.optString("key").toLowerCase().equals(key))
					return genre.optString("title");
			}
		} catch (JSONException e) {
			ErrorLogger.log("", "genre list exception: ", e, G.logEnabled);
		}
		return key;
	}

	/**
	 * The initialize data text: the saved copy, else the bundled asset.
	 */
	public static String loadConfigJson(Context context) {
		String data = context.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("data", "");
		if (data.equals(""))
			data = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
		return data;
	}

	public static String[] toStringArray(JSONArray array) {
		String[] strings = new String[array.length()];
		for (int i = 0; i < array.length(); i++)
			strings[i] = array.optString(i);
		return strings;
	}
}
