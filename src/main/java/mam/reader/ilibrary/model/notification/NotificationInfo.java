package mam.reader.ilibrary.model.notification;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * The notification row itself: who sent it (userType), what it is about (type), its text and
 * date, and whether the user has read it.
 */
public class NotificationInfo {

	public static String idKey = "id";
	public static String typeKey = "object_type";
	public static String userTypeKey = "sender_type";
	public static String messageKey = "message";
	public static String dateKey = "created";
	public static String isReadKey = "is_read";

	private long id;
	private String type;
	private String userType;
	private String message;
	private String date;
	private boolean read;

	public static NotificationInfo fromJson(JSONObject jsonObject) {
		NotificationInfo info = new NotificationInfo();
		info.id = JsonUtils.getLong(jsonObject, idKey);
		info.type = JsonUtils.getString(jsonObject, typeKey);
		info.userType = JsonUtils.getString(jsonObject, userTypeKey);
		info.message = JsonUtils.getString(jsonObject, messageKey);
		info.date = JsonUtils.getString(jsonObject, dateKey);
		info.setRead(jsonObject.optBoolean(isReadKey));
		return info;
	}

	/**
	 * Makes the row safe to show: a missing type or sender type becomes empty, so that it
	 * matches none of the known types.
	 */
	public void prepare() {
		if (type == null) {
			type = "";
		}
		if (userType == null) {
			userType = "";
		}
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getUserType() {
		return userType;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
