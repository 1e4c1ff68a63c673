/*
 * One table-of-contents entry with a title, the page it starts on and its nesting level, parcelled
 * as title, page, level and read back by the Creator in that same order.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;

public class Chapter implements Parcelable {

	private String title;
	private int page;
	// 1 for a top-level chapter, deeper entries count up from there
	private int level;

	public Chapter(String title, int page, int level) {
		this.title = title;
		this.page = page;
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public int getPage() {
		return page;
	}

	public int getLevel() {
		return level;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, title);
		dest.writeInt(page);
		dest.writeInt(level);
	}

	public static Parcelable.Creator<Chapter> CREATOR = new Creator<Chapter>() {

		@Override
		public Chapter createFromParcel(Parcel source) {
			// Reads follow the write order exactly; the last readInt, inside the constructor call,
			// yields the level because title and page were already taken.
			String title = ParcelUtils.readString(source);
			int page = source.readInt();
			return new Chapter(title, page, source.readInt());
		}

		@Override
		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}
