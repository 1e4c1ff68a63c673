/*
 * Wraps an API response whose JSON has a "meta" object holding the status code and errors, and a
 * "data" value holding the content. Each accessor reads one fixed path and, when a key is missing
 * or has the wrong type, returns null, 0 or the error_occured string instead of throwing.
 * isSuccess checks the meta code and, for the not-found code, shows a long toast with the server's
 * message. The activity is only used to reach the app for strings and toasts.
 */
package mam.reader.ilibrary.util;

import android.app.Activity;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse
{
	AksaramayaApp app;
	Activity activity;
	JSONObject json;

	public ApiResponse(Activity activity, JSONObject json)
	{
		this.app = (AksaramayaApp) activity.getApplication();
		this.activity = activity;
		this.json = json;
	}

	public JSONObject getMeta()
	{
		try
		{
			return json.getJSONObject("meta");
		} catch (JSONException e)
		{
			return null;
		}
	}

	public int getCode()
	{
		try
		{
			// Returns 0 both for a missing code and for a literal code of 0.
			return json.getJSONObject("meta").getInt("code");
		} catch (JSONException e)
		{
			return 0;
		}
	}

	// this is a method to get actual content which user want from request
	public String getDataString()
	{
		try
		{
			return json.getString("data");
		} catch (JSONException e)
		{
			return null;
		}
	}
	
	public JSONObject getDataObject()
	{
		try
		{
			return json.getJSONObject("data");
		} catch (JSONException e)
		{
			return null;
		}
	}

	// use this if you get data, data, data.. ([ )
	public JSONArray getDataArray()
	{
		try
		{
			// Expects {"data":{"data":[...]}}; returns null if either level is missing.
			return json.getJSONObject("data").getJSONArray("data");
		} catch (JSONException e)
		{
			return null;
		}
	}
	
	// use this if you get data ([ )...
	public JSONArray getRootDataArray()
	{
		try
		{
			// Expects the array directly under the root, as in {"data":[...]}.
			return json.getJSONArray("data");
		} catch (JSONException e)
		{
			return null;
		}
	}

	// use this if you get data, data, data.. ( { )
	public JSONObject getNestedDataObject()
	{
		try
		{
			return json.getJSONObject("data").getJSONObject("data");
		} catch (JSONException e)
		{
			return null;
		}
	}

	// utilities for pagination
	public int getTotalResult()
	{
		try
		{
			return json.getJSONObject("data").getInt("total_result");
		} catch (JSONException e)
		{
			return 0;
		}
	}

	public int getNumPages()
	{
		try
		{
			return json.getJSONObject("data").getInt("num_pages");
		} catch (JSONException e)
		{
			return 0;
		}
	}
	
	public int getOffset()
	{
		try
		{
			return json.getJSONObject("data").getInt("offset");
		} catch (JSONException e)
		{
			return 0;
		}
	}

	public int getCurrentPage()
	{
		try
		{
			return json.getJSONObject("data").getInt("current_page");
		} catch (JSONException e)
		{
			return 0;
		}
	}

	public int getCurrentPageResult()
	{
		try
		{
			return json.getJSONObject("data").getInt("current_page_result");
		} catch (JSONException e)
		{
			return 0;
		}
	}

	public boolean isSuccess()
	{
		try
		{
			
			JSONObject meta = json.getJSONObject("meta");
			int code = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);

			if (code == ApiEndpoints.ResponseKeys.statusOk)
			{
				return true;
			} else if (code == ApiEndpoints.ResponseKeys.statusNotFound)
			{
				// error_message may be a string or an array; for an array the first element is
				// used, e.g. ["Not found"] toasts "Not found", and a missing key falls back to
				// error_occured.
				String errorMessage = meta.opt("error_message") instanceof JSONArray ? null
						: meta.optString("error_message", app.getString(R.string.error_occured));
				if(errorMessage == null){
					JSONArray arr = meta.getJSONArray("error_message");
					errorMessage = arr.getString(0);
				}
				
				app.showLongToast(errorMessage);
				return false;
			} else if (code == ApiEndpoints.ResponseKeys.statusUnauthorized)
			{
			} else
			{
				return false;
			}

		} catch (JSONException e)
		{
			// Missing meta or code is logged and counts as failure.
			e.printStackTrace();
		}
		return false;
	}

	public String getErrorMessage()
	{
		try
		{
			return json.getJSONObject("meta").getString("error_message");
		} catch (JSONException e)
		{
			return app.getString(R.string.error_occured);
		}
	}

	public String getFirstErrorMessage()
	{
		try
		{
			// Only works for the array form; a plain string error_message makes getJSONArray throw
			// and the fallback string is returned.
			return json.getJSONObject("meta").getJSONArray("error_message").getString(0);
		} catch (JSONException e)
		{
			return app.getString(R.string.error_occured);
		}
	}
}
