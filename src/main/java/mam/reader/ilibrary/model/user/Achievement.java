/*
 * Holds one badge achievement built from JSON or rebuilt from a Parcel. writeToParcel and CREATOR
 * must keep the same order, description then flag, because a Parcel is read back in the order it
 * was written.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Achievement implements Parcelable {

	public static String descriptionKey = "description";
	public static String achievedKey = "is_achieved";

	private String description;
	private boolean achieved;

	public static Achievement fromJson(JSONObject jsonObject) {
		Achievement achievement = new Achievement();
		achievement.description = JsonUtils.getString(jsonObject, descriptionKey);
		// optBoolean gives false when the key is missing, so an entry without the flag counts as
		// not achieved.
		achievement.achieved = jsonObject.optBoolean(achievedKey);
		return achievement;
	}

	public String getDescription() {
		return description;
	}

	public boolean isAchieved() {
		return achieved;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, description);
		// The flag is written as an int, 1 for true and 0 for false; createFromParcel treats only
		// 1 as true.
		dest.writeInt(achieved ? 1 : 0);
	}

	public static Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {
		@Override
		public Achievement createFromParcel(Parcel source) {
			Achievement achievement = new Achievement();
			achievement.description = ParcelUtils.readString(source);
			achievement.achieved = source.readInt() == 1;
			return achievement;
		}

		@Override
		public Achievement[] newArray(int size) {
			return new Achievement[size];
		}
	};
}
