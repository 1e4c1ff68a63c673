/*
 * Keeps the long id and the text of a status post. They are read from JSON and moved through a
 * parcel as a long followed by a string.
 */
package mam.reader.ilibrary.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

/**
 * The text of a status post (HTML).
 */
public class Status implements Parcelable {

	public static String idKey = "id";
	public static String textKey = "text";

	private long id;
	private String text;

	public static Status fromJson(JSONObject jsonObject) {
		Status status = new Status();
		// The id is read and parcelled but has no getter, so it survives the round trip without
		// being exposed.
		status.id = JsonUtils.getLong(jsonObject, idKey);
		status.text = JsonUtils.getString(jsonObject, textKey);
		return status;
	}

	public String getText() {
		return text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		ParcelUtils.writeString(dest, text);
	}

	public static Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
		@Override
		public Status createFromParcel(Parcel source) {
			Status status = new Status();
			status.id = source.readLong();
			status.text = ParcelUtils.readString(source);
			return status;
		}

		@Override
		public Status[] newArray(int size) {
			return new Status[size];
		}
	};
}
