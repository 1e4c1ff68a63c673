/*
 * Holds three tutorial strings keyed by channel name: mbanking, ibanking and atm. They are filled
 * from JSON by fromJson or from a Parcel by CREATOR. writeToParcel and CREATOR both use the order
 * mbanking, ibanking, atm, which differs from the field declaration order, and the two must stay
 * in step.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class DonationTutorial implements Parcelable {
	public static String KEY_ATM = "atm";
	public static String KEY_IBANKING = "ibanking";
	public static String KEY_MBANKING = "mbanking";

	/**
	 * Found by DonationPaymentResult's readParcelable through this public static CREATOR field.
	 * Its reads mirror writeToParcel's order exactly.
	 */
	public static Creator<DonationTutorial> CREATOR = new Creator<DonationTutorial>() {
		public DonationTutorial createFromParcel(Parcel source) {
			DonationTutorial dt = new DonationTutorial();
			dt.setMbanking(ParcelUtils.readString(source));
			dt.setIbanking(ParcelUtils.readString(source));
			dt.setAtm(ParcelUtils.readString(source));
			return dt;
		}

		public DonationTutorial[] newArray(int size) {
			return new DonationTutorial[size];
		}
	};

	public static DonationTutorial fromJson(JSONObject obj) {
		DonationTutorial dt = new DonationTutorial();
		dt.setMbanking(JsonUtils.getString(obj, KEY_MBANKING));
		dt.setIbanking(JsonUtils.getString(obj, KEY_IBANKING));
		dt.setAtm(JsonUtils.getString(obj, KEY_ATM));
		return dt;
	}

	String atm;
	String ibanking;
	String mbanking;

	public String getAtm() {
		return atm;
	}

	public String getIbanking() {
		return ibanking;
	}

	public String getMbanking() {
		return mbanking;
	}

	public void setAtm(String atm) {
		this.atm = atm;
	}

	public void setIbanking(String ibanking) {
		this.ibanking = ibanking;
	}

	public void setMbanking(String mbanking) {
		this.mbanking = mbanking;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes no presence flag or type marker of its own. The enclosing DonationPaymentResult
	 * writes the flag and, through writeParcelable, the class name around this call.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, mbanking);
		ParcelUtils.writeString(dest, ibanking);
		ParcelUtils.writeString(dest, atm);
	}
}
