package stubserver;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's endpoints (paths as in the app's ApiEndpoints), each doing its operation on
 * the server's data.
 */
public class Routes {

	static void register(final StubServer s) {
		// ---- start (SplashActivity)
		s.on("/static/info.json", unless("/static/info.json", call -> {
			JSONObject reply = StubServer.ok(s.data.getJSONObject("dls"));
			reply.getJSONObject("meta").put("confirm", "Local server found");
			return reply;
		}));
		s.on("/static/version.json", call -> StubServer.ok(s.data.getInt("version_code")));
		s.on("/static/app_intro.json", call -> {
			JSONObject splash = new JSONObject(s.data.getJSONObject("splash").toString());
			splash.put("image", s.url() + splash.getString("image"));
			return StubServer.ok(splash);
		});
		s.on("/static/cover.png", call -> new StubServer.Raw("image/png",
				Files.readAllBytes(Paths.get("src/main/res/drawable/cover.png"))));
		s.on("books", call -> StubServer.ok(s.table("books")));

		// ---- account
		s.on("users/refresh_token", unless("users/refresh_token", call -> {
			JSONObject user = s.find("users", "access_token", call.param("access_token"));
			if (user == null || call.param("access_token").isEmpty()) return StubServer.fail(401, "Invalid access token");
			return StubServer.ok(s.issueToken(user));
		}));
		s.on("users/has_account", call ->
				StubServer.ok(String.valueOf(s.find("users", "email", call.param("username")) != null)));
		s.on("users/login", call -> {
			JSONObject user = s.find("users", "email", call.param("username"));
			if (user == null) return StubServer.fail(404, "No account uses this e-mail");
			if (!user.getString("password").equals(call.param("password"))) return StubServer.fail(400, "Wrong e-mail or password");
			if (!user.optBoolean("verified")) return StubServer.fail(2, "Your account is not verified yet");
			return StubServer.ok(s.issueToken(user));
		});
		s.on("users/profile", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			JSONObject profile = new JSONObject(user.toString()).put("username", user.getString("email"));
			profile.remove("password");
			profile.remove("access_token");
			return StubServer.ok(new JSONObject().put("User", profile));
		});
		LibraryRoutes.register(s);
		FeedRoutes.register(s);
		PaymentRoutes.register(s);
		AccountRoutes.register(s);
		BookRoutes.register(s);
	}

	private static final Set<String> down = ConcurrentHashMap.newKeySet();

	/** A start endpoint that can be taken down: it then fails with HTTP 500, as a broken service does. */
	static StubServer.Handler unless(final String path, final StubServer.Handler handler) {
		return call -> {
			if (down.contains(path)) throw new IllegalStateException(path + " is down");
			return handler.handle(call);
		};
	}

	/** Takes one of the start endpoints ("/static/info.json", "users/refresh_token") down or up again. */
	public static void outage(String path, boolean isDown) {
		if (isDown) down.add(path);
		else down.remove(path);
	}

	/** Publishes a new latest version code of the app (what /static/version.json answers); answers the previous one. */
	public static int publishVersion(StubServer s, int versionCode) throws org.json.JSONException {
		synchronized (s.data) {
			int previous = s.data.getInt("version_code");
			s.data.put("version_code", versionCode);
			return previous;
		}
	}
}
