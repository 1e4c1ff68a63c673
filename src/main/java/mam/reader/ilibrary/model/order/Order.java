/*
 * Maps one order record from a JSON object into a plain holder; fromJson reads every field through
 * its own key constant. The identifiers id and userId come in as long, total and klikpayHits as
 * int. Everything else, including dates, status and the payment-gateway fields, is kept as a raw
 * string with no parsing or trimming. OrderBundle.fromJson builds an instance when its JSON holds
 * an "Order" object.
 */
package mam.reader.ilibrary.model.order;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Order {
	/**
	 * The key constants are package-private statics, so only classes in this package can reuse
	 * them. Each must match the JSON name exactly, because fromJson looks values up by these
	 * strings alone.
	 */
	static String KEY_APPLE_PURCHASE_CODE = "apple_purchase_code";
	static String KEY_APPROVAL_CODE_KLIKPAY_FULL = "approval_code_klikpay_full";
	static String KEY_CODE = "code";
	static String KEY_CREATED = "created";
	static String KEY_ID = "id";
	static String KEY_KLIKPAY_HITS = "klikpay_hits";
	static String KEY_MANDIRI_INVOICE = "mandiri_invoice";
	static String KEY_MANDIRI_PHONE = "mandiri_phone";
	static String KEY_MANDIRI_REFID = "mandiri_refid";
	static String KEY_MANDIRI_STATUSCD = "mandiri_statuscd";
	static String KEY_MANDIRI_TIMESTAMP = "mandiri_timestamp";
	static String KEY_MANDIRI_TRAXID = "mandiri_traxid";
	static String KEY_MODIFIED = "modified";
	static String KEY_ORDER_DATE = "order_date";
	static String KEY_PAYMENT_DEADLINE = "payment_deadline";
	static String KEY_PAYMENT_METHOD = "payment_method";
	static String KEY_STATUS = "status";
	static String KEY_STORE_KEY = "store_key";
	static String KEY_STORE_TYPE = "store_type";
	static String KEY_TOTAL = "total";
	static String KEY_USER_ID = "user_id";
	static String KEY_USER_KEY = "userKey";

	/**
	 * Never returns null and does not check obj itself. Whatever JsonUtils returns for a missing
	 * or mistyped key is stored as is. The setters only assign fields, so the order of these calls
	 * does not matter.
	 */
	public static Order fromJson(JSONObject obj) {
		Order o = new Order();
		o.setApplePurchaseCode(JsonUtils.getString(obj, KEY_APPLE_PURCHASE_CODE));
		o.setApprovalCodeKlikpayFull(JsonUtils.getString(obj,
				KEY_APPROVAL_CODE_KLIKPAY_FULL));
		o.setCode(JsonUtils.getString(obj, KEY_CODE));
		o.setCreated(JsonUtils.getString(obj, KEY_CREATED));
		// id and user_id are read as long, so identifiers beyond the int range fit. The counts and
		// money totals below use int.
		o.setId(JsonUtils.getLong(obj, KEY_ID));
		o.setKlikpayHits(JsonUtils.getInt(obj, KEY_KLIKPAY_HITS));
		o.setModified(JsonUtils.getString(obj, KEY_MODIFIED));
		o.setOrderDate(JsonUtils.getString(obj, KEY_ORDER_DATE));
		o.setPaymentDeadline(JsonUtils.getString(obj, KEY_PAYMENT_DEADLINE));
		o.setPaymentMethod(JsonUtils.getString(obj, KEY_PAYMENT_METHOD));
		o.setStatus(JsonUtils.getString(obj, KEY_STATUS));
		o.setStoreKey(JsonUtils.getString(obj, KEY_STORE_KEY));
		o.setStoreType(JsonUtils.getString(obj, KEY_STORE_TYPE));
		o.setTotal(JsonUtils.getInt(obj, KEY_TOTAL));
		o.setUserId(JsonUtils.getLong(obj, KEY_USER_ID));
		o.setUserKey(JsonUtils.getString(obj, KEY_USER_KEY));
		// The six mandiri values are all read as strings, including the status code and timestamp.
		// They stay in their textual JSON form, and comparing them numerically needs a parse by
		// the caller.
		o.setMandiriPhone(JsonUtils.getString(obj, KEY_MANDIRI_PHONE));
		o.setMandiriTraxid(JsonUtils.getString(obj, KEY_MANDIRI_TRAXID));
		o.setMandiriInvoice(JsonUtils.getString(obj, KEY_MANDIRI_INVOICE));
		o.setMandiriStatuscd(JsonUtils.getString(obj, KEY_MANDIRI_STATUSCD));
		o.setMandiriRefid(JsonUtils.getString(obj, KEY_MANDIRI_REFID));
		o.setMandiriTimestamp(JsonUtils.getString(obj, KEY_MANDIRI_TIMESTAMP));
		return o;
	}

	String applePurchaseCode;
	String approvalCodeKlikpayFull;
	String code;
	String created;
	long id;
	int klikpayHits;
	String mandiriInvoice;
	String mandiriPhone;
	String mandiriRefid;
	String mandiriStatuscd;
	String mandiriTimestamp;
	String mandiriTraxid;
	String modified;
	String orderDate;
	String paymentDeadline;
	String paymentMethod;
	String status;
	String storeKey;
	String storeType;
	int total;
	long userId;
	String userKey;

	/**
	 * Returns the stored string unchanged. Unlike DonationPaymentInfo.fromJson, nothing here trims
	 * a time part after a space, so a date such as "2020-01-01 10:00" keeps its time.
	 */
	public String getOrderDate() {
		return orderDate;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setKlikpayHits(int klikpayHits) {
		this.klikpayHits = klikpayHits;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public void setPaymentDeadline(String paymentDeadline) {
		this.paymentDeadline = paymentDeadline;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public void setApprovalCodeKlikpayFull(String approvalCodeKlikpayFull) {
		this.approvalCodeKlikpayFull = approvalCodeKlikpayFull;
	}

	public void setApplePurchaseCode(String applePurchaseCode) {
		this.applePurchaseCode = applePurchaseCode;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setMandiriPhone(String mandiriPhone) {
		this.mandiriPhone = mandiriPhone;
	}

	public void setMandiriTraxid(String mandiriTraxid) {
		this.mandiriTraxid = mandiriTraxid;
	}

	public void setMandiriInvoice(String mandiriInvoice) {
		this.mandiriInvoice = mandiriInvoice;
	}

	public void setMandiriStatuscd(String mandiriStatuscd) {
		this.mandiriStatuscd = mandiriStatuscd;
	}

	public void setMandiriRefid(String mandiriRefid) {
		this.mandiriRefid = mandiriRefid;
	}

	public void setMandiriTimestamp(String mandiriTimestamp) {
		this.mandiriTimestamp = mandiriTimestamp;
	}
}
