/*
 * Gathers one author page's data (author, user, badge, statistic, books and follow stats) from a
 * single JSON object. fromJson is the only builder: it checks each section's key, parses the
 * sections that are present through their own fromJson methods, and leaves the rest null. The
 * class is not Parcelable; callers read the parsed parts through getAuthor, getUser and
 * getFollowing.
 */
package mam.reader.ilibrary.model.author;

import java.util.ArrayList;

import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.following.FollowStats;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.model.user.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorProfile {
	public static String AUTHOR_KEY = "Author";
	public static String USER_KEY = "User";
	public static String BADGE_KEY = "Badge";
	public static String STATISTIC_KEY = "Statistic";
	public static String BOOK_KEY = "Book";
	public static String USER_FOLLOWING_KEY = "UserFollowing";
	public static String AUTHORS_KEY = "authors";
	
	Author author;
	User user;
	Badge badge; 
	Statistic statistic ;
	ArrayList<Book> books ;
	FollowStats following;
	
	public Author getAuthor() {
		return author;
	}

	public void setBooks(ArrayList<Book> books) {
		this.books = books;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public void setStatistic(Statistic statistic) {
		this.statistic = statistic;
	}

	public void setFollowing(FollowStats following) {
		this.following = following;
	}

	public void setBadge(Badge badge) {
		this.badge = badge;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public static AuthorProfile fromJson(JSONObject obj) {
		AuthorProfile profile = new AuthorProfile();

		try {
			
			// The lowercase "authors" key is tried first; "Author" is consulted only if that key
			// is absent or not an object, or if Author.fromJson returned null. With both keys
			// present, "authors" wins.
			if(obj.optJSONObject(AUTHORS_KEY) != null) {
				JSONObject authorObj = obj.getJSONObject(AUTHORS_KEY);
				profile.setAuthor(Author.fromJson(authorObj));
			}
			if(profile.getAuthor() == null) {
				if(obj.optJSONObject(AUTHOR_KEY) != null) {
					JSONObject authorObj = obj.getJSONObject(AUTHOR_KEY);
					profile.setAuthor(Author.fromJson(authorObj));
				}
			}
			// Each optJSONObject check guards the getJSONObject that follows it, so an absent key
			// or a value that is not an object leaves that field null instead of throwing.
			if(obj.optJSONObject(USER_KEY) != null) {
				JSONObject userObj = obj.getJSONObject(USER_KEY);
				profile.setUser(User.fromJson(userObj));
			}
			if(obj.optJSONObject(BADGE_KEY) != null) {
				JSONObject badgeObj = obj.getJSONObject(BADGE_KEY);
				profile.setBadge(Badge.fromJson(badgeObj));
			}
			if(obj.optJSONObject(STATISTIC_KEY) != null) {
				JSONObject statsObj = obj.getJSONObject(STATISTIC_KEY);
				profile.setStatistic(Statistic.fromJson(statsObj));
			}
			// Books are set only when "Book" is an array; without it, books stays null rather than
			// becoming an empty list.
			if(obj.optJSONArray(BOOK_KEY) != null) {
				JSONArray booksArray = obj.getJSONArray(BOOK_KEY);
				profile.setBooks(Book.fromJsonArray(booksArray));
			}
			if(obj.optJSONObject(USER_FOLLOWING_KEY) != null) {
				JSONObject followingObj = obj.getJSONObject(USER_FOLLOWING_KEY);
				profile.setFollowing(FollowStats.fromJson(followingObj));
			}
			
			
		} catch (JSONException e) {
			// A JSONException ends parsing at that point; the profile is still returned with the
			// sections that were set before it.
			e.printStackTrace();
		}

		return profile;
	}

	public User getUser() {
		return user;
	}

	public FollowStats getFollowing() {
		return following;
	}
	
}
