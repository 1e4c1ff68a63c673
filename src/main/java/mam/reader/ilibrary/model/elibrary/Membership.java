/*
 * Holds a join fee and a member flag. fromJson fills them from JSON, ELibrary's constructor sets
 * them through the setters, and the parcel methods move them as two ints.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * The user's membership of one library and the fee the library asks to join.
 */
public class Membership implements Parcelable {

	public static String feeKey = "fee";
	public static String isMemberKey = "is_member";

	private int fee;
	private boolean member;

	public static Membership fromJson(JSONObject jsonObject) {
		Membership membership = new Membership();
		membership.fee = JsonUtils.getInt(jsonObject, feeKey);
		// The "is_member" key is read with optBoolean, so a missing key leaves member false.
		membership.member = jsonObject.optBoolean(isMemberKey);
		return membership;
	}

	public int getFee() {
		return fee;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public boolean isMember() {
		return member;
	}

	public void setMember(boolean member) {
		this.member = member;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(fee);
		// member is written as 1 or 0 after the fee, and createFromParcel reads them back in that
		// order, turning the int into a boolean by comparing with 1.
		dest.writeInt(member ? 1 : 0);
	}

	public static Parcelable.Creator<Membership> CREATOR = new Parcelable.Creator<Membership>() {
		@Override
		public Membership createFromParcel(Parcel source) {
			Membership membership = new Membership();
			membership.fee = source.readInt();
			membership.member = source.readInt() == 1;
			return membership;
		}

		@Override
		public Membership[] newArray(int size) {
			return new Membership[size];
		}
	};
}
