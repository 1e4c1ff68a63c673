package stubserver;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Book detail and everything on it (borrow, buy, rent, queue, ratings, reviews, comments, likes, the
 * people tied to a book, recommendations, reading progress), the shelf (items, queues, borrow
 * histories) and the book files: a password-protected zip per book, made on first request.
 * A user holds a book through an items row; a borrow is an items row of type "borrow" that ends
 * when returned or expired, and its copy goes to the first waiting queue member of that library.
 */
public class BookRoutes {

	static final int MAX_BORROWS = 3;
	static final int LOAN_DAYS = 7;
	/** Item "type" sent to the app: the reader version, 1 = SHA-1 keys, anything else SHA-256. */
	static final int FILE_VERSION = 2;

	static StubServer server;
	static final Map<String, byte[]> zips = new ConcurrentHashMap<>();

	interface Op {
		Object run(StubServer.Call call, JSONObject user) throws Exception;
	}

	static void register(final StubServer s) {
		server = s;
		try {
			for (JSONObject book : rows(s, "books")) {
				for (String key : new String[]{"cover", "cover_origin", "sample", "url_profile"}) {
					String value = book.optString(key, "");
					if (!value.isEmpty() && !value.startsWith("http")) book.put(key, s.url() + value);
				}
				fileOf(s, book);
			}
			for (JSONObject file : rows(s, "book_files")) serveFile(s, file);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}

		// ---- book detail
		on(s, "books/detail", false, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			return StubServer.ok(LibraryRoutes.withCatalog(book, bookItem(s, book, user, activeItem(s, user, book), true)));
		});
		on(s, "books/related", false, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			List<JSONObject> related = new ArrayList<>();
			for (JSONObject other : rows(s, "books")) {
				if (other.optInt("id") == book.optInt("id") || other.optInt("status", 1) != 1 || other.optInt("is_private_library") == 1) continue;
				boolean sameAuthor = false;
				for (int a : ints(other.optJSONArray("author_ids"))) sameAuthor |= ints(book.optJSONArray("author_ids")).contains(a);
				if (sameAuthor || other.optInt("category_id") == book.optInt("category_id")) related.add(bookJson(s, other));
			}
			int perPage = intParam(call, "per_page", 10);
			return StubServer.ok(new JSONObject().put("Book", new JSONArray(related.subList(0, Math.min(perPage, related.size())))));
		});
		on(s, "books/is_my_book", true, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			JSONObject item = activeItem(s, user, book);
			JSONObject data = new JSONObject().put("has_book", item != null);
			if (item != null) {
				JSONObject file = fileOf(s, book);
				data.put("out", s.url() + "files/" + file.getString("name")).put("pass", file.getString("pass"))
						.put("type", FILE_VERSION).put("item_id", item.getInt("id"));
			}
			return StubServer.ok(data);
		});

		// ---- getting a book
		on(s, "books/borrow", true, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			if (call.param("request_date") != null) return FeedRoutes.opacOrder(s, call);
			if (!user.optBoolean("verified")) {
				return refusal(400, "unverified", "Please verify your e-mail address before borrowing books");
			}
			String libraryParam = call.param("library_id");
			int libraryId = libraryParam == null || libraryParam.isEmpty() ? book.optInt("library_id") : Integer.parseInt(libraryParam);
			JSONObject copies = book.optJSONObject("library_copies");
			if (copies == null || !copies.has(String.valueOf(libraryId))) {
				return StubServer.fail(400, "This ePustaka does not provide this book");
			}
			JSONObject membership = membership(s, user.getInt("id"), libraryId);
			if (membership == null) return StubServer.fail(400, "You are not a member of this ePustaka yet");
			if (time(membership.optString("expired")) <= System.currentTimeMillis()) {
				return StubServer.fail(400, "Your membership of this ePustaka has expired");
			}
			if (activeItem(s, user, book) != null) return StubServer.fail(400, "This book is already on your shelf");
			if (available(s, book, libraryId) <= 0) {
				return StubServer.fail(400, "No copy of this book is left in this ePustaka; you can join the queue");
			}
			List<JSONObject> borrowed = borrowed(s, user.getInt("id"));
			if (borrowed.size() >= MAX_BORROWS) {
				JSONObject oldest = borrowed.get(0);
				if (!"1".equals(call.param("confirm"))) {
					JSONObject oldBook = s.find("books", "id", oldest.optInt("book_id"));
					return refusal(400, "request_confirm", "You already borrow " + MAX_BORROWS + " books. Borrowing this one returns \""
							+ (oldBook == null ? "" : oldBook.optString("title")) + "\". Continue?");
				}
				returnItem(s, oldest);
			}
			JSONObject item = addItem(s, user, book, "borrow", libraryId, LOAN_DAYS);
			return StubServer.ok(bookItem(s, book, user, item, false));
		});
		on(s, "books/buy", true, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			int price = book.optInt("discount_price") > 0 ? book.optInt("discount_price") : book.optInt("price");
			return pay(s, call, user, book, price, "buy", 0);
		});
		on(s, "books/rent", true, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			JSONObject pricing = s.find("rent_pricings", "id", call.param("price_id"));
			if (pricing == null || pricing.optInt("book_id") != book.optInt("id")) return StubServer.fail(400, "This rent price is not offered for this book");
			return pay(s, call, user, book, pricing.optInt("price"), "rent", pricing.optInt("days"));
		});
		on(s, "books/download_free", true, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			if (book.optInt("is_free") != 1) return StubServer.fail(400, "This book is not free");
			if (activeItem(s, user, book) != null) return StubServer.fail(400, "This book is already on your shelf");
			return StubServer.ok(bookItem(s, book, user, addItem(s, user, book, "free", book.optInt("library_id"), 0), false));
		});

		// ---- queue and shelf
		on(s, "queues/add", true, (call, user) -> {
			JSONObject book = book(s, call.param("book_id"));
			if (book == null) return StubServer.fail(404, "Book not found");
			if (activeItem(s, user, book) != null) return StubServer.fail(400, "This book is already on your shelf");
			if (waiting(s, user.getInt("id"), book.getInt("id")) != null) return StubServer.fail(400, "You are already in the queue for this book");
			JSONObject queue = new JSONObject().put("id", s.nextId("queues")).put("user_id", user.getInt("id"))
					.put("book_id", book.getInt("id")).put("created", now()).put("status", 1);
			s.table("queues").put(queue);
			return StubServer.ok(new JSONObject().put("Queue", new JSONObject().put("id", queue.getInt("id"))));
		});
		on(s, "queues", false, (call, user) -> {
			int userId = call.param("user_id") != null ? intParam(call, "user_id", 0) : (user == null ? -1 : user.getInt("id"));
			if (userId < 0) return StubServer.fail(401, "Invalid access token");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject queue : rows(s, "queues")) {
				if (queue.optInt("user_id") != userId || queue.optInt("status") != 1) continue;
				JSONObject book = s.find("books", "id", queue.optInt("book_id"));
				if (book != null) list.add(bookItem(s, book, user, null, false).put("Queue", new JSONObject().put("id", queue.getInt("id"))));
			}
			Collections.reverse(list);
			return StubServer.ok(page(call, list));
		});
		on(s, "queues/delete", true, (call, user) -> {
			JSONObject queue = s.find("queues", "id", call.param("queue_id"));
			if (queue == null || queue.optInt("user_id") != user.getInt("id") || queue.optInt("status") != 1) {
				return StubServer.fail(404, "Queue entry not found");
			}
			queue.put("status", 0);
			return StubServer.ok("Removed from the queue");
		});
		on(s, "items", true, (call, user) -> {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject item : rows(s, "items")) {
				if (item.optInt("user_id") != user.getInt("id") || !isActive(item)) continue;
				JSONObject book = s.find("books", "id", item.optInt("book_id"));
				if (book != null) list.add(bookItem(s, book, user, item, false));
			}
			Collections.reverse(list);
			return StubServer.ok(page(call, list));
		});
		on(s, "items/return", true, (call, user) -> {
			JSONObject item = s.find("items", "id", call.param("item_id"));
			if (item == null || item.optInt("user_id") != user.getInt("id") || !isActive(item)) return StubServer.fail(404, "Item not found");
			returnItem(s, item);
			return StubServer.ok("The book has been returned");
		});
		on(s, "borrows/histories", false, (call, user) -> {
			int userId = call.param("user_id") != null ? intParam(call, "user_id", 0) : (user == null ? -1 : user.getInt("id"));
			if (userId < 0) return StubServer.fail(401, "Invalid access token");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject item : rows(s, "items")) {
				if (item.optInt("user_id") != userId || !"borrow".equals(item.optString("type")) || isActive(item) || item.optBoolean("deleted")) continue;
				JSONObject book = s.find("books", "id", item.optInt("book_id"));
				if (book != null) list.add(bookItem(s, book, user, item, false));
			}
			Collections.reverse(list);
			return StubServer.ok(page(call, list));
		});
		on(s, "borrows/delete", true, (call, user) -> {
			JSONObject item = s.find("items", "id", call.param("item_id"));
			if (item == null || item.optInt("user_id") != user.getInt("id") || isActive(item)) return StubServer.fail(404, "History entry not found");
			item.put("deleted", true);
			return StubServer.ok("Removed from the history");
		});
		on(s, "users/reads", false, (call, user) -> {
			int userId = intParam(call, "user_id", user == null ? 0 : user.getInt("id"));
			Map<Integer, JSONObject> books = new LinkedHashMap<>();
			for (JSONObject item : rows(s, "items")) {
				if (item.optInt("user_id") != userId) continue;
				JSONObject book = s.find("books", "id", item.optInt("book_id"));
				if (book != null) books.put(book.getInt("id"), bookItem(s, book, user, null, false));
			}
			List<JSONObject> list = new ArrayList<>(books.values());
			Collections.reverse(list);
			return StubServer.ok(page(call, list));
		});
		on(s, "authors/books", false, (call, user) -> {
			int authorId = intParam(call, "author_id", 0);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject book : rows(s, "books")) {
				if (ints(book.optJSONArray("author_ids")).contains(authorId)) list.add(bookItem(s, book, user, activeItem(s, user, book), false));
			}
			return StubServer.ok(page(call, list));
		});

		// ---- people tied to a book
		on(s, "books/wanters", false, (call, user) -> StubServer.ok(page(call, people(s, user, queueUsers(s, call.param("book_id")), false))));
		on(s, "books/queue_users", false, (call, user) -> StubServer.ok(page(call, people(s, user, queueUsers(s, call.param("key")), true))));
		on(s, "books/readers", false, (call, user) -> {
			List<Integer> ids = new ArrayList<>();
			for (JSONObject item : bookItems(s, call.param("book_id"))) if (isActive(item)) ids.add(item.optInt("user_id"));
			return StubServer.ok(page(call, people(s, user, ids, false)));
		});
		on(s, "books/has_read", false, (call, user) -> {
			List<Integer> ids = new ArrayList<>();
			for (JSONObject item : bookItems(s, call.param("book_id"))) if (!isActive(item)) ids.add(item.optInt("user_id"));
			for (JSONObject progress : rows(s, "reading_progress")) {
				if (String.valueOf(progress.optInt("book_id")).equals(call.param("book_id")) && progress.optInt("percent") >= 100) ids.add(progress.optInt("user_id"));
			}
			return StubServer.ok(page(call, people(s, user, ids, false)));
		});
		on(s, "books/borrowers", false, (call, user) -> {
			List<Integer> ids = new ArrayList<>();
			for (JSONObject item : bookItems(s, call.param("book_id"))) if ("borrow".equals(item.optString("type"))) ids.add(item.optInt("user_id"));
			return StubServer.ok(page(call, people(s, user, ids, false)));
		});

		// ---- recommend, progress, ratings
		on(s, "books/recommend", true, (call, user) -> {
			if (!"Book".equalsIgnoreCase(call.param("object_type"))) return StubServer.fail(400, "Only books can be recommended");
			JSONObject book = book(s, call.param("object_key"));
			if (book == null) return StubServer.fail(404, "Book not found");
			String message = call.param("message");
			if (message == null || message.trim().isEmpty()) return StubServer.fail(400, "Please write a message");
			JSONArray recipients = new JSONArray();
			for (String id : String.valueOf(call.param("recipient_ids")).replaceAll("[\\[\\]\\s\"]", "").split(",")) {
				if (!id.isEmpty() && s.find("users", "id", id) != null && Integer.parseInt(id) != user.getInt("id")) recipients.put(Integer.parseInt(id));
			}
			if (recipients.length() == 0) return StubServer.fail(400, "Please choose at least one receiver");
			int feedId = FeedRoutes.addFeed(s, new JSONObject().put("sender_type", "User").put("sender_key", user.getInt("id"))
					.put("action_type", "RECOMMEND").put("object_type", "Book").put("object_key", book.getInt("id"))
					.put("message", message).put("recipient_ids", recipients)).getInt("id");
			for (int i = 0; i < recipients.length(); i++) {
				FeedRoutes.notify(s, recipients.getInt(i), "User", user.getInt("id"), "Book", book.getInt("id"), message, "RECOMMEND", feedId);
			}
			return StubServer.ok(new JSONObject().put("feed_id", feedId).put("recipients", recipients.length()));
		});
		on(s, "books/reading_progress", true, (call, user) -> {
			JSONObject book = book(s, call.param("key"));
			if (book == null) return StubServer.fail(404, "Book not found");
			int percent = Math.max(0, Math.min(100, intParam(call, "read_percentage", 0)));
			JSONObject progress = null;
			for (JSONObject row : rows(s, "reading_progress")) {
				if (row.optInt("user_id") == user.getInt("id") && row.optInt("book_id") == book.getInt("id")) progress = row;
			}
			if (progress == null) {
				progress = new JSONObject().put("id", s.nextId("reading_progress")).put("user_id", user.getInt("id")).put("book_id", book.getInt("id"));
				s.table("reading_progress").put(progress);
			}
			progress.put("percent", percent).put("updated", now());
			return StubServer.ok(new JSONObject().put("key", book.getInt("id")).put("read_percentage", percent));
		});
		on(s, "ratings", false, (call, user) -> {
			JSONObject book = book(s, call.param("key"));
			if (book == null) return StubServer.fail(404, "Book not found");
			return StubServer.ok(rating(s, book.getInt("id")));
		});
		on(s, "ratings/add", true, (call, user) -> {
			JSONObject book = book(s, call.param("key"));
			if (book == null) return StubServer.fail(404, "Book not found");
			int stars = intParam(call, "star_rating", 0);
			if (stars < 1 || stars > 5) return StubServer.fail(400, "Give 1 to 5 stars");
			JSONObject rating = null;
			for (JSONObject row : rows(s, "ratings")) {
				if (row.optInt("user_id") == user.getInt("id") && row.optInt("key") == book.getInt("id")) rating = row;
			}
			if (rating == null) {
				rating = new JSONObject().put("id", s.nextId("ratings")).put("user_id", user.getInt("id")).put("type", "Book").put("key", book.getInt("id"));
				s.table("ratings").put(rating);
			}
			rating.put("star_rating", stars).put("created", now());
			return StubServer.ok("Thank you for rating this book");
		});

		// ---- reviews, comments, likes
		on(s, "reviews", false, (call, user) -> {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject review : rows(s, "reviews")) {
				if (String.valueOf(review.optInt("key")).equals(call.param("key")) && review.optInt("status") != 3) list.add(reviewEntry(s, review, user));
			}
			Collections.reverse(list);
			return StubServer.ok(page(call, list));
		});
		on(s, "reviews/add", true, (call, user) -> {
			JSONObject book = book(s, call.param("key"));
			if (book == null) return StubServer.fail(404, "Book not found");
			String content = call.param("content");
			if (content == null || content.trim().isEmpty()) return StubServer.fail(400, "The review is empty");
			JSONObject review = new JSONObject().put("id", s.nextId("reviews")).put("user_id", user.getInt("id")).put("type", "Book")
					.put("key", book.getInt("id")).put("content", content).put("created", now()).put("status", 1);
			s.table("reviews").put(review);
			return StubServer.ok(reviewEntry(s, review, user));
		});
		on(s, "reviews/delete", true, (call, user) -> {
			JSONObject review = s.find("reviews", "id", call.param("review_id"));
			if (review == null || review.optInt("status") == 3) return StubServer.fail(404, "Review not found");
			if (review.optInt("user_id") != user.getInt("id")) return StubServer.fail(403, "You can only delete your own review");
			review.put("status", 3);
			return StubServer.ok("The review has been deleted");
		});
		on(s, "comments", false, (call, user) -> {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject comment : comments(s, call.param("type"), call.param("key"))) list.add(commentItem(s, comment, user));
			return StubServer.ok(page(call, list));
		});
		on(s, "comments/add", true, (call, user) -> {
			String type = call.param("type"), key = call.param("key"), text = call.param("comment");
			if (type == null || key == null || key.isEmpty()) return StubServer.fail(400, "Nothing to comment on");
			if (text == null || text.trim().isEmpty()) return StubServer.fail(400, "The comment is empty");
			if ("Review".equalsIgnoreCase(type) && s.find("reviews", "id", key) == null) return StubServer.fail(404, "Review not found");
			JSONObject comment = new JSONObject().put("id", s.nextId("comments")).put("user_id", user.getInt("id")).put("type", type)
					.put("key", Long.parseLong(key)).put("comment", text).put("created", now()).put("status", 1);
			s.table("comments").put(comment);
			JSONObject item = commentItem(s, comment, user);
			return StubServer.ok(item.put("comment", item.getJSONObject("Comment")));
		});
		on(s, "comments/delete", true, (call, user) -> {
			JSONObject comment = s.find("comments", "id", call.param("comment_id"));
			if (comment == null) return StubServer.fail(404, "Comment not found");
			if (comment.optInt("user_id") != user.getInt("id")) return StubServer.fail(403, "You can only delete your own comment");
			remove(s, "comments", comment);
			return StubServer.ok("The comment has been deleted");
		});
		on(s, "likes/add", true, (call, user) -> {
			if (call.param("type") == null || call.param("key") == null) return refusal(400, null, "Nothing to like");
			if (mark(s, "likes", user, call) != null) return refusal(400, null, "You already like this");
			s.table("likes").put(new JSONObject().put("id", s.nextId("likes")).put("user_id", user.getInt("id"))
					.put("type", call.param("type")).put("key", Long.parseLong(call.param("key"))).put("created", now()));
			return StubServer.ok(new JSONObject().put("total_likes", count(s, "likes", call.param("type"), call.param("key"))));
		});
		on(s, "likes/cancel", true, (call, user) -> {
			JSONObject like = mark(s, "likes", user, call);
			if (like == null) return refusal(400, null, "You do not like this");
			remove(s, "likes", like);
			return StubServer.ok(new JSONObject().put("total_likes", count(s, "likes", call.param("type"), call.param("key"))));
		});
		on(s, "likes/report", true, (call, user) -> {
			if (call.param("type") == null || call.param("key") == null) return refusal(400, null, "Nothing to report");
			if (mark(s, "flags", user, call) != null) return refusal(400, null, "You have already reported this");
			s.table("flags").put(new JSONObject().put("id", s.nextId("flags")).put("user_id", user.getInt("id"))
					.put("type", call.param("type")).put("key", Long.parseLong(call.param("key"))).put("created", now()));
			return StubServer.ok("Thank you, it has been reported");
		});
	}

	// ---- Java methods for tests (java.lang types only)

	interface Query<T> {
		T run() throws JSONException;
	}

	static <T> T locked(Query<T> query) {
		synchronized (server.data) {
			try {
				return query.run();
			} catch (JSONException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

	/** Returns a held book (an items row id) as the shelf's return does; false when it is not held. */
	public static boolean returnBook(final int itemId) {
		return locked(() -> {
			JSONObject item = server.find("items", "id", itemId);
			if (item == null || !isActive(item)) return false;
			returnItem(server, item);
			return true;
		});
	}

	/** Lets a held item run out now (as if its loan or rent period had passed), then settles expiries. */
	public static boolean expireItem(final int itemId) {
		return locked(() -> {
			JSONObject item = server.find("items", "id", itemId);
			if (item == null || !isActive(item)) return false;
			item.put("expired", format(System.currentTimeMillis() - 1000));
			expire(server);
			return true;
		});
	}

	/** Copies of a book free to borrow in a library now. */
	public static int availableCopies(final int bookId, final int libraryId) {
		return locked(() -> {
			JSONObject book = server.find("books", "id", bookId);
			return book == null ? 0 : available(server, book, libraryId);
		});
	}

	/** The id of the newest held item of a user for a book, or 0. */
	public static int heldItemId(final int userId, final int bookId) {
		return locked(() -> {
			JSONObject book = server.find("books", "id", bookId);
			JSONObject item = book == null ? null : activeItem(server, server.find("users", "id", userId), book);
			return item == null ? 0 : item.getInt("id");
		});
	}

	/** A new verified reader whose access token is "token-reader-<id>"; answers the id. */
	public static int addReader(final String name) {
		return locked(() -> {
			int id = server.nextId("users");
			server.table("users").put(new JSONObject().put("id", id).put("name", name).put("username", "reader" + id + "@shelf.example")
					.put("email", "reader" + id + "@shelf.example").put("password", "rahasia" + id).put("verified", true)
					.put("access_token", "token-reader-" + id).put("created", now()).put("status", 1));
			return id;
		});
	}

	/** Adds published books "<title> 1".."<title> n" held (5 copies each) by a library of no other book; answers the first id. */
	public static int addBooks(final String title, final int count) {
		return locked(() -> {
			int first = server.nextId("books");
			for (int i = 0; i < count; i++) {
				server.table("books").put(new JSONObject().put("id", first + i).put("title", title + " " + (i + 1)).put("authors", "Penulis Uji")
						.put("author_ids", new JSONArray()).put("cover", "").put("extension", "pdf").put("type", "pdf").put("status", 1)
						.put("is_free", 0).put("is_private_library", 0).put("price", 0).put("popular", 0).put("category_id", 0)
						.put("created", "2000-01-01 00:00:00").put("year", 2000).put("library_id", 900)
						.put("library_copies", new JSONObject().put("900", 5)));
			}
			return first;
		});
	}

	/** The average star rating of a book (0 without ratings). */
	public static double averageRating(final int bookId) {
		return locked(() -> rating(server, bookId));
	}

	/** How many shown (not deleted) reviews a book has. */
	public static int reviewCount(final int bookId) {
		return locked(() -> {
			int count = 0;
			for (JSONObject review : rows(server, "reviews")) if (review.optInt("key") == bookId && review.optInt("status") != 3) count++;
			return count;
		});
	}

	/** How many book recommendations a user has been notified of for a book. */
	public static int recommendationsTo(final int userId, final int bookId) {
		return locked(() -> {
			int count = 0;
			for (JSONObject row : rows(server, "notifications")) {
				if (row.optInt("user_id") == userId && "RECOMMEND".equals(row.optString("action_type")) && row.optInt("object_key") == bookId) count++;
			}
			return count;
		});
	}

	/** How many rows of "likes" or "flags" point at an object ("Review", "Comment", ...). */
	public static int marks(final String table, final String type, final long key) {
		return locked(() -> count(server, table, type, String.valueOf(key)));
	}

	/** Stores a like or flag of a user on an object, as likes/add or likes/report would. */
	public static void mark(final String table, final int userId, final String type, final long key) {
		locked(() -> server.table(table).put(new JSONObject().put("id", server.nextId(table)).put("user_id", userId).put("type", type)
				.put("key", key).put("created", now())));
	}

	/** The texts of the comments on an object, oldest first, joined by "|". */
	public static String commentTexts(final String type, final long key) {
		return locked(() -> {
			StringBuilder texts = new StringBuilder();
			for (JSONObject comment : comments(server, type, String.valueOf(key))) texts.append(texts.length() == 0 ? "" : "|").append(comment.optString("comment"));
			return texts.toString();
		});
	}

	/** Adds a review of a book by a user; answers its id. */
	public static int addReview(final int userId, final int bookId, final String content) {
		return locked(() -> {
			int id = server.nextId("reviews");
			server.table("reviews").put(new JSONObject().put("id", id).put("user_id", userId).put("type", "Book").put("key", bookId)
					.put("content", content).put("created", now()).put("status", 1));
			return id;
		});
	}

	/** Marks a user's e-mail address as verified or not (the borrow refuses unverified users). */
	public static void setVerified(final int userId, final boolean verified) {
		locked(() -> server.find("users", "id", userId).put("verified", verified));
	}

	/** Adds a published book of one library with its copies there (and an archive of its own); answers its id. */
	public static int addBook(final String title, final String extension, final int libraryId, final int copies) {
		return locked(() -> {
			int id = server.nextId("books");
			JSONObject book = new JSONObject().put("id", id).put("title", title).put("authors", "Penulis Uji").put("author_ids", new JSONArray())
					.put("cover", "").put("extension", extension).put("type", extension).put("status", 1).put("is_free", 0)
					.put("is_private_library", 0).put("price", 10000).put("popular", 0).put("category_id", 0).put("created", now())
					.put("published_date", "2020-01-01").put("year", 2020).put("library_id", libraryId)
					.put("library_copies", new JSONObject().put(String.valueOf(libraryId), copies));
			server.table("books").put(book);
			syncCopies(server, book);
			fileOf(server, book);
			return id;
		});
	}

	/** Lends a book to a user from a library for the loan period (an items row of type borrow); answers the item id. */
	public static int lend(final int userId, final int bookId, final int libraryId) {
		return locked(() -> addItem(server, server.find("users", "id", userId), server.find("books", "id", bookId), "borrow", libraryId, LOAN_DAYS).getInt("id"));
	}

	/** Puts a user in a book's queue; answers the queue id. */
	public static int enqueue(final int userId, final int bookId) {
		return locked(() -> {
			int id = server.nextId("queues");
			server.table("queues").put(new JSONObject().put("id", id).put("user_id", userId).put("book_id", bookId).put("created", now()).put("status", 1));
			return id;
		});
	}

	/** Whether a user waits in a book's queue. */
	public static boolean isWaiting(final int userId, final int bookId) {
		return locked(() -> waiting(server, userId, bookId) != null);
	}

	/** Whether an ended borrow still shows in its user's history. */
	public static boolean inHistory(final int itemId) {
		return locked(() -> {
			JSONObject item = server.find("items", "id", itemId);
			return item != null && !isActive(item) && !item.optBoolean("deleted");
		});
	}

	/** The password the app is given for a book's archive (the zip and PDF keys are digests of it). */
	public static String filePassword(final int bookId) {
		return locked(() -> {
			JSONObject book = server.find("books", "id", bookId);
			return book == null ? null : fileOf(server, book).getString("pass");
		});
	}

	/** The reading progress (percent) that books/reading_progress last stored for a user and book, or -1. */
	public static int readingPercent(final int userId, final int bookId) {
		return locked(() -> {
			for (JSONObject row : rows(server, "reading_progress")) {
				if (row.optInt("user_id") == userId && row.optInt("book_id") == bookId) return row.optInt("percent");
			}
			return -1;
		});
	}

	// ---- registration

	/** Registers a route that first settles expired loans; with needsUser, calls without a valid access token get 401. */
	static void on(final StubServer s, String path, final boolean needsUser, final Op op) {
		s.on(path, call -> {
			synchronized (s.data) {
				expire(s);
				JSONObject user = s.user(call);
				if (needsUser && user == null) return refusal(401, null, "Invalid access token");
				return op.run(call, user);
			}
		});
	}

	static JSONObject refusal(int code, String errorCode, String message) throws JSONException {
		JSONObject reply = StubServer.fail(code, message);
		JSONObject meta = reply.getJSONObject("meta");
		if (errorCode != null) meta.put("error_code", errorCode);
		// Codes other than 400/500 and like refusals are read by the app as a list of messages.
		else if (code != 500) meta.put("error_message", new JSONArray().put(message));
		return reply;
	}

	// ---- data helpers

	static List<JSONObject> rows(StubServer s, String table) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray rows = s.table(table);
		for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
		return list;
	}

	static void remove(StubServer s, String table, JSONObject row) throws JSONException {
		JSONArray rows = s.table(table);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.get(i) == row) {
				rows.remove(i);
				return;
			}
		}
	}

	static List<Integer> ints(JSONArray array) {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) list.add(array.optInt(i));
		return list;
	}

	static int intParam(StubServer.Call call, String key, int fallback) {
		try {
			return Integer.parseInt(call.param(key).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static JSONObject book(StubServer s, String id) throws JSONException {
		return id == null ? null : s.find("books", "id", id);
	}

	/** A stored relative address (e.g. "static/cover.png") made absolute on this server. */
	static String url(StubServer s, String value) {
		return value == null || value.isEmpty() || value.startsWith("http") ? (value == null ? "" : value) : s.url() + value;
	}

	static String now() {
		return format(System.currentTimeMillis());
	}

	static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(millis);
	}

	static long time(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException | RuntimeException e) {
			return 0;
		}
	}

	/** One page of a list in the app's paging shape; page and per_page (or per_pages) from the call. */
	static JSONObject page(StubServer.Call call, List<JSONObject> all) throws JSONException {
		int perPage = Math.max(1, intParam(call, "per_page", intParam(call, "per_pages", 10)));
		int page = Math.max(1, intParam(call, "page", 1));
		int from = Math.min(all.size(), (page - 1) * perPage), to = Math.min(all.size(), from + perPage);
		return new JSONObject().put("current_page", page).put("total_result", all.size())
				.put("num_pages", (all.size() + perPage - 1) / perPage).put("offset", 0)
				.put("current_page_result", to - from).put("data", new JSONArray(all.subList(from, to)));
	}

	// ---- holding books

	static boolean isActive(JSONObject item) {
		if (!item.isNull("returned") && item.has("returned")) return false;
		String expired = item.optString("expired", "");
		return item.isNull("expired") || expired.isEmpty() || time(expired) > System.currentTimeMillis();
	}

	static JSONObject activeItem(StubServer s, JSONObject user, JSONObject book) throws JSONException {
		if (user == null) return null;
		JSONObject held = null;
		for (JSONObject item : rows(s, "items")) {
			if (item.optInt("user_id") == user.getInt("id") && item.optInt("book_id") == book.getInt("id") && isActive(item)) held = item;
		}
		return held;
	}

	static List<JSONObject> bookItems(StubServer s, String bookId) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject item : rows(s, "items")) if (String.valueOf(item.optInt("book_id")).equals(bookId)) list.add(item);
		return list;
	}

	static JSONObject membership(StubServer s, int userId, int libraryId) throws JSONException {
		JSONObject found = null;
		for (JSONObject row : rows(s, "memberships")) {
			if (row.optInt("user_id") == userId && row.optInt("library_id") == libraryId) found = row;
		}
		return found;
	}

	static int available(StubServer s, JSONObject book, int libraryId) throws JSONException {
		int copies = book.optJSONObject("library_copies") == null ? 0 : book.getJSONObject("library_copies").optInt(String.valueOf(libraryId));
		for (JSONObject item : rows(s, "items")) {
			if (item.optInt("book_id") == book.getInt("id") && item.optInt("library_id") == libraryId
					&& "borrow".equals(item.optString("type")) && isActive(item)) copies--;
		}
		return Math.max(0, copies);
	}

	static void syncCopies(StubServer s, JSONObject book) throws JSONException {
		int total = 0, free = 0;
		JSONObject copies = book.optJSONObject("library_copies");
		JSONArray libraries = new JSONArray();
		if (copies != null) {
			for (Iterator<String> keys = copies.keys(); keys.hasNext(); ) {
				String library = keys.next();
				total += copies.optInt(library);
				free += available(s, book, Integer.parseInt(library));
				libraries.put(Integer.parseInt(library));
			}
		}
		book.put("total_copy", total).put("available_copy", free).put("library_ids", libraries)
				.put("total_read", bookItems(s, String.valueOf(book.getInt("id"))).size());
	}

	static List<JSONObject> borrowed(StubServer s, int userId) throws JSONException {
		List<JSONObject> borrowed = new ArrayList<>();
		for (JSONObject item : rows(s, "items")) {
			if (item.optInt("user_id") == userId && "borrow".equals(item.optString("type")) && isActive(item)) borrowed.add(item);
		}
		return borrowed;
	}

	static JSONObject waiting(StubServer s, int userId, int bookId) throws JSONException {
		for (JSONObject queue : rows(s, "queues")) {
			if (queue.optInt("user_id") == userId && queue.optInt("book_id") == bookId && queue.optInt("status") == 1) return queue;
		}
		return null;
	}

	static JSONObject addItem(StubServer s, JSONObject user, JSONObject book, String type, int libraryId, int days) throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject item = new JSONObject().put("id", s.nextId("items")).put("user_id", user.getInt("id")).put("book_id", book.getInt("id"))
				.put("library_id", libraryId).put("type", type).put("created", format(now))
				.put("expired", days > 0 ? format(now + days * 24L * 3600 * 1000) : JSONObject.NULL)
				.put("returned", JSONObject.NULL).put("deleted", false);
		s.table("items").put(item);
		JSONObject queue = waiting(s, user.getInt("id"), book.getInt("id"));
		if (queue != null) queue.put("status", 2);
		syncCopies(s, book);
		return item;
	}

	/** Ends a holding; a borrowed copy goes to the first waiting queue member of its library. */
	static void returnItem(StubServer s, JSONObject item) throws JSONException {
		String end = item.isNull("expired") || time(item.optString("expired")) > System.currentTimeMillis() ? now() : item.optString("expired");
		item.put("returned", end);
		JSONObject book = s.find("books", "id", item.optInt("book_id"));
		if (book == null || !"borrow".equals(item.optString("type"))) return;
		syncCopies(s, book);
		int libraryId = item.optInt("library_id");
		for (JSONObject queue : rows(s, "queues")) {
			if (queue.optInt("book_id") != book.getInt("id") || queue.optInt("status") != 1) continue;
			JSONObject member = membership(s, queue.optInt("user_id"), libraryId);
			JSONObject next = s.find("users", "id", queue.optInt("user_id"));
			if (next == null || member == null || time(member.optString("expired")) <= System.currentTimeMillis()
					|| activeItem(s, next, book) != null || borrowed(s, next.getInt("id")).size() >= MAX_BORROWS
					|| available(s, book, libraryId) <= 0) continue;
			addItem(s, next, book, "borrow", libraryId, LOAN_DAYS);
			FeedRoutes.notify(s, next.getInt("id"), "Library", libraryId, "Book", book.getInt("id"),
					"\"" + book.optString("title") + "\" is now on your shelf", "", 0);
			break;
		}
	}

	static void expire(StubServer s) throws JSONException {
		for (JSONObject item : rows(s, "items")) {
			if ((item.isNull("returned") || !item.has("returned")) && !item.isNull("expired") && !item.optString("expired", "").isEmpty()
					&& time(item.optString("expired")) <= System.currentTimeMillis()) returnItem(s, item);
		}
	}

	static Object pay(StubServer s, StubServer.Call call, JSONObject user, JSONObject book, int price, String type, int days) throws JSONException {
		if (activeItem(s, user, book) != null) return StubServer.fail(400, "This book is already on your shelf");
		if (price <= 0) return StubServer.fail(400, "This book is not for sale");
		String password = call.param("password");
		if (password == null || password.isEmpty()) return refusal(400, "request_password", "Enter your password to pay " + price + " points");
		if (!password.equals(user.optString("password"))) return refusal(400, "invalid_password", "Wrong password");
		if (user.optInt("balance") < price) return StubServer.fail(400, "Your balance is not enough");
		user.put("balance", user.optInt("balance") - price);
		JSONObject item = addItem(s, user, book, type, book.optInt("library_id"), days);
		s.table("purchases").put(new JSONObject().put("id", s.nextId("purchases")).put("code", "B" + item.getInt("id") + "-" + System.currentTimeMillis())
				.put("user_id", user.getInt("id")).put("product_type", "Book").put("product_key", book.getInt("id")).put("price", price)
				.put("total", price).put("qty", 1).put("qty_days", days).put("purchase_type", type).put("payment_method", "points")
				.put("phone", user.optString("phone", "")).put("status", 1).put("order_date", now()));
		return StubServer.ok(bookItem(s, book, user, item, false));
	}

	// ---- what the app reads

	static JSONObject bookJson(StubServer s, JSONObject book) throws JSONException {
		syncCopies(s, book);
		JSONObject json = new JSONObject(book.toString());
		json.put("has_donators", !donators(s, book.getInt("id")).isEmpty());
		json.put("donatable", PaymentRoutes.donatable(book) ? 1 : 0);
		return json;
	}

	static JSONObject itemJson(StubServer s, JSONObject item) throws JSONException {
		JSONObject json = new JSONObject().put("id", item.getInt("id")).put("type", FILE_VERSION).put("date", item.optString("created"));
		JSONObject book = s.find("books", "id", item.optInt("book_id"));
		if (book != null && isActive(item)) {
			JSONObject file = fileOf(s, book);
			json.put("out", s.url() + "files/" + file.getString("name")).put("pass", file.getString("pass"));
		} else {
			json.put("out", "").put("pass", "");
		}
		// The borrowed shelf shows this number as the reading percentage.
		for (JSONObject progress : rows(s, "reading_progress")) {
			if (progress.optInt("user_id") == item.optInt("user_id") && progress.optInt("book_id") == item.optInt("book_id")) json.put("price", progress.optInt("percent"));
		}
		if (!item.isNull("expired") && !item.optString("expired", "").isEmpty()) {
			long left = time(item.optString("expired")) - System.currentTimeMillis();
			json.put("expired_date", item.optString("expired"));
			json.put("expired_in", left <= 0 ? "expired" : left >= 86400000L ? (left / 86400000L) + " days"
					: left >= 3600000L ? (left / 3600000L) + " hours" : Math.max(1, left / 60000L) + " minutes");
		}
		return json;
	}

	static JSONObject statistic(StubServer s, JSONObject book, JSONObject user) throws JSONException {
		int bookId = book.getInt("id"), reading = 0, reads = 0, reviews = 0, queued = 0;
		for (JSONObject item : bookItems(s, String.valueOf(bookId))) {
			reads++;
			if (isActive(item)) reading++;
		}
		for (JSONObject review : rows(s, "reviews")) if (review.optInt("key") == bookId && review.optInt("status") != 3) reviews++;
		for (JSONObject queue : rows(s, "queues")) if (queue.optInt("book_id") == bookId && queue.optInt("status") == 1) queued++;
		boolean inQueue = user != null && waiting(s, user.getInt("id"), bookId) != null;
		return new JSONObject().put("rating", rating(s, bookId)).put("want_count", queued).put("reading_count", reading)
				.put("total_reads", reads).put("review_count", reviews).put("queue_count", queued)
				.put("in_queue", inQueue).put("is_wanted", inQueue);
	}

	static double rating(StubServer s, int bookId) throws JSONException {
		double sum = 0;
		int count = 0;
		for (JSONObject rating : rows(s, "ratings")) {
			if (rating.optInt("key") == bookId && "book".equalsIgnoreCase(rating.optString("type", "Book"))) {
				sum += rating.optInt("star_rating");
				count++;
			}
		}
		return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
	}

	static boolean follows(StubServer s, JSONObject user, String type, int key) throws JSONException {
		if (user == null) return false;
		for (JSONObject follow : rows(s, "follows")) {
			if (follow.optInt("user_id") == user.getInt("id") && type.equalsIgnoreCase(follow.optString("recipient_type"))
					&& follow.optInt("recipient_key") == key) return true;
		}
		return false;
	}

	static JSONObject userJson(StubServer s, JSONObject row, JSONObject viewer) throws JSONException {
		JSONObject json = new JSONObject().put("id", row.getInt("id"));
		for (String key : new String[]{"username", "name", "avatar", "address", "city", "about", "created", "badge_code"}) {
			if (row.has(key)) json.put(key, row.get(key));
		}
		json.put("avatar", url(s, row.optString("avatar")));
		return json.put("status", 1).put("status_follow", follows(s, viewer, "User", row.getInt("id")));
	}

	static List<JSONObject> people(StubServer s, JSONObject viewer, List<Integer> ids, boolean wrapped) throws JSONException {
		Map<Integer, JSONObject> users = new LinkedHashMap<>();
		for (int id : ids) {
			JSONObject row = s.find("users", "id", id);
			if (row != null && !users.containsKey(id)) users.put(id, wrapped ? new JSONObject().put("User", userJson(s, row, viewer)) : userJson(s, row, viewer));
		}
		return new ArrayList<>(users.values());
	}

	static List<Integer> queueUsers(StubServer s, String bookId) throws JSONException {
		List<Integer> ids = new ArrayList<>();
		for (JSONObject queue : rows(s, "queues")) {
			if (String.valueOf(queue.optInt("book_id")).equals(bookId) && queue.optInt("status") == 1) ids.add(queue.optInt("user_id"));
		}
		return ids;
	}

	/** Users whose verified donations hold copies of a book, with their copy counts. */
	static Map<Integer, Integer> donators(StubServer s, int bookId) throws JSONException {
		Map<Integer, Integer> copies = new LinkedHashMap<>();
		for (JSONObject donation : rows(s, "donations")) {
			if (donation.optInt("status") != 3) continue;
			JSONArray items = donation.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (item.optInt("book_id") == bookId) {
					Integer had = copies.get(donation.optInt("user_id"));
					copies.put(donation.optInt("user_id"), (had == null ? 0 : had) + item.optInt("qty"));
				}
			}
		}
		return copies;
	}

	static JSONObject libraryJson(StubServer s, JSONObject library, JSONObject book, JSONObject user) throws JSONException {
		int id = library.getInt("id");
		JSONObject membership = user == null ? null : membership(s, user.getInt("id"), id);
		boolean member = membership != null && time(membership.optString("expired")) > System.currentTimeMillis();
		JSONObject detail = new JSONObject();
		for (String key : new String[]{"id", "name", "logo", "avatar", "address", "phone", "fax", "about", "head", "url_profile",
				"university_id", "owner", "jenis", "category_name", "description"}) {
			if (library.has(key)) detail.put(key, library.get(key));
		}
		detail.put("type", user != null && library.optInt("owner") == user.getInt("id") ? "self" : "other")
				.put("jenis", library.optBoolean("private") ? "Private" : "Public");
		detail.put("logo", url(s, library.optString("logo"))).put("avatar", url(s, library.optString("avatar", library.optString("logo"))));
		int books = 0;
		for (JSONObject row : rows(s, "books")) if (row.optJSONObject("library_copies") != null && row.getJSONObject("library_copies").has(String.valueOf(id))) books++;
		detail.put("is_member", member).put("available_copy", available(s, book, id)).put("available_book", String.valueOf(books))
				.put("status_follow", follows(s, user, "Library", id));
		return new JSONObject().put("Library", detail)
				.put("Membership", new JSONObject().put("is_member", member).put("fee", library.optInt("fee")))
				.put("Config", new JSONObject().put("point", library.optInt("point"))
						.put("regular_available", library.optBoolean("regular_available", true))
						.put("unique_id_available", library.optBoolean("unique_id_available")))
				.put("Statistic", new JSONObject().put("book_count", books));
	}

	/** A book as the app's BookItem reads it; full adds libraries, authors, publisher, category and donators (the detail screen). */
	static JSONObject bookItem(StubServer s, JSONObject book, JSONObject user, JSONObject item, boolean full) throws JSONException {
		JSONObject json = new JSONObject().put("Book", bookJson(s, book)).put("Statistic", statistic(s, book, user));
		json.put("Item", item == null ? new JSONObject().put("id", 0).put("out", "").put("pass", "") : itemJson(s, item));
		if (user != null) {
			JSONObject queue = waiting(s, user.getInt("id"), book.getInt("id"));
			if (queue != null) json.put("Queue", new JSONObject().put("id", queue.getInt("id")));
		}
		if (!full) return json;
		JSONArray libraries = new JSONArray();
		JSONObject copies = book.optJSONObject("library_copies");
		for (int id : ints(book.optJSONArray("library_ids"))) {
			JSONObject library = s.find("libraries", "id", id);
			if (library != null && copies != null && copies.has(String.valueOf(id))) libraries.put(libraryJson(s, library, book, user));
		}
		json.put("Library", libraries);
		JSONArray authors = new JSONArray();
		for (int id : ints(book.optJSONArray("author_ids"))) {
			JSONObject author = s.find("authors", "id", id);
			if (author != null) authors.put(new JSONObject().put("id", id).put("name", author.optString("name"))
					.put("avatar", url(s, author.optString("avatar"))).put("description", author.optString("description"))
					.put("status_follow", follows(s, user, "Author", id)));
		}
		json.put("Authors", authors);
		json.put("Publisher", new JSONObject().put("id", book.optInt("publisher_id")).put("name", book.optString("publisher_name")));
		JSONObject category = s.find("categories", "id", book.optInt("category_id"));
		json.put("Category", new JSONObject().put("id", book.optInt("category_id"))
				.put("name", category == null ? book.optString("category_name") : category.optString("name"))
				.put("path", category == null ? "" : category.optString("path")));
		for (JSONObject pricing : rows(s, "rent_pricings")) {
			if (pricing.optInt("book_id") == book.getInt("id")) {
				json.put("RentPricing", new JSONObject().put("id", pricing.getInt("id")).put("price", pricing.optInt("price")).put("days", pricing.optInt("days")));
				break;
			}
		}
		JSONArray donators = new JSONArray();
		for (Map.Entry<Integer, Integer> donator : donators(s, book.getInt("id")).entrySet()) {
			JSONObject row = s.find("users", "id", donator.getKey());
			if (row != null) donators.put(userJson(s, row, user).put("total_copy", donator.getValue()));
		}
		json.put("Donators", donators);
		return json;
	}

	static JSONObject vote(StubServer s, String type, long key, JSONObject user) throws JSONException {
		boolean liked = false, flagged = false;
		if (user != null) {
			for (JSONObject like : rows(s, "likes")) liked |= isMark(like, user.getInt("id"), type, key);
			for (JSONObject flag : rows(s, "flags")) flagged |= isMark(flag, user.getInt("id"), type, key);
		}
		return new JSONObject().put("state", liked ? 1 : flagged ? 2 : 0).put("report_state", flagged ? 1 : 0)
				.put("like_count", count(s, "likes", type, String.valueOf(key))).put("dislike_count", count(s, "flags", type, String.valueOf(key)));
	}

	static boolean isMark(JSONObject row, int userId, String type, long key) {
		return row.optInt("user_id") == userId && type.equalsIgnoreCase(row.optString("type")) && row.optLong("key") == key;
	}

	static JSONObject mark(StubServer s, String table, JSONObject user, StubServer.Call call) throws JSONException {
		for (JSONObject row : rows(s, table)) {
			if (isMark(row, user.getInt("id"), call.param("type"), Long.parseLong(call.param("key")))) return row;
		}
		return null;
	}

	static int count(StubServer s, String table, String type, String key) throws JSONException {
		int count = 0;
		for (JSONObject row : rows(s, table)) if (type.equalsIgnoreCase(row.optString("type")) && String.valueOf(row.optLong("key")).equals(key)) count++;
		return count;
	}

	static List<JSONObject> comments(StubServer s, String type, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject comment : rows(s, "comments")) {
			if (type != null && type.equalsIgnoreCase(comment.optString("type")) && String.valueOf(comment.optLong("key")).equals(key)) list.add(comment);
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("id") - b.optInt("id");
			}
		});
		return list;
	}

	static JSONObject commentItem(StubServer s, JSONObject comment, JSONObject viewer) throws JSONException {
		JSONObject author = s.find("users", "id", comment.optInt("user_id"));
		return new JSONObject().put("Comment", new JSONObject(comment.toString()))
				.put("User", author == null ? new JSONObject().put("id", 0).put("name", "") : userJson(s, author, viewer))
				.put("Vote", vote(s, "Comment", comment.optLong("id"), viewer));
	}

	static JSONObject reviewEntry(StubServer s, JSONObject review, JSONObject viewer) throws JSONException {
		JSONObject author = s.find("users", "id", review.optInt("user_id"));
		JSONArray comments = new JSONArray();
		for (JSONObject comment : comments(s, "Review", String.valueOf(review.getInt("id")))) comments.put(commentItem(s, comment, viewer));
		return new JSONObject().put("Review", new JSONObject(review.toString()))
				.put("User", author == null ? new JSONObject().put("id", 0).put("name", "") : userJson(s, author, viewer))
				.put("Vote", vote(s, "Review", review.getInt("id"), viewer)).put("Comments", comments);
	}

	// ---- book files

	/** The archive of a book: its name ("<bookId>_<key>.zip") and the password given to holders. */
	static JSONObject fileOf(StubServer s, JSONObject book) throws JSONException {
		JSONObject file = s.find("book_files", "book_id", book.getInt("id"));
		if (file == null) {
			String key = UUID.randomUUID().toString().replace("-", "");
			file = new JSONObject().put("id", s.nextId("book_files")).put("book_id", book.getInt("id"))
					.put("name", book.getInt("id") + "_" + key.substring(0, 12) + ".zip").put("pass", key.substring(12));
			s.table("book_files").put(file);
			if (server != null) serveFile(s, file);
		}
		return file;
	}

	static void serveFile(final StubServer s, final JSONObject file) throws JSONException {
		final int bookId = file.getInt("book_id");
		s.on("/files/" + file.getString("name"), call -> {
			JSONObject book;
			String pass;
			synchronized (s.data) {
				book = new JSONObject(s.find("books", "id", bookId).toString());
				pass = file.getString("pass");
			}
			String key = file.getString("name") + "/" + pass;
			byte[] zip = zips.get(key);
			if (zip == null) {
				zip = archive(book, pass);
				zips.put(key, zip);
			}
			return new StubServer.Raw("application/zip", zip);
		});
	}

	static String hash(String algorithm, String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	/**
	 * The zip the app downloads, its entries not encrypted: the app checks an archive's entries with
	 * java.util.zip.ZipFile before unpacking it, and on this host's Java that refuses encrypted
	 * entries (an unencrypted zip unpacks with or without the app's key).
	 * A PDF inside is itself locked with the SHA-256 digest of the password (the reader's key for
	 * versions other than 1).
	 */
	static byte[] archive(JSONObject book, String pass) throws Exception {
		String extension = book.optString("extension", "pdf").toLowerCase();
		Map<String, byte[]> entries = new LinkedHashMap<>();
		String base = String.valueOf(book.getInt("id"));
		if (extension.equals("epub")) {
			entries.putAll(epub(book));
		} else if (extension.equals("mp3")) {
			entries.put(base + ".mp3", mp3());
		} else if (extension.equals("mp4")) {
			entries.put(base + ".mp4", mp4());
		} else {
			entries.put(base + ".pdf", pdf(book, hash(FILE_VERSION == 1 ? "SHA-1" : "SHA-256", pass)));
		}
		File dir = Files.createTempDirectory("book").toFile();
		File target = new File(dir, base + ".zip");
		try {
			ZipFile zip = new ZipFile(target);
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				parameters.setSourceExternalStream(true);
				parameters.setFileNameInZip(entry.getKey());
				zip.addStream(new ByteArrayInputStream(entry.getValue()), parameters);
			}
			return Files.readAllBytes(target.toPath());
		} finally {
			target.delete();
			dir.delete();
		}
	}

	static String[] chapters(JSONObject book) {
		String title = book.optString("title");
		return new String[]{
				"Chapter 1", "This is the first chapter of " + title + ". " + book.optString("description", "").replaceAll("<[^>]*>", ""),
				"Chapter 2", "This is the second chapter of " + title + ", by " + book.optString("authors") + "."};
	}

	static byte[] pdf(JSONObject book, String userPassword) throws Exception {
		String[] chapters = chapters(book);
		try (PDDocument document = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			document.getDocumentCatalog().setDocumentOutline(outline);
			for (int page = 0; page < 4; page++) {
				PDPage pdfPage = new PDPage();
				document.addPage(pdfPage);
				String heading = page == 0 ? book.optString("title") : chapters[((page - 1) % 2) * 2] + (page == 3 ? " (continued)" : "");
				String text = page == 0 ? book.optString("authors") : chapters[((page - 1) % 2) * 2 + 1];
				try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA_BOLD, 18);
					content.newLineAtOffset(72, 700);
					content.showText(ascii(heading));
					content.setFont(PDType1Font.HELVETICA, 12);
					for (String line : wrap(ascii(text), 80)) {
						content.newLineAtOffset(0, -20);
						content.showText(line);
					}
					content.newLineAtOffset(0, -40);
					content.showText("Page " + (page + 1));
					content.endText();
				}
				if (page == 1 || page == 2) {
					PDOutlineItem entry = new PDOutlineItem();
					entry.setTitle(chapters[(page - 1) * 2]);
					entry.setDestination(pdfPage);
					outline.addLast(entry);
				}
			}
			StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(), userPassword, new AccessPermission());
			policy.setEncryptionKeyLength(128);
			document.protect(policy);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	static String ascii(String text) {
		return text.replaceAll("[^\\x20-\\x7e]", "?");
	}

	static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split("\\s+")) {
			if (line.length() + word.length() + 1 > width && line.length() > 0) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() == 0 ? "" : " ").append(word);
		}
		if (line.length() > 0) lines.add(line.toString());
		return lines;
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, byte[]> epub(JSONObject book) {
		String[] chapters = chapters(book);
		String title = xml(book.optString("title"));
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
		files.put("META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
				+ "</container>\n").getBytes(StandardCharsets.UTF_8));
		files.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
				+ "<dc:title>" + title + "</dc:title>\n<dc:creator>" + xml(book.optString("authors")) + "</dc:creator>\n"
				+ "<dc:language>id</dc:language>\n<dc:identifier id=\"bookid\">book-" + book.optInt("id") + "</dc:identifier>\n</metadata>\n"
				+ "<manifest>\n<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
				+ "<item id=\"chapter1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
				+ "<item id=\"chapter2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
				+ "<spine toc=\"ncx\"><itemref idref=\"chapter1\"/><itemref idref=\"chapter2\"/></spine>\n</package>\n").getBytes(StandardCharsets.UTF_8));
		files.put("OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
				+ "<head><meta name=\"dtb:uid\" content=\"book-" + book.optInt("id") + "\"/></head>\n<docTitle><text>" + title + "</text></docTitle>\n<navMap>\n"
				+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>" + chapters[0] + "</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint>\n"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>" + chapters[2] + "</text></navLabel><content src=\"chapter2.xhtml\"/></navPoint>\n"
				+ "</navMap>\n</ncx>\n").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 2; i++) {
			files.put("OEBPS/chapter" + (i + 1) + ".xhtml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapters[i * 2] + "</title></head>\n"
					+ "<body><h1>" + chapters[i * 2] + "</h1><p>" + xml(chapters[i * 2 + 1]) + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
		}
		return files;
	}

	/** An ID3v2 header and one silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz). */
	static byte[] mp3() {
		byte[] bytes = new byte[10 + 417];
		System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 0, bytes, 0, 10);
		System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 0, bytes, 10, 4);
		return bytes;
	}

	/** An MP4 header: an "ftyp" box and an empty "mdat" box. */
	static byte[] mp4() {
		return new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
				0, 0, 0, 8, 'm', 'd', 'a', 't'};
	}
}
