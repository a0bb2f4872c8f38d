/* Stand-in web service (part of StubServer, see its header): the Purchase paths. */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in paths of purchases: the online purchase (an order, answered with a payment Token and an
 * OrderHash), its verify, which answers the purchase-result JSON once the order is paid, and the MCI
 * bill inquiry. Nothing is paid here: only a test's own call (pay) marks an order paid; a free film
 * needs no payment and its purchase answers the purchase-result JSON at once.
 */
public class PurchaseService {

	/** Orders by OrderHash: the purchase's form fields plus "token", "paid" and, once verified, "result". */
	public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

	/** Marks the order of a payment token paid, as the payment gateway would. For tests only. */
	public static void pay(String token) throws Exception {
		for (JSONObject order : orders.values()) {
			if (order.getString("token").equals(token)) {
				order.put("paid", true);
			}
		}
		com.zarinpal.a_2.paidTokens.add(token);
	}

	static void register() {
		StubServer.routes.put("/services/v3/EasyCharge/purchase", call -> {
			if (!call.params.containsKey("webserviceId") || !call.params.containsKey("type")) {
				return StubServer.error("webserviceId and type are required");
			}
			String token = UUID.randomUUID().toString(), hash = UUID.randomUUID().toString().replace("-", "");
			JSONObject order = new JSONObject(call.params).put("token", token).put("paid", false), file = CatalogueService.cartFile(order.optString("quality"));
			orders.put(hash, order);
			// a film file priced free needs no payment: the answer is its purchase result, as verify's, with no Token
			if (file != null && file.getString("amount").equals(CatalogueService.FREE)) {
				return order.put("paid", true).put("result", result(order)).getJSONObject("result").toString();
			}
			return StubServer.success("Token", token, "OrderHash", hash);
		});
		StubServer.routes.put("/services/v3/EasyCharge/verify/", call -> {
			JSONObject order = orders.get(call.path.substring(call.path.lastIndexOf('/') + 1));
			if (order == null) {
				return StubServer.error("unknown order");
			}
			if (!order.getBoolean("paid")) {
				return StubServer.error("the order is not paid");
			}
			if (!order.has("result")) {
				order.put("result", result(order));
			}
			return order.getJSONObject("result").toString();
		});
		// The MCI bill of a number, computed from it: the number's last three digits are the amount
		// in hundreds, so a number ending in 000 owes nothing and has no bill.
		StubServer.routes.put("/services/v3/EasyCharge/mciBillInquiry", call -> {
			String cellphone = String.valueOf(call.params.get("cellphone"));
			if (!cellphone.matches("09\\d{9}") || cellphone.endsWith("000")) {
				return StubServer.error("برای این شماره قبضی صادر نشده است");
			}
			String billId = cellphone.substring(2) + "5";
			billId += checkDigit(billId);
			String paymentId = Integer.parseInt(cellphone.substring(8)) + "301";
			paymentId += checkDigit(paymentId);
			paymentId += checkDigit(billId + paymentId);
			return StubServer.success("billId", billId, "paymentId", paymentId);
		});
	}

	/** The purchase result of a paid order (code-map §4.2). */
	private static JSONObject result(JSONObject order) throws Exception {
		String price = order.optString("price").replaceAll("[^0-9]", ""), cellphone = order.optString("cellphone"), type, name;
		String refId = String.valueOf(ThreadLocalRandom.current().nextLong(100000000L, 999999999L)), date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
		Object details = new JSONObject().put("cellphone", cellphone);
		switch (order.getString("type")) {
			case "topup":
				type = "TopUp-" + order.getString("operator");
				name = "شارژ مستقیم";
				break;
			case "pin":
				type = order.getString("productId");
				JSONObject product = find(InitService.data.getJSONArray("products"), type);
				name = product == null ? "کارت شارژ" : product.getString("name");
				price = product == null ? price : product.getString("price");
				details = new JSONArray().put(new JSONObject().put("pin", digits(16)).put("serial", digits(12)));
				break;
			case "internet_package":
				JSONObject pack = find(InitService.data.getJSONArray("products"), order.getString("packageId"));
				type = "IN-" + order.optString("operator").toUpperCase();
				name = pack.getString("name");
				price = pack.getString("price");
				break;
			case "bill":
				String billId = order.getString("billId");
				type = "Bill-" + billId.charAt(billId.length() - 2);
				name = "قبض";
				details = new JSONObject().put("billId", billId).put("billType", billId.substring(billId.length() - 2, billId.length() - 1)).put("paymentId", order.getString("paymentId"));
				break;
			default:
				JSONObject file = CatalogueService.cartFile(order.optString("quality"));
				if (file == null) {
					return new JSONObject(StubServer.error("unknown film file"));
				}
				type = "Film-" + order.getString("productId");
				name = file.getString("name");
				price = file.getString("amount");
				String url = "https://shop-service.example/downloads/" + file.getString("id") + ".mp4";
				details = new JSONObject().put("downloadUrl", url);
				ReportsService.recordFilmPurchase(cellphone, new JSONObject().put("name", name).put("date", date).put("refId", refId).put("amount", price)
					.put("filmId", order.getString("productId")).put("filmFileId", file.getString("id")).put("downloadUrl", url));
		}
		return new JSONObject().put("status", "Success").put("date", date).put("refId", refId)
			.put("products", new JSONObject().put("type", type).put("price", price).put("count", "1").put("name", name).put("details", details));
	}

	/** The entry with this "id" anywhere under json, or null. */
	private static JSONObject find(Object json, String id) {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			if (id.equals(object.optString("id", null))) {
				return object;
			}
			for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				JSONObject found = find(object.opt(keys.next()), id);
				if (found != null) {
					return found;
				}
			}
		}
		if (json instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) json).length(); i++) {
				JSONObject found = find(((JSONArray) json).opt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The bill check digit: weights 2 to 7 from the rightmost digit, sum mod 11, 0 and 1 give 0. */
	private static int checkDigit(String digits) {
		int sum = 0;
		for (int i = digits.length() - 1, weight = 2; i >= 0; i--, weight = weight == 7 ? 2 : weight + 1) {
			sum += (digits.charAt(i) - '0') * weight;
		}
		return sum % 11 <= 1 ? 0 : 11 - sum % 11;
	}

	private static String digits(int n) {
		StringBuilder s = new StringBuilder();
		while (s.length() < n) {
			s.append(ThreadLocalRandom.current().nextInt(10));
		}
		return s.toString();
	}
}
