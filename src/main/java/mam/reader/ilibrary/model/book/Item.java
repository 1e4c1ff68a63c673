/*
 * Filled either by fromJson from one JSON object or by the Creator from a parcel; both set the
 * same eight fields, and the parcel holds them in one fixed order: id, out, password, type, price,
 * date, expiredDate, expiredIn. Only out and password have setters, so the other fields change
 * only through these two builders.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

/**
 * A copy of a book held by the user: where its file is ("out"), the password of that file, its
 * type (version) and the dates of the loan.
 */
public class Item implements Parcelable {

	public static String ID_KEY = "id";
	public static String OUT_KEY = "out";
	public static String PASSWORD_KEY = "pass";
	public static String TYPE_KEY = "type";
	public static String PRICE_KEY = "price";
	public static String DATE_KEY = "date";
	public static String EXPIRED_DATE_KEY = "expired_date";
	public static String EXPIRED_IN_KEY = "expired_in";

	private long id;
	private String out;
	private String password;
	/**
	 * type and price are plain ints taken as given from the JSON; no range is checked here.
	 */
	private int type;
	private int price;
	// "yyyy-MM-dd HH:mm:ss"
	private String date;
	/**
	 * Kept as the raw string from "expired_date"; nothing here parses or compares it.
	 */
	private String expiredDate;
	// the time left, as text to show
	private String expiredIn;

	public static Item fromJson(JSONObject jsonObject) {
		Item item = new Item();
		item.id = JsonUtils.getLong(jsonObject, ID_KEY);
		item.setOut(JsonUtils.getString(jsonObject, OUT_KEY));
		item.setPassword(JsonUtils.getString(jsonObject, PASSWORD_KEY));
		item.type = JsonUtils.getInt(jsonObject, TYPE_KEY);
		item.price = JsonUtils.getInt(jsonObject, PRICE_KEY);
		item.date = JsonUtils.getString(jsonObject, DATE_KEY);
		item.expiredDate = JsonUtils.getString(jsonObject, EXPIRED_DATE_KEY);
		item.expiredIn = JsonUtils.getString(jsonObject, EXPIRED_IN_KEY);
		return item;
	}

	public long getId() {
		return id;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getType() {
		return type;
	}

	public int getPrice() {
		return price;
	}

	public String getDate() {
		return date;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public String getExpiredIn() {
		return expiredIn;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The long id comes first, then the strings and ints in the order createFromParcel reads
		// them; a field added here must be read at the same spot there.
		dest.writeLong(id);
		ParcelUtils.writeString(dest, out);
		ParcelUtils.writeString(dest, password);
		dest.writeInt(type);
		dest.writeInt(price);
		ParcelUtils.writeString(dest, date);
		ParcelUtils.writeString(dest, expiredDate);
		ParcelUtils.writeString(dest, expiredIn);
	}

	public static Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel source) {
			Item item = new Item();
			item.id = source.readLong();
			item.setOut(ParcelUtils.readString(source));
			item.setPassword(ParcelUtils.readString(source));
			// type and price sit between password and date in the parcel, so these two readInt
			// calls must stay in this place.
			item.type = source.readInt();
			item.price = source.readInt();
			item.date = ParcelUtils.readString(source);
			item.expiredDate = ParcelUtils.readString(source);
			item.expiredIn = ParcelUtils.readString(source);
			return item;
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
}
