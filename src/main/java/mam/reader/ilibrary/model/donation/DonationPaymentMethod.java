/*
 * Models one payment method for donations. It is built either from a server JSON object through
 * fromJson, or rebuilt from a Parcel through CREATOR after writeToParcel flattened it. The parcel
 * carries code, icon, id, name and status in one fixed order. Strings go through the ParcelUtils
 * read and write pair, and ints go straight through Parcel.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class DonationPaymentMethod implements Parcelable {
	public static String KEY_CODE = "code";
	public static String KEY_ICON = "icon";
	public static String KEY_ID = "id";
	public static String KEY_NAME = "name";
	public static String KEY_STATUS = "status";

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Moving one read or write
	 * without the other shifts every later value into the wrong field, for example putting the id
	 * int where the name string is expected.
	 */
	public static Creator<DonationPaymentMethod> CREATOR = new Creator<DonationPaymentMethod>() {
		@Override
		public DonationPaymentMethod createFromParcel(Parcel source) {
			DonationPaymentMethod dpm = new DonationPaymentMethod();
			dpm.setCode(ParcelUtils.readString(source));
			dpm.setIcon(ParcelUtils.readString(source));
			dpm.setId(source.readInt());
			dpm.setName(ParcelUtils.readString(source));
			dpm.setStatus(source.readInt());
			return dpm;
		}

		@Override
		public DonationPaymentMethod[] newArray(int size) {
			return new DonationPaymentMethod[size];
		}
	};

	public static DonationPaymentMethod fromJson(JSONObject obj) {
		DonationPaymentMethod dpm = new DonationPaymentMethod();
		dpm.setCode(JsonUtils.getString(obj, KEY_CODE));
		dpm.setIcon(JsonUtils.getString(obj, KEY_ICON));
		dpm.setId(JsonUtils.getInt(obj, KEY_ID));
		dpm.setName(JsonUtils.getString(obj, KEY_NAME));
		dpm.setStatus(JsonUtils.getInt(obj, KEY_STATUS));
		return dpm;
	}

	/**
	 * Filled only by setBankAccounts. Neither fromJson nor the parcel round trip carries it, so an
	 * instance rebuilt by CREATOR or parsed from JSON has it null until a caller sets it.
	 */
	private ArrayList<DonationBankAccount> bankAccounts;
	String code;
	String icon;
	int id;
	String name;
	int status;

	public ArrayList<DonationBankAccount> getBankAccounts() {
		return bankAccounts;
	}

	public String getCode() {
		return code;
	}

	public String getIcon() {
		return icon;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setBankAccounts(ArrayList<DonationBankAccount> bankAccounts) {
		this.bankAccounts = bankAccounts;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, code);
		ParcelUtils.writeString(dest, icon);
		dest.writeInt(id);
		ParcelUtils.writeString(dest, name);
		dest.writeInt(status);
	}
}
