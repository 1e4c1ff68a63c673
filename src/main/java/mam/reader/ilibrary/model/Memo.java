/*
 * A memo read from JSON by fromJson: the "id" as a long and the title, description and "created"
 * date as strings, kept as given with no date parsing. It has no setters, so its fields are fixed
 * once built.
 */
package mam.reader.ilibrary.model;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Memo {

	public static String ID_KEY = "id";
	public static String TITLE_KEY = "title";
	public static String DESCRIPTION_KEY = "description";
	public static String DATE_KEY = "created";

	private long id;
	private String title;
	private String description;
	private String date;

	public static Memo fromJson(JSONObject obj) {
		Memo memo = new Memo();
		memo.id = JsonUtils.getLong(obj, ID_KEY);
		memo.title = JsonUtils.getString(obj, TITLE_KEY);
		memo.description = JsonUtils.getString(obj, DESCRIPTION_KEY);
		memo.date = JsonUtils.getString(obj, DATE_KEY);
		return memo;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}
}
