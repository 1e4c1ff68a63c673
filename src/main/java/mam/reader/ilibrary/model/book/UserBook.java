/*
 * Keeps only the long id of a user's book. fromJson fills it from the JSON "id" key, and the
 * parcel methods each move that single long.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class UserBook implements Parcelable {

	public static String idKey = "id";

	private long id;

	public static UserBook fromJson(JSONObject jsonObject) {
		UserBook item = new UserBook();
		// The id is held as a long, so the parcel side must use writeLong and readLong to match.
		item.id = JsonUtils.getLong(jsonObject, idKey);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
	}

	public static Parcelable.Creator<UserBook> CREATOR = new Parcelable.Creator<UserBook>() {
		@Override
		public UserBook createFromParcel(Parcel source) {
			UserBook item = new UserBook();
			item.id = source.readLong();
			return item;
		}

		@Override
		public UserBook[] newArray(int size) {
			return new UserBook[size];
		}
	};
}
