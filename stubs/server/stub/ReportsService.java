/* Stand-in web service (part of StubServer, see its header): the Reports paths. */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in service paths of one area; see StubServer. */
public class ReportsService {

	/** Films each user bought, oldest first: {name, date, refId, amount, filmId, filmFileId, downloadUrl}. */
	public static final Map<String, List<JSONObject>> filmPurchases = new ConcurrentHashMap<>();
	public static int pageSize = 10;

	/** Called by the paths that sell a film. */
	public static void recordFilmPurchase(String user, JSONObject purchase) {
		filmPurchases.computeIfAbsent(user, k -> new ArrayList<>()).add(purchase);
	}

	static void register() {
		// the films the bearer of the token bought, newest first, one page per call
		StubServer.routes.put("/api/movie/getPurchaseList", call -> {
			String user = call.user();
			if (user == null) {
				return StubServer.error("unknown user");
			}
			List<JSONObject> bought = new ArrayList<>(filmPurchases.getOrDefault(user, new ArrayList<>()));
			java.util.Collections.reverse(bought);
			int page = Integer.parseInt(call.params.getOrDefault("pageNumber", "1"));
			JSONArray purchases = new JSONArray();
			for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(bought.size(), page * pageSize); i++) {
				purchases.put(bought.get(i));
			}
			int totalPages = (bought.size() + pageSize - 1) / pageSize;
			return StubServer.success("totalPages", String.valueOf(totalPages), "purchases", purchases);
		});
	}
}
