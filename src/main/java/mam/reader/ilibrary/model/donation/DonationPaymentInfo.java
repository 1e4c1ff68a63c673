package mam.reader.ilibrary.model.donation;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * Payment summary parsed from JSON only; it is not Parcelable.
 */
public class DonationPaymentInfo {
	public static String KEY_EXPIRED_DATE = "expired_date";
	public static String KEY_PAYMENT_METHOD = "payment_method";
	public static String KEY_TOTAL = "Total";
	public static String KEY_TRANSACTION_DATE = "transaction_date";

	public static DonationPaymentInfo fromJson(JSONObject obj) {
		DonationPaymentInfo dpi = new DonationPaymentInfo();
		dpi.setPaymentMethod(JsonUtils.getString(obj, KEY_PAYMENT_METHOD));
		// The key is "Total" with a capital T, and JSON keys are case-sensitive.
		dpi.setTotal(JsonUtils.getInt(obj, KEY_TOTAL));
		dpi.setTransactionDate(JsonUtils.getString(obj, KEY_TRANSACTION_DATE));
		dpi.setExpiredDate(JsonUtils.getString(obj, KEY_EXPIRED_DATE));
		// keep only the date part before the first space
		dpi.setTransactionDate(datePart(dpi.getTransactionDate()));
		// This is the same trim as above. A date with no space, or a missing date, is kept as it is.
		// For example, a space at index 10 keeps characters 0 to 9.
		dpi.setExpiredDate(datePart(dpi.getExpiredDate()));
		return dpi;
	}

	private static String datePart(String date) {
		if (date == null) {
			return null;
		}
		int space = date.indexOf(" ");
		return space < 0 ? date : date.substring(0, space);
	}

	String expiredDate;
	String paymentMethod;
	int total;
	String transactionDate;

	public String getExpiredDate() {
		return expiredDate;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}
}
