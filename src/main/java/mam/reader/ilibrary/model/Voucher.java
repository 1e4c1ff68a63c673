/*
 * Models a voucher with id, price, value, status, creation date and an enabled flag. It can be
 * built from a JSON object by fromJson, from a single amount by Voucher(int), or from a Parcel by
 * Voucher(Parcel), which CREATOR calls. The parcel format is four ints (id, price, value, status),
 * the created string, then the enabled flag as an int.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Voucher implements Parcelable {
	public static String ID_KEY = "id";
	public static String PRICE_KEY = "price";
	public static String VALUE_KEY = "value";
	public static String STATUS_KEY = "status";
	public static String CREATED_KEY = "created";

	private int id;
	private int price;
	private int value;
	private int status;
	private String created;
	private boolean enabled;
	
	public Voucher() {
	}
	
	/**
	 * Price is set equal to value: Voucher(50000) gives value 50000 and price 50000, with id and
	 * status 0 and created null.
	 */
	public Voucher(int value) {
		this.setValue(value);
		this.setPrice(value);
	}

	/**
	 * The enabled flag is not read from JSON, so vouchers built here start with enabled false.
	 */
	public static Voucher fromJson(JSONObject obj) {
		Voucher voucher = new Voucher();
		voucher.setId(JsonUtils.getInt(obj, ID_KEY));
		voucher.setPrice(JsonUtils.getInt(obj, PRICE_KEY));
		voucher.setValue(JsonUtils.getInt(obj, VALUE_KEY));
		voucher.setStatus(JsonUtils.getInt(obj, STATUS_KEY));
		voucher.setCreated(JsonUtils.getString(obj, CREATED_KEY));
		
		return voucher;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public int getPrice() {
		return price;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Reads in the exact order writeToParcel writes; enabled becomes true only when the stored int
	 * is 1.
	 */
	public Voucher(Parcel in) {
		this.id = in.readInt();
		this.price = in.readInt();
		this.value = in.readInt();
		this.status = in.readInt();
		this.created = ParcelUtils.readString(in);
		this.enabled = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(price);
		dest.writeInt(value);
		dest.writeInt(status);
		ParcelUtils.writeString(dest, created);
		// Stored as 1 or 0 so the Parcel constructor can rebuild it with a comparison against 1.
		dest.writeInt(enabled ? 1 :0);
		
	}
	
	/**
	 * Delegates to the Parcel constructor, which keeps the read order in one place.
	 */
	public static Creator<Voucher> CREATOR = new Creator<Voucher>(){
		@Override
		public Voucher createFromParcel(Parcel in) {
			return new Voucher(in);
		}

		@Override
		public Voucher[] newArray(int size) {
			return new Voucher[size];
		}
	};

}
