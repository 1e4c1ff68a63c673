/*
 * Carries one payment method, built from a JSON object's "code" and "name" entries, between
 * Android components as a Parcelable. fromJson fills only the id and the name, so a method built
 * that way has enabled false. writeToParcel and CREATOR.createFromParcel share one field order:
 * int id, string name, int flag.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class PaymentMethod implements Parcelable {

	public static String CODE_KEY = "code";
	public static String NAME_KEY = "name"; 
	public static String DEFAULT_CODE = "03";

	private int methodId;
	private String name;
	private boolean enabled;
	
	public static PaymentMethod fromJson(JSONObject obj) {
		PaymentMethod method = new PaymentMethod();
		// The "code" entry is read as an int, so the id is numeric here even though DEFAULT_CODE
		// is declared as a string.
		method.setMethodId(JsonUtils.getInt(obj, CODE_KEY));
		method.setName(JsonUtils.getString(obj, NAME_KEY));

		return method;
	}

	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(methodId);
		ParcelUtils.writeString(dest, name);
		// Booleans are stored as ints; the reader treats only 1 as true.
		dest.writeInt(enabled ? 1 :0);
	}

	public static Parcelable.Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>(){

		@Override
		public PaymentMethod createFromParcel(Parcel source) {
			PaymentMethod method = new PaymentMethod();
			// Reads mirror writeToParcel's order exactly; any reordering on either side shifts
			// every later value.
			method.setMethodId(source.readInt());
			method.setName(ParcelUtils.readString(source));
			method.setEnabled(source.readInt() == 1);
			return method;
		}

		@Override
		public PaymentMethod[] newArray(int size) {
			return new PaymentMethod[size];
		}
	};

}
