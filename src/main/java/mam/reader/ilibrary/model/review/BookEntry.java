/*
 * Parses one review-list entry from a JSON object. Its "Review", "User" and "Vote" parts are
 * objects handed to the matching model's fromJson, and "Comments" is an array whose elements go
 * through CommentItem.fromJson. setComments replaces the list object itself rather than its
 * contents.
 */
package mam.reader.ilibrary.model.review;

import java.util.ArrayList;

import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.CommentVote;
import mam.reader.ilibrary.model.user.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One review in a book's review list: the review, its writer, its votes and its latest comments.
 * Expanded is the list's own state (whether all comments are shown) and is never parsed.
 */
public class BookEntry {

	public static String reviewKey = "Review";
	public static String userKey = "User";
	public static String voteKey = "Vote";
	public static String commentsKey = "Comments";

	private Review review;
	private User user;
	private CommentVote vote;
	private ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
	private boolean expanded;

	public static BookEntry fromJson(JSONObject jsonObject) {
		BookEntry entry = new BookEntry();
		// Set before parsing, so an entry without "Vote", or one whose parsing fails before that
		// step, still holds a vote object instead of null.
		entry.setVote(new CommentVote());
		try {
			// Each part is optional, and a missing key leaves review or user null. A key whose
			// value is not an object makes getJSONObject throw. jsonObject itself must not be
			// null.
			if (jsonObject.has(reviewKey)) {
				entry.setReview(Review.fromJson(jsonObject.getJSONObject(reviewKey)));
			}
			if (jsonObject.has(userKey)) {
				entry.setUser(User.fromJson(jsonObject.getJSONObject(userKey)));
			}
			if (jsonObject.has(voteKey)) {
				entry.setVote(CommentVote.fromJson(jsonObject.getJSONObject(voteKey)));
			}
			JSONArray ja = jsonObject.optJSONArray(commentsKey);
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					entry.comments.add(CommentItem.fromJson(ja.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entry;
	}

	public Review getReview() {
		return review;
	}

	public void setReview(Review review) {
		this.review = review;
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

	public ArrayList<CommentItem> getComments() {
		return comments;
	}

	public void setComments(ArrayList<CommentItem> comments) {
		this.comments = comments;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
