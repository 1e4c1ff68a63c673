package mam.reader.ilibrary.model.notification;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * What a notification asks the app to do: its action type (for example RECOMMEND), the message
 * that came with it, and the feed it points to (0 for none).
 */
public class ActionType {

	public static String RECOMMEND = "RECOMMEND";

	public static String typeKey = "type";
	public static String messageKey = "message";
	public static String feedIdKey = "feed_id";

	private String type = "";
	private String message;
	private int feedId;

	public static ActionType fromJson(JSONObject jsonObject) {
		ActionType actionType = new ActionType();
		if (jsonObject.has(typeKey)) {
			actionType.type = JsonUtils.getString(jsonObject, typeKey);
		}
		actionType.message = JsonUtils.getString(jsonObject, messageKey);
		actionType.feedId = JsonUtils.getInt(jsonObject, feedIdKey);
		return actionType;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public int getFeedId() {
		return feedId;
	}
}
