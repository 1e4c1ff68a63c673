/*
 * Registers the account handlers on the StubServer and answers each call from JSON rows held in
 * its tables, using StubServer.ok for success and StubServer.fail for errors. Sign-up stores a new
 * account with a verification_code and returns a token straight away. users/verify checks that
 * code and calls verify, which sets verified and removes the code. users/login_facebook refuses
 * accounts that are not yet verified. forgot_password stores a reset_code; reset_password needs
 * that code and a valid password pair, then removes it. The public static helpers (addUser,
 * verify, resetCode, verificationCode, subscribe, lastShare and others) read or change the same
 * tables directly, so a caller can seed accounts and read codes without making requests. Some of
 * them lock s.data while they work.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Account endpoints beyond sign-in: sign-up (e-mail, Facebook, Twitter), Facebook link and
 * sign-in, verification, forgotten and new passwords, the help documents and the share record.
 * A new account is unverified until its e-mail link (users/verify) is opened.
 */
public class AccountRoutes {

	static void register(final StubServer s) {
		s.on("users/register", call -> signUp(s, call, "email"));
		s.on("users/register_facebook", call -> signUp(s, call, "facebook"));
		s.on("users/register_twitter", call -> signUp(s, call, "twitter"));

		s.on("users/login_facebook", call -> {
			JSONObject user = s.find("users", "email", call.param("username"));
			if (user == null) return StubServer.fail(404, "No account uses this e-mail");
			String facebookId = call.param("facebook_id");
			if (facebookId == null || facebookId.isEmpty() || !facebookId.equals(user.optString("facebook_id"))) {
				return StubServer.fail(400, "This Facebook account is not linked to " + user.optString("email"));
			}
			if (!user.optBoolean("verified")) return StubServer.fail(2, "Your account is not verified yet");
			return StubServer.ok(s.issueToken(user));
		});
		s.on("users/sync_facebook", call -> {
			JSONObject user = s.find("users", "email", call.param("username"));
			String facebookId = call.param("facebook_id");
			if (user == null) return failList(404, "No account uses this e-mail");
			if (facebookId == null || facebookId.isEmpty()) return failList(400, "No Facebook account given");
			JSONObject other = s.find("users", "facebook_id", facebookId);
			if (other != null && other != user) return failList(400, "This Facebook account is linked to another account");
			user.put("facebook_id", facebookId);
			return StubServer.ok(s.issueToken(user));
		});

		s.on("users/resend_verification", call -> {
			JSONObject user = s.find("users", "email", call.param("email"));
			if (user == null) return withMessage(StubServer.fail(404, "No account uses this e-mail"), "No account uses " + call.param("email"));
			if (user.optBoolean("verified")) return StubServer.ok(new JSONObject().put("message", user.optString("email") + " is already verified"));
			user.put("verification_code", code());
			return StubServer.ok(new JSONObject().put("message", "We sent a new verification e-mail to " + user.optString("email")));
		});
		s.on("users/verify", call -> {
			JSONObject user = s.find("users", "email", call.param("email"));
			if (user == null || !user.has("verification_code") || !user.optString("verification_code").equals(call.param("code"))) {
				return StubServer.fail(400, "This verification link is not valid");
			}
			verify(s, user.optString("email"));
			return FeedRoutes.confirm(StubServer.ok(new JSONObject().put("message", "Your account is verified")), "Your account is verified");
		});

		s.on("users/forgot_password", call -> {
			JSONObject user = s.find("users", "email", call.param("username"));
			if (user == null) return StubServer.fail(404, "No account uses this e-mail");
			user.put("reset_code", code());
			String message = "We sent the steps to reset your password to " + user.optString("email");
			return FeedRoutes.confirm(StubServer.ok(new JSONObject().put("message", message)), message);
		});
		s.on("users/reset_password", call -> {
			JSONObject user = s.find("users", "email", call.param("username"));
			if (user == null) return StubServer.fail(404, "No account uses this e-mail");
			String token = call.param("request_reset_token");
			if (token == null || !user.has("reset_code") || !token.equals(user.optString("reset_code"))) {
				return StubServer.fail(400, "This reset link is no longer valid");
			}
			String problem = passwordProblem(call);
			if (problem != null) return StubServer.fail(400, problem);
			user.put("password", call.param("password"));
			user.remove("reset_code");
			return FeedRoutes.confirm(StubServer.ok(new JSONObject().put("message", "Your password has been changed")), "Your password has been changed");
		});

		s.on("/static/howto.json", call -> helpIndex(s, "howto"));
		s.on("/static/faq.json", call -> helpIndex(s, "faq"));
		s.on("/static/help", call -> {
			JSONObject page = s.find("help", "id", call.param("id"));
			if (page == null) return StubServer.fail(404, "No such page");
			String html = "<html><head><title>" + page.optString("title") + "</title></head><body><h1>" + page.optString("title")
					+ "</h1>" + page.optString("body") + "</body></html>";
			return new StubServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		});

		s.on("users/suggest_friends", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return FeedRoutes.unauthorized();
			synchronized (s.data) {
				return StubServer.ok(new JSONObject().put("users", suggestions(s, viewer, LibraryRoutes.intParam(call, "limit", 10))));
			}
		});

