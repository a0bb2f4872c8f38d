/*
 * Builds one Volley string request from chained setters and hands it to the shared queue of
 * ImageRequestQueue. execute wraps the fields in an anonymous Request whose overrides supply the
 * parameters and headers, decode the body and report to the callback. A network error reaches
 * onFailure and a delivered body reaches onSuccess, each followed by onFinish. The first request
 * in the process needs a non-null context, because the shared queue is created from it.
 */
package network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import util.ImageRequestQueue;

/**
 * The app's request layer over Volley: form parameters, headers, a timeout in seconds and retries.
 * Without setMethod, the request is a POST when it has parameters and a GET otherwise.
 */
public class RequestBuilder {

	private Context             context;
	private String              url;
	private int                 method      = Request.Method.DEPRECATED_GET_OR_POST;
	private byte                contentType = 1;
	/**
	 * Seconds, not milliseconds; execute multiplies by 1000.
	 */
	private int                 timeout     = 20;
	private int                 retries     = 0;
	/**
	 * Starts empty, so a request without setParams sends no form fields and goes as a GET by
	 * default.
	 */
	private Map<String, String> params      = new HashMap<>();
	private Map<String, String> headers     = new HashMap<>();

	public RequestBuilder setContext(Context context) {
		this.context = context;
		return this;
	}

	public RequestBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	/** Volley's numbering: 0 GET, 1 POST. */
	public RequestBuilder setMethod(int method) {
		this.method = method;
		return this;
	}

	/** 1: the parameters go as a form (the only kind the app sends). */
	public RequestBuilder setContentType(byte contentType) {
		this.contentType = contentType;
		return this;
	}

	public RequestBuilder setTimeout(int seconds) {
		this.timeout = seconds;
		return this;
	}

	public RequestBuilder retries(int retries) {
		this.retries = retries;
		return this;
	}

	public RequestBuilder setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

	public RequestBuilder setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public void execute(final RequestCallback callback) {
		Request<String> request = new Request<String>(method, url, error -> {
			// 0 stands for "no HTTP answer", such as a timeout or no connection.
			int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
			// Falls back to the error object's own text when it has no message.
			callback.onFailure(status, String.valueOf(error.getMessage() == null ? error : error.getMessage()));
			callback.onFinish();
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// The body is always decoded as UTF-8, whatever charset the response headers name.
				return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(String result) {
				// Stays null when the body is not a JSON object, such as an array or plain text;
				// the raw text still reaches the callback.
				JSONObject json = null;
				try {
					json = new JSONObject(result);
				}
				catch (JSONException ignored) {
				}
				callback.onSuccess(json, result);
				callback.onFinish();
			}
		};
		// For example, 20 seconds gives 20000 ms per try with retries extra tries; the backoff of
		// 1 keeps the same timeout on every retry.
		request.setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, retries, 1f));
		// Caching is off, so each call goes to the server.
		request.setShouldCache(false);
		ImageRequestQueue.getInstance(context).addToRequestQueue(request);
	}
}
