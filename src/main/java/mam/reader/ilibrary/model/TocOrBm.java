/*
 * A page number with a title, parcelled as the int page followed by the title string; the Creator
 * reads both back in that order to rebuild the entry.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;

public class TocOrBm implements Parcelable {

	private int page;
	private String title;

	public TocOrBm(int page, String title) {
		this.page = page;
		this.title = title;
	}

	public int getPage() {
		return page;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(page);
		ParcelUtils.writeString(dest, title);
	}

	public static Parcelable.Creator<TocOrBm> CREATOR = new Creator<TocOrBm>() {

		@Override
		public TocOrBm createFromParcel(Parcel source) {
			// Taking the page into a local first keeps the read order matched to writeToParcel.
			int page = source.readInt();
			return new TocOrBm(page, ParcelUtils.readString(source));
		}

		@Override
		public TocOrBm[] newArray(int size) {
			return new TocOrBm[size];
		}
	};
}
