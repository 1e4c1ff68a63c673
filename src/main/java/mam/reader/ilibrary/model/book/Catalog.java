/*
 * A catalog record with an id, an int exemplar count and four strings (subject, type of material,
 * call number, ddc), filled from JSON by fromJson and copied through a parcel by the Parcelable
 * methods.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Catalog implements Parcelable {

	public static String idKey = "id";
	public static String exemplarKey = "exemplar";
	public static String subjectKey = "subject";
	public static String typeOfMaterialKey = "type_of_material";
	public static String callNumberKey = "call_number";
	public static String ddcKey = "ddc";

	/**
	 * The id has no getter here; it is still kept in the parcel so a copy matches the original.
	 */
	private long id;
	private int exemplar;
	private String subject, typeOfMaterial, callNumber, ddc;

	public static Catalog fromJson(JSONObject jsonObject) {
		Catalog item = new Catalog();
		item.id = JsonUtils.getLong(jsonObject, idKey);
		item.exemplar = JsonUtils.getInt(jsonObject, exemplarKey);
		item.subject = JsonUtils.getString(jsonObject, subjectKey);
		item.typeOfMaterial = JsonUtils.getString(jsonObject, typeOfMaterialKey);
		item.callNumber = JsonUtils.getString(jsonObject, callNumberKey);
		item.ddc = JsonUtils.getString(jsonObject, ddcKey);
		return item;
	}

	public int getExemplar() {
		return exemplar;
	}

	public String getSubject() {
		return subject;
	}

	public String getTypeOfMaterial() {
		return typeOfMaterial;
	}

	public String getCallNumber() {
		return callNumber;
	}

	public String getDdc() {
		return ddc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(exemplar);
		// These strings go through Parcel.writeString directly rather than ParcelUtils, and
		// createFromParcel pairs them with Parcel.readString; the two sides must keep that same
		// pairing.
		dest.writeString(subject);
		dest.writeString(typeOfMaterial);
		dest.writeString(callNumber);
		dest.writeString(ddc);
	}

	public static Parcelable.Creator<Catalog> CREATOR = new Parcelable.Creator<Catalog>() {
		@Override
		public Catalog createFromParcel(Parcel source) {
			// Fields are read in write order: id, exemplar, subject, typeOfMaterial, callNumber,
			// ddc.
			Catalog item = new Catalog();
			item.id = source.readLong();
			item.exemplar = source.readInt();
			item.subject = source.readString();
			item.typeOfMaterial = source.readString();
			item.callNumber = source.readString();
			item.ddc = source.readString();
			return item;
		}

		@Override
		public Catalog[] newArray(int size) {
			return new Catalog[size];
		}
	};
}
