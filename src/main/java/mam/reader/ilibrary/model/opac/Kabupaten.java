/*
 * Builds a Kabupaten from a JSON object with "id" and "name" through JsonUtils, so a missing or
 * null id reads as 0, a missing or null name as "", and a string id such as "12" as 12.
 */
package mam.reader.ilibrary.model.opac;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Kabupaten {

	/**
	 * These key fields are public, static and not final, so other code can reassign them; fromJson
	 * reads their current values on every call.
	 */
	public static String idKey = "id";
	public static String nameKey = "name";

	private int id;
	private String name;

	public static Kabupaten fromJson(JSONObject jsonObject) {
		Kabupaten item = new Kabupaten();
		item.id = JsonUtils.getInt(jsonObject, idKey);
		item.name = JsonUtils.getString(jsonObject, nameKey);
		return item;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
