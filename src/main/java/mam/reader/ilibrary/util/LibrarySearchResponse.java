package mam.reader.ilibrary.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a search reply shaped as {meta:{code}, data:{current_page, total_result, data:[...]}}.
 * Missing parts read as 0 or null instead of throwing.
 */
public class LibrarySearchResponse
{
	JSONObject json;

	public LibrarySearchResponse(JSONObject json)
	{
		this.json = json;
	}

	JSONObject getDataObject()
	{
		return json == null ? null : json.optJSONObject("data");
	}

	public JSONArray getDataArray()
	{
		JSONObject data = getDataObject();
		return data == null ? null : data.optJSONArray("data");
	}

	public int getTotalResult()
	{
		JSONObject data = getDataObject();
		return data == null ? 0 : data.optInt("total_result", 0);
	}

	public int getCurrentPage()
	{
		JSONObject data = getDataObject();
		return data == null ? 0 : data.optInt("current_page", 0);
	}
}
