package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server (not the real service). It listens on a free loopback port, keeps
 * its data in memory, seeded from stubs/server/seed.json, and answers in the envelope that the app
 * reads: {"meta":{"code":200,...},"data":...}. Every request does its operation on that data.
 * The main server is served under /api/, the library's local server ("DLS") under /dls/api/, and
 * the fixed JSON files under /static/.
 */
public class StubServer {

	/** One request as the handlers see it. */
	public static class Call {
		public String method;
		public String path;
		public final Map<String, String> query = new HashMap<>();
		public final Map<String, String> headers = new HashMap<>();
		public JSONObject body = new JSONObject();

		/** A parameter from the query string or, failing that, the body. */
		public String param(String key) {
			String value = query.get(key);
			return value != null ? value : body.optString(key, null);
		}
	}

	/** A handler answers a whole reply: an envelope (JSONObject) or raw bytes (Raw). */
	public interface Handler {
		Object handle(Call call) throws Exception;
	}

	/** A reply that is not JSON. */
	public static class Raw {
		final String type;
		final byte[] bytes;

		public Raw(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** A reply that keeps the exchange open as a server-sent event stream on one channel (see publish). */
	public static class Stream {
		final String channel;

		public Stream(String channel) {
			this.channel = channel;
		}
	}

	private final Map<String, java.util.List<OutputStream>> streams = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.concurrent.atomic.AtomicLong eventIds = new java.util.concurrent.atomic.AtomicLong();

	/** Sends one event (id, event, data lines) to every stream open on a channel; answers how many took it. */
	public int publish(String channel, String event, String data) {
		StringBuilder text = new StringBuilder("id: ").append(eventIds.incrementAndGet()).append('\n');
		if (event != null) text.append("event: ").append(event).append('\n');
		for (String line : data.split("\n", -1)) text.append("data: ").append(line).append('\n');
		return send(channel, text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
	}

	private int send(String channel, byte[] bytes) {
		java.util.List<OutputStream> open = streams.get(channel);
		int sent = 0;
		if (open == null) return 0;
		synchronized (open) {
			for (java.util.Iterator<OutputStream> it = open.iterator(); it.hasNext(); ) {
				OutputStream out = it.next();
				try {
					out.write(bytes);
					out.flush();
					sent++;
				} catch (IOException closed) {
					it.remove();
				}
			}
		}
		return sent;
	}

	private java.util.concurrent.ScheduledExecutorService heartbeat;

	/** A comment line each second keeps idle streams moving (a client's read wakes up) and drops closed ones. */
	private synchronized void startHeartbeat() {
		if (heartbeat != null) return;
		heartbeat = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "event-stream heartbeat");
			thread.setDaemon(true);
			return thread;
		});
		byte[] comment = ":\n\n".getBytes(StandardCharsets.UTF_8);
		heartbeat.scheduleAtFixedRate(() -> streams.keySet().forEach(channel -> send(channel, comment)), 1, 1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** How many streams are open on a channel (a test waits for the app to subscribe). */
	public int listeners(String channel) {
		java.util.List<OutputStream> open = streams.get(channel);
		return open == null ? 0 : open.size();
	}

	private void openStream(HttpExchange exchange, String channel) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		out.write("retry: 1000\n\n".getBytes(StandardCharsets.UTF_8));
		out.flush();
		java.util.List<OutputStream> open = streams.computeIfAbsent(channel, key -> new java.util.ArrayList<>());
		synchronized (open) {
			open.add(out);
		}
		startHeartbeat();
	}

	public static final String SEED_FILE = "stubs/server/seed.json";

	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<>();
	/** The data: each top-level key of the seed file is a table (an array of objects) or a value. */
	public final JSONObject data;

	public StubServer(JSONObject seed) throws IOException {
		data = seed;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		Routes.register(this);
	}

	/** Starts a server with the seed file's data on a free loopback port. */
	public static StubServer start() throws IOException, JSONException {
		String seed = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
		StubServer server = new StubServer(new JSONObject(seed));
		server.http.start();
		return server;
	}

	private static StubServer shared;

