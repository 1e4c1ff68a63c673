package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Catalogue browsing and search, the ePustaka (libraries, memberships) and people (profiles,
 * follows, badges) endpoints of the stand-in server.
 */
public class LibraryRoutes {

	static final int PER_PAGE = 20;
	static final String DATE = "yyyy-MM-dd HH:mm:ss";

	interface Filter {
		boolean test(JSONObject row) throws JSONException;
	}

	interface Score {
		double of(JSONObject row) throws JSONException;
	}

	static StubServer server;

	static void register(final StubServer s) {
		server = s;
		// ---- browse books (one page each, offset = the page's first place in the whole list)
		on(s, "books", call -> bookPage(s, call, sorted(visibleBooks(s, null), "id", false)));
		on(s, "books/featured", call -> bookPage(s, call, visibleBooks(s, b -> b.optBoolean("featured"))));
		on(s, "books/popular", call -> bookPage(s, call, sorted(visibleBooks(s, null), "popular", true)));
		on(s, "books/newest", call -> bookPage(s, call, sorted(visibleBooks(s, null), "created", true)));
		on(s, "books/free", call -> bookPage(s, call, visibleBooks(s, b -> b.optInt("is_free") == 1)));
		on(s, "books/recommended", call -> bookPage(s, call,
				descending(visibleBooks(s, null), b -> BookRoutes.rating(s, b.getInt("id")) * 1e6 + b.optInt("popular"))));
		on(s, "books/category", call -> {
			final Set<Integer> ids = categoryFamily(s, intParam(call, "category_id", 0));
			return bookPage(s, call, visibleBooks(s, b -> ids.isEmpty() || ids.contains(b.optInt("category_id"))));
		});
		on(s, "books/search", call -> {
			final String q = lower(call.param("q"));
			return withCount(s, call, visibleBooks(s, b -> matchesBook(b, q)));
		});
		on(s, "categories", call -> {
			String type = call.param("type_id");
			if (type == null) return StubServer.ok(categoryTree(s, "categories", null));
			String table = leadingInt(type, 1) == 2 ? "library_categories" : "categories";
			return StubServer.ok(new JSONObject().put("Category", categoryTree(s, table, null)));
		});

		// ---- global search (absolute URLs) and the filter lists
		on(s, "search/books", call -> {
			final String q = lower(call.param("q"));
			final Set<Integer> cats = new HashSet<>();
			for (int c : ints(call.param("category_id"))) cats.addAll(categoryFamily(s, c));
			final List<Integer> publishers = ints(call.param("publisher_id"));
			final int from = intParam(call, "date_from", 0), to = intParam(call, "date_to", 0);
			List<JSONObject> books = visibleBooks(s, b -> matchesBook(b, q)
					&& (cats.isEmpty() || cats.contains(b.optInt("category_id")))
					&& (publishers.isEmpty() || publishers.contains(b.optInt("publisher_id")))
					&& (from == 0 || year(b) >= from) && (to == 0 || year(b) <= to));
			JSONArray items = new JSONArray();
			JSONObject viewer = s.user(call);
			for (JSONObject b : books) items.put(bookItem(s, b, viewer));
			return StubServer.ok(page(call, items));
		});
		on(s, "search/users", call -> {
			final String q = lower(call.param("q"));
			JSONObject viewer = s.user(call);
			JSONArray items = new JSONArray();
			for (JSONObject u : rows(s, "users", u -> q.isEmpty() || lower(u.optString("name")).contains(q)
					|| lower(username(u)).contains(q))) {
				items.put(new JSONObject().put("type", "User").put("data", userJson(s, u, viewer)));
			}
			return StubServer.ok(page(call, items));
		});
		on(s, "search/libraries", call -> {
			final String q = lower(call.param("q"));
			final List<Integer> cats = ints(call.param("category_id"));
			JSONObject viewer = s.user(call);
			JSONArray items = new JSONArray();
			for (JSONObject l : rows(s, "libraries", l -> (q.isEmpty() || lower(l.optString("name")).contains(q)
					|| lower(l.optString("address")).contains(q))
					&& (cats.isEmpty() || cats.contains(l.optInt("library_category_id"))))) {
				items.put(new JSONObject().put("type", "Library").put("data", libraryJson(s, l, viewer)));
			}
			return StubServer.ok(page(call, items));
		});
		on(s, "/catalog/listing", call -> {
			String field = String.valueOf(call.param("field"));
			JSONArray list = new JSONArray();
			if (field.equals("category")) {
				for (JSONObject c : rows(s, "categories", null)) list.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
			} else if (field.equals("libraries_category")) {
				for (JSONObject c : rows(s, "library_categories", null)) list.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
			} else if (field.equals("publisher") || field.equals("date_from")) {
				Set<String> seen = new HashSet<>();
				for (JSONObject b : sorted(visibleBooks(s, null), field.equals("publisher") ? "publisher_name" : "year", false)) {
					int id = field.equals("publisher") ? b.optInt("publisher_id") : year(b);
					String name = field.equals("publisher") ? b.optString("publisher_name") : String.valueOf(id);
					if (id > 0 && seen.add(name)) list.put(new JSONObject().put("id", id).put("name", name));
				}
			} else {
				return StubServer.fail(400, "Unknown field: " + field);
			}
			return StubServer.ok(list);
		});

		// ---- ePustaka lists
		on(s, "libraries", call -> libraryPage(s, call, libraries(s, null)));
		on(s, "libraries/sort/recommended", call -> libraryPage(s, call, descending(libraries(s, null),
				l -> (l.optBoolean("featured") ? 1e6 : 0) + memberCount(s, l))));
		on(s, "libraries/sort/populer", call -> libraryPage(s, call, descending(libraries(s, null), l -> popularity(s, l))));
		on(s, "libraries/sort/category", call -> {
			final int category = intParam(call, "category_id", 0);
			return libraryPage(s, call, libraries(s, l -> l.optInt("library_category_id") == category));
		});
		on(s, "libraries/detail", call -> {
			JSONObject library = s.find("libraries", "id", intParam(call, "library_id", 0));
			if (library == null) return StubServer.fail(404, "ePustaka not found");
			return StubServer.ok(libraryEntry(s, library, s.user(call)));
		});
		on(s, "libraries/followers", call -> {
			int id = intParam(call, "library_id", 0);
			if (s.find("libraries", "id", id) == null) return StubServer.fail(404, "ePustaka not found");
			return StubServer.ok(page(call, followers(s, "Library", id, s.user(call))));
		});
		on(s, "libraries/user_libraries", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			JSONObject own = s.find("libraries", "owner", user.getInt("id"));
			JSONObject data = new JSONObject().put("status", own == null ? "-1" : String.valueOf(own.optInt("status", 1)));
			if (own != null) data.put("library_id", own.getInt("id"));
			return StubServer.ok(data);
		});

