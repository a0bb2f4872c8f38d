package util;

import android.util.Log;

/**
 * The app's logger: writes to logcat only when the caller's flag (G.logEnabled) is on.
 */
public class ErrorLogger {

	public static void log(String tag, String message, boolean enabled) {
		if (enabled) {
			Log.d(tag.equals("") ? "Charge" : tag, message);
		}
	}

	public static void log(String tag, String message, Throwable error, boolean enabled) {
		if (enabled) {
			Log.e(tag.equals("") ? "Charge" : tag, message, error);
		}
	}
}
