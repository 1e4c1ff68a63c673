/*
 * Parses one comment from a flat JSON object into seven fields through the setters. Type and key
 * together name the commented object, and userId names the writer. These three have setters but no
 * getters here, so they can be filled but not read back through this class.
 */
package mam.reader.ilibrary.model.comment;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * One comment on an object (a review, a feed, an author, a library), named by type and key.
 */
public class Comment {

	public static String idKey = "id";
	public static String textKey = "comment";
	public static String createdKey = "created";
	public static String typeKey = "type";
	public static String keyKey = "key";
	public static String statusKey = "status";
	public static String userIdKey = "user_id";

	private long id;
	private String text;
	private String created;
	private String type;
	private long key;
	private int status;
	private int userId;

	/**
	 * The id and key go through getLong, and status and userId go through getInt, so each field
	 * gets the getter for its Java type.
	 */
	public static Comment fromJson(JSONObject jsonObject) {
		Comment comment = new Comment();
		comment.setId(JsonUtils.getLong(jsonObject, idKey));
		comment.setText(JsonUtils.getString(jsonObject, textKey));
		comment.setCreated(JsonUtils.getString(jsonObject, createdKey));
		comment.setType(JsonUtils.getString(jsonObject, typeKey));
		comment.setKey(JsonUtils.getLong(jsonObject, keyKey));
		comment.setStatus(JsonUtils.getInt(jsonObject, statusKey));
		comment.setUserId(JsonUtils.getInt(jsonObject, userIdKey));
		return comment;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
