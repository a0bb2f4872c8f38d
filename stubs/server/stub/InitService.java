/* Stand-in web service (part of StubServer, see its header): the Init paths. */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/** Stand-in paths of the application start: initialize data, guest sign-in and the activity log. */
public class InitService {

	/** The initialize data answered; it starts as the app's bundled copy, and tests may change it. */
	public static JSONObject data;
	/** Activity batches received, each a JSON array text. */
	public static final JSONArray activities = new JSONArray();

	static void register() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/assumptions/applicationInitializeDataNew.json")), "UTF-8"));
		StubServer.routes.put("/services/v3/EasyCharge/applicationInitializeDataNew",
			call -> call.params.containsKey("webserviceId") ? data.toString() : StubServer.error("webserviceId is required"));
		StubServer.routes.put("/services/v3/EasyCharge/drivingBillLastUpdate",
			call -> StubServer.success("lastUpdate", new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date())));
		StubServer.routes.put("/api/verifyAsGuest", call -> {
			if (!call.params.containsKey("deviceId")) {
				return StubServer.error("deviceId is required");
			}
			String token = UUID.randomUUID().toString();
			StubServer.tokens.put(token, "guest:" + call.params.get("deviceId"));
			return StubServer.success("token", token);
		});
		StubServer.routes.put("/api/updateUserActivity", call -> {
			if (call.user() == null) {
				return StubServer.error("unauthorized");
			}
			activities.put(new JSONArray(call.params.get("activities")));
			return StubServer.success();
		});
	}
}
