/*
 * Serves in-memory routes for the feed, notifications, messages, blocks and reports, notes, memos
 * and catalogue locations, and has helpers that other route code can use to seed or inspect this
 * data. Most handlers first resolve the signed-in viewer through s.user and answer 401 when there
 * is none. They then read JSONObject rows from s.table, sorted newest first by created and then by
 * id, and keep the rows the viewer may see. The rows are shaped by feedEntry, notificationItem or
 * inboxMessage and cut into pages by page. Writes change the table rows in place. addFeed and
 * sendMessage publish to the "feed/feed-<id>" and "messaging/<sender>-<recipient>" channels that
 * the /events routes open as streams.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The news feed, notifications, messages (with the feed's and messaging's event streams), notes,
 * memos, and the catalogue (OPAC) orders and locations.
 */
public class FeedRoutes {

	static final int PER_PAGE = 10;

	static void register(final StubServer s) {
		// ---- feed
		s.on("feeds", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			List<JSONObject> entries = new ArrayList<>();
			for (JSONObject feed : newestFirst(s.table("feeds"))) {
				if (!sees(s, viewer, feed)) continue;
				JSONObject entry = feedEntry(s, viewer, feed);
				if (entry != null) entries.add(entry);
			}
			return StubServer.ok(page(call, entries, PER_PAGE));
		});
		s.on("feeds/detail", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			JSONObject feed = s.find("feeds", "id", call.param("feed_id"));
			JSONObject entry = feed == null ? null : feedEntry(s, viewer, feed);
			return entry == null ? StubServer.fail(404, "Feed not found") : StubServer.ok(entry);
		});
		s.on("/events/feed", call -> new StubServer.Stream("feed/" + call.param("events")));

		// ---- notifications
		s.on("notifications", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject row : newestFirst(s.table("notifications"))) {
				if (row.optInt("user_id") != viewer.optInt("id")) continue;
				JSONObject item = notificationItem(s, viewer, row);
				if (item != null) items.add(item);
			}
			return StubServer.ok(page(call, items, PER_PAGE));
		});
		s.on("notifications/read", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			int marked = 0;
			for (long id : ids(call.param("notification_ids"))) {
				JSONObject row = s.find("notifications", "id", id);
				if (row != null && row.optInt("user_id") == viewer.optInt("id")) {
					row.put("is_read", true);
					marked++;
				}
			}
			return marked == 0 ? StubServer.fail(404, "No such notification") : StubServer.ok(marked);
		});

		// ---- messages
		s.on("messages", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			int me = viewer.optInt("id");
			Map<Integer, JSONObject> latest = new LinkedHashMap<>();
			for (JSONObject row : newestFirst(s.table("messages"))) {
				int other = row.optInt("sender_id") == me ? row.optInt("recipient_id") : row.optInt("sender_id");
				if ((row.optInt("sender_id") == me || row.optInt("recipient_id") == me) && !latest.containsKey(other)) latest.put(other, row);
			}
			List<JSONObject> inbox = new ArrayList<>();
			for (JSONObject row : latest.values()) inbox.add(inboxMessage(s, viewer, row));
			return StubServer.ok(page(call, inbox, PER_PAGE));
		});
		s.on("messages/read", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			int marked = 0;
			for (long id : ids(call.param("message_ids"))) {
				JSONObject read = s.find("messages", "id", id);
				if (read == null || read.optInt("recipient_id") != viewer.optInt("id")) continue;
				// reading the newest message of a conversation reads the ones before it too
				for (JSONObject row : rows(s.table("messages"))) {
					if (row.optInt("recipient_id") == viewer.optInt("id") && row.optInt("sender_id") == read.optInt("sender_id")
							&& row.optLong("id") <= id && !row.optBoolean("is_read")) {
						row.put("is_read", true);
						marked++;
					}
				}
			}
			return StubServer.ok(marked);
		});
		s.on("messages/conversation", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			int me = viewer.optInt("id");
			JSONObject other = s.find("users", "id", call.param("sender_id"));
			if (other == null) return StubServer.ok("User not found");
			int them = other.optInt("id");
			List<JSONObject> talk = new ArrayList<>();
			for (JSONObject row : newestFirst(s.table("messages"))) {
				boolean mine = row.optInt("sender_id") == me && row.optInt("recipient_id") == them;
				boolean theirs = row.optInt("sender_id") == them && row.optInt("recipient_id") == me;
				if (theirs) row.put("is_read", true);
				if (mine || theirs) talk.add(inboxMessage(s, viewer, row));
			}
			// page 1 holds the newest messages; each page is answered oldest first, as the screen shows it
			JSONObject page = page(call, talk, PER_PAGE);
			List<Object> shown = new ArrayList<>();
			for (int i = 0; i < page.getJSONArray("data").length(); i++) shown.add(page.getJSONArray("data").get(i));
			Collections.reverse(shown);
			return StubServer.ok(page.put("data", new JSONArray(shown)));
		});
		s.on("messages/send", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			JSONObject recipient = s.find("users", "id", call.param("recipient_id"));
			String text = call.param("message");
			if (recipient == null) return StubServer.fail(404, "Recipient not found");
			if (text == null || text.trim().isEmpty()) return StubServer.fail(400, "The message is empty");
			if (blocked(s, recipient.optInt("id"), viewer.optInt("id"))) return StubServer.fail(403, "This user does not accept your messages");
			long id = sendMessage(s, viewer.optInt("id"), recipient.optInt("id"), text);
			return StubServer.ok(inboxMessage(s, viewer, s.find("messages", "id", id)));
		});
		s.on("/events/messaging", call -> new StubServer.Stream("messaging/" + call.param("events")));

		// ---- block and report (a conversation's partner)
		s.on("users/block", call -> mark(s, call, "blocks", "block_type", true));
		s.on("users/unblock", call -> mark(s, call, "blocks", "block_type", false));
		s.on("users/report", call -> mark(s, call, "reports", "report_type", true));
		s.on("users/block_status", call -> status(s, call, "blocks"));
		s.on("users/report_status", call -> status(s, call, "reports"));

		// ---- notes
		s.on("notes", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			List<JSONObject> notes = new ArrayList<>();
			for (JSONObject row : newestFirst(s.table("notes"))) {
				if (row.optInt("user_id") == viewer.optInt("id")) notes.add(new JSONObject().put("Note", noteJson(row)));
			}
			return StubServer.ok(page(call, notes, PER_PAGE));
		});
		s.on("notes/add", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			String title = call.param("title");
			if (title == null || title.trim().isEmpty()) return StubServer.fail(400, "The note needs a title");
			String created = now();
			JSONObject row = new JSONObject().put("id", s.nextId("notes")).put("user_id", viewer.optInt("id")).put("title", title)
					.put("note", call.param("note") == null ? "" : call.param("note")).put("created", created).put("modified", created);
			s.table("notes").put(row);
			return confirm(StubServer.ok("Note saved"), "Note saved");
		});
		s.on("notes/edit", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			JSONObject row = own(s, "notes", call.param("note_id"), viewer);
			if (row == null) return StubServer.fail(404, "Note not found");
			String title = call.param("title");
			if (title == null || title.trim().isEmpty()) return StubServer.fail(400, "The note needs a title");
			row.put("title", title).put("note", call.param("note") == null ? "" : call.param("note")).put("modified", now());
			return confirm(StubServer.ok(new JSONObject().put("Note", noteJson(row))), "Note updated");
		});
		s.on("notes/delete", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			JSONObject row = own(s, "notes", call.param("note_id"), viewer);
			if (row == null) return StubServer.fail(404, "Note not found");
			remove(s.table("notes"), row);
			return confirm(StubServer.ok(row.optLong("id")), "Note deleted");
		});

		// ---- memos (a reader's notes on one book)
		s.on("memos", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			List<JSONObject> memos = new ArrayList<>();
			for (JSONObject row : newestFirst(s.table("memos"))) {
				if (row.optInt("user_id") == viewer.optInt("id") && String.valueOf(row.opt("book_id")).equals(call.param("book_id"))) {
					memos.add(new JSONObject().put("Memo", row));
				}
			}
			return StubServer.ok(page(call, memos, Math.max(memos.size(), 1)));
		});
		s.on("memos/add", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			String title = call.param("title");
			if (call.param("book_id") == null || title == null || title.trim().isEmpty()) return StubServer.fail(400, "A memo needs a book and a title");
			JSONObject row = new JSONObject().put("id", s.nextId("memos")).put("user_id", viewer.optInt("id"))
					.put("book_id", Long.parseLong(call.param("book_id"))).put("title", title)
					.put("description", call.param("description") == null ? "" : call.param("description"))
					.put("chapter", call.param("chapter")).put("dom", call.param("dom")).put("created", now());
			s.table("memos").put(row);
			return StubServer.ok(new JSONObject().put("Memo", row));
		});
		s.on("memos/delete", call -> {
			JSONObject viewer = s.user(call);
			if (viewer == null) return unauthorized();
			JSONObject row = own(s, "memos", call.param("memo_id"), viewer);
			if (row == null) return StubServer.fail(404, "Memo not found");
			remove(s.table("memos"), row);
			return StubServer.ok(row.optLong("id"));
		});

		// ---- catalogue (OPAC): locations; the orders come through books/borrow (see opacOrder)
		s.on("locations/provinsi", call -> StubServer.ok(s.table("provinces")));
		s.on("locations/kabupaten", call -> {
			JSONArray regencies = new JSONArray();
			for (JSONObject row : rows(s.table("regencies"))) {
				String province = call.param("provinsi_id");
				if (province == null || String.valueOf(row.opt("provinsi_id")).equals(province)) {
					regencies.put(new JSONObject().put("id", row.opt("id")).put("name", row.opt("name")));
				}
			}
			return StubServer.ok(regencies);
		});
	}

	/**
	 * A booking (borrow) or copy order of a catalogue book, posted to books/borrow with a
	 * request_date: stores an opac_orders row and answers {"message": ...}.
	 */
	public static JSONObject opacOrder(StubServer s, StubServer.Call call) throws JSONException {
		JSONObject viewer = s.user(call);
		if (viewer == null) return unauthorized();
		JSONObject book = s.find("books", "id", call.param("book_id"));
		if (book == null) return StubServer.fail(404, "Book not found");
		String requested = date(call.param("request_date"));
		String taken = date(call.param("taken_date"));
		if (requested == null || taken == null) return StubServer.fail(400, "Choose the request and pick-up dates");
		if (taken.compareTo(requested) < 0) return StubServer.fail(400, "The pick-up date is before the request date");
		String type = "copy".equals(call.param("order_type")) ? "copy" : "borrow";
		JSONObject row = new JSONObject().put("id", s.nextId("opac_orders")).put("user_id", viewer.optInt("id"))
				.put("book_id", book.opt("id")).put("library_id", intParam(call, "library_id", 0)).put("order_type", type)
				.put("request_date", requested).put("taken_date", taken).put("taken_time", call.param("taken_time")).put("created", now());
		String message;
		if (type.equals("copy")) {
			List<Long> pages = ids(call.param("pages"));
			if (pages.isEmpty()) return StubServer.fail(400, "Choose the pages to copy");
			int price = 500 * pages.size();
			row.put("pages", new JSONArray(pages)).put("total_pages", pages.size()).put("total_price", price);
			message = "Pesanan cetak " + pages.size() + " halaman dari \"" + book.optString("title") + "\" (" + price
					+ " Rupiah) diterima. Silakan ambil pada " + taken + ".";
		} else {
			message = "Pemesanan pinjam \"" + book.optString("title") + "\" diterima. Silakan ambil bukunya pada " + taken + ".";
		}
		s.table("opac_orders").put(row.put("message", message));
		return StubServer.ok(new JSONObject().put("message", message).put("order_id", row.opt("id")));
	}

	/**
	 * Stores a feed entry and pushes it on the feed event stream of every user who sees it; answers its id.
	 * senderType User/Library/Author/Store; objectType Book/Review/Library/User/Author/Badge.
	 */
	public static long addFeed(StubServer s, String senderType, long senderKey, String actionType, String objectType,
			long objectKey, String message) throws JSONException {
		return addFeed(s, new JSONObject().put("sender_type", senderType).put("sender_key", senderKey).put("action_type", actionType)
				.put("object_type", objectType).put("object_key", objectKey).put("message", message == null ? "" : message)).optLong("id");
	}

	/** A user's status post (text and/or one picture; either may be null), stored and pushed like addFeed. */
	public static long addStatus(StubServer s, int userId, String text, String pictureUrl) throws JSONException {
		JSONObject row = new JSONObject().put("sender_type", "User").put("sender_key", userId).put("action_type", "STATUS")
				.put("object_type", "Status").put("object_key", 0).put("message", "");
		if (text != null) row.put("status", new JSONObject().put("text", text));
		if (pictureUrl != null) row.put("pictures", new JSONArray().put(pictureUrl));
		return addFeed(s, row).optLong("id");
	}

	/** The same for a whole feeds row (from route code), e.g. with "recipient_ids": [user ids] for a RECOMMEND. */
	public static JSONObject addFeed(StubServer s, JSONObject row) throws JSONException {
		row.put("id", s.nextId("feeds"));
		if (!row.has("created")) row.put("created", now());
		s.table("feeds").put(row);
		for (JSONObject user : rows(s.table("users"))) {
			if (!sees(s, user, row)) continue;
			JSONObject entry = feedEntry(s, user, row);
			if (entry != null) s.publish("feed/feed-" + user.optInt("id"), "feed", entry.toString());
		}
		return row;
	}

	/** Stores a notification for a user (actionType "" or e.g. "RECOMMEND"; feedId 0 for none); answers its id. */
	public static long notify(StubServer s, int userId, String senderType, long senderKey, String objectType, long objectKey,
			String message, String actionType, int feedId) throws JSONException {
		JSONObject row = new JSONObject().put("id", s.nextId("notifications")).put("user_id", userId).put("sender_type", senderType)
				.put("sender_key", senderKey).put("object_type", objectType).put("object_key", objectKey).put("message", message)
				.put("created", now()).put("is_read", false).put("action_type", actionType == null ? "" : actionType).put("feed_id", feedId);
		JSONObject feed = feedId == 0 ? null : s.find("feeds", "id", feedId);
		if (feed != null && feed.has("recipient_ids")) row.put("recipient_ids", feed.get("recipient_ids"));
		s.table("notifications").put(row);
		return row.optLong("id");
	}

	/** Stores a message, notifies its recipient and pushes its text on the pair's messaging stream; answers its id. */
	public static long sendMessage(StubServer s, int senderId, int recipientId, String text) throws JSONException {
		JSONObject sender = s.find("users", "id", senderId);
		JSONObject row = new JSONObject().put("id", s.nextId("messages")).put("sender_id", senderId).put("recipient_id", recipientId)
				.put("message", text).put("created", now()).put("is_read", false);
		s.table("messages").put(row);
		notify(s, recipientId, "User", senderId, "Message", row.optLong("id"),
				(sender == null ? "Someone" : sender.optString("name")) + " sent you a message", "", 0);
		s.publish("messaging/" + senderId + "-" + recipientId, "message", text);
		return row.optLong("id");
	}

	/** How many feed streams of a user are open (the app subscribes when its feed opens). */
	public static int feedListeners(StubServer s, int userId) {
		return s.listeners("feed/feed-" + userId);
	}

	/** How many streams listen for messages from senderId to recipientId (the recipient's open conversation). */
	public static int messagingListeners(StubServer s, int senderId, int recipientId) {
		return s.listeners("messaging/" + senderId + "-" + recipientId);
	}

	/** The answer message of a user's latest catalogue order, or null. */
	public static String lastOpacOrder(StubServer s, int userId) throws JSONException {
		String message = null;
		for (JSONObject row : rows(s.table("opac_orders"))) if (row.optInt("user_id") == userId) message = row.optString("message");
		return message;
	}

	/** Whether a user follows a User, Library or Author (the feed rows' follow button). */
	public static boolean isFollowing(StubServer s, int userId, String type, int key) throws JSONException {
		return LibraryRoutes.follows(s, userId, type, key);
	}

	/** A feed entry's Statistics as a viewer gets them: {"has_like", "total_likes", "total_comments"} (JSON text). */
	public static String feedStatistics(StubServer s, int viewerId, long feedId) throws JSONException {
		JSONObject feed = s.find("feeds", "id", feedId);
		JSONObject entry = feed == null ? null : feedEntry(s, s.find("users", "id", viewerId), feed);
		return entry == null ? null : entry.getJSONObject("Statistics").toString();
	}

	/** The text of the latest message from senderId to recipientId, or null. */
	public static String lastMessage(StubServer s, int senderId, int recipientId) throws JSONException {
		String text = null;
		for (JSONObject row : rows(s.table("messages"))) {
			if (row.optInt("sender_id") == senderId && row.optInt("recipient_id") == recipientId) text = row.optString("message");
		}
		return text;
	}

	/** A user blocks another (as users/block does for the signed-in user). */
	public static void block(StubServer s, int userId, int recipientId) throws JSONException {
		s.table("blocks").put(new JSONObject().put("id", s.nextId("blocks")).put("user_id", userId).put("recipient_type", "User")
				.put("recipient_key", recipientId).put("block_type", "Message").put("created", now()));
	}

	/** Whether a user has read a notification. */
	public static boolean isNotificationRead(StubServer s, long id) throws JSONException {
		JSONObject row = s.find("notifications", "id", id);
		return row != null && row.optBoolean("is_read");
	}

	// ---- feed entries

	/** A user sees his own posts, those of the users, libraries and authors he follows, posts sent to him and the store's. */
	static boolean sees(StubServer s, JSONObject viewer, JSONObject feed) throws JSONException {
		int me = viewer.optInt("id");
		String type = feed.optString("sender_type");
		long key = feed.optLong("sender_key");
		if (type.equals("User") && blocked(s, me, (int) key)) return false;
		if (type.equals("User") && key == me || type.equals("Store")) return true;
		JSONArray to = feed.optJSONArray("recipient_ids");
		for (int i = 0; to != null && i < to.length(); i++) if (to.optInt(i) == me) return true;
		return follows(s, viewer, type, key);
	}

	/** {Feed, Sender, Object, Statistics} as FeedEntry.fromJson reads it, or null when the sender or object is gone. */
	static JSONObject feedEntry(StubServer s, JSONObject viewer, JSONObject feed) throws JSONException {
		String senderType = feed.optString("sender_type");
		long senderKey = feed.optLong("sender_key");
		JSONObject sender = senderType.equals("Store") ? (feed.has("store") ? new JSONObject().put("Store", feed.get("store")) : null)
				: party(s, viewer, senderType, senderKey);
		JSONObject object = feedObject(s, viewer, feed);
		if (sender == null || object == null) return null;
		JSONObject head = new JSONObject();
		for (String key : new String[] {"id", "action_type", "sender_type", "sender_key", "object_type", "object_key", "message", "created"}) {
			head.put(key, feed.opt(key));
		}
		head.put("creator_code", senderType + "-" + senderKey).put("modified", feed.optString("created")).put("elapsed_time", feed.optString("created"));
		int likes = 0;
		boolean liked = false;
		for (JSONObject like : rows(s.table("likes"))) {
			if (like.optString("type").equalsIgnoreCase("Feed") && like.optLong("key") == feed.optLong("id") && !like.optBoolean("reported")) {
				likes++;
				liked |= like.optInt("user_id") == viewer.optInt("id");
			}
		}
		int comments = 0;
		for (JSONObject comment : rows(s.table("comments"))) {
			String type = comment.optString("type");
			if ((type.equalsIgnoreCase("Feed") || type.equalsIgnoreCase("FeedEntry")) && comment.optLong("key") == feed.optLong("id")) comments++;
		}
		JSONObject statistics = new JSONObject().put("has_like", liked ? 1 : 0).put("total_likes", likes).put("total_comments", comments);
		return new JSONObject().put("Feed", head).put("Sender", sender).put("Object", object).put("Statistics", statistics);
	}

	static JSONObject feedObject(StubServer s, JSONObject viewer, JSONObject feed) throws JSONException {
		String type = feed.optString("object_type");
		long key = feed.optLong("object_key");
		switch (type) {
			case "Book":
				return bookItem(s, viewer, key);
			case "Review": {
				JSONObject review = s.find("reviews", "id", key);
				JSONObject item = review == null ? null : bookItem(s, viewer, review.optLong("key", review.optLong("book_id")));
				return item == null ? null : item.put("Review", reviewJson(review));
			}
			case "Badge": {
				JSONObject badge = s.find("badges", "id", key);
				JSONObject owner = feed.optString("sender_type").equals("User") ? s.find("users", "id", feed.optLong("sender_key")) : null;
				return badge == null || owner == null ? null : new JSONObject().put("Badge", LibraryRoutes.badgeJson(s, badge, owner));
			}
			case "Status": {
				JSONObject status = feed.optJSONObject("status");
				JSONObject item = new JSONObject();
				if (status != null) item.put("Status", new JSONObject().put("id", feed.opt("id")).put("text", status.optString("text")));
				JSONArray pictures = new JSONArray();
				JSONArray urls = feed.optJSONArray("pictures");
				for (int i = 0; urls != null && i < urls.length(); i++) pictures.put(new JSONObject().put("url", absolute(s, urls.getString(i))));
				return item.put("Pictures", pictures);
			}
			default:
				return party(s, viewer, type, key);
		}
	}

	// ---- notifications

	/** {Notification, Sender, Object, ActionType, Recipients} as NotificationItem.fromJson reads it, or null when its sender is gone. */
	static JSONObject notificationItem(StubServer s, JSONObject viewer, JSONObject row) throws JSONException {
		JSONObject sender = party(s, viewer, row.optString("sender_type"), row.optLong("sender_key"));
		if (sender == null) return null;
		JSONObject info = new JSONObject();
		for (String key : new String[] {"id", "object_type", "sender_type", "message", "created", "is_read"}) info.put(key, row.opt(key));
		JSONObject item = new JSONObject().put("Notification", info).put("Sender", sender);
		long key = row.optLong("object_key");
		JSONObject object = null;
		switch (row.optString("object_type")) {
			case "Book":
				object = bookItem(s, viewer, key);
				break;
			case "Message": {
				JSONObject message = s.find("messages", "id", key);
				object = message == null ? null : inboxMessage(s, viewer, message);
				break;
			}
			case "Review": {
				JSONObject review = s.find("reviews", "id", key);
				object = review == null ? null : new JSONObject().put("Review", reviewJson(review)).put("User", publicUser(s, viewer, s.find("users", "id", review.opt("user_id"))));
				break;
			}
			case "Comment": {
				JSONObject comment = s.find("comments", "id", key);
				object = comment == null ? null : new JSONObject().put("Comment", commentJson(comment)).put("User", publicUser(s, viewer, s.find("users", "id", comment.opt("user_id"))));
				break;
			}
			default:
				object = party(s, viewer, row.optString("object_type"), key);
		}
		if (object != null) item.put("Object", object);
		item.put("ActionType", new JSONObject().put("type", row.optString("action_type")).put("message", row.optString("message")).put("feed_id", row.optInt("feed_id")));
		JSONArray recipients = new JSONArray();
		JSONArray ids = row.optJSONArray("recipient_ids");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject user = publicUser(s, viewer, s.find("users", "id", ids.opt(i)));
			if (user != null) recipients.put(user);
		}
		return item.put("Recipients", recipients);
	}

	// ---- messages, blocks and reports

	/** {Message, Sender, Recipient} as InboxMessage.fromJson reads it; a message the viewer sent counts as read for him. */
	static JSONObject inboxMessage(StubServer s, JSONObject viewer, JSONObject row) throws JSONException {
		JSONObject content = new JSONObject();
		for (String key : new String[] {"id", "message", "sender_id", "recipient_id", "created"}) content.put(key, row.opt(key));
		content.put("is_read", row.optBoolean("is_read") || row.optInt("sender_id") == viewer.optInt("id"));
		return new JSONObject().put("Message", content)
				.put("Sender", publicUser(s, viewer, s.find("users", "id", row.opt("sender_id"))))
				.put("Recipient", publicUser(s, viewer, s.find("users", "id", row.opt("recipient_id"))));
	}

	/** Whether user `who` has blocked user `whom`. */
	static boolean blocked(StubServer s, int who, int whom) throws JSONException {
		for (JSONObject row : rows(s.table("blocks"))) {
			if (row.optInt("user_id") == who && row.optString("recipient_type").equals("User") && row.optInt("recipient_key") == whom) return true;
		}
		return false;
	}

	/** Adds (on) or removes a block or report of the viewer against a recipient. */
	static JSONObject mark(StubServer s, StubServer.Call call, String table, String typeKey, boolean on) throws JSONException {
		JSONObject viewer = s.user(call);
		if (viewer == null) return unauthorized();
		String type = call.param("recipient_type") == null ? "User" : call.param("recipient_type");
		String key = call.param("recipient_key");
		if (key == null || !key.matches("\\d+")) return StubServer.fail(400, "No recipient");
		if (type.equals("User") && s.find("users", "id", key) == null) return StubServer.fail(404, type + " not found");
		if (type.equals("User") && String.valueOf(viewer.optInt("id")).equals(key)) return StubServer.fail(400, "That is you");
		JSONObject existing = markOf(s, table, viewer, type, key);
		if (on && existing == null || table.equals("reports") && on) {
			s.table(table).put(new JSONObject().put("id", s.nextId(table)).put("user_id", viewer.optInt("id")).put("recipient_type", type)
					.put("recipient_key", Long.parseLong(key)).put(typeKey, call.param(typeKey)).put("created", now()));
		}
		while (!on && (existing = markOf(s, table, viewer, type, key)) != null) remove(s.table(table), existing);
		return StubServer.ok(String.valueOf(on));
	}

	static JSONObject status(StubServer s, StubServer.Call call, String table) throws JSONException {
		JSONObject viewer = s.user(call);
		if (viewer == null) return unauthorized();
		String type = call.param("recipient_type") == null ? "User" : call.param("recipient_type");
		return StubServer.ok(String.valueOf(markOf(s, table, viewer, type, call.param("recipient_key")) != null));
	}

	static JSONObject markOf(StubServer s, String table, JSONObject viewer, String type, String key) throws JSONException {
		for (JSONObject row : rows(s.table(table))) {
			if (row.optInt("user_id") == viewer.optInt("id") && row.optString("recipient_type").equals(type)
					&& String.valueOf(row.opt("recipient_key")).equals(key)) return row;
		}
		return null;
	}

	// ---- the shapes of the app's models

	/** A user, library or author as the app's UserResponse, ELibrary or AuthorProfile reads it (shapes of LibraryRoutes); null if there is none. */
	static JSONObject party(StubServer s, JSONObject viewer, String type, long key) throws JSONException {
		switch (type) {
			case "User": {
				JSONObject user = s.find("users", "id", key);
				return user == null ? null : LibraryRoutes.userResponse(s, user, viewer);
			}
			case "Library": {
				JSONObject library = s.find("libraries", "id", key);
				return library == null ? null : LibraryRoutes.libraryEntry(s, library, viewer);
			}
			case "Author": {
				JSONObject author = s.find("authors", "id", key);
				if (author == null) return null;
				JSONObject json = LibraryRoutes.authorJson(s, author, viewer);
				return new JSONObject().put("Author", json).put("User", new JSONObject().put("name", json.optString("name")).put("avatar", json.optString("avatar")));
			}
			default:
				return null;
		}
	}

	static JSONObject publicUser(StubServer s, JSONObject viewer, JSONObject user) throws JSONException {
		return user == null ? null : LibraryRoutes.userJson(s, user, viewer);
	}

	/** A book as BookItem.fromJson reads it, with its Authors (the feed rows show them); null if there is none. */
	static JSONObject bookItem(StubServer s, JSONObject viewer, long id) throws JSONException {
		JSONObject book = s.find("books", "id", id);
		if (book == null) return null;
		JSONObject item = LibraryRoutes.bookItem(s, book, viewer);
		if (!item.has("Authors")) {
			JSONArray authors = new JSONArray();
			JSONArray ids = book.optJSONArray("author_ids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject author = s.find("authors", "id", ids.opt(i));
				if (author != null) authors.put(LibraryRoutes.authorJson(s, author, viewer));
			}
			item.put("Authors", authors);
		}
		return item;
	}

	static JSONObject reviewJson(JSONObject review) throws JSONException {
		return new JSONObject().put("id", review.opt("id")).put("key", review.optLong("key", review.optLong("book_id"))).put("type", review.optString("type", "Book"))
				.put("content", review.optString("content")).put("created", review.optString("created"))
				.put("status", review.optInt("status", 1)).put("user_id", review.opt("user_id"));
	}

	static JSONObject commentJson(JSONObject comment) throws JSONException {
		return new JSONObject().put("id", comment.opt("id")).put("comment", comment.optString("content", comment.optString("comment")))
				.put("created", comment.optString("created")).put("type", comment.optString("type")).put("key", comment.opt("key"))
				.put("status", comment.optInt("status", 1)).put("user_id", comment.opt("user_id"));
	}

	static JSONObject noteJson(JSONObject row) throws JSONException {
		return new JSONObject().put("id", row.opt("id")).put("title", row.optString("title")).put("note", row.optString("note"))
				.put("created", row.optString("created")).put("modified", row.optString("modified"));
	}

	static boolean follows(StubServer s, JSONObject viewer, String type, long key) throws JSONException {
		return viewer != null && LibraryRoutes.follows(s, viewer.optInt("id"), type, (int) key);
	}

	// ---- helpers

	static JSONObject unauthorized() throws JSONException {
		return StubServer.fail(401, "Invalid access token");
	}

	static JSONObject confirm(JSONObject reply, String message) throws JSONException {
		reply.getJSONObject("meta").put("confirm", message);
		return reply;
	}

	/** One page of rows in the app's paging shape (page and per_page from the call; trailing text after the digits is ignored). */
	static JSONObject page(StubServer.Call call, List<JSONObject> rows, int defaultPerPage) throws JSONException {
		int perPage = Math.max(1, intParam(call, "per_page", defaultPerPage));
		int page = Math.max(1, intParam(call, "page", 1));
		int from = Math.min(rows.size(), (page - 1) * perPage);
		int to = Math.min(rows.size(), from + perPage);
		return new JSONObject().put("data", new JSONArray(rows.subList(from, to))).put("current_page", page)
				.put("total_result", rows.size()).put("num_pages", Math.max(1, (rows.size() + perPage - 1) / perPage))
				.put("offset", from).put("limit", perPage).put("current_page_result", to - from);
	}

	/** The leading digits of a parameter (the app appends its language text right after page=N). */
	static int intParam(StubServer.Call call, String key, int fallback) {
		String value = call.param(key);
		String digits = value == null ? "" : value.trim().replaceFirst("^(\\d*).*$", "$1");
		return digits.isEmpty() ? fallback : Integer.parseInt(digits);
	}

	/** Ids from "[1, 2]" (Arrays.toString of the app), "1,2" or a single id. */
	static List<Long> ids(String text) {
		List<Long> ids = new ArrayList<>();
		if (text == null) return ids;
		for (String part : text.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
			if (part.matches("\\d+")) ids.add(Long.parseLong(part));
		}
		return ids;
	}

	/** "2026-3-9" (the app does not pad) as "2026-03-09", or null. */
	static String date(String text) {
		if (text == null || !text.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) return null;
		String[] parts = text.trim().split("-");
		return String.format("%s-%02d-%02d", parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	static String absolute(StubServer s, String url) {
		return url.startsWith("http") ? url : s.url() + url;
	}

	static JSONObject own(StubServer s, String table, String id, JSONObject viewer) throws JSONException {
		JSONObject row = id == null ? null : s.find(table, "id", id);
		return row != null && row.optInt("user_id") == viewer.optInt("id") ? row : null;
	}

	static List<JSONObject> rows(JSONArray table) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < table.length(); i++) rows.add(table.getJSONObject(i));
		return rows;
	}

	static List<JSONObject> newestFirst(JSONArray table) throws JSONException {
		List<JSONObject> rows = rows(table);
		rows.sort((a, b) -> {
			int byDate = b.optString("created").compareTo(a.optString("created"));
			return byDate != 0 ? byDate : Long.compare(b.optLong("id"), a.optLong("id"));
		});
		return rows;
	}

	static void remove(JSONArray table, JSONObject row) {
		for (int i = 0; i < table.length(); i++) {
			if (table.opt(i) == row) {
				table.remove(i);
				return;
			}
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
