/* Stand-in web service (part of StubServer, see its header): the Support paths. */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Stand-in paths of sign-in and support: verification codes by "SMS" (this stand-in's own log), user
 * tokens, and each user's tickets and messages in memory. A ticket is "باز" (open) until closed, then
 * "بسته شده" (the app's closed label).
 */
public class SupportService {

	/** The app's undefined_user text: the answer to a token that belongs to no signed-in user. */
	public static final String UNDEFINED_USER = "کاربر تعریف نشده است";
	public static final String OPEN = "باز", CLOSED = "بسته شده";
	static final int PAGE = 10;

	/** The last code sent to each phone (as its SMS would show it). */
	public static final Map<String, String> codes = new ConcurrentHashMap<>();
	/** Each signed-in phone's uid. */
	public static final Map<String, String> uids = new ConcurrentHashMap<>();
	/** Each phone's tickets, oldest first. */
	public static final Map<String, List<Ticket>> tickets = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static int lastTicketId = 1000;

	public static class Ticket {
		public int id;
		public String title, date, status = OPEN;
		/** Oldest first. */
		public final List<JSONObject> messages = new ArrayList<>();
	}

	static String now() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
	}

	public static String avatarUrl(String phone) {
		return "https://service.example/avatars/" + uids.get(phone) + ".png";
	}

	/** The signed-in phone of the call's token, or null for a guest or unknown token. */
	static String phone(StubServer.Call call) {
		String user = call.user();
		return user == null || user.startsWith("guest:") ? null : user;
	}

	static Ticket ticket(String phone, String id) {
		for (Ticket ticket : tickets.getOrDefault(phone, new ArrayList<>())) {
			if (String.valueOf(ticket.id).equals(id)) {
				return ticket;
			}
		}
		return null;
	}

	public static synchronized JSONObject addMessage(Ticket ticket, String phone, String content) throws Exception {
		JSONObject message = new JSONObject().put("id", String.valueOf(ticket.messages.size() + 1)).put("sender_type", "user")
			.put("sender_name", phone).put("content", content).put("avatar", avatarUrl(phone)).put("date", now())
			.put("sender_id", phone).put("seen", false);
		ticket.messages.add(message);
		return message;
	}

	/** Page (1-based) of a newest-first view of items, with the page count (at least 1). */
	static <T> Object[] page(List<T> items, String pageNumber) {
		List<T> newest = new ArrayList<>(items);
		java.util.Collections.reverse(newest);
		int page = Math.max(1, Integer.parseInt(pageNumber == null || pageNumber.isEmpty() ? "1" : pageNumber));
		int from = Math.min(newest.size(), (page - 1) * PAGE);
		return new Object[] {newest.subList(from, Math.min(newest.size(), from + PAGE)), Math.max(1, (newest.size() + PAGE - 1) / PAGE)};
	}

	static void register() {
		StubServer.routes.put("/api/sendVerificationCode", call -> {
			String phone = call.params.get("cellphone");
			if (phone == null || !phone.matches("09[012349][0-9]{8}") || !call.params.containsKey("webserviceId")) {
				return StubServer.error("شماره موبایل معتبر نیست");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			// The code is not sent by SMS: it is printed to standard output and kept in codes,
			// where a test or the person at the console reads it.
			System.out.println("[SMS to " + phone + "] کد تایید شما: " + code);
			return StubServer.success();
		});
		StubServer.routes.put("/api/checkVerificationCode", call -> {
			String phone = call.params.getOrDefault("cellphone", "");
			String code = codes.get(phone);
			if (code == null || !code.equals(call.params.get("verificationCode"))) {
				return StubServer.error("کد تایید اشتباه است");
			}
			codes.remove(phone);
			uids.putIfAbsent(phone, String.valueOf(uids.size() + 1));
			String token = UUID.randomUUID().toString();
			StubServer.tokens.put(token, phone);
			return StubServer.success("token", token, "uid", uids.get(phone), "avatar", avatarUrl(phone));
		});
		// Avatars are drawn, not stored: a known uid gets a 48-pixel square coloured from the uid,
		// and an unknown one gets null, which StubServer sends as 404.
		StubServer.routes.put("/avatars/", call -> {
			String uid = call.path.substring("/avatars/".length()).replace(".png", "");
			if (!uids.containsValue(uid)) {
				return null;
			}
			return StubServer.image(uid, 48);
		});
		StubServer.routes.put("/api/getTicketList", call -> {
			String phone = phone(call);
			if (phone == null) {
				return StubServer.error(UNDEFINED_USER);
			}
			String wanted = "closed".equals(call.params.get("type")) ? CLOSED : OPEN;
			List<Ticket> matching = new ArrayList<>();
			for (Ticket ticket : tickets.getOrDefault(phone, new ArrayList<>())) {
				if (ticket.status.equals(wanted)) {
					matching.add(ticket);
				}
			}
			Object[] page = page(matching, call.params.get("pageNumber"));
			JSONArray list = new JSONArray();
			for (Object item : (List<?>) page[0]) {
				Ticket ticket = (Ticket) item;
				list.put(new JSONObject().put("id", ticket.id).put("showHint", false).put("date", ticket.date).put("type", "پشتیبانی")
					.put("title", ticket.title).put("status", ticket.status));
			}
			return StubServer.success("tickets", list, "totalPage", page[1]);
		});
		StubServer.routes.put("/api/createTicket", call -> {
			String phone = phone(call);
			if (phone == null) {
				return StubServer.error(UNDEFINED_USER);
			}
			String title = call.params.getOrDefault("title", ""), message = call.params.getOrDefault("message", "");
			if (title.isEmpty() || message.isEmpty()) {
				return StubServer.error("عنوان و متن پیام لازم است");
			}
			Ticket ticket = new Ticket();
			synchronized (SupportService.class) {
				ticket.id = ++lastTicketId;
			}
			ticket.title = title;
			ticket.date = now();
			addMessage(ticket, phone, message);
			tickets.computeIfAbsent(phone, p -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(ticket);
			return StubServer.success("ticketId", String.valueOf(ticket.id));
		});
		StubServer.routes.put("/api/getTicketMessages", call -> {
			String phone = phone(call);
			if (phone == null) {
				return StubServer.error(UNDEFINED_USER);
			}
			Ticket ticket = ticket(phone, call.params.get("ticketId"));
			if (ticket == null) {
				return StubServer.error("تیکت یافت نشد");
			}
			Object[] page = page(ticket.messages, call.params.get("pageNumber"));
			return StubServer.success("ticket", new JSONObject().put("title", ticket.title).put("date", ticket.date),
				"messages", new JSONArray((List<?>) page[0]), "totalPage", page[1]);
		});
		StubServer.routes.put("/api/sendTicketMessage", call -> {
			String phone = phone(call);
			if (phone == null) {
				return StubServer.error(UNDEFINED_USER);
			}
			Ticket ticket = ticket(phone, call.params.get("ticketId"));
			if (ticket == null || ticket.status.equals(CLOSED) || call.params.getOrDefault("message", "").isEmpty()) {
				return StubServer.error(ticket == null ? "تیکت یافت نشد" : "پیام ارسال نشد");
			}
			addMessage(ticket, phone, call.params.get("message"));
			return StubServer.success();
		});
		StubServer.routes.put("/api/closeTicket/", call -> {
			String phone = phone(call);
			if (phone == null) {
				return StubServer.error(UNDEFINED_USER);
			}
			Ticket ticket = ticket(phone, call.path.substring("/api/closeTicket/".length()));
			if (ticket == null || ticket.status.equals(CLOSED)) {
				return StubServer.error(ticket == null ? "تیکت یافت نشد" : "این تیکت قبلا بسته شده است.");
			}
			ticket.status = CLOSED;
			return StubServer.success();
		});
	}
}
