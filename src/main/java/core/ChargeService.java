package core;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.res.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import network.RequestBuilder;
import network.RequestCallback;
import util.ErrorLogger;

/**
 * Sends a purchase: by USSD (ChargeRequest) or online (PurchaseRequest).
 */
public class ChargeService {

	/**
	 * Dials the payment gateway's USSD code (G.getUssdPrefix()) followed by the purchase:
	 * service digit (1 top-up, 2 PIN, 3 internet package, 4 bill), then its fields, then "#".
	 */
	public static class ChargeRequest {

		public void requestTopUp(String phone, String operator, String price) {
			dial("1", operatorCode(operator), price, phone);
		}

		public void requestPin(String phone, String operator, String price) {
			dial("2", operatorCode(operator), price);
		}

		/** operator holds the package id. */
		public void requestInternetPackage(String operator, String phone, String price) {
			dial("3", operator, phone);
		}

		/** operator and phone hold the bill id and the payment id. */
		public void requestBill(String operator, String phone, int amount) {
			dial("4", operator, phone);
		}

		// MCI 1, MTN 2, RTL 3, an "amazing" charge ("MTN!") with a 1 after it
		private String operatorCode(String operator) {
			return operator.replace("MCI", "1").replace("MTN", "2").replace("RTL", "3").replace("!", "1");
		}

		private void dial(String... fields) {
			String code = G.getUssdPrefix() + TextUtils.join("*", fields) + "#";
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code.replace("#", Uri.encode("#"))));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			G.appContext.startActivity(intent);
		}
	}

	/**
	 * Sends the purchase to the payment service, which answers a Token and an OrderHash, and
	 * continues to ResultsActivity with them; a purchase that needs no payment is answered with its
	 * result, shown in DialogActivity.
	 */
	public static class PurchaseRequest {

		public void send(String id, String type, String quality, String cellphone, String email, String description) {
			Map<String, String> params = new HashMap<>();
			params.put("productId", id);
			params.put("type", type);
			params.put("quality", quality);
			params.put("cellphone", cellphone);
			params.put("email", email);
			params.put("description", description);
			send(params);
		}

		public void send(Map<String, String> params) {
			params.put("webserviceId", G.appResources.getString(R.string.WebserviceID));
			new RequestBuilder().setContext(G.appContext)
					.setUrl(G.getProtocol() + "://payments.example/services/v3/EasyCharge/purchase")
					.setTimeout(20)
					.setMethod(1)
					.setContentType((byte) 1)
					.setParams(params)
					.execute(new RequestCallback() {
						@Override
						public void onSuccess(JSONObject json, String response) {
							try {
								JSONObject body = new JSONObject(response);
								if (body.getString("status").equals("Success") && !body.has("Token")) {
									// a purchase that needs no payment answers its result, as verify does
									G.currentActivity.startActivity(ResultsActivity.resultDialogIntent(G.currentActivity, body));
								} else if (body.getString("status").equals("Success")) {
									Intent intent = new Intent(G.currentActivity, ResultsActivity.class);
									intent.putExtra("Token", body.getString("Token"));
									intent.putExtra("OrderHash", body.getString("OrderHash"));
									G.currentActivity.startActivity(intent);
								} else {
									Toast.makeText(G.appContext, body.getString("errorMessage"), Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								ErrorLogger.log("", "purchase exception: ", e, G.logEnabled);
								Toast.makeText(G.appContext, G.appResources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(int statusCode, String message) {
							ErrorLogger.log("", "purchase failure: " + message, G.logEnabled);
							Toast.makeText(G.appContext, G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFinish() {
						}
					});
		}
	}
}
