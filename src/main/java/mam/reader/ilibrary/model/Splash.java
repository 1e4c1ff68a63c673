/*
 * Holds one splash entry made of five strings (date, download, image, description, time) read from
 * a JSON object and passed between components as a Parcelable. fromJson reads each key through
 * JsonUtils.getString. writeToParcel writes the five strings in that order, and CREATOR reads them
 * back in the same order. Of the fields, only image has a getter.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Splash implements Parcelable {

	public static String DATE_KEY = "date";
	public static String DOWNLOAD_KEY = "download";
	public static String IMAGE_KEY = "image";
	public static String DESCRIPTION_KEY = "description";
	public static String TIME_KEY = "time";

	private String date;
	private String download; 
	private String image;
	private String description;
	private String time; 
	
	/**
	 * Each key maps to one setter; no field is parsed or validated beyond what JsonUtils.getString
	 * returns.
	 */
	public static Splash fromJson(JSONObject obj) {
		Splash splash = new Splash();
		splash.setDate(JsonUtils.getString(obj, DATE_KEY));
		splash.setDownload(JsonUtils.getString(obj, DOWNLOAD_KEY));
		splash.setImage(JsonUtils.getString(obj, IMAGE_KEY));
		splash.setDescription(JsonUtils.getString(obj, DESCRIPTION_KEY));
		splash.setTime(JsonUtils.getString(obj, TIME_KEY));

		return splash;
	}

	public void setDate(String date) {
		this.date = date;
	}
	public void setDownload(String download) {
		this.download = download;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}
	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order date, download, image, description, time is the parcel format;
		// createFromParcel must read in this same order.
		ParcelUtils.writeString(dest, date);
		ParcelUtils.writeString(dest, download);
		ParcelUtils.writeString(dest, image);
		ParcelUtils.writeString(dest, description);
		ParcelUtils.writeString(dest, time);
	}

	public static Parcelable.Creator<Splash> CREATOR = new Creator<Splash>(){

		@Override
		public Splash createFromParcel(Parcel source) {
			Splash splash = new Splash();
			// Every value goes through ParcelUtils so that the string encoding matches the writer.
			splash.setDate(ParcelUtils.readString(source));
			splash.setDownload(ParcelUtils.readString(source));
			splash.setImage(ParcelUtils.readString(source));
			splash.setDescription(ParcelUtils.readString(source));
			splash.setTime(ParcelUtils.readString(source));
			return splash;
		}

		@Override
		public Splash[] newArray(int size) {
			return new Splash[size];
		}
	};

}
