/*
 * Stand-in for the app's web services (the hosts under .example that the app calls): one small HTTPS
 * server on this machine, started by the tests and by the start command. The JVM is pointed at it with
 * -Djdk.net.hosts.file (all the service hosts resolve to stub.address) and its own key store as the trust
 * store, so the app's URLs stay as written. Paths do not clash across hosts, so the host is not looked at.
 * Each area's paths are in its own class (InitService, StartService, PurchaseService, ReportsService,
 * SupportService, CatalogueService); every answer is computed from the request and the in-memory state here.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** One request as the handlers see it. */
	public static class Call {
		public String              method, path, body;
		public Map<String, String> params  = new HashMap<>();
		public Map<String, String> headers = new HashMap<>();

		/** The bearer token sent, or "" without one. */
		public String token() {
			String auth = headers.getOrDefault("authorization", "");
			return auth.startsWith("Bearer ") ? auth.substring(7) : "";
		}

		/** The user the token was issued to, or null for an unknown token. */
		public String user() {
			return tokens.get(token());
		}
	}

	public interface Route {
		/** A String is sent as JSON, a byte[] as a file. */
		Object answer(Call call) throws Exception;
	}

	/** Path (or path prefix ending in "/") to its handler. */
	public static final Map<String, Route>  routes = new LinkedHashMap<>();
	/** Issued tokens (guest and user) to their owner. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** Every path asked for, in order. */
	public static final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		InitService.register();
		StartService.register();
		PurchaseService.register();
		ReportsService.register();
		SupportService.register();
		CatalogueService.register();
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		// Robolectric puts Conscrypt first; a server context from the JDK's provider fails its handshakes.
		SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StubServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) {
		try {
			Call call = new Call();
			call.method = exchange.getRequestMethod();
			call.path = exchange.getRequestURI().getPath();
			call.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name.toLowerCase(), values.get(0)));
			String query = exchange.getRequestURI().getRawQuery();
			for (String form : new String[] {query, call.body}) {
				if (form == null || form.isEmpty() || form.trim().startsWith("{")) {
					continue;
				}
				for (String pair : form.split("&")) {
					String[] kv = pair.split("=", 2);
					call.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
			calls.add(call.path);
			Route route = routes.get(call.path);
			if (route == null) {
				for (Map.Entry<String, Route> entry : routes.entrySet()) {
					if (entry.getKey().endsWith("/") && call.path.startsWith(entry.getKey())) {
						route = entry.getValue();
					}
				}
			}
			Object answer = route == null ? null : route.answer(call);
			byte[] bytes = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			}
			catch (Exception ignored) {
			}
		}
		finally {
			exchange.close();
		}
	}

	/** {"status":"Success", ...fields} */
	public static String success(Object... fields) throws Exception {
		org.json.JSONObject json = new org.json.JSONObject().put("status", "Success");
		for (int i = 0; i < fields.length; i += 2) {
			json.put((String) fields[i], fields[i + 1]);
		}
		return json.toString();
	}

	/** A small solid PNG coloured by name, for the images the stand-in names. */
	public static byte[] image(String name, int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(name.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, size, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** {"status":"Error","errorMessage":message} */
	public static String error(String message) throws Exception {
		return new org.json.JSONObject().put("status", "Error").put("errorMessage", message).toString();
	}
}
