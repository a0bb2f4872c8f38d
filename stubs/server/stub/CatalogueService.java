/* Stand-in web service (part of StubServer, see its header): the Catalogue paths. */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Stand-in paths of the catalogue: the film shop (genres, discover, lists, search, details, cart),
 * the free-product download link, and the images the catalogue and the initialize data name.
 */
public class CatalogueService {

	/** Genre keys to their labels. */
	public static final Map<String, String>     genres = new LinkedHashMap<>();
	/** Films and series by id, in the shape of getDetails' "movies" (plus "views" for the popular sort); films carry a "teaser" address. */
	public static final Map<String, JSONObject> movies = new LinkedHashMap<>();
	/** Purchasable files by film id or episode id: [{id, name, size, amount, quality}]. */
	public static final Map<String, JSONArray>  carts  = new LinkedHashMap<>();
	/** The cart amount of a free file (the literal the app compares with). */
	public static final String                  FREE   = "\u0631\u0627\u06cc\u06af\u0627\u0646";
	public static int                           pageSize = 2;

	private static final String IMAGES = "https://backend.example/images/";

	/**
	 * The catalogue is a fixed in-memory sample built here when the server starts: four films and
	 * one series of two seasons with three episodes each, every episode selling a single 720p
	 * file; nothing is read from a real catalogue.
	 */
	static void register() throws Exception {
		genres.put("action", "اکشن");
		genres.put("drama", "درام");
		genres.put("comedy", "کمدی");
		film("101", "Harbor Lights", "2019", "8.1", "Action,Drama", 900, "مریم کاظمی", "5000");
		film("102", "The Long Road", "2021", "7.4", "Drama", 1500, "علی رضایی", "8000");
		film("103", "Kitchen Party", "2016", "6.2", "Comedy", 300, "سارا نوری", FREE);
		film("104", "Night Run", "2023", "6.9", "Action", 1200, "رضا احمدی", "9000");
		JSONObject series = movie("201", "series", "Family Matters", "2020", "7.8", "Comedy,Drama", 2000, "نیما فرهادی");
		JSONObject seasons = new JSONObject();
		for (int s = 1; s <= 2; s++) {
			JSONArray episodes = new JSONArray();
			for (int e = 1; e <= 3; e++) {
				String id = "201-" + s + "-" + e;
				episodes.put(new JSONObject().put("id", id).put("nameFa", "Family Matters " + s + "-" + e));
				carts.put(id, new JSONArray().put(file(id + "-720", "Family Matters S" + s + "E" + e, "350MB", "3000", "720p")));
			}
			seasons.put(String.valueOf(s), episodes);
		}
		series.put("seasons", seasons);

		StubServer.routes.put("/api/movie/getGenres", call -> {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> genre : genres.entrySet()) {
				list.put(new JSONObject().put("key", genre.getKey()).put("title", genre.getValue()));
			}
			return StubServer.success("genres", list);
		});
		StubServer.routes.put("/api/movie/discover", call -> {
			List<JSONObject> all = new ArrayList<>(movies.values());
			all.sort(Comparator.comparingDouble((JSONObject m) -> -m.optDouble("rate")));
			JSONArray top = new JSONArray();
			for (JSONObject m : all.subList(0, Math.min(3, all.size()))) {
				top.put(item(m, "id", "year", "rate", "type", "title", "genres", "typeFa", "poster", "backDrop"));
			}
			JSONArray categories = new JSONArray();
			for (String genre : genres.keySet()) {
				JSONArray list = new JSONArray();
				for (JSONObject m : ofGenre(genre)) {
					list.put(item(m, "id", "type", "title", "typeFa", "poster", "backDrop"));
				}
				if (list.length() > 0) {
					categories.put(new JSONObject().put("icon", IMAGES + "genre_" + genre + ".png").put("genre", genre).put("list", list));
				}
			}
			return StubServer.success("discover", new JSONObject().put("topMovies", top).put("categoriesList", categories));
		});
		// one page of a genre, sorted by trending: 2 newest, 3 best rated, 4 most viewed
		StubServer.routes.put("/api/movie/getList", call -> {
			String genre = call.params.getOrDefault("genre", "");
			String trending = call.params.getOrDefault("trending", "");
			int page;
			try {
				page = Integer.parseInt(call.params.getOrDefault("pageNumber", ""));
			}
			catch (NumberFormatException e) {
				page = 0;
			}
			if (genre.isEmpty() || !trending.matches("[234]") || page < 1) {
				return StubServer.error("genre, trending and pageNumber are required");
			}
			List<JSONObject> found = ofGenre(genre);
			String key = trending.equals("2") ? "year" : trending.equals("3") ? "rate" : "views";
			found.sort(Comparator.comparingDouble((JSONObject m) -> -m.optDouble(key)));
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
				list.put(listItem(found.get(i)));
			}
			return StubServer.success("totalPage", String.valueOf((found.size() + pageSize - 1) / pageSize), "movies", list);
		});
		StubServer.routes.put("/api/movie/search", call -> {
			String query = call.params.getOrDefault("query", "").trim().toLowerCase();
			if (query.isEmpty()) {
				return StubServer.error("query is required");
			}
			JSONArray list = new JSONArray();
			for (JSONObject m : movies.values()) {
				if (m.getString("title").toLowerCase().contains(query)) {
					list.put(listItem(m));
				}
			}
			return StubServer.success("movies", list);
		});
		StubServer.routes.put("/api/movie/getDetails", call -> {
			JSONObject m = movies.get(call.params.getOrDefault("id", ""));
			if (m == null || !m.getString("type").equals(call.params.get("type"))) {
				return StubServer.error("movie not found");
			}
			JSONObject details = new JSONObject(m.toString());
			details.remove("views");
			return StubServer.success("movies", details);
		});
		StubServer.routes.put("/api/movie/getCart", call -> {
			String id = call.params.getOrDefault("id", "");
			JSONObject m = movies.get(id);
			boolean matches = "episode".equals(call.params.get("type")) ? id.contains("-") : m != null && m.getString("type").equals(call.params.get("type"));
			if (!matches || !carts.containsKey(id)) {
				return StubServer.error("nothing to sell for this item");
			}
			return StubServer.success("cart", carts.get(id));
		});
		// the download link of a free other product (price "0") of the initialize data
		StubServer.routes.put("/services/v3/EasyCharge/getProductUrl", call -> {
			String productId = call.params.getOrDefault("productId", "");
			if (!call.params.containsKey("webserviceId")) {
				return StubServer.error("webserviceId is required");
			}
			JSONArray products = InitService.data.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				JSONArray kinds = products.getJSONObject(i).optJSONArray("values");
				for (int j = 0; kinds != null && j < kinds.length(); j++) {
					JSONArray packages = kinds.getJSONObject(j).getJSONArray("values");
					for (int k = 0; k < packages.length(); k++) {
						JSONObject p = packages.getJSONObject(k);
						if (p.getString("id").equals(productId)) {
							return p.getString("price").matches("0|۰")
								? StubServer.success("downloadUrl", "https://services.example/downloads/" + productId + ".apk")
								: StubServer.error("this product is not free");
						}
					}
				}
			}
			return StubServer.error("unknown product");
		});
		// a small plain image for any name, coloured by the name
		StubServer.routes.put("/images/", call -> StubServer.image(call.path, 16));
	}

	/** A cart file of a film or episode, or null: {id, name, size, amount, quality}. */
	public static JSONObject cartFile(String fileId) {
		for (JSONArray files : carts.values()) {
			for (int i = 0; i < files.length(); i++) {
				if (files.optJSONObject(i).optString("id").equals(fileId)) {
					return files.optJSONObject(i);
				}
			}
		}
		return null;
	}

	private static void film(String id, String title, String year, String rate, String genres, int views, String director, String price) throws Exception {
		movie(id, "movie", title, year, rate, genres, views, director).put("teaser", "https://backend.example/teasers/" + id + ".mp4");
		JSONArray files = new JSONArray().put(file(id + "-720", title, "700MB", price, "720p"));
		if (!price.equals(FREE)) {
			files.put(file(id + "-1080", title, "1.4GB", String.valueOf(Integer.parseInt(price) + 3000), "1080p"));
		}
		carts.put(id, files);
	}

	private static JSONObject movie(String id, String type, String title, String year, String rate, String genres, int views, String director) throws Exception {
		JSONObject m = new JSONObject().put("id", id).put("type", type).put("title", title).put("year", year).put("rate", rate)
			.put("genres", genres).put("views", views).put("director", director)
			.put("typeFa", type.equals("series") ? "سریال" : "فیلم")
			.put("poster", IMAGES + "poster_" + id + ".png").put("backDrop", IMAGES + "backdrop_" + id + ".png")
			.put("overview", "داستان " + title + " در چند خط.")
			.put("casts", new JSONArray().put(new JSONObject().put("name", "Actor " + id).put("nameFa", "بازیگر " + id)));
		movies.put(id, m);
		return m;
	}

	private static JSONObject file(String id, String name, String size, String amount, String quality) throws Exception {
		return new JSONObject().put("id", id).put("name", name).put("size", size).put("amount", amount).put("quality", quality);
	}

	private static List<JSONObject> ofGenre(String genre) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject m : movies.values()) {
			for (String g : m.optString("genres").toLowerCase().split(",")) {
				if (g.equals(genre.toLowerCase())) {
					found.add(m);
				}
			}
		}
		return found;
	}

	private static JSONObject listItem(JSONObject m) throws Exception {
		return item(m, "rate", "year", "id", "title", "genres", "typeFa", "poster", "type", "backDrop", "overview");
	}

	private static JSONObject item(JSONObject m, String... keys) throws Exception {
		JSONObject item = new JSONObject();
		for (String key : keys) {
			item.put(key, m.get(key));
		}
		return item;
	}
}
