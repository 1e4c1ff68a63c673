/*
 * A note with an id, title, content and creation date, built from JSON by fromJson or rebuilt from
 * a parcel by the Creator. Both paths fill the object through its setters, and the parcel holds
 * the id as a long followed by three strings.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Note implements Parcelable {

	public static String ID_KEY = "id";
	public static String TITLE_KEY = "title";
	public static String CONTENT_KEY = "note";
	public static String DATE_KEY = "created";

	private long id;
	private String title;
	private String content;
	private String date;

	public static Note fromJson(JSONObject obj) {
		Note note = new Note();
		note.setId(JsonUtils.getLong(obj, ID_KEY));
		note.setTitle(JsonUtils.getString(obj, TITLE_KEY));
		// The content comes from the "note" key, not from a key named after the field.
		note.setContent(JsonUtils.getString(obj, CONTENT_KEY));
		note.setDate(JsonUtils.getString(obj, DATE_KEY));
		return note;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is id, title, content, date; createFromParcel reads in this exact order,
		// so any field added or moved must change both methods together.
		dest.writeLong(id);
		ParcelUtils.writeString(dest, title);
		ParcelUtils.writeString(dest, content);
		ParcelUtils.writeString(dest, date);
	}

	public static Parcelable.Creator<Note> CREATOR = new Creator<Note>() {

		@Override
		public Note createFromParcel(Parcel source) {
			// Starts from an empty Note; each read fills the next field in write order.
			Note note = new Note();
			note.setId(source.readLong());
			note.setTitle(ParcelUtils.readString(source));
			note.setContent(ParcelUtils.readString(source));
			note.setDate(ParcelUtils.readString(source));
			return note;
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
}
