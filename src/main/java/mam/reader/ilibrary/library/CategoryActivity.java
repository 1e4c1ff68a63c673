/*
 * Lets the user pick a book category and hands the choice back to the calling activity. onCreate
 * builds the list and calls fetchCategories. That method fills an empty list from a saved
 * response, then requests the category index. A successful response replaces the cached rows, is
 * saved for next time and is parsed into the adapter. Tapping a row returns its id and name as the
 * activity result and closes the screen.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.TimeoutError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.CategoryAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.api.ApiEndpoints.ResponseKeys;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity implements AdapterView.OnItemClickListener {

	ListView listView;
	AksaramayaApp app;
	CategoryAdapter adapter;
	boolean showingCache;
	Context context;

	void setupList() {
		listView = (ListView) findViewById(R.id.category_list);
		adapter = new CategoryAdapter(context, R.layout.category_adapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Each call first adds a synthetic "All Categories" row with id 0, then appends one Category
	 * per element of the data array. A JSON error stops the loop partway and keeps the rows
	 * already added.
	 */
	void parseCategories(JSONObject response) {
		try {

			Category category = new Category();
			category.setId(0);
			category.setName("All Categories");
			adapter.add(category);

			JSONArray categories = response.getJSONArray(ResponseKeys.dataKey);

			for (int i = 0; i < categories.length(); i++) {
				adapter.add(Category.fromJson(categories.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Shows the last saved response while the network request is running
	void loadCachedCategories() {
		// The file name combines the stored email and the app version code, so different accounts
		// and app versions keep separate caches. onResponse writes to the same name.
		String value = app.readPrivateFile("." + app.getPrefs().getString("email", "") + "_categories_" + app.appVersionCode + ".txt");

		if (value != null) {
			try {
				parseCategories(new JSONObject(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	void fetchCategories() {
		// The cache is read only into an empty list. showingCache is set even when no file exists,
		// so the first good response always clears the adapter.
		if (adapter.isEmpty()) {
			loadCachedCategories();
			showingCache = true;
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {

					if (response.getJSONObject(ResponseKeys.metaKey).getInt(ResponseKeys.codeKey) == ResponseKeys.statusOk) {
						// Clearing before parsing keeps the cached rows, including their own "All
						// Categories" row, from appearing twice next to the fresh ones.
						if (showingCache) {
							showingCache = false;
							adapter.clear();
						}

						app.saveToPrivateFile("." + app.getPrefs().getString("email", "") + "_categories_" + app.appVersionCode + ".txt", response.toString());
						parseCategories(response);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A timeout sends a fresh request. The adapter already holds any cached rows, so
				// the cache is not loaded again.
				if (error instanceof TimeoutError) {
					fetchCategories();
				} else {
					app.showToast("Problem loading categories, " + app.getErrorMessage(error));
				}
			}
		};

		String url = app.getBaseUrl() + ApiEndpoints.categoriesIndexUrl + "?client_id=" + ApiEndpoints.clientId;

		JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
		request.setTag("get-categories");
		app.getRequestQueue().add(request);
	}

	public void close(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		context = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		setupList();
		fetchCategories();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Picking the first row returns category_id 0, the synthetic "All Categories" entry.
		app.trackEvent("Book", "Filter", adapter.getItem(index).getName(), 0L);
		Intent intent = new Intent();
		intent.putExtra("category_id", adapter.getItem(index).getId());
		intent.putExtra("category_name", adapter.getItem(index).getName());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.onLogEvent("Filter.ByCategories");
	}

	@Override
	protected void onDestroy() {
		// Cancelling by tag keeps Volley from delivering callbacks to an activity that is being
		// destroyed.
		app.getRequestQueue().cancelAll("get-categories");
		super.onDestroy();
	}
}
