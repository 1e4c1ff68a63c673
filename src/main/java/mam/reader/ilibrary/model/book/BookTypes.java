package mam.reader.ilibrary.model.book;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * A promotion or discount label of a book: its value text, its end date and the colour of its
 * background (one of the *_TYPE values).
 */
public class BookTypes {

	public static String BLUE_TYPE = "blue";
	public static String GREEN_TYPE = "green";

	public static String valueKey = "value";
	public static String backgroundKey = "background";
	public static String endDateKey = "end_date";

	private String value;
	private String background;
	private String endDate;

	public static BookTypes fromJson(JSONObject jsonObject) {
		BookTypes types = new BookTypes();
		types.value = JsonUtils.getString(jsonObject, valueKey);
		types.background = JsonUtils.getString(jsonObject, backgroundKey);
		types.endDate = JsonUtils.getString(jsonObject, endDateKey);
		return types;
	}

	public String getValue() {
		return value;
	}

	public String getBackground() {
		return background;
	}

	public String getEndDate() {
		return endDate;
	}
}
