/*
 * Builds a category tree from JSON: fromJson reads id, name and path, then calls itself for each
 * object in the "children" array, so nesting of any depth becomes nested Category lists. The
 * parcel form keeps only the flat fields plus the all and selected flags. The all flag is set from
 * outside through setAll; selected has a getter and is otherwise filled only from a parcel.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One book category. Sub-categories come under "children", each parsed the same way.
 */
public class Category implements Parcelable {

	public static String ID_KEY = "id";
	public static String NAME_KEY = "name";
	public static String PATH_KEY = "path";
	public static String CHILDREN_KEY = "children";

	private int id;
	private String name;
	private String path;
	/**
	 * Stays null, not empty, when the JSON has no "children" array or the array is empty.
	 */
	private ArrayList<Category> children;
	// the synthetic entry that stands for every category
	private boolean all;
	private boolean selected;

	public static Category fromJson(JSONObject jsonObject) {
		Category category = new Category();
		category.setId(JsonUtils.getInt(jsonObject, ID_KEY));
		category.setName(JsonUtils.getString(jsonObject, NAME_KEY));
		category.path = JsonUtils.getString(jsonObject, PATH_KEY);
		JSONArray ja = jsonObject.optJSONArray(CHILDREN_KEY);
		if (ja != null && ja.length() > 0) {
			ArrayList<Category> children = new ArrayList<Category>();
			// If element i is not a JSON object, getJSONObject throws, the loop stops and the
			// children parsed before i are kept; for example a bad third element leaves a list of
			// two children.
			try {
				for (int i = 0; i < ja.length(); i++) {
					children.add(Category.fromJson(ja.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			category.children = children;
		}
		return category;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public ArrayList<Category> getChildren() {
		return children;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Children are not written; a category read back from a parcel has none.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, path);
		// Booleans travel as 1 or 0; createFromParcel treats only 1 as true.
		dest.writeInt(all ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
	}

	public static Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel source) {
			// Reads follow the write order id, name, path, all, selected; the copy's children
			// field is left null rather than an empty list.
			Category category = new Category();
			category.setId(source.readInt());
			category.setName(ParcelUtils.readString(source));
			category.path = ParcelUtils.readString(source);
			category.all = source.readInt() == 1;
			category.selected = source.readInt() == 1;
			return category;
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
