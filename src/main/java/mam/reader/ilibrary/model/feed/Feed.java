/*
 * Describes one activity-feed record: who acted (sender type and numeric key), what kind of action
 * it was, and what it acted on (object type and key). It also carries a message and
 * server-supplied timestamps as strings. fromJson copies each JSON key into its field, and
 * FeedEntry reads senderType and objectType from the result to decide how to parse the sender and
 * object payloads around it. writeToParcel and the CREATOR carry the same eleven fields in the
 * same sequence.
 */
package mam.reader.ilibrary.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Feed implements Parcelable {
	/**
	 * Possible object_type values. FeedEntry compares objectType against several of these with
	 * equalsIgnoreCase, so the server's casing does not matter for those.
	 */
	public static String statusObjectType = "Status";
	public static String donationObjectType = "Donation";
	public static String smaatoObjectType = "Smaato";
	
	/**
	 * JSON key names read by fromJson, one per field.
	 */
	public static String idKey = "id";
	public static String actionTypeKey = "action_type";
	public static String senderTypeKey = "sender_type";
	public static String senderKeyKey = "sender_key";
	public static String objectTypeKey = "object_type";
	public static String objectKeyKey = "object_key";
	public static String messageKey = "message";
	public static String creatorCodeKey = "creator_code";
	public static String createdKey = "created";
	public static String modifiedKey = "modified";
	public static String elapsedTimeKey = "elapsed_time";
	/**
	 * Possible action_type values. Nothing in this class interprets them; callers compare
	 * getActionType against them.
	 */
	public static String addAction = "ADD";
	public static String joinAction = "JOIN";
	public static String releaseAction = "RELEASE";
	public static String addCollectionAction = "ADD_COLLECTION";
	public static String newBadgeAction = "NEW_BADGE";
	public static String followUserAction = "FOLLOW_USER";
	public static String followAuthorAction = "FOLLOW_AUTHOR";
	public static String followLibraryAction = "FOLLOW_LIBRARY";
	public static String broadcastAction = "BROADCAST";
	public static String reviewAction = "REVIEW";
	public static String recommendAction = "RECOMMEND";
	public static String statusAction = "STATUS";
	public static String addDonationsAction = "ADD_DONATIONS";
	public static String smaatoAction = "SMAATO";
	/**
	 * Possible sender_type values. userSenderType and userObjectType hold the same text, as do the
	 * Smaato sender and object types, so a value alone does not say whether it names a sender or
	 * an object.
	 */
	public static String userSenderType = "User";
	public static String authorSenderType = "Author";
	public static String librarySenderType = "Library";
	public static String storeSenderType = "Store";
	public static String smaatoSenderType = "Smaato";
	public static String userObjectType = "User";
	public static String bookObjectType = "Book";
	public static String libraryObjectType = "Library";
	public static String badgeObjectType = "Badge";
	public static String authorsObjectType = "Authors";
	public static String authorObjectType = "Author";
	public static String reviewObjectType = "Review";
	
	int id;
	String actionType;
	String senderType;
	/**
	 * Sender and object keys are read as long, while the feed id itself is an int.
	 */
	long senderKey;
	String objectType;
	long objectKey;
	String message;
	String creatorCode;
	String created;
	String modified;
	String elapsedTime;
	
	/**
	 * Reads every field unconditionally through JsonUtils and stores whatever it returns for each
	 * key. For review objects, FeedEntry later replaces the message set here.
	 */
	public static Feed fromJson(JSONObject jsonObject) {
		Feed feed = new Feed();
		feed.setId(JsonUtils.getInt(jsonObject, idKey));
		feed.setActionType(JsonUtils.getString(jsonObject, actionTypeKey));
		feed.setCreated(JsonUtils.getString(jsonObject, createdKey));
		feed.setCreatorCode(JsonUtils.getString(jsonObject, creatorCodeKey));
		feed.setElapsedTime(JsonUtils.getString(jsonObject, elapsedTimeKey));
		feed.setMessage(JsonUtils.getString(jsonObject, messageKey));
		feed.setModified(JsonUtils.getString(jsonObject, modifiedKey));
		feed.setObjectKey(JsonUtils.getLong(jsonObject, objectKeyKey));
		feed.setObjectType(JsonUtils.getString(jsonObject, objectTypeKey));
		feed.setSenderKey(JsonUtils.getLong(jsonObject, senderKeyKey));
		feed.setSenderType(JsonUtils.getString(jsonObject, senderTypeKey));
		return feed;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSenderKey(long senderKey) {
		this.senderKey = senderKey;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	public String getActionType() {
		return actionType;
	}

	public void setObjectKey(long objectKey) {
		this.objectKey = objectKey;
	}

	public void setSenderType(String senderType) {
		this.senderType = senderType;
	}

	public String getSenderType() {
		return senderType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public long getSenderKey() {
		return senderKey;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setCreatorCode(String creatorCode) {
		this.creatorCode = creatorCode;
	}

	public long getObjectKey() {
		return objectKey;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getMessage() {
		return message;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public String getCreatorCode() {
		return creatorCode;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public String getCreated() {
		return created;
	}

	public String getModified() {
		return modified;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		ParcelUtils.writeString(dest, actionType);
		ParcelUtils.writeString(dest, senderType);
		dest.writeLong(senderKey);
		ParcelUtils.writeString(dest, objectType);
		dest.writeLong(objectKey);
		ParcelUtils.writeString(dest, message);
		ParcelUtils.writeString(dest, creatorCode);
		ParcelUtils.writeString(dest, created);
		ParcelUtils.writeString(dest, modified);
		ParcelUtils.writeString(dest, elapsedTime);
	}
	
	/**
	 * Lets Android recreate Feed instances and typed arrays from parcels.
	 */
	public static Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {

		@Override
		public Feed createFromParcel(Parcel source) {
			Feed feed = new Feed();
			feed.setId(source.readInt());
			feed.setActionType(ParcelUtils.readString(source));
			feed.setSenderType(ParcelUtils.readString(source));
			feed.setSenderKey(source.readLong());
			feed.setObjectType(ParcelUtils.readString(source));
			feed.setObjectKey(source.readLong());
			feed.setMessage(ParcelUtils.readString(source));
			feed.setCreatorCode(ParcelUtils.readString(source));
			feed.setCreated(ParcelUtils.readString(source));
			feed.setModified(ParcelUtils.readString(source));
			feed.setElapsedTime(ParcelUtils.readString(source));
			return feed;
		}

		@Override
		public Feed[] newArray(int size) {
			return new Feed[size];
		}
	};
}
