/*
 * Wraps the single url string of one posted picture, read from the JSON "url" key. It moves
 * through a parcel with ParcelUtils, which lets StatusItem keep a typed list of them.
 */
package mam.reader.ilibrary.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

/**
 * One picture attached to a status post.
 */
public class PictureFeed implements Parcelable {

	public static String urlKey = "url";

	private String url;

	public static PictureFeed fromJson(JSONObject jsonObject) {
		PictureFeed picture = new PictureFeed();
		picture.url = JsonUtils.getString(jsonObject, urlKey);
		return picture;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, url);
	}

	/**
	 * StatusItem rebuilds its picture list through this CREATOR, so this read must stay the exact
	 * inverse of writeToParcel.
	 */
	public static Parcelable.Creator<PictureFeed> CREATOR = new Parcelable.Creator<PictureFeed>() {
		@Override
		public PictureFeed createFromParcel(Parcel source) {
			PictureFeed picture = new PictureFeed();
			picture.url = ParcelUtils.readString(source);
			return picture;
		}

		@Override
		public PictureFeed[] newArray(int size) {
			return new PictureFeed[size];
		}
	};
}
