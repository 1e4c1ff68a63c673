/*
 * Parses one notification whose "Notification" row decides how the rest is read. The row's sender
 * type picks the class for "Sender", and its object type picks the class for "Object". Both are
 * stored as plain Object, so callers must cast by the same type strings. "ActionType" replaces the
 * default action when present, and "Recipients" adds one User for each array element.
 */
package mam.reader.ilibrary.model.notification;

import java.util.ArrayList;

import mam.reader.ilibrary.model.author.AuthorProfile;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.message.InboxMessage;
import mam.reader.ilibrary.model.review.BookEntry;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.user.UserResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification: its row (info), its sender (source) and its object (data), each parsed into
 * a class chosen by the row's sender type and object type, plus the action it carries and the
 * users a recommendation went to. A type not listed leaves that part null.
 */
public class NotificationItem {

	public static String notificationKey = "Notification";
	public static String senderKey = "Sender";
	public static String objectKey = "Object";
	public static String actionTypeKey = "ActionType";
	public static String recipientsKey = "Recipients";

	private NotificationInfo info;
	private Object source;
	private Object data;
	/**
	 * Both fields start non-null and fromJson only replaces the action with a parsed one, so
	 * getActionType and getRecipients never return null.
	 */
	private ActionType actionType = new ActionType();
	private ArrayList<User> recipients = new ArrayList<User>();

	public static NotificationItem fromJson(JSONObject jsonObject) {
		NotificationItem item = new NotificationItem();
		try {
			// The row is required: without it getJSONObject throws, the catch skips every later
			// step and info stays null.
			NotificationInfo info = NotificationInfo.fromJson(jsonObject.getJSONObject(notificationKey));
			// prepare turns null types into empty strings, and it must run before the
			// equalsIgnoreCase calls below. An empty type matches no branch and leaves that part
			// null.
			info.prepare();
			item.info = info;

			if (jsonObject.has(senderKey)) {
				JSONObject sender = jsonObject.getJSONObject(senderKey);
				String userType = info.getUserType();
				// Matching ignores case, so "user" and "USER" both pick UserResponse. "Library"
				// appears in both chains and gives an ELibrary as either sender or object.
				if (userType.equalsIgnoreCase("User")) {
					item.source = UserResponse.fromJson(sender);
				} else if (userType.equalsIgnoreCase("Library")) {
					item.source = ELibrary.fromJson(sender);
				} else if (userType.equalsIgnoreCase("Store")) {
					item.source = Store.fromJson(sender);
				} else if (userType.equalsIgnoreCase("Author")) {
					item.source = AuthorProfile.fromJson(sender);
				}
			}

			if (jsonObject.has(objectKey)) {
				JSONObject object = jsonObject.getJSONObject(objectKey);
				String type = info.getType();
				if (type.equalsIgnoreCase("Book")) {
					item.data = BookItem.fromJson(object);
				} else if (type.equalsIgnoreCase("Library")) {
					item.data = ELibrary.fromJson(object);
				} else if (type.equalsIgnoreCase("User")) {
					item.data = UserResponse.fromJson(object);
				} else if (type.equalsIgnoreCase("Message")) {
					item.data = InboxMessage.fromJson(object);
				} else if (type.equalsIgnoreCase("Review")) {
					item.data = BookEntry.fromJson(object);
				} else if (type.equalsIgnoreCase("Comment")) {
					item.data = CommentItem.fromJson(object);
				}
			}

			if (jsonObject.has(actionTypeKey)) {
				item.actionType = ActionType.fromJson(jsonObject.getJSONObject(actionTypeKey));
			}

			JSONArray ja = jsonObject.optJSONArray(recipientsKey);
			if (ja != null) {
				// An element that is not an object throws at getJSONObject; the users added before
				// it are kept and the rest are dropped.
				for (int i = 0; i < ja.length(); i++) {
					item.recipients.add(User.fromJson(ja.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	public NotificationInfo getInfo() {
		return info;
	}

	public Object getSource() {
		return source;
	}

	public Object getData() {
		return data;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public ArrayList<User> getRecipients() {
		return recipients;
	}
}
