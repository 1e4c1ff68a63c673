/*
 * Reads only the "id" value of a customer JSON object into a Customer; a missing, null or
 * non-numeric id gives 0.
 */
package mam.reader.ilibrary.model.user;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Customer {

	public static String idKey = "id";

	private int id;

	public static Customer fromJson(JSONObject jsonObject) {
		Customer customer = new Customer();
		customer.id = JsonUtils.getInt(jsonObject, idKey);
		return customer;
	}
}