		// ---- one ePustaka's collection
		on(s, "books/library", call -> {
			final int id = intParam(call, "library_id", 0);
			if (s.find("libraries", "id", id) == null) return StubServer.fail(404, "ePustaka not found");
			return cumulative(s, call, libraryBooks(s, id, null), true);
		});
		on(s, "libraries/collections", call -> {
			final List<Integer> libraries = ints(call.param("library_ids"));
			final Set<Integer> cats = new HashSet<>();
			for (int c : ints(call.param("category_ids"))) cats.addAll(categoryFamily(s, c));
			return keyedCollection(s, call, visibleBooks(s, b -> inLibraries(b, libraries)
					&& (cats.isEmpty() || cats.contains(b.optInt("category_id")))));
		});
		on(s, "libraries/recommended_collections", call -> {
			final List<Integer> libraries = ints(call.param("library_ids"));
			return keyedCollection(s, call, descending(visibleBooks(s, b -> inLibraries(b, libraries)),
					b -> (b.optBoolean("featured") ? 1e6 : 0) + b.optInt("popular")));
		});
		on(s, "libraries/search_collection", call -> {
			final String q = lower(call.param("q"));
			return withCount(s, call, libraryBooks(s, intParam(call, "library_id", 0), b -> matchesBook(b, q)));
		});
		on(s, "libraries/search_books", call -> {
			final String q = lower(call.param("keywords"));
			JSONArray books = new JSONArray();
			for (JSONObject b : libraryBooks(s, intParam(call, "library_id", 0), b -> matchesBook(b, q))) {
				books.put(withCatalog(b, new JSONObject(b.toString())));
			}
			JSONObject data = page(call, books);
			data.put("book", data.remove("data"));
			return StubServer.ok(data);
		});

