package stubserver;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The stand-in server's endpoints (paths as in the app's ApiEndpoints), each doing its operation on
 * the server's data.
 */
class Routes {

	static void register(final StubServer s) {
		// ---- start (SplashActivity)
		s.on("/static/info.json", call -> {
			JSONObject reply = StubServer.ok(s.data.getJSONObject("dls"));
			reply.getJSONObject("meta").put("confirm", "Local server found");
			return reply;
		});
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
		s.on("users/refresh_token", call -> {
			JSONObject user = s.find("users", "access_token", call.param("access_token"));
			if (user == null || call.param("access_token").isEmpty()) return StubServer.fail(401, "Invalid access token");
			return StubServer.ok(s.issueToken(user));
		});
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
}
