/*
 * Assembles one feed item from a JSON object that holds a Feed record plus its Sender, Object and
 * optional Statistics parts. fromJson first parses the Feed, then uses its sender type and object
 * type to pick which model parser handles the Sender and Object payloads. It stores those as plain
 * Objects, which callers must cast according to the feed's types. fromJson never sets title,
 * flagged or highlighted, so callers set them.
 */
package mam.reader.ilibrary.model.feed;

import mam.reader.ilibrary.model.review.Review;
import mam.reader.ilibrary.model.author.AuthorProfile;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.model.user.UserResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry {
	public static String feedKey = "Feed";
	public static String senderKey = "Sender";
	public static String objectKey = "Object";
	public static String statisticsKey = "Statistics";

	
	String title;
	Feed feed;
	/**
	 * Holds whichever parsed model matched the feed's object type, or stays null when no branch
	 * matches.
	 */
	Object object;
	Statistics statistics;
	Object sender;
	boolean flagged;
	boolean highlighted;
	
	/**
	 * One catch covers the whole method, so a JSONException skips every later step. For example, a
	 * missing Sender part for a matched sender type leaves object and statistics null. Without a
	 * Feed key, an otherwise empty entry is returned.
	 */
	public static FeedEntry fromJson(JSONObject jsonObject) {
		FeedEntry feedEntry = new FeedEntry();
		try {
			if (jsonObject.has(FeedEntry.feedKey)) {
				Feed feed = Feed.fromJson(jsonObject.getJSONObject(FeedEntry.feedKey));
				feedEntry.setFeed(feed);
				
				Object sender;
				if (feed.getSenderType().equalsIgnoreCase(Feed.userSenderType)) {
					sender = UserResponse.fromJson(jsonObject.getJSONObject(FeedEntry.senderKey));
					feedEntry.setSender(sender);
				} else if (feed.getSenderType().equalsIgnoreCase(Feed.librarySenderType)) {
					sender = ELibrary.fromJson(jsonObject.getJSONObject(FeedEntry.senderKey));
					feedEntry.setSender(sender);
				} else if (feed.getSenderType().equalsIgnoreCase(Feed.authorSenderType)) {
					sender = AuthorProfile.fromJson(jsonObject.getJSONObject(FeedEntry.senderKey));
					feedEntry.setSender(sender);
				} else if (feed.getSenderType().equalsIgnoreCase(Feed.storeSenderType)) {
					// Store senders are wrapped one level deeper, under a Store object inside
					// Sender.
					sender = Store.fromJson(jsonObject.getJSONObject(FeedEntry.senderKey).getJSONObject("Store"));
					feedEntry.setSender(sender);
				}
				
				Object object;
				if (feed.getObjectType().equalsIgnoreCase(Feed.libraryObjectType)) {
					object = ELibrary.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey));
					feedEntry.setObject(object);
				} else if (feed.getObjectType().equalsIgnoreCase(BookItem.bookKey)) {
					object = BookItem.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey));
					feedEntry.setObject(object);
				} else if (feed.getObjectType().equalsIgnoreCase(UserResponse.badgeKey)) {
					// Badge data sits one level deeper, under the badge key inside Object.
					object = Badge.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey).getJSONObject(UserResponse.badgeKey));
					feedEntry.setObject(object);
				} else if (feed.getObjectType().equalsIgnoreCase(Feed.userObjectType)) {
					object = UserResponse.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey));
					feedEntry.setObject(object);
				} else if (feed.getObjectType().equalsIgnoreCase(Feed.reviewObjectType)) {
					// a review is shown as its book, with the review text as the feed message
					object = BookItem.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey));
					feedEntry.setObject(object);
					// The feed is already stored on the entry by reference, so overwriting its
					// message here changes what getFeed returns. The Object part must hold both
					// the book fields and a nested Review.
					feed.setMessage(Review.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey).getJSONObject("Review")).getContent());
				} else if (feed.getObjectType().equalsIgnoreCase(Feed.authorObjectType)) {
					object = AuthorProfile.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey));
					feedEntry.setObject(object);
				} else if (feed.getObjectType().equalsIgnoreCase(Feed.statusObjectType)) {
					object = StatusItem.fromJson(jsonObject.getJSONObject(FeedEntry.objectKey));
					feedEntry.setObject(object);
				}
				
				// Statistics are optional and only parsed when the key is present.
				if (jsonObject.has(FeedEntry.statisticsKey)) {
					feedEntry.setStatistics(Statistics.fromJson(jsonObject.getJSONObject(FeedEntry.statisticsKey)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feedEntry;
	}

	public Feed getFeed() {
		return feed;
	}

	public void setSender(Object sender) {
		this.sender = sender;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public Object getSender() {
		return sender;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public Object getObject() {
		return object;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
