/*
 * Builds the content of one status post from a nested "Status" object and a "Pictures" array, and
 * passes both through a parcel. Either part may be null: status when its key is missing, pictures
 * when the array is missing or empty.
 */
package mam.reader.ilibrary.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object of a status feed: the status text and the pictures posted with it. A post may have
 * only one of them; the other stays null.
 */
public class StatusItem implements Parcelable {

	public static String statusKey = "Status";
	public static String picturesKey = "Pictures";

	private Status status;
	private ArrayList<PictureFeed> pictures;

	public static StatusItem fromJson(JSONObject jsonObject) {
		StatusItem item = new StatusItem();
		try {
			if (jsonObject.has(statusKey)) {
				item.status = Status.fromJson(jsonObject.getJSONObject(statusKey));
			}
			// optJSONArray gives null for a missing or non-array value, and an empty array also
			// leaves pictures null. Callers therefore see null, never an empty list.
			JSONArray ja = jsonObject.optJSONArray(picturesKey);
			if (ja != null && ja.length() > 0) {
				item.pictures = new ArrayList<PictureFeed>();
				for (int i = 0; i < ja.length(); i++) {
					item.pictures.add(PictureFeed.fromJson(ja.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	public Status getStatus() {
		return status;
	}

	public ArrayList<PictureFeed> getPictures() {
		return pictures;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(status, flags);
		// writeTypedList writes a null list as a marker, and createTypedArrayList reads that
		// marker back as null, so a null pictures list stays null.
		dest.writeTypedList(pictures);
	}

	public static Parcelable.Creator<StatusItem> CREATOR = new Parcelable.Creator<StatusItem>() {
		@Override
		public StatusItem createFromParcel(Parcel source) {
			StatusItem item = new StatusItem();
			item.status = source.readParcelable(Status.class.getClassLoader());
			item.pictures = source.createTypedArrayList(PictureFeed.CREATOR);
			return item;
		}

		@Override
		public StatusItem[] newArray(int size) {
			return new StatusItem[size];
		}
	};
}