		// The push subscriber host: /subscriber/<subscriber key>/subscriptions/<user id>; DELETE ends them (sign-out).
		s.on("/subscriber/", call -> {
			String[] parts = call.path.split("/", -1);
			if (parts.length != 5 || !parts[3].equals("subscriptions")) return StubServer.fail(404, "No such subscription path");
			final String key = parts[2];
			final int userId = parts[4].matches("\\d+") ? Integer.parseInt(parts[4]) : 0;
			synchronized (s.data) {
				List<JSONObject> mine = LibraryRoutes.rows(s, "push_subscriptions",
						r -> r.optInt("user_id") == userId && (key.isEmpty() || key.equals(r.optString("subscriber"))));
				if (!"DELETE".equals(call.method)) return StubServer.ok(new JSONArray(mine));
				for (JSONObject row : mine) LibraryRoutes.remove(s.table("push_subscriptions"), row);
				return StubServer.ok(new JSONObject().put("removed", mine.size()));
			}
		});

		s.on("shares/add", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return FeedRoutes.unauthorized();
			if (call.param("object_type") == null || call.param("object_key") == null) return StubServer.fail(400, "Nothing to share");
			JSONObject row = new JSONObject().put("id", s.nextId("shares")).put("user_id", viewer.optInt("id"))
					.put("type", call.param("object_type")).put("key", call.param("object_key")).put("channel", call.param("socmed"))
					.put("url", call.param("url")).put("created", FeedRoutes.now());
			s.table("shares").put(row);
			return StubServer.ok(row);
		});
	}

	/** Users the viewer does not follow yet, most followed first, then those sharing a library with the viewer. */
	static JSONArray suggestions(StubServer s, final JSONObject viewer, int limit) throws JSONException {
		final int me = viewer.getInt("id");
		List<JSONObject> others = LibraryRoutes.rows(s, "users", u -> u.optInt("id") != me && !LibraryRoutes.follows(s, me, "User", u.optInt("id")));
		others.sort(Comparator.comparingInt((JSONObject u) -> -followers(s, u.optInt("id"))).thenComparingInt(u -> u.optInt("id")));
		JSONArray users = new JSONArray();
		for (JSONObject u : others) {
			if (users.length() >= limit) break;
			users.put(LibraryRoutes.userJson(s, u, viewer).put("sugested_friend_id", u.optInt("id")));
		}
		return users;
	}

	static int followers(StubServer s, final int userId) {
		try {
			return LibraryRoutes.rows(s, "follows", f -> "User".equals(f.optString("recipient_type")) && f.optInt("recipient_key") == userId).size();
		} catch (JSONException e) {
			return 0;
		}
	}

	/** A new account (as sign-up and, when verified, the e-mail link make it), signed in: answers its access token. */
	public static String addUser(StubServer s, String name, String email, String password, boolean verified) throws JSONException {
		synchronized (s.data) {
			JSONObject user = new JSONObject().put("id", s.nextId("users")).put("name", name).put("email", email).put("username", email)
					.put("password", password).put("phone", "").put("verified", verified).put("access_token", "").put("avatar", "")
					.put("created", FeedRoutes.now()).put("status", 1).put("balance", 0);
			if (!verified) user.put("verification_code", code());
			s.table("users").put(user);
			return s.issueToken(user).getString("access_token");
		}
	}

	/** The id of the account with this e-mail, or 0. */
	public static int userId(StubServer s, String email) throws JSONException {
		JSONObject user = s.find("users", "email", email);
		return user == null ? 0 : user.optInt("id");
	}

	/** Registers a user's device with the push subscriber (what the subscriber host keeps until sign-out ends it). */
	public static int subscribe(StubServer s, int userId, String subscriberKey) throws JSONException {
		synchronized (s.data) {
			int id = s.nextId("push_subscriptions");
			s.table("push_subscriptions").put(new JSONObject().put("id", id).put("user_id", userId).put("subscriber", subscriberKey)
					.put("created", FeedRoutes.now()));
			return id;
		}
	}

	/** How many push subscriptions a user has. */
	public static int subscriptions(StubServer s, final int userId) throws JSONException {
		synchronized (s.data) {
			return LibraryRoutes.rows(s, "push_subscriptions", r -> r.optInt("user_id") == userId).size();
		}
	}

	/** The last share a user recorded, as "type key channel url" (url "" when none), or null. */
	public static String lastShare(StubServer s, int userId) throws JSONException {
		synchronized (s.data) {
			JSONArray shares = s.table("shares");
			for (int i = shares.length() - 1; i >= 0; i--) {
				JSONObject row = shares.getJSONObject(i);
				if (row.optInt("user_id") == userId) return row.optString("type") + " " + row.optString("key") + " " + row.optString("channel") + " " + row.optString("url");
			}
			return null;
		}
	}

	/** Marks an account verified, as opening its e-mail link does. */
	public static boolean verify(StubServer s, String email) throws JSONException {
		JSONObject user = s.find("users", "email", email);
		if (user == null) return false;
		user.put("verified", true);
		user.remove("verification_code");
		return true;
	}

	/** The code of a user's pending password reset (what the e-mail's link carries to NewPasswordAct as resetToken), or null. */
	public static String resetCode(StubServer s, String email) throws JSONException {
		JSONObject user = s.find("users", "email", email);
		return user == null || !user.has("reset_code") ? null : user.optString("reset_code");
	}

	/** The code of a user's verification link (users/verify?email=...&code=...), or null once verified. */
	public static String verificationCode(StubServer s, String email) throws JSONException {
		JSONObject user = s.find("users", "email", email);
		return user == null || !user.has("verification_code") ? null : user.optString("verification_code");
	}

	/** Stores a new, unverified account and signs it in (the app goes on with the token it gets). */
	static JSONObject signUp(StubServer s, StubServer.Call call, String via) throws JSONException {
		String email = call.param("username") == null ? "" : call.param("username").trim();
		String name = call.param("name");
		String session = call.headers.get("cookie");
		if (!email.matches("[^@\\s]+@[^@\\s]+")) return StubServer.fail(400, "Enter a valid e-mail address");
		if (via.equals("twitter") && (session == null || session.isEmpty())) return StubServer.fail(400, "Connect your Twitter account first");
		if (via.equals("facebook") && (call.param("facebook_id") == null || call.param("facebook_id").isEmpty())) {
			return StubServer.fail(400, "Connect your Facebook account first");
		}
		if (name == null || name.trim().isEmpty()) {
			if (!via.equals("twitter")) return StubServer.fail(400, "Enter your name");
			name = email.substring(0, email.indexOf('@'));
		}
		String problem = passwordProblem(call);
		if (problem != null) return StubServer.fail(400, problem);
		if (s.find("users", "email", email) != null) return StubServer.fail(400, "This e-mail is already registered");
		if (via.equals("facebook") && s.find("users", "facebook_id", call.param("facebook_id")) != null) {
			return StubServer.fail(400, "This Facebook account is linked to another account");
		}
		JSONObject user = new JSONObject().put("id", s.nextId("users")).put("name", name.trim()).put("email", email).put("username", email)
				.put("password", call.param("password")).put("phone", call.param("phone") == null ? "" : call.param("phone"))
				.put("verified", false).put("verification_code", code()).put("access_token", "").put("avatar", "")
				.put("created", FeedRoutes.now()).put("status", 1);
		if (via.equals("facebook")) user.put("facebook_id", call.param("facebook_id"));
		if (via.equals("twitter")) user.put("twitter_session", session);
		s.table("users").put(user);
		return StubServer.ok(s.issueToken(user));
	}

	static String passwordProblem(StubServer.Call call) {
		String password = call.param("password");
		if (password == null || password.length() < 6) return "The password needs at least 6 characters";
		if (!password.equals(call.param("confirm_password"))) return "The passwords do not match";
		return null;
	}

	/** {"en": {app: url}, "id": {app: url}} of the help pages of one kind, as LegalHelpActivity reads it. */
	static JSONObject helpIndex(StubServer s, String kind) throws JSONException {
		JSONObject index = new JSONObject();
		for (JSONObject page : FeedRoutes.rows(s.table("help"))) {
			if (!page.optString("kind").equals(kind)) continue;
			if (!index.has(page.optString("lang"))) index.put(page.optString("lang"), new JSONObject());
			index.getJSONObject(page.optString("lang")).put(page.optString("app"), s.url() + "static/help?id=" + page.opt("id"));
		}
		return index;
	}

	/** A failure whose error_message is a list, as LoginActivity.syncFacebookAccount reads it. */
	static JSONObject failList(int code, String message) throws JSONException {
		JSONObject reply = StubServer.fail(code, message);
		reply.getJSONObject("meta").put("error_message", new JSONArray().put(message));
		return reply;
	}

	static JSONObject withMessage(JSONObject reply, String message) throws JSONException {
		return reply.put("data", new JSONObject().put("message", message));
	}

	static String code() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}
}
