/*
 * Lists users the server suggests, loading them once when the activity is created.
 * loadSuggestedFriends requests at most app.perPage users with the current access token. It turns
 * each returned user into an MObject and appends it to the adapter that backs the list.
 */
package mam.reader.ilibrary.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedFriends extends android.support.v7.app.AppCompatActivity {

	ListView listView;

	MObjectAdapter friendsAdapter;
	AksaramayaApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggested_friends);
		app = (AksaramayaApp) getApplication();
		MocoTextView caption = (MocoTextView) findViewById(R.id.suggested_friends_tvCaption);
		caption.setText(getResources().getString(R.string.with_friend_you_will_get_help)+" "+getResources().getString(com.folioreader.R.string.app_name));

		listView = (ListView) findViewById(R.id.suggested_friends_list);
		friendsAdapter = new MObjectAdapter(this, R.layout.mobject_adapter);
		listView.setAdapter(friendsAdapter);
		loadSuggestedFriends();
	}

	void loadSuggestedFriends() {
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {

				app.logDebug(this, response.toString());

				try {
					JSONObject metaObj = response.getJSONObject("meta");
					// Users are added only when meta.code equals statusOk; any other code leaves
					// the list empty.
					if (metaObj.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
						JSONObject dataObj = response.getJSONObject("data");
						JSONArray jsonArray = dataObj.getJSONArray("users");
						// A JSONException stops the loop partway, but the users already added stay
						// in the list.
						for (int i = 0; i < jsonArray.length(); i++) {
							User user = User.fromJson(jsonArray
									.getJSONObject(i));

							// Each entry starts unfollowed, with the name as title and the
							// username as description, and it keeps the user id as its key with
							// type User.
							MObject object = new MObject();
							object.setFollowed(false);
							object.setName(user.getName());
							object.setDescription(user.getUsername());
							object.setImageUrl(user.getAvatar());
							object.setType("User");
							object.setKey(user.getId());

							friendsAdapter.add(object);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Network errors are ignored, so a failed request just leaves the list empty.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		String url = app.getBaseUrl()
				+ ApiEndpoints.suggestFriendsUrl + "?access_token="
				+ app.getAccessToken() + "&limit=" + app.perPage;
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				successListener, errorListener);
		app.getRequestQueue().add(jsObjRequest);
		app.logDebug(this, jsObjRequest.getUrl());
	}

	public void back(View v) {
		finish();
	}

}
