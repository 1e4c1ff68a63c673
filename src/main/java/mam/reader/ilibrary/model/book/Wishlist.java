/*
 * Keeps only the long id of a wishlist entry. fromJson sets it from the JSON "id" key, or CREATOR
 * restores it from a parcel; nothing else is read or written.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Wishlist implements Parcelable {

	public static String idKey = "id";

	private long id;

	public static Wishlist fromJson(JSONObject jsonObject) {
		Wishlist item = new Wishlist();
		item.id = JsonUtils.getLong(jsonObject, idKey);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This single long is the whole parcel payload, so createFromParcel reads exactly one
		// readLong back.
		dest.writeLong(id);
	}

	public static Parcelable.Creator<Wishlist> CREATOR = new Parcelable.Creator<Wishlist>() {
		@Override
		public Wishlist createFromParcel(Parcel source) {
			Wishlist item = new Wishlist();
			item.id = source.readLong();
			return item;
		}

		@Override
		public Wishlist[] newArray(int size) {
			return new Wishlist[size];
		}
	};
}
