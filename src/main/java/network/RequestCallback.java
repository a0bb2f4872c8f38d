package network;

import org.json.JSONObject;

/**
 * Answers of a RequestBuilder request, delivered on the main thread: onSuccess or onFailure, then onFinish.
 */
public interface RequestCallback {

	/** response is the body parsed as a JSON object, or null when it is not one; result is the raw body. */
	void onSuccess(JSONObject response, String result);

	/** statusCode is the HTTP status, or 0 when no answer came. */
	void onFailure(int statusCode, String message);

	void onFinish();
}