		// ---- membership
		on(s, "libraries/is_member", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			return StubServer.ok(membership(s, user.getInt("id"), intParam(call, "library_id", 0)) != null);
		});
		on(s, "libraries/is_membership_expired", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			JSONObject row = membership(s, user.getInt("id"), intParam(call, "library_id", 0));
			return StubServer.ok(row != null && isExpired(row));
		});
		on(s, "libraries/join", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			JSONObject library;
			String code = call.param("unique_code");
			if (code != null) {
				library = null;
				for (JSONObject l : rows(s, "libraries", null)) {
					JSONArray codes = l.optJSONArray("unique_codes");
					for (int i = 0; codes != null && i < codes.length(); i++) if (codes.getString(i).equals(code)) library = l;
				}
				if (library == null) return StubServer.fail(400, "Unknown membership code");
				removeCode(library, code);
			} else {
				library = s.find("libraries", "id", intParam(call, "library_id", 0));
				if (library == null) return StubServer.fail(404, "ePustaka not found");
				if (!passwordMatches(library, call.param("password"))) return StubServer.fail(400, "Wrong ePustaka password");
			}
			JSONObject row = membership(s, user.getInt("id"), library.getInt("id"));
			if (row != null && !isExpired(row)) return StubServer.fail(400, "You are already a member of " + library.getString("name"));
			if (row != null) return StubServer.fail(400, "Your membership has expired, please extend it");
			row = addMembership(s, user.getInt("id"), library);
			return message(StubServer.ok(membershipJson(row)), "You are now a member of " + library.getString("name"));
		});
		on(s, "libraries/extend_membership", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			JSONObject library = s.find("libraries", "id", intParam(call, "library_id", 0));
			if (library == null) return StubServer.fail(404, "ePustaka not found");
			if (!passwordMatches(library, call.param("password"))) return StubServer.fail(400, "Wrong ePustaka password");
			JSONObject row = membership(s, user.getInt("id"), library.getInt("id"));
			if (row == null) return StubServer.fail(400, "You are not a member of " + library.getString("name"));
			long start = Math.max(System.currentTimeMillis(), time(row.optString("expired")));
			row.put("expired", format(start + days(library)));
			return message(StubServer.ok(membershipJson(row)), "Your membership is extended until " + row.getString("expired"));
		});

		// ---- create and edit an ePustaka
		on(s, "libraries/add", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			if (s.find("libraries", "owner", user.getInt("id")) != null) return StubServer.fail(400, "You already have an ePustaka");
			String name = call.param("name");
			if (name == null || name.trim().isEmpty()) return StubServer.fail(400, "The name is required");
			if (s.find("libraries", "name", name.trim()) != null) return StubServer.fail(400, "That name is already taken");
			int id = s.nextId("libraries");
			JSONObject library = new JSONObject().put("id", id).put("name", name.trim()).put("about", orEmpty(call.param("about")))
					.put("description", orEmpty(call.param("about"))).put("private", leadingInt(call.param("jenis"), 1) == 0)
					.put("owner", user.getInt("id")).put("logo", "").put("address", orEmpty(user.optString("address")))
					.put("phone", "").put("fax", "").put("head", user.optString("name")).put("university_id", 0)
					.put("url_profile", s.url() + "ijakarta/epustaka/detail/" + id).put("category_name", "Personal").put("library_category_id", 0)
					.put("password", "").put("fee", 0).put("point", 0).put("duration_days", 365).put("regular_available", true)
					.put("unique_id_available", false).put("featured", false).put("status", 1).put("created", format(System.currentTimeMillis()));
			s.table("libraries").put(library);
			addMembership(s, user.getInt("id"), library);
			return StubServer.ok(libraryEntry(s, library, user));
		});
		on(s, "libraries/edit", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			String id = call.param("library_id");
			JSONObject library = id != null ? s.find("libraries", "id", id) : s.find("libraries", "owner", user.getInt("id"));
			if (library == null) return StubServer.fail(404, "ePustaka not found");
			if (library.optInt("owner") != user.getInt("id")) return StubServer.fail(403, "Only the owner can edit this ePustaka");
			String name = call.param("name");
			if (name != null && !name.trim().isEmpty()) library.put("name", name.trim());
			if (call.param("about") != null) library.put("about", call.param("about")).put("description", call.param("about"));
			if (call.param("jenis") != null) library.put("private", leadingInt(call.param("jenis"), 1) == 0);
			return StubServer.ok(libraryEntry(s, library, user));
		});
		on(s, "libraries/logo", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Please sign in first");
			JSONObject library = s.find("libraries", "id", intParam(call, "library_id", 0));
			if (library == null) return StubServer.fail(404, "ePustaka not found");
			if (library.optInt("owner") != user.getInt("id")) return StubServer.fail(403, "Only the owner can change the logo");
			String name = upload(s, call, "logo-" + library.getInt("id"));
			if (name == null) return StubServer.fail(400, "The image could not be read");
			library.put("logo", "static/upload.png?name=" + name);
			return StubServer.ok(libraryJson(s, library, user));
		});
		on(s, "/static/upload.png", call -> {
			JSONObject file = s.find("uploads", "name", call.param("name"));
			if (file == null) return StubServer.fail(404, "No such image");
			return new StubServer.Raw("image/png", Base64.getDecoder().decode(file.getString("base64")));
		});

		// ---- follows
		on(s, "follows/has_follow", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			return StubServer.ok(follow(s, user.getInt("id"), call.param("recipient_type"), intParam(call, "recipient_key", 0)) != null);
		});
		on(s, "follows/add", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			String type = call.param("recipient_type");
			int key = intParam(call, "recipient_key", 0);
			if (recipient(s, type, key) == null) return StubServer.fail(404, "Nothing to follow");
			if ("User".equals(type) && key == user.getInt("id")) return StubServer.fail(400, "You cannot follow yourself");
			JSONObject row = follow(s, user.getInt("id"), type, key);
			if (row == null) {
				row = new JSONObject().put("id", s.nextId("follows")).put("user_id", user.getInt("id")).put("recipient_type", type)
						.put("recipient_key", key).put("created", format(System.currentTimeMillis()));
				s.table("follows").put(row);
			}
			return StubServer.ok(followStats(s, user, type, key));
		});
		on(s, "follows/delete", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			String type = call.param("recipient_type");
			int key = intParam(call, "recipient_key", 0);
			JSONObject row = follow(s, user.getInt("id"), type, key);
			if (row == null) return StubServer.fail(400, "You do not follow this");
			remove(s.table("follows"), row);
			return StubServer.ok(followStats(s, user, type, key));
		});

		// ---- people
		on(s, "users/profile", call -> {
			final JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			// "yes"/"no": a paid subscription runs now, and one was ever paid
			boolean running = false;
			List<JSONObject> paid = rows(s, "subscriptions", r -> r.optInt("user_id") == user.getInt("id") && r.optInt("status") == PaymentRoutes.VERIFIED);
			for (JSONObject sub : paid) {
				running |= !PaymentRoutes.parse(sub.optString("start")).after(new Date()) && PaymentRoutes.parse(sub.optString("end")).after(new Date());
			}
			JSONObject response = userResponse(s, user, user);
			response.getJSONObject("User").put("is_subscribing", running ? "yes" : "no").put("ever_subscribed", paid.isEmpty() ? "no" : "yes");
			return StubServer.ok(response);
		});
		on(s, "users/profile_info", call -> {
			JSONObject user = s.find("users", "id", intParam(call, "user_id", 0));
			if (user == null) return StubServer.fail(404, "User not found");
			return StubServer.ok(userResponse(s, user, s.user(call)));
		});
		on(s, "authors/detail", call -> {
			JSONObject author = s.find("authors", "id", intParam(call, "author_id", 0));
			if (author == null) return StubServer.fail(404, "Author not found");
			JSONObject viewer = s.user(call);
			JSONArray books = new JSONArray();
			for (JSONObject b : visibleBooks(s, b -> ints(b.opt("author_ids")).contains(author.getInt("id")))) books.put(new JSONObject(b.toString()));
			int followers = rows(s, "follows", f -> isFollowOf(f, "Author", author.getInt("id"))).size();
			JSONObject stats = new JSONObject().put("follower_count", followers).put("book_count", books.length());
			return StubServer.ok(new JSONObject().put("Author", authorJson(s, author, viewer)).put("Statistic", stats)
					.put("UserFollowing", followStats(s, viewer, "Author", author.getInt("id"))).put("Book", books)
					.put("Badge", new JSONObject().put("name", "Author").put("title", "Author").put("achievements", new JSONArray())));
		});
		on(s, "users/followers", call -> {
			String type = call.param("author_id") != null ? "Author" : "User";
			int key = intParam(call, type.equals("Author") ? "author_id" : "user_id", 0);
			if (recipient(s, type, key) == null) return StubServer.fail(404, type + " not found");
			return StubServer.ok(page(call, followers(s, type, key, s.user(call))));
		});
		on(s, "users/followings", call -> {
			final int id = intParam(call, "user_id", 0);
			if (s.find("users", "id", id) == null) return StubServer.fail(404, "User not found");
			JSONObject viewer = s.user(call);
			JSONArray list = new JSONArray();
			for (JSONObject f : rows(s, "follows", f -> f.optInt("user_id") == id)) {
				JSONObject target = recipient(s, f.getString("recipient_type"), f.getInt("recipient_key"));
				if (target == null) continue;
				JSONObject row = f.getString("recipient_type").equals("User") ? userJson(s, target, viewer)
						: f.getString("recipient_type").equals("Library") ? libraryJson(s, target, viewer) : authorJson(s, target, viewer);
				list.put(row.put("type", f.getString("recipient_type")));
			}
			return StubServer.ok(page(call, list));
		});
		on(s, "users/likers", call -> {
			final String type = String.valueOf(call.param("type"));
			final int key = intParam(call, "key", 0);
			JSONObject viewer = s.user(call);
			JSONArray users = new JSONArray();
			for (JSONObject like : rows(s, "likes", l -> type.equalsIgnoreCase(l.optString("type")) && l.optInt("key") == key)) {
				JSONObject u = s.find("users", "id", like.optInt("user_id"));
				if (u != null) users.put(userJson(s, u, viewer));
			}
			JSONObject data = page(call, users);
			data.put("users", data.remove("data"));
			return StubServer.ok(data);
		});
		on(s, "users/edit", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			String username = call.param("username");
			if (username != null && !username.trim().isEmpty() && !username.trim().equalsIgnoreCase(username(user))) {
				JSONObject other = s.find("users", "username", username.trim());
				if (other == null) other = s.find("users", "email", username.trim());
				if (other != null && other != user) return StubServer.fail(400, "That username is already taken");
				user.put("username", username.trim());
			}
			for (String key : new String[]{"name", "address", "about", "phone"}) {
				if (call.param(key) != null) user.put(key, call.param(key));
			}
			return StubServer.ok(userResponse(s, user, user));
		});
		on(s, "users/avatar", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			String name = upload(s, call, "avatar-" + user.getInt("id"));
			if (name == null) return StubServer.fail(400, "The image could not be read");
			user.put("avatar", "static/upload.png?name=" + name);
			return StubServer.ok(userJson(s, user, user));
		});
		on(s, "users/change_password", call -> {
			JSONObject user = s.user(call);
			if (user == null) return StubServer.fail(401, "Invalid access token");
			String old = call.param("old_password"), password = call.param("password");
			if (old == null || !old.equals(user.optString("password"))) return StubServer.fail(400, "The old password is wrong");
			if (password == null || password.length() < 6) return StubServer.fail(400, "The new password needs at least 6 characters");
			if (!password.equals(call.param("confirm_password"))) return StubServer.fail(400, "The passwords do not match");
			user.put("password", password);
			return StubServer.ok("Your password has been changed");
		});
	}

	// ---- methods for tests (java.lang types only; the server is the one registered last)

	/** Every handler works on the data under one lock, as the other route files do. */
	static void on(final StubServer s, String path, final StubServer.Handler handler) {
		s.on(path, call -> {
			synchronized (s.data) {
				return handler.handle(call);
			}
		});
	}

	/** Lets a user's membership of a library run out (one day ago); false when there is none. */
	public static boolean expireMembership(int userId, int libraryId) throws JSONException {
		synchronized (server.data) {
			JSONObject row = membership(server, userId, libraryId);
			if (row == null) return false;
			row.put("expired", format(System.currentTimeMillis() - 24L * 3600 * 1000));
			return true;
		}
	}

	/** The number of active members of a library. */
	public static int activeMembers(int libraryId) throws JSONException {
		synchronized (server.data) {
			JSONObject library = server.find("libraries", "id", libraryId);
			return library == null ? 0 : memberCount(server, library);
		}
	}

	/** Whether a user follows a "User", "Author" or "Library". */
	public static boolean follows(int userId, String recipientType, int recipientKey) throws JSONException {
		synchronized (server.data) {
			return follows(server, userId, recipientType, recipientKey);
		}
	}

	/** Whether a user follows a recipient (for the other route files, inside their own lock). */
	static boolean follows(StubServer s, int userId, String recipientType, int recipientKey) throws JSONException {
		return follow(s, userId, recipientType, recipientKey) != null;
	}

	/** The password that joins or extends a membership of a library ("" when none is asked). */
	public static String libraryPassword(int libraryId) throws JSONException {
		synchronized (server.data) {
			JSONObject library = server.find("libraries", "id", libraryId);
			return library == null ? "" : library.optString("password");
		}
	}

	/** How many follow a "User", "Author" or "Library". */
	public static int followerCount(String recipientType, int recipientKey) throws JSONException {
		synchronized (server.data) {
			return rows(server, "follows", f -> isFollowOf(f, recipientType, recipientKey)).size();
		}
	}

	/** The id of the ePustaka a user owns, 0 when none. */
	public static int ownedLibrary(int userId) throws JSONException {
		synchronized (server.data) {
			JSONObject library = server.find("libraries", "owner", userId);
			return library == null ? 0 : library.getInt("id");
		}
	}

	/** One stored column of a row ("users", "libraries", ...) as text, null when the row or column is absent. */
	public static String field(String table, int id, String column) throws JSONException {
		synchronized (server.data) {
			JSONObject row = server.find(table, "id", id);
			return row == null || !row.has(column) ? null : String.valueOf(row.get(column));
		}
	}

	// ---- books

	static List<JSONObject> visibleBooks(StubServer s, Filter filter) throws JSONException {
		List<JSONObject> books = new ArrayList<>();
		for (JSONObject b : rows(s, "books", filter)) {
			if (b.optInt("status", 1) == 1 && b.optInt("is_private_library") != 1) books.add(b);
		}
		return books;
	}

	static List<JSONObject> libraryBooks(StubServer s, final int libraryId, final Filter filter) throws JSONException {
		List<JSONObject> books = new ArrayList<>();
		for (JSONObject b : rows(s, "books", b -> inLibraries(b, Collections.singletonList(libraryId)) && (filter == null || filter.test(b)))) {
			if (b.optInt("status", 1) == 1) books.add(b);
		}
		return books;
	}

	static boolean inLibraries(JSONObject book, List<Integer> libraries) {
		if (libraries.isEmpty()) return true;
		if (libraries.contains(book.optInt("library_id"))) return true;
		for (int id : ints(book.opt("library_ids"))) if (libraries.contains(id)) return true;
		JSONObject copies = book.optJSONObject("library_copies");
		for (Iterator<String> it = copies == null ? null : copies.keys(); it != null && it.hasNext(); ) {
			if (libraries.contains(leadingInt(it.next(), 0))) return true;
		}
		return false;
	}

	static boolean matchesBook(JSONObject b, String q) {
		return q.isEmpty() || lower(b.optString("title")).contains(q) || lower(b.optString("authors")).contains(q)
				|| lower(b.optString("isbn")).contains(q) || lower(b.optString("publisher_name")).contains(q);
	}

	static int year(JSONObject book) {
		int year = book.optInt("year");
		return year > 0 ? year : leadingInt(book.optString("published_date"), 0);
	}

	/** Rows ordered by a score, highest first (stable for equal scores). */
	static List<JSONObject> descending(List<JSONObject> rows, Score score) throws JSONException {
		final java.util.Map<JSONObject, Double> scores = new java.util.IdentityHashMap<>();
		for (JSONObject row : rows) scores.put(row, score.of(row));
		Collections.sort(rows, (a, b) -> Double.compare(scores.get(b), scores.get(a)));
		return rows;
	}

	static List<JSONObject> sorted(List<JSONObject> rows, final String key, final boolean descending) {
		Collections.sort(rows, (a, b) -> {
			int order = a.opt(key) instanceof Number || b.opt(key) instanceof Number
					? Double.compare(a.optDouble(key, 0), b.optDouble(key, 0)) : a.optString(key).compareTo(b.optString(key));
			return descending ? -order : order;
		});
		return rows;
	}

	/** A book as the app's BookItem reads it, in the same shape as SRV-BOOK's answers. */
	static JSONObject bookItem(StubServer s, JSONObject book, JSONObject viewer) throws JSONException {
		return withCatalog(book, BookRoutes.bookItem(s, book, viewer, BookRoutes.activeItem(s, viewer, book), false));
	}

	/** A library's catalogue entry (a book with a catalog_id) carries its "Catalog" part, as BookItem reads it. */
	static JSONObject withCatalog(JSONObject book, JSONObject json) throws JSONException {
		if (!book.has("catalog_id")) return json;
		JSONObject catalog = new JSONObject().put("id", book.getLong("catalog_id"));
		for (String key : new String[]{"exemplar", "subject", "type_of_material", "call_number", "ddc"}) catalog.putOpt(key, book.opt(key));
		return json.put("Catalog", catalog);
	}

	/** One page of books in BookFragment's shape: data.data is the page alone, offset its first item's place. */
	static JSONObject bookPage(StubServer s, StubServer.Call call, List<JSONObject> books) throws JSONException {
		int perPage = perPage(call);
		int total = books.size();
		int page = Math.max(1, intParam(call, "page", 1));
		int start = Math.min(total, (page - 1) * perPage), end = Math.min(total, page * perPage);
		JSONObject viewer = s.user(call);
		JSONArray items = new JSONArray();
		for (int i = start; i < end; i++) items.put(bookItem(s, books.get(i), viewer));
		return StubServer.ok(new JSONObject().put("current_page", page).put("num_pages", Math.max(1, (total + perPage - 1) / perPage))
				.put("total_result", total).put("offset", start).put("limit", perPage).put("current_page_result", end - start).put("data", items));
	}

	/** Everything up to the asked page; offset 0, or the page's start when pageOffset (EpustakaCollection reads from it). */
	static JSONObject cumulative(StubServer s, StubServer.Call call, List<JSONObject> books, boolean pageOffset) throws JSONException {
		int perPage = perPage(call);
		int total = books.size();
		int pages = Math.max(1, (total + perPage - 1) / perPage);
		int page = Math.max(1, intParam(call, "page", 1));
		int start = Math.min(total, (page - 1) * perPage), end = Math.min(total, page * perPage);
		JSONObject viewer = s.user(call);
		JSONArray items = new JSONArray();
		for (int i = 0; i < end; i++) items.put(bookItem(s, books.get(i), viewer));
		return StubServer.ok(new JSONObject().put("current_page", page).put("num_pages", pages).put("total_result", total)
				.put("offset", pageOffset ? start : 0).put("limit", perPage).put("current_page_result", end - start).put("data", items));
	}

	/** Search-style reply: meta.page and meta.result, data the root array of BookItems. */
	static JSONObject withCount(StubServer s, StubServer.Call call, List<JSONObject> books) throws JSONException {
		JSONObject viewer = s.user(call);
		JSONArray items = new JSONArray();
		for (JSONObject b : books) items.put(bookItem(s, b, viewer));
		JSONObject reply = StubServer.ok(items);
		reply.getJSONObject("meta").put("page", 1).put("result", items.length());
		return reply;
	}

	/** The whole collection at once, data keyed by index strings from offset 0. */
	static JSONObject keyedCollection(StubServer s, StubServer.Call call, List<JSONObject> books) throws JSONException {
		JSONObject viewer = s.user(call);
		JSONObject keyed = new JSONObject();
		for (int i = 0; i < books.size(); i++) keyed.put(String.valueOf(i), bookItem(s, books.get(i), viewer));
		return StubServer.ok(new JSONObject().put("current_page", 1).put("num_pages", 1).put("total_result", books.size())
				.put("offset", 0).put("current_page_result", books.size()).put("data", keyed));
	}

	// ---- categories

	static Set<Integer> categoryFamily(StubServer s, int id) throws JSONException {
		Set<Integer> ids = new HashSet<>();
		if (id <= 0) return ids;
		ids.add(id);
		boolean grew = true;
		while (grew) {
			grew = false;
			for (JSONObject c : rows(s, "categories", null)) {
				if (ids.contains(c.optInt("parent_id")) && ids.add(c.getInt("id"))) grew = true;
			}
		}
		return ids;
	}

	static JSONArray categoryTree(StubServer s, String table, Integer parent) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : rows(s, table, null)) {
			int p = c.optInt("parent_id");
			if (parent == null ? p == 0 : p == parent) list.put(categoryJson(s, table, c, true));
		}
		return list;
	}

	static JSONObject categoryJson(StubServer s, String table, JSONObject c, boolean withChildren) throws JSONException {
		JSONObject json = new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
				.put("path", c.optString("path", c.getString("name")));
		if (withChildren) json.put("children", categoryTree(s, table, c.getInt("id")));
		return json;
	}

	// ---- libraries

	static List<JSONObject> libraries(StubServer s, final Filter filter) throws JSONException {
		return rows(s, "libraries", l -> l.optInt("status", 1) == 1 && (filter == null || filter.test(l)));
	}

	static JSONObject libraryPage(StubServer s, StubServer.Call call, List<JSONObject> libraries) throws JSONException {
		JSONObject viewer = s.user(call);
		JSONArray list = new JSONArray();
		for (JSONObject l : libraries) list.put(libraryEntry(s, l, viewer));
		return StubServer.ok(page(call, list));
	}

	static int popularity(StubServer s, JSONObject library) throws JSONException {
		final int id = library.getInt("id");
		return memberCount(s, library) + rows(s, "follows", f -> isFollowOf(f, "Library", id)).size();
	}

	static int memberCount(StubServer s, JSONObject library) throws JSONException {
		final int id = library.getInt("id");
		return rows(s, "memberships", m -> m.optInt("library_id") == id && !isExpired(m)).size();
	}

	/** One ePustaka as ELibrary reads it; "Membership": the fee on offer and whether the viewer joined (as libraries/is_member answers). */
	static JSONObject libraryEntry(StubServer s, JSONObject library, JSONObject viewer) throws JSONException {
		final int id = library.getInt("id");
		List<JSONObject> books = libraryBooks(s, id, null);
		int copies = 0;
		for (JSONObject b : books) copies += b.optJSONObject("library_copies") == null ? 0 : b.getJSONObject("library_copies").optInt(String.valueOf(id));
		JSONObject stats = new JSONObject().put("follower_count", rows(s, "follows", f -> isFollowOf(f, "Library", id)).size())
				.put("member_count", memberCount(s, library)).put("book_count", books.size()).put("copy_count", copies);
		JSONObject entry = new JSONObject().put("Library", libraryJson(s, library, viewer)).put("Statistic", stats)
				.put("Config", new JSONObject().put("point", library.optInt("point")).put("regular_available", library.optBoolean("regular_available"))
						.put("unique_id_available", library.optBoolean("unique_id_available")));
		boolean member = viewer != null && membership(s, viewer.getInt("id"), id) != null;
		return entry.put("Membership", new JSONObject().put("fee", library.optInt("fee")).put("is_member", member));
	}

	static JSONObject libraryJson(StubServer s, JSONObject l, JSONObject viewer) throws JSONException {
		final int id = l.getInt("id");
		int available = 0, books = 0;
		for (JSONObject b : libraryBooks(s, id, null)) {
			books++;
			available += BookRoutes.available(s, b, id);
		}
		boolean own = viewer != null && l.optInt("owner") == viewer.getInt("id");
		JSONObject member = viewer == null ? null : membership(s, viewer.getInt("id"), id);
		return new JSONObject().put("id", id).put("name", l.optString("name")).put("logo", absolute(s, l.optString("logo")))
				.put("address", l.optString("address")).put("phone", l.optString("phone")).put("fax", l.optString("fax"))
				.put("about", l.optString("about")).put("description", l.optString("description")).put("head", l.optString("head"))
				.put("url_profile", s.url() + "ijakarta/epustaka/detail/" + l.getInt("id")).put("university_id", l.optInt("university_id"))
				.put("owner", String.valueOf(l.optInt("owner"))).put("type", own ? "self" : "other")
				.put("jenis", l.optBoolean("private") ? "Private" : "Public")
				.put("category_name", l.optString("category_name")).put("is_member", member != null && !isExpired(member))
				.put("available_book", String.valueOf(books)).put("available_copy", available)
				.put("status_follow", viewer != null && follow(s, viewer.getInt("id"), "Library", id) != null);
	}

	static boolean passwordMatches(JSONObject library, String password) {
		String expected = library.optString("password");
		return expected.isEmpty() || expected.equals(password);
	}

	static void removeCode(JSONObject library, String code) throws JSONException {
		JSONArray codes = library.getJSONArray("unique_codes");
		for (int i = 0; i < codes.length(); i++) if (codes.getString(i).equals(code)) codes.remove(i--);
	}

	// ---- memberships

	static JSONObject membership(StubServer s, final int userId, final int libraryId) throws JSONException {
		List<JSONObject> found = rows(s, "memberships", m -> m.optInt("user_id") == userId && m.optInt("library_id") == libraryId);
		return found.isEmpty() ? null : found.get(0);
	}

	static JSONObject addMembership(StubServer s, int userId, JSONObject library) throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject row = new JSONObject().put("id", s.nextId("memberships")).put("user_id", userId).put("library_id", library.getInt("id"))
				.put("created", format(now)).put("expired", format(now + days(library))).put("status", 1);
		s.table("memberships").put(row);
		return row;
	}

	static JSONObject membershipJson(JSONObject row) throws JSONException {
		return new JSONObject().put("library_id", row.getInt("library_id")).put("created", row.getString("created"))
				.put("expired", row.getString("expired")).put("is_member", true);
	}

	static long days(JSONObject library) {
		return library.optInt("duration_days", 365) * 24L * 3600 * 1000;
	}

	static boolean isExpired(JSONObject membership) {
		return time(membership.optString("expired")) < System.currentTimeMillis();
	}

	// ---- follows and people

	static JSONObject follow(StubServer s, final int userId, final String type, final int key) throws JSONException {
		List<JSONObject> found = rows(s, "follows", f -> f.optInt("user_id") == userId && isFollowOf(f, type, key));
		return found.isEmpty() ? null : found.get(0);
	}

	static boolean isFollowOf(JSONObject follow, String type, int key) {
		return follow.optString("recipient_type").equalsIgnoreCase(String.valueOf(type)) && follow.optInt("recipient_key") == key;
	}

	static JSONObject recipient(StubServer s, String type, int key) throws JSONException {
		if ("User".equals(type)) return s.find("users", "id", key);
		if ("Author".equals(type)) return s.find("authors", "id", key);
		if ("Library".equals(type)) return s.find("libraries", "id", key);
		return null;
	}

	/** FollowStats of a recipient as a viewer sees it (id = the viewer's follow row, 0 when none). */
	static JSONObject followStats(StubServer s, JSONObject viewer, final String type, final int key) throws JSONException {
		JSONObject row = viewer == null ? null : follow(s, viewer.getInt("id"), type, key);
		JSONObject stats = new JSONObject().put("id", row == null ? 0 : row.getInt("id")).put("user_id", viewer == null ? 0 : viewer.getInt("id"))
				.put("recipient_type", type).put("recipient_key", key)
				.put("total_followers", rows(s, "follows", f -> isFollowOf(f, type, key)).size());
		stats.put("total_followings", "User".equals(type) ? rows(s, "follows", f -> f.optInt("user_id") == key).size() : 0);
		return stats;
	}

	static JSONArray followers(StubServer s, final String type, final int key, JSONObject viewer) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject f : rows(s, "follows", f -> isFollowOf(f, type, key))) {
			JSONObject u = s.find("users", "id", f.optInt("user_id"));
			if (u != null) list.put(userJson(s, u, viewer).put("type", "User"));
		}
		return list;
	}

	static String username(JSONObject user) {
		String username = user.optString("username");
		return username.isEmpty() ? user.optString("email") : username;
	}

	static JSONObject userJson(StubServer s, JSONObject u, JSONObject viewer) throws JSONException {
		final int id = u.getInt("id");
		JSONObject badge = currentBadge(s, u);
		JSONObject json = new JSONObject().put("id", id).put("username", username(u)).put("name", u.optString("name"))
				.put("avatar", absolute(s, u.optString("avatar"))).put("balance", viewer != null && viewer.getInt("id") == id ? u.optInt("balance") : 0)
				.put("badge_code", badge == null ? "" : badge.optString("code")).put("badge_name", badge == null ? "" : badge.optString("name"))
				.put("badges_code", badge == null ? "" : badge.optString("code")).put("badges_name", badge == null ? "" : badge.optString("name"))
				.put("badges_icon", badge == null ? "" : absolute(s, badge.optString("icon")))
				.put("created", u.optString("created")).put("status", u.optInt("status", 1)).put("address", u.optString("address"))
				.put("city", u.optString("city")).put("phone", u.optString("phone")).put("twitter_id", u.optString("twitter_id"))
				.put("facebook_id", u.optString("facebook_id")).put("about", u.optString("about")).put("birth_date", u.optString("birth_date"))
				.put("total_copy", rows(s, "items", i -> i.optInt("user_id") == id && !i.optBoolean("deleted")).size());
		json.put("status_follow", viewer != null && follow(s, viewer.getInt("id"), "User", id) != null);
		return json;
	}

	static JSONObject authorJson(StubServer s, JSONObject a, JSONObject viewer) throws JSONException {
		return new JSONObject().put("id", a.getInt("id")).put("name", a.optString("name")).put("avatar", absolute(s, a.optString("avatar")))
				.put("description", a.optString("description"))
				.put("status_follow", viewer != null && follow(s, viewer.getInt("id"), "Author", a.getInt("id")) != null);
	}

	/** The profile as UserResponse reads it. */
	static JSONObject userResponse(StubServer s, JSONObject user, JSONObject viewer) throws JSONException {
		final int id = user.getInt("id");
		JSONArray students = new JSONArray();
		for (JSONObject m : rows(s, "memberships", m -> m.optInt("user_id") == id && !isExpired(m))) {
			students.put(new JSONObject().put("library_id", m.getInt("library_id")));
		}
		JSONObject following = followStats(s, viewer, "User", id);
		JSONObject stats = new JSONObject().put("follower_count", following.getInt("total_followers"))
				.put("book_count", rows(s, "items", i -> i.optInt("user_id") == id && !i.optBoolean("deleted")).size())
				.put("review_count", rows(s, "reviews", r -> r.optInt("user_id") == id && r.optInt("status", 1) == 1).size());
		JSONArray badges = new JSONArray();
		for (JSONObject b : rows(s, "badges", null)) badges.put(badgeJson(s, b, user));
		JSONObject current = currentBadge(s, user);
		return new JSONObject().put("User", userJson(s, user, viewer)).put("Customer", new JSONObject().put("id", id))
				.put("Student", students).put("Statistic", stats).put("UserFollowing", following).put("Badges", badges)
				.put("Badge", current == null ? new JSONObject().put("name", "").put("title", "") : badgeJson(s, current, user));
	}

	// ---- badges: each badge lists its requirements; a user holds the last badge whose requirements are all met

	static int stat(StubServer s, final int userId, String name) throws JSONException {
		switch (name) {
			case "followings": return rows(s, "follows", f -> f.optInt("user_id") == userId).size();
			case "followers": return rows(s, "follows", f -> isFollowOf(f, "User", userId)).size();
			case "borrows": return rows(s, "items", b -> b.optInt("user_id") == userId && "borrow".equals(b.optString("type"))).size();
			case "reviews": return rows(s, "reviews", r -> r.optInt("user_id") == userId && r.optInt("status", 1) == 1).size();
			case "memberships": return rows(s, "memberships", m -> m.optInt("user_id") == userId).size();
			default: return 0;
		}
	}

	static JSONObject badgeJson(StubServer s, JSONObject badge, JSONObject user) throws JSONException {
		JSONArray achievements = new JSONArray();
		JSONArray rules = badge.optJSONArray("requirements");
		for (int i = 0; rules != null && i < rules.length(); i++) {
			JSONObject rule = rules.getJSONObject(i);
			achievements.put(new JSONObject().put("description", rule.getString("description"))
					.put("is_achieved", stat(s, user.getInt("id"), rule.getString("stat")) >= rule.getInt("min")));
		}
		return new JSONObject().put("id", badge.getInt("id")).put("code", badge.optString("code")).put("name", badge.optString("name"))
				.put("title", badge.optString("title")).put("icon", absolute(s, badge.optString("icon"))).put("achievements", achievements);
	}

	static JSONObject currentBadge(StubServer s, JSONObject user) throws JSONException {
		JSONObject current = null;
		for (JSONObject badge : rows(s, "badges", null)) {
			JSONArray achievements = badgeJson(s, badge, user).getJSONArray("achievements");
			boolean all = true;
			for (int i = 0; i < achievements.length(); i++) all &= achievements.getJSONObject(i).getBoolean("is_achieved");
			if (all) current = badge;
		}
		return current;
	}

	// ---- uploads: the app posts "data:image/png;base64,..." raw; the server's form parsing splits it at the first '='

	static String upload(StubServer s, StubServer.Call call, String prefix) throws JSONException {
		StringBuilder raw = new StringBuilder();
		Iterator<String> keys = call.body.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("access_token") || key.equals("library_id")) continue;
			raw.append(key);
			if (call.body.optString(key).length() > 0) raw.append('=').append(call.body.optString(key));
		}
		String text = raw.toString().replace(' ', '+');
		int comma = text.indexOf(',');
		if (!text.startsWith("data:image") || comma < 0) return null;
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(text.substring(comma + 1).replaceAll("=+$", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (bytes.length == 0) return null;
		String name = prefix + "-" + s.nextId("uploads");
		s.table("uploads").put(new JSONObject().put("id", s.nextId("uploads")).put("name", name)
				.put("base64", Base64.getEncoder().encodeToString(bytes)));
		return name;
	}

	// ---- helpers

	static List<JSONObject> rows(StubServer s, String table, Filter filter) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = s.table(table);
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			if (filter == null || filter.test(row)) list.add(row);
		}
		return list;
	}

	static void remove(JSONArray table, JSONObject row) {
		for (int i = 0; i < table.length(); i++) {
			if (table.opt(i) == row) {
				table.remove(i);
				return;
			}
		}
	}

	/** One page of a list: data.data is the page alone, offset 0. */
	static JSONObject page(StubServer.Call call, JSONArray all) throws JSONException {
		int perPage = perPage(call);
		int total = all.length();
		int page = Math.max(1, intParam(call, "page", 1));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++) items.put(all.get(i));
		return new JSONObject().put("current_page", page).put("num_pages", Math.max(1, (total + perPage - 1) / perPage))
				.put("total_result", total).put("offset", 0).put("limit", perPage).put("current_page_result", items.length()).put("data", items);
	}

	static int perPage(StubServer.Call call) {
		int perPage = intParam(call, "per_page", 0);
		if (perPage <= 0) perPage = intParam(call, "per_pages", 0);
		if (perPage <= 0) perPage = intParam(call, "limit", 0);
		return perPage > 0 ? perPage : PER_PAGE;
	}

	/** A number parameter; only its leading digits count (the app may glue more text onto the last one). */
	static int intParam(StubServer.Call call, String key, int fallback) {
		return leadingInt(call.param(key), fallback);
	}

	static int leadingInt(String value, int fallback) {
		if (value == null) return fallback;
		value = value.trim();
		int end = 0;
		while (end < value.length() && (Character.isDigit(value.charAt(end)) || (end == 0 && value.charAt(0) == '-'))) end++;
		try {
			return Integer.parseInt(value.substring(0, end));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Ids from "[1,2]", "1,2", "1" or a JSON array. */
	static List<Integer> ints(Object value) {
		List<Integer> list = new ArrayList<>();
		if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).optInt(i));
		} else if (value instanceof Number) {
			list.add(((Number) value).intValue());
		} else if (value != null) {
			for (String part : value.toString().replaceAll("[\\[\\]\\s]", "").split(",")) {
				int id = leadingInt(part, 0);
				if (id > 0) list.add(id);
			}
		}
		return list;
	}

	static String lower(String text) {
		return text == null ? "" : text.trim().toLowerCase();
	}

	static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	static String absolute(StubServer s, String path) {
		return path == null || path.isEmpty() || path.startsWith("http") ? orEmpty(path) : s.url() + path;
	}

	static JSONObject message(JSONObject reply, String text) throws JSONException {
		reply.getJSONObject("meta").put("error_message", text).put("message", text);
		return reply;
	}

	static String format(long millis) {
		return new SimpleDateFormat(DATE).format(new Date(millis));
	}

	static long time(String date) {
		try {
			return new SimpleDateFormat(DATE).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
