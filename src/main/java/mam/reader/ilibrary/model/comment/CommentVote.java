/*
 * Holds the like and dislike counts and the user's vote and report state, parsed from a flat JSON
 * object. A new instance starts with state at NONE and all counts at zero.
 */
package mam.reader.ilibrary.model.comment;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * The likes and dislikes of a comment or review, and the user's own vote (one of LIKED, DISLIKED,
 * NONE) and report state on it.
 */
public class CommentVote {

	/**
	 * These are plain static ints, not final, so they can be reassigned at run time.
	 */
	public static int NONE = 0;
	public static int LIKED = 1;
	public static int DISLIKED = 2;

	public static String stateKey = "state";
	public static String reportStateKey = "report_state";
	public static String likeCountKey = "like_count";
	public static String dislikeCountKey = "dislike_count";

	private int state = NONE;
	private int reportState;
	private int likeCount;
	private int dislikeCount;

	public static CommentVote fromJson(JSONObject jsonObject) {
		CommentVote vote = new CommentVote();
		// fromJson overwrites the NONE default with whatever state the JSON gives. Its range is
		// not checked here.
		vote.setState(JsonUtils.getInt(jsonObject, stateKey));
		vote.setReportState(JsonUtils.getInt(jsonObject, reportStateKey));
		vote.setLikeCount(JsonUtils.getInt(jsonObject, likeCountKey));
		vote.setDislikeCount(JsonUtils.getInt(jsonObject, dislikeCountKey));
		return vote;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getReportState() {
		return reportState;
	}

	public void setReportState(int reportState) {
		this.reportState = reportState;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(int dislikeCount) {
		this.dislikeCount = dislikeCount;
	}
}
