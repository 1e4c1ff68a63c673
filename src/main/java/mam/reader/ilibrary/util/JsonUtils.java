package mam.reader.ilibrary.util;

import org.json.JSONObject;

/**
 * Reads single values from a JSONObject without throwing. A missing key, a JSON null or a value
 * that cannot be converted gives the default: "" for strings, 0 for numbers. Numbers sent as
 * strings ("12") are converted.
 */
public class JsonUtils
{
	public static String getString(JSONObject json, String key)
	{
		if (json == null || key == null || json.isNull(key))
			return "";
		return json.optString(key, "");
	}

	public static int getInt(JSONObject json, String key)
	{
		if (json == null || key == null || json.isNull(key))
			return 0;
		return json.optInt(key, 0);
	}

	public static long getLong(JSONObject json, String key)
	{
		if (json == null || key == null || json.isNull(key))
			return 0;
		return json.optLong(key, 0);
	}
}
