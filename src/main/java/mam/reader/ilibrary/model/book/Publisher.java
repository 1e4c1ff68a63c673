/*
 * A publisher id and name, read by fromJson from the "id" and "name" fields of a JSON object and
 * parcelled as the int id followed by the name. Only the name has a getter.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Publisher implements Parcelable {

	public static String idKey = "id";
	public static String nameKey = "name";

	private int id;
	private String name;

	public static Publisher fromJson(JSONObject jsonObject) {
		Publisher publisher = new Publisher();
		publisher.id = JsonUtils.getInt(jsonObject, idKey);
		publisher.name = JsonUtils.getString(jsonObject, nameKey);
		return publisher;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The id is written even without a getter so that a parcelled copy keeps it;
		// createFromParcel reads the int first, then the name.
		dest.writeInt(id);
		ParcelUtils.writeString(dest, name);
	}

	public static Parcelable.Creator<Publisher> CREATOR = new Parcelable.Creator<Publisher>() {
		@Override
		public Publisher createFromParcel(Parcel source) {
			Publisher publisher = new Publisher();
			publisher.id = source.readInt();
			publisher.name = ParcelUtils.readString(source);
			return publisher;
		}

		@Override
		public Publisher[] newArray(int size) {
			return new Publisher[size];
		}
	};
}
