/*
 * Reads a message body from a flat JSON object through its setters: a long id, the text, int
 * sender and recipient ids, the created string and a read flag. The flag comes from optBoolean,
 * which gives false when the key is absent. recipientId has a setter but no getter here.
 */
package mam.reader.ilibrary.model.message;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * The body of one private message: who sent it to whom, the text, when, and whether the
 * recipient has read it.
 */
public class MessageContent {

	public static String idKey = "id";
	public static String messageKey = "message";
	public static String senderIdKey = "sender_id";
	public static String recipientIdKey = "recipient_id";
	public static String createdKey = "created";
	public static String isReadKey = "is_read";

	private long id;
	private String message;
	private int senderId;
	private int recipientId;
	private String created;
	private boolean read;

	public static MessageContent fromJson(JSONObject jsonObject) {
		MessageContent content = new MessageContent();
		content.setId(JsonUtils.getLong(jsonObject, idKey));
		// The text sits under lower-case "message", while InboxMessage finds this whole object
		// under capital "Message".
		content.setMessage(JsonUtils.getString(jsonObject, messageKey));
		content.setSenderId(JsonUtils.getInt(jsonObject, senderIdKey));
		content.setRecipientId(JsonUtils.getInt(jsonObject, recipientIdKey));
		content.setCreated(JsonUtils.getString(jsonObject, createdKey));
		content.setRead(jsonObject.optBoolean(isReadKey));
		return content;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setRecipientId(int recipientId) {
		this.recipientId = recipientId;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * read can be changed after parsing without touching the other fields.
	 */
	public void setRead(boolean read) {
		this.read = read;
	}
}
