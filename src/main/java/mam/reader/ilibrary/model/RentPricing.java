/*
 * Keeps only the id that fromJson reads, as a long, from the "id" field of a JSON object.
 */
package mam.reader.ilibrary.model;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class RentPricing {

	public static String ID_KEY = "id";

	private long id;

	public static RentPricing fromJson(JSONObject obj) {
		RentPricing pricing = new RentPricing();
		pricing.id = JsonUtils.getLong(obj, ID_KEY);
		return pricing;
	}

	public long getId() {
		return id;
	}
}
