/*
 * Joins a Comment, its User and its CommentVote, each parsed from its own nested JSON object, and
 * hands them out through getters and setters.
 */
package mam.reader.ilibrary.model.comment;

import mam.reader.ilibrary.model.user.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment with its writer and its votes. A part missing from the JSON stays null, except the
 * vote, which starts empty.
 */
public class CommentItem {

	public static String commentKey = "Comment";
	public static String userKey = "User";
	public static String voteKey = "Vote";

	private Comment comment;
	private User user;
	private CommentVote vote;

	public static CommentItem fromJson(JSONObject jsonObject) {
		CommentItem item = new CommentItem();
		// The empty default vote is set before any parsing, so getVote is non-null when "Vote" is
		// absent or parsing stops early. A present "Vote" object replaces it.
		item.setVote(new CommentVote());
		try {
			if (jsonObject.has(commentKey)) {
				item.setComment(Comment.fromJson(jsonObject.getJSONObject(commentKey)));
			}
			if (jsonObject.has(userKey)) {
				item.setUser(User.fromJson(jsonObject.getJSONObject(userKey)));
			}
			if (jsonObject.has(voteKey)) {
				item.setVote(CommentVote.fromJson(jsonObject.getJSONObject(voteKey)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public CommentVote getVote() {
		return vote;
	}

	public void setVote(CommentVote vote) {
		this.vote = vote;
	}
}
