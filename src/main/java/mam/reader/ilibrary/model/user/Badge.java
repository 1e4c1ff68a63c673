/*
 * Builds a badge and its achievement list from JSON, handing each list element to
 * Achievement.fromJson, and moves the whole badge through a Parcel. The Parcel holds name, title,
 * then a typed list written with each Achievement's writeToParcel and read back with
 * Achievement.CREATOR, so both sides keep these three steps in the same order.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reader badge: its name, the title it gives its holder, and the achievements that lead to it.
 */
public class Badge implements Parcelable {

	public static String nameKey = "name";
	public static String titleKey = "title";
	public static String achievementsKey = "achievements";

	private String name;
	private String title;
	/**
	 * Starts as an empty list, so fromJson can add to it and readTypedList has a list to fill.
	 */
	private ArrayList<Achievement> achievements = new ArrayList<Achievement>();

	/**
	 * Achievements are optional; a badge without the key has an empty list.
	 */
	public static Badge fromJson(JSONObject jsonObject) {
		Badge badge = new Badge();
		badge.name = JsonUtils.getString(jsonObject, nameKey);
		badge.title = JsonUtils.getString(jsonObject, titleKey);
		JSONArray ja = jsonObject.optJSONArray(achievementsKey);
		if (ja != null) {
			// An element that is not an object throws JSONException and ends the loop;
			// achievements read before it stay in the list.
			try {
				for (int i = 0; i < ja.length(); i++) {
					badge.achievements.add(Achievement.fromJson(ja.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return badge;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the live list, so a caller's changes show up in this badge and in what writeToParcel
	 * writes.
	 */
	public ArrayList<Achievement> getAchievements() {
		return achievements;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, title);
		dest.writeTypedList(achievements);
	}

	public static Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {
		@Override
		public Badge createFromParcel(Parcel source) {
			Badge badge = new Badge();
			badge.name = ParcelUtils.readString(source);
			badge.title = ParcelUtils.readString(source);
			source.readTypedList(badge.achievements, Achievement.CREATOR);
			return badge;
		}

		@Override
		public Badge[] newArray(int size) {
			return new Badge[size];
		}
	};
}
