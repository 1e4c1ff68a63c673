package mam.reader.ilibrary.model.user;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

/**
 * A library the user belongs to as a student (an entry of "Student").
 */
public class LibraryRef {

	public static String libraryIdKey = "library_id";

	private int id;

	public static LibraryRef fromJson(JSONObject jsonObject) {
		LibraryRef ref = new LibraryRef();
		ref.id = JsonUtils.getInt(jsonObject, libraryIdKey);
		return ref;
	}

	public int getId() {
		return id;
	}
}
