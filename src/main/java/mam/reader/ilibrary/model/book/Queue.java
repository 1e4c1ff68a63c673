/*
 * Keeps only the long id that fromJson reads from the "id" field of a JSON object.
 */
package mam.reader.ilibrary.model.book;

import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Queue {

	public static String idKey = "id";

	private long id;

	public static Queue fromJson(JSONObject jsonObject) {
		Queue queue = new Queue();
		queue.id = JsonUtils.getLong(jsonObject, idKey);
		return queue;
	}

	public long getId() {
		return id;
	}
}
