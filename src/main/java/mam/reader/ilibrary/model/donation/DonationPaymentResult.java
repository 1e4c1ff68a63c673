/*
 * Holds the outcome of a donation payment: bank and account details, amount, status text and code,
 * descriptions and an optional nested DonationTutorial. fromJson maps each field from its JSON
 * key. writeToParcel and CREATOR move the same fields through a Parcel in one shared order. The
 * tutorial is the only optional part. JSON yields it only when its key exists, and the parcel puts
 * an int flag in front of it so the reader knows whether to read it.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationPaymentResult implements Parcelable {
	public static String KEY_ACCOUNT_NUMBER = "account_number";
	public static String KEY_AMOUNT = "amount";
	public static String KEY_BANK_BRANCH = "bank_branch";
	/**
	 * The keys mix snake_case and camelCase names such as "bankCd" and "transDt". fromJson looks
	 * fields up by these exact strings, so each constant must match the JSON name character for
	 * character.
	 */
	public static String KEY_BANK_CODE = "bankCd";
	public static String KEY_BANK_NAME = "bank_name";
	public static String KEY_BANK_VACCT_NO = "bankVacctNo";
	public static String KEY_DESCRIPTION = "description";
	public static String KEY_EXPIRED_DATE = "expired_date";
	public static String KEY_LOGO = "logo";
	public static String KEY_PAY_METHOD = "payMethod";
	public static String KEY_PAYMENT_METHOD = "payment_method";
	public static String KEY_PAYMENT_STATUS = "status_pembayaran";
	public static String KEY_PAYMENT_STATUS_CODE = "kode_status_pembayaran";
	public static String KEY_REFERENCE_NO = "referenceNo";
	public static String KEY_TRANS_DATE = "transDt";
	public static String KEY_TUTORIAL = "tutorial";

	/**
	 * Reads the fifteen scalar fields in the same order writeToParcel writes them: thirteen
	 * strings with the two ints, amount and paymentStatusCode, at fixed positions among them. Any
	 * reordering on one side without the other corrupts every later field.
	 */
	public static Creator<DonationPaymentResult> CREATOR = new Creator<DonationPaymentResult>() {
		@Override
		public DonationPaymentResult createFromParcel(Parcel source) {
			DonationPaymentResult dpr = new DonationPaymentResult();
			dpr.setBankName(ParcelUtils.readString(source));
			dpr.setPaymentMethod(ParcelUtils.readString(source));
			dpr.setBankVacctNo(ParcelUtils.readString(source));
			dpr.setReferenceNo(ParcelUtils.readString(source));
			dpr.setTransDate(ParcelUtils.readString(source));
			dpr.setAmount(source.readInt());
			dpr.setBankCode(ParcelUtils.readString(source));
			dpr.setBankBranch(ParcelUtils.readString(source));
			dpr.setExpiredDate(ParcelUtils.readString(source));
			dpr.setLogo(ParcelUtils.readString(source));
			dpr.setPayMethod(ParcelUtils.readString(source));
			dpr.setPaymentStatus(ParcelUtils.readString(source));
			dpr.setPaymentStatusCode(source.readInt());
			dpr.setAccountNumber(ParcelUtils.readString(source));
			dpr.setDescription(ParcelUtils.readString(source));
			// A flag of 1 means writeToParcel followed it with the tutorial. A flag of 0 means
			// nothing follows and tutorial stays null. Passing DonationTutorial's class loader
			// lets readParcelable resolve the class name that writeParcelable recorded and find
			// its CREATOR.
			if (source.readInt() > 0) {
				dpr.setTutorial(source.readParcelable(DonationTutorial.class
						.getClassLoader()));
			}
			return dpr;
		}

		@Override
		public DonationPaymentResult[] newArray(int size) {
			return new DonationPaymentResult[size];
		}
	};

	/**
	 * Never returns null. Every scalar is read through JsonUtils with the key constants above and
	 * stored as given. The nested tutorial is attempted only when its key is present.
	 */
	public static DonationPaymentResult fromJson(JSONObject obj) {
		DonationPaymentResult dpr = new DonationPaymentResult();
		dpr.setBankName(JsonUtils.getString(obj, KEY_BANK_NAME));
		dpr.setPaymentMethod(JsonUtils.getString(obj, KEY_PAYMENT_METHOD));
		dpr.setBankVacctNo(JsonUtils.getString(obj, KEY_BANK_VACCT_NO));
		dpr.setReferenceNo(JsonUtils.getString(obj, KEY_REFERENCE_NO));
		dpr.setTransDate(JsonUtils.getString(obj, KEY_TRANS_DATE));
		dpr.setAmount(JsonUtils.getInt(obj, KEY_AMOUNT));
		dpr.setBankCode(JsonUtils.getString(obj, KEY_BANK_CODE));
		dpr.setBankBranch(JsonUtils.getString(obj, KEY_BANK_BRANCH));
		dpr.setExpiredDate(JsonUtils.getString(obj, KEY_EXPIRED_DATE));
		dpr.setLogo(JsonUtils.getString(obj, KEY_LOGO));
		dpr.setPayMethod(JsonUtils.getString(obj, KEY_PAY_METHOD));
		dpr.setPaymentStatus(JsonUtils.getString(obj, KEY_PAYMENT_STATUS));
		dpr.setPaymentStatusCode(JsonUtils.getInt(obj, KEY_PAYMENT_STATUS_CODE));
		dpr.setAccountNumber(JsonUtils.getString(obj, KEY_ACCOUNT_NUMBER));
		dpr.setDescription(JsonUtils.getString(obj, KEY_DESCRIPTION));
		// has() is also true when the value is JSON null or not an object. In that case
		// getJSONObject throws JSONException, which is printed and swallowed. tutorial is left
		// null while the rest of the result is still returned.
		if (obj.has(KEY_TUTORIAL)) {
			try {
				dpr.setTutorial(DonationTutorial.fromJson(obj
						.getJSONObject(KEY_TUTORIAL)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dpr;
	}

	String accountNumber;
	int amount;
	String bankBranch;
	String bankCode;
	String bankName;
	String bankVacctNo;
	String description;
	String expiredDate;
	String logo;
	String payMethod;
	String paymentMethod;
	String paymentStatus;
	int paymentStatusCode;
	String referenceNo;
	/**
	 * Null when the JSON had no usable tutorial object or the parcel flag was 0, so callers of
	 * getTutorial must handle null.
	 */
	DonationTutorial tutorial;
	String transDate;

	public String getAccountNumber() {
		return accountNumber;
	}

	public int getAmount() {
		return amount;
	}

	public String getBankBranch() {
		return bankBranch;
	}

	public String getBankName() {
		return bankName;
	}

	public String getBankVacctNo() {
		return bankVacctNo;
	}

	public String getDescription() {
		return description;
	}

	public String getLogo() {
		return logo;
	}

	public int getPaymentStatusCode() {
		return paymentStatusCode;
	}

	public DonationTutorial getTutorial() {
		return tutorial;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setBankBranch(String bankBranch) {
		this.bankBranch = bankBranch;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setBankVacctNo(String bankVacctNo) {
		this.bankVacctNo = bankVacctNo;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setPaymentStatus(String paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public void setPaymentStatusCode(int paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public void setTutorial(DonationTutorial tutorial) {
		this.tutorial = tutorial;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, this.bankName);
		ParcelUtils.writeString(dest, this.paymentMethod);
		ParcelUtils.writeString(dest, this.bankVacctNo);
		ParcelUtils.writeString(dest, this.referenceNo);
		ParcelUtils.writeString(dest, this.transDate);
		dest.writeInt(amount);
		ParcelUtils.writeString(dest, bankCode);
		ParcelUtils.writeString(dest, bankBranch);
		ParcelUtils.writeString(dest, expiredDate);
		ParcelUtils.writeString(dest, logo);
		ParcelUtils.writeString(dest, payMethod);
		ParcelUtils.writeString(dest, paymentStatus);
		dest.writeInt(paymentStatusCode);
		ParcelUtils.writeString(dest, accountNumber);
		ParcelUtils.writeString(dest, description);
		// presence flag read back by CREATOR before the tutorial
		dest.writeInt(tutorial != null ? 1 : 0);
		if (tutorial != null) {
			// writeParcelable records the class name before the tutorial's own fields, which is
			// what readParcelable in CREATOR expects. PARCELABLE_WRITE_RETURN_VALUE is passed
			// through as the flags, and DonationTutorial.writeToParcel does not read its flags.
			dest.writeParcelable(tutorial, PARCELABLE_WRITE_RETURN_VALUE);
		}

	}
}
