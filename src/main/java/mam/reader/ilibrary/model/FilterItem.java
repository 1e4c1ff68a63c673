/*
 * One choice in a filter list, built by parse from the "id" and "name" fields of a JSON object,
 * with a selection flag that starts false and changes only through setSelected.
 */
package mam.reader.ilibrary.model;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class FilterItem {

	public static String ID_KEY = "id";
	public static String NAME_KEY = "name";

	private int id;
	private String name;
	// the filter this choice belongs to (category, publisher, library category...)
	private int type;
	private boolean selected;

	public static FilterItem parse(JSONObject obj, int filterType) {
		FilterItem item = new FilterItem();
		item.id = JsonUtils.getInt(obj, ID_KEY);
		item.name = JsonUtils.getString(obj, NAME_KEY);
		// The type is not read from the JSON; it comes only from the filterType argument.
		item.type = filterType;
		return item;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
