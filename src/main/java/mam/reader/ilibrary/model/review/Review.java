/*
 * Copies one review's JSON fields into a Review through JsonUtils, so no field throws: missing or
 * null strings become "", numbers become 0, and numeric strings are converted. The book id is read
 * from the key "key" and the target type from "type".
 */
package mam.reader.ilibrary.model.review;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * A review of a book by one user.
 */
public class Review {

	public static String idKey = "id";
	public static String bookIdKey = "key";
	public static String targetTypeKey = "type";
	public static String contentKey = "content";
	public static String createdKey = "created";
	public static String statusKey = "status";
	public static String userIdKey = "user_id";

	/**
	 * The review and book ids are long while status and userId are int, matching the JsonUtils
	 * getter each one is read with.
	 */
	private long id;
	private long bookId;
	private String targetType;
	private String content;
	private String created;
	private int status;
	private int userId;

	public static Review fromJson(JSONObject jsonObject) {
		Review review = new Review();
		// Each setter is applied in turn on a fresh object and none checks its value, so an entry
		// without "status" or "user_id" ends up with 0 there.
		review.setId(JsonUtils.getLong(jsonObject, idKey));
		review.setBookId(JsonUtils.getLong(jsonObject, bookIdKey));
		review.setTargetType(JsonUtils.getString(jsonObject, targetTypeKey));
		review.setContent(JsonUtils.getString(jsonObject, contentKey));
		review.setCreated(JsonUtils.getString(jsonObject, createdKey));
		review.setStatus(JsonUtils.getInt(jsonObject, statusKey));
		review.setUserId(JsonUtils.getInt(jsonObject, userIdKey));
		return review;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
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
