/*
 * Holds one process-wide Volley RequestQueue, created lazily on the first getInstance call. Every
 * request added through it shares that queue.
 */
package util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue: RequestBuilder's requests and the message avatars.
 */
public class ImageRequestQueue {

	private static ImageRequestQueue instance;
	private final RequestQueue queue;

	private ImageRequestQueue(Context context) {
		// Built from the application context, so the queue does not keep an activity alive.
		queue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * synchronized, so concurrent first calls still create one instance; the context of later
	 * calls is ignored.
	 */
	public static synchronized ImageRequestQueue getInstance(Context context) {
		if (instance == null) {
			instance = new ImageRequestQueue(context);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		queue.add(request);
	}
}