	/**
	 * The one server of this JVM, started on first use, with the app's address setting (the system
	 * property ApiEndpoints reads) pointed at it.
	 */
	public static synchronized StubServer shared() throws IOException, JSONException {
		if (shared == null) {
			shared = start();
			System.setProperty("ijakarta.server", shared.url());
		}
		return shared;
	}

	public void stop() {
		http.stop(0);
	}

	/** The address that the app's setting (ApiEndpoints' system property) is pointed at. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Serves a path, relative to /api/ and /dls/api/ (or absolute from the root when it starts with "/"). */
	public void on(String path, Handler handler) {
		routes.put(path, handler);
	}

	// ---- the envelope

	public static JSONObject ok(Object data) throws JSONException {
		JSONObject meta = new JSONObject().put("code", 200).put("status", true).put("confirm", "OK");
		return new JSONObject().put("meta", meta).put("data", data == null ? JSONObject.NULL : data);
	}

	public static JSONObject fail(int code, String message) throws JSONException {
		JSONObject meta = new JSONObject().put("code", code).put("status", false).put("error_message", message);
		return new JSONObject().put("meta", meta).put("data", JSONObject.NULL);
	}

	// ---- data helpers

	public JSONArray table(String name) throws JSONException {
		if (!data.has(name)) data.put(name, new JSONArray());
		return data.getJSONArray(name);
	}

	public JSONObject find(String table, String key, Object value) throws JSONException {
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.has(key) && String.valueOf(row.get(key)).equalsIgnoreCase(String.valueOf(value))) return row;
		}
		return null;
	}

	public synchronized int nextId(String table) throws JSONException {
		int max = 0;
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).optInt("id"));
		return max + 1;
	}

	/** The signed-in user of a call (access_token in the query, body or Authorization header), or null. */
	public JSONObject user(Call call) throws JSONException {
		String token = call.param("access_token");
		if (token == null) token = call.headers.get("authorization");
		if (token == null) return null;
		token = token.replaceFirst("(?i)^bearer ", "");
		return token.isEmpty() ? null : find("users", "access_token", token);
	}

	/** Gives a user a new access token and answers it the way sign-in and refresh do. */
	public JSONObject issueToken(JSONObject user) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		user.put("access_token", token);
		long now = System.currentTimeMillis() / 1000;
		return new JSONObject().put("access_token", token).put("created", String.valueOf(now))
				.put("expired", String.valueOf(now + 30L * 24 * 3600));
	}

	// ---- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		Object reply;
		int status = 200;
		try {
			Call call = new Call();
			call.method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			parseQuery(exchange.getRequestURI().getRawQuery(), call.query);
			for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
				call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			}
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
			if (body.startsWith("{")) {
				call.body = new JSONObject(body);
			} else if (!body.isEmpty()) {
				Map<String, String> form = new HashMap<>();
				parseQuery(body, form);
				call.body = new JSONObject(form);
			}
			Handler handler = routes.get(path);
			if (handler == null && path.startsWith("/dls/api/")) handler = routes.get(path.substring(9));
			if (handler == null && path.startsWith("/api/")) handler = routes.get(path.substring(5));
			// A route ending in "/" serves every path below it (e.g. "/subscriber/").
			for (int cut = path.indexOf('/', 1); handler == null && cut > 0; cut = path.indexOf('/', cut + 1)) handler = routes.get(path.substring(0, cut + 1));
			call.path = path;
			if (handler == null) {
				status = 404;
				reply = fail(404, "No such endpoint: " + path);
			} else {
				reply = handler.handle(call);
			}
		} catch (Exception e) {
			status = 500;
			try {
				reply = fail(500, String.valueOf(e));
			} catch (JSONException impossible) {
				reply = "{}";
			}
		}
		if (reply instanceof Stream) {
			openStream(exchange, ((Stream) reply).channel);
			return;
		}
		byte[] bytes;
		String type;
		if (reply instanceof Raw) {
			bytes = ((Raw) reply).bytes;
			type = ((Raw) reply).type;
		} else {
			bytes = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void parseQuery(String raw, Map<String, String> into) throws IOException {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			// A repeated key (a multi-select filter) keeps every value, joined by commas.
			into.merge(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), (a, b) -> a + "," + b);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
