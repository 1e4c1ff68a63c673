/*
 * Holds a store's id, name and avatar, read from a JSON object or restored from an Android parcel.
 * writeToParcel and CREATOR handle the fields in the same order: id first, then name, then avatar.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Store implements Parcelable {

	public static String idKey = "id";
	public static String nameKey = "name";
	public static String avatarKey = "avatar";

	private int id;
	private String name;
	private String avatar;

	/**
	 * Builds a new Store straight from the three key fields. The keys are public static and not
	 * final, so reassigning one changes what every later parse reads.
	 */
	public static Store fromJson(JSONObject jsonObject) {
		Store store = new Store();
		store.id = JsonUtils.getInt(jsonObject, idKey);
		store.name = JsonUtils.getString(jsonObject, nameKey);
		store.avatar = JsonUtils.getString(jsonObject, avatarKey);
		return store;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, avatar);
	}

	public static Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
		@Override
		public Store createFromParcel(Parcel source) {
			// Reads back in the order writeToParcel wrote: one int, then two strings through
			// ParcelUtils. Any change in that order would shift every later value.
			Store store = new Store();
			store.id = source.readInt();
			store.name = ParcelUtils.readString(source);
			store.avatar = ParcelUtils.readString(source);
			return store;
		}

		@Override
		public Store[] newArray(int size) {
			return new Store[size];
		}
	};
}
