/*
 * Maps one order line from JSON into a holder; fromJson reads each field through its key constant.
 * The identifiers id, key and order_id come in as long. Prices, discounts, tax values, percentages
 * and qty come in as int, while product_id, qty_days, purchase_type and type stay strings. Nothing
 * is computed: net price, discount and tax are stored as sent, never derived from price.
 */
package mam.reader.ilibrary.model.order;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class OrderDetail {
	static String KEY_CREATED = "created";
	static String KEY_DISCOUNT_PERCENT = "discount_percent";
	static String KEY_DISCOUNT_PRICE = "discount_price";
	static String KEY_ID = "id";
	static String KEY_KEY = "key";
	static String KEY_MODIFIED = "modified";
	static String KEY_NET_PRICE = "net_price";
	static String KEY_ORDER_ID = "order_id";
	static String KEY_PRICE = "price";
	static String KEY_PRODUCT_ID = "product_id";
	static String KEY_PURCHASE_TYPE = "purchase_type";
	static String KEY_QTY = "qty";
	static String KEY_QTY_DAYS = "qty_days";
	static String KEY_TAX_PERCENT = "tax_percent";
	static String KEY_TAX_VALUE = "tax_value";
	static String KEY_TYPE = "type";

	/**
	 * Always returns a new instance. The calls run in a different order from the field
	 * declarations, which is harmless because each setter writes only its own field.
	 */
	public static OrderDetail fromJson(JSONObject obj) {
		OrderDetail od = new OrderDetail();
		od.setDiscountPercent(JsonUtils.getInt(obj, KEY_DISCOUNT_PERCENT));
		od.setDiscountPrice(JsonUtils.getInt(obj, KEY_DISCOUNT_PRICE));
		od.setId(JsonUtils.getLong(obj, KEY_ID));
		od.setKey(JsonUtils.getLong(obj, KEY_KEY));
		od.setNetPrice(JsonUtils.getInt(obj, KEY_NET_PRICE));
		od.setOrderId(JsonUtils.getLong(obj, KEY_ORDER_ID));
		od.setPrice(JsonUtils.getInt(obj, KEY_PRICE));
		od.setProductId(JsonUtils.getString(obj, KEY_PRODUCT_ID));
		od.setPurchaseType(JsonUtils.getString(obj, KEY_PURCHASE_TYPE));
		// qty_days is kept as a string while qty is an int. getQtyDays therefore returns whatever
		// string JsonUtils produced, and a caller needing a number must parse it.
		od.setQtyDays(JsonUtils.getString(obj, KEY_QTY_DAYS));
		od.setQty(JsonUtils.getInt(obj, KEY_QTY));
		od.setType(JsonUtils.getString(obj, KEY_TYPE));
		od.setTaxPercent(JsonUtils.getInt(obj, KEY_TAX_PERCENT));
		od.setTaxValue(JsonUtils.getInt(obj, KEY_TAX_VALUE));
		od.setCreated(JsonUtils.getString(obj, KEY_CREATED));
		od.setModified(JsonUtils.getString(obj, KEY_MODIFIED));
		return od;
	}

	String created;
	String modified;
	long orderId;
	String purchaseType;
	String qtyDays;
	int taxPercent;
	int taxValue;
	long id;
	/**
	 * Read as a long from the "key" entry and stored separately from id. Both come from their own
	 * JSON names.
	 */
	long key;
	int qty;
	int discountPercent;
	int discountPrice;
	int netPrice;
	int price;
	/**
	 * Stored as a string even though the other identifiers are longs, so product ids are never
	 * converted to numbers here.
	 */
	String productId;
	String type;

	public String getType() {
		return type;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getQtyDays() {
		return qtyDays;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPrice() {
		return price;
	}

	public void setDiscountPrice(int discountPrice) {
		this.discountPrice = discountPrice;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public void setQtyDays(String qtyDays) {
		this.qtyDays = qtyDays;
	}

	public String getPurchaseType() {
		return purchaseType;
	}

	public void setDiscountPercent(int discountPercent) {
		this.discountPercent = discountPercent;
	}

	public void setPurchaseType(String purchaseType) {
		this.purchaseType = purchaseType;
	}

	public void setNetPrice(int netPrice) {
		this.netPrice = netPrice;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setTaxPercent(int taxPercent) {
		this.taxPercent = taxPercent;
	}

	public void setTaxValue(int taxValue) {
		this.taxValue = taxValue;
	}
}
