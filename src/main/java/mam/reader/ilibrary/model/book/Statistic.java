/*
 * fromJson pulls a float rating, nine int counts and two flags out of one JSON object, and the
 * Parcelable methods copy them as a float followed by eleven ints, the flags taking two of those
 * ints. Only wantCount and totalReads have setters; every other value is set only by fromJson or
 * the Creator.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * Counts kept by the server for a book, a user or a library. A count that does not apply to the
 * owner is absent from its JSON and stays 0.
 */
public class Statistic implements Parcelable {

	public static String ratingKey = "rating";
	public static String wantCountKey = "want_count";
	public static String readingCountKey = "reading_count";
	public static String totalReadsKey = "total_reads";
	public static String reviewCountKey = "review_count";
	public static String queueCountKey = "queue_count";
	public static String inQueueKey = "in_queue";
	public static String wantedKey = "is_wanted";
	public static String followerCountKey = "follower_count";
	public static String memberCountKey = "member_count";
	public static String copyCountKey = "copy_count";
	public static String bookCountKey = "book_count";

	private float rating;
	private int wantCount;
	private int readingCount;
	private int totalReads;
	private int reviewCount;
	private int queueCount;
	private boolean inQueue;
	private boolean wanted;
	private int followerCount;
	private int memberCount;
	private int copyCount;
	private int bookCount;

	public static Statistic fromJson(JSONObject jsonObject) {
		Statistic statistic = new Statistic();
		// optDouble returns the given 0 when "rating" is missing or cannot be read as a number,
		// and the double is then narrowed to float; a JSON rating of 4.5 becomes 4.5f exactly.
		statistic.rating = (float) jsonObject.optDouble(ratingKey, 0);
		// wantCount and totalReads go through their setters while the other counts are assigned
		// directly; both ways just store the int.
		statistic.setWantCount(JsonUtils.getInt(jsonObject, wantCountKey));
		statistic.readingCount = JsonUtils.getInt(jsonObject, readingCountKey);
		statistic.setTotalReads(JsonUtils.getInt(jsonObject, totalReadsKey));
		statistic.reviewCount = JsonUtils.getInt(jsonObject, reviewCountKey);
		statistic.queueCount = JsonUtils.getInt(jsonObject, queueCountKey);
		// optBoolean gives false when the key is missing or its value cannot be read as a boolean,
		// so inQueue and wanted default to false.
		statistic.inQueue = jsonObject.optBoolean(inQueueKey);
		statistic.wanted = jsonObject.optBoolean(wantedKey);
		statistic.followerCount = JsonUtils.getInt(jsonObject, followerCountKey);
		statistic.memberCount = JsonUtils.getInt(jsonObject, memberCountKey);
		statistic.copyCount = JsonUtils.getInt(jsonObject, copyCountKey);
		statistic.bookCount = JsonUtils.getInt(jsonObject, bookCountKey);
		return statistic;
	}

	public float getRating() {
		return rating;
	}

	public int getWantCount() {
		return wantCount;
	}

	public void setWantCount(int wantCount) {
		this.wantCount = wantCount;
	}

	public int getReadingCount() {
		return readingCount;
	}

	public int getTotalReads() {
		return totalReads;
	}

	public void setTotalReads(int totalReads) {
		this.totalReads = totalReads;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public int getQueueCount() {
		return queueCount;
	}

	public boolean isInQueue() {
		return inQueue;
	}

	public boolean isWanted() {
		return wanted;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public int getCopyCount() {
		return copyCount;
	}

	public int getBookCount() {
		return bookCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order: rating, five counts, the two flags, then four counts; createFromParcel must
		// read the same sequence, since a parcel holds no field names.
		dest.writeFloat(rating);
		dest.writeInt(wantCount);
		dest.writeInt(readingCount);
		dest.writeInt(totalReads);
		dest.writeInt(reviewCount);
		dest.writeInt(queueCount);
		// Each flag becomes 1 or 0; on reading, only 1 counts as true.
		dest.writeInt(inQueue ? 1 : 0);
		dest.writeInt(wanted ? 1 : 0);
		dest.writeInt(followerCount);
		dest.writeInt(memberCount);
		dest.writeInt(copyCount);
		dest.writeInt(bookCount);
	}

	public static Parcelable.Creator<Statistic> CREATOR = new Parcelable.Creator<Statistic>() {
		@Override
		public Statistic createFromParcel(Parcel source) {
			Statistic statistic = new Statistic();
			// The float is read first because it was written first; reading anything else first
			// would shift every later value.
			statistic.rating = source.readFloat();
			statistic.wantCount = source.readInt();
			statistic.readingCount = source.readInt();
			statistic.totalReads = source.readInt();
			statistic.reviewCount = source.readInt();
			statistic.queueCount = source.readInt();
			statistic.inQueue = source.readInt() == 1;
			statistic.wanted = source.readInt() == 1;
			// followerCount, memberCount, copyCount and bookCount come after the two flag ints,
			// matching their place in writeToParcel.
			statistic.followerCount = source.readInt();
			statistic.memberCount = source.readInt();
			statistic.copyCount = source.readInt();
			statistic.bookCount = source.readInt();
			return statistic;
		}

		@Override
		public Statistic[] newArray(int size) {
			return new Statistic[size];
		}
	};
}
