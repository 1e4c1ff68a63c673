/*
 * Reads a library's join settings from a flat JSON object: the point cost as an int and two
 * availability flags as booleans. It carries them through a parcel in the order point, regular,
 * unique id.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * How a library lets members join or extend: the points it charges and which of the regular and
 * unique-id memberships it offers.
 */
public class LibraryConfig implements Parcelable {

	public static String pointKey = "point";
	public static String regularAvailableKey = "regular_available";
	public static String uniqueIdAvailableKey = "unique_id_available";

	private int point;
	private boolean regularAvailable;
	private boolean uniqueIdAvailable;

	public static LibraryConfig fromJson(JSONObject jsonObject) {
		LibraryConfig config = new LibraryConfig();
		config.point = JsonUtils.getInt(jsonObject, pointKey);
		// optBoolean yields false when the key is absent, so a config without these keys offers
		// neither kind of membership.
		config.regularAvailable = jsonObject.optBoolean(regularAvailableKey);
		config.uniqueIdAvailable = jsonObject.optBoolean(uniqueIdAvailableKey);
		return config;
	}

	public int getPoint() {
		return point;
	}

	public boolean isRegularAvailable() {
		return regularAvailable;
	}

	public boolean isUniqueIdAvailable() {
		return uniqueIdAvailable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(point);
		// The flags go into the parcel as 1 or 0 through writeInt, and createFromParcel turns them
		// back by comparing with 1. The three writes and the three reads must keep the same order.
		dest.writeInt(regularAvailable ? 1 : 0);
		dest.writeInt(uniqueIdAvailable ? 1 : 0);
	}

	public static Parcelable.Creator<LibraryConfig> CREATOR = new Parcelable.Creator<LibraryConfig>() {
		@Override
		public LibraryConfig createFromParcel(Parcel source) {
			LibraryConfig config = new LibraryConfig();
			config.point = source.readInt();
			config.regularAvailable = source.readInt() == 1;
			config.uniqueIdAvailable = source.readInt() == 1;
			return config;
		}

		@Override
		public LibraryConfig[] newArray(int size) {
			return new LibraryConfig[size];
		}
	};
}
