package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Catalog implements Parcelable {

	public static String idKey = "id";

	private long id;

	public static Catalog fromJson(JSONObject jsonObject) {
		Catalog item = new Catalog();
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

	public static Parcelable.Creator<Catalog> CREATOR = new Parcelable.Creator<Catalog>() {
		@Override
		public Catalog createFromParcel(Parcel source) {
			Catalog item = new Catalog();
			item.id = source.readLong();
			return item;
		}

		@Override
		public Catalog[] newArray(int size) {
			return new Catalog[size];
		}
	};
}
