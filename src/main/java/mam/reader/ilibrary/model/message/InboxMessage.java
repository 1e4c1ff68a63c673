/*
 * Assembles a private message from up to three nested JSON objects: the MessageContent, the sender
 * and the recipient. Both people are parsed as User.
 */
package mam.reader.ilibrary.model.message;

import mam.reader.ilibrary.model.user.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One private message with its sender and recipient. Parts missing from the JSON stay null.
 */
public class InboxMessage {

	public static String messageKey = "Message";
	public static String senderKey = "Sender";
	public static String recipientKey = "Recipient";

	private MessageContent content;
	private User sender;
	private User recipient;

	public static InboxMessage fromJson(JSONObject jsonObject) {
		InboxMessage inboxMessage = new InboxMessage();
		try {
			// Each part is parsed only when its key is present. A value that is not an object
			// throws, and the parts after it are left null.
			if (jsonObject.has(messageKey)) {
				inboxMessage.setContent(MessageContent.fromJson(jsonObject.getJSONObject(messageKey)));
			}
			if (jsonObject.has(senderKey)) {
				inboxMessage.setSender(User.fromJson(jsonObject.getJSONObject(senderKey)));
			}
			if (jsonObject.has(recipientKey)) {
				inboxMessage.setRecipient(User.fromJson(jsonObject.getJSONObject(recipientKey)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The object is returned even after a JSONException, so callers must check each getter for
		// null.
		return inboxMessage;
	}

	public MessageContent getContent() {
		return content;
	}

	public void setContent(MessageContent content) {
		this.content = content;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}

	public User getRecipient() {
		return recipient;
	}

	public void setRecipient(User recipient) {
		this.recipient = recipient;
	}
}
