/*
 * Holds follow counts for one recipient, parsed from JSON by fromJson, which copies each of the
 * six keys into its own field through JsonUtils.
 */
package mam.reader.ilibrary.model.following;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class FollowStats {
	/**
	 * JSON key names, package-private, so only classes in this package can read them.
	 */
	static String idKey = "id";
	static String userIdKey = "user_id";
	static String recipientTypeKey = "recipient_type";
	static String recipientKeyKey = "recipient_key";
	static String totalFollowingsKey = "total_followings";
	static String totalFollowersKey = "total_followers";
			
	int id;
	/**
	 * userId and recipientKey are read as long, while id and the two totals are read as int.
	 */
	long userId;
	String recipientType;
	long recipientKey;
	int totalFollowings;
	int totalFollowers;
	
	/**
	 * Creates a new instance on each call; nothing is cached or shared between results.
	 */
	public static FollowStats fromJson(JSONObject jsonObject) {
		FollowStats followStats = new FollowStats();
		followStats.setId(JsonUtils.getInt(jsonObject, idKey));
		followStats.setUserId(JsonUtils.getLong(jsonObject, userIdKey));
		followStats.setRecipientType(JsonUtils.getString(jsonObject, recipientTypeKey));
		followStats.setRecipientKey(JsonUtils.getLong(jsonObject, recipientKeyKey));
		followStats.setTotalFollowers(JsonUtils.getInt(jsonObject, totalFollowersKey));
		followStats.setTotalFollowings(JsonUtils.getInt(jsonObject, totalFollowingsKey));
		return followStats;
	}

	public int getTotalFollowers() {
		return totalFollowers;
	}

	public void setTotalFollowings(int totalFollowings) {
		this.totalFollowings = totalFollowings;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	public void setTotalFollowers(int totalFollowers) {
		this.totalFollowers = totalFollowers;
	}

	public void setRecipientKey(long recipientKey) {
		this.recipientKey = recipientKey;
	}

	public void setId(int id) {
		this.id = id;
	}
}
