/* Stand-in web service (part of StubServer, see its header): the Start paths. */
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in service paths of one area; see StubServer. Start area: FCM token upload and the update file. */
public class StartService {

	/** FCM token last uploaded, per token owner. */
	public static final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
	/** The update file served at updateData.downloadURL. */
	public static final byte[] updateFile = new byte[200 * 1024];

	static void register() {
		for (int i = 0; i < updateFile.length; i++) {
			updateFile[i] = (byte) i;
		}
		StubServer.routes.put("/api/updateFcmToken", call -> {
			if (call.user() == null) {
				return StubServer.error("unauthorized");
			}
			if (!call.params.containsKey("fcmToken")) {
				return StubServer.error("fcmToken is required");
			}
			fcmTokens.put(call.user(), call.params.get("fcmToken"));
			return StubServer.success();
		});
		StubServer.routes.put("/downloads/app.apk", call -> updateFile);
	}
}
