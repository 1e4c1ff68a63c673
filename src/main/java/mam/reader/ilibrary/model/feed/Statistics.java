/*
 * Holds three int counters for a feed item, read from a flat JSON object through the setters.
 * hasLike is kept as an int, not a boolean, just as the JSON gives it.
 */
package mam.reader.ilibrary.model.feed;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * Likes and comments of one feed item. hasLike is 1 when the user likes it, 0 otherwise.
 */
public class Statistics {

	public static String hasLikeKey = "has_like";
	public static String totalLikesKey = "total_likes";
	public static String totalCommentsKey = "total_comments";

	private int hasLike;
	private int totalLikes;
	private int totalComments;

	public static Statistics fromJson(JSONObject jsonObject) {
		Statistics statistics = new Statistics();
		// Each counter is a plain int with a setter, so the likes and comments can be changed
		// after parsing without reading the JSON again.
		statistics.setHasLike(JsonUtils.getInt(jsonObject, hasLikeKey));
		statistics.setTotalLikes(JsonUtils.getInt(jsonObject, totalLikesKey));
		statistics.setTotalComments(JsonUtils.getInt(jsonObject, totalCommentsKey));
		return statistics;
	}

	public int getHasLike() {
		return hasLike;
	}

	public void setHasLike(int hasLike) {
		this.hasLike = hasLike;
	}

	public int getTotalLikes() {
		return totalLikes;
	}

	public void setTotalLikes(int totalLikes) {
		this.totalLikes = totalLikes;
	}

	public int getTotalComments() {
		return totalComments;
	}

	public void setTotalComments(int totalComments) {
		this.totalComments = totalComments;
	}
}
