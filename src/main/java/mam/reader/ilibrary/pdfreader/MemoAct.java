/*
 * Shows the title of a book passed in through the intent and lets the user type a description. The
 * done button posts the description as a memo to the server through the app's Volley request
 * queue. onCreate reads the bookId, title, dom and chapter extras into fields, and done sends them
 * together with the access token. The screen closes only when the server response is judged
 * successful.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoAct extends Activity {

	Activity activity;
	MocoTextView titleText;
	EditText descriptionInput;
	long bookId;
	String title;
	String chapter;
	String domId;

	AksaramayaApp app;

	public void addToNote(View v) {

	}

	public void back(View v) {
		finish();
	}

	/**
	 * Builds the body from the fields set in onCreate plus the typed description. chapter and dom
	 * are sent only when those extras were present. If a put throws, the exception is printed and
	 * the request is still sent with whatever fields were added.
	 */
	public void done(View v) {
		JSONObject postBody = new JSONObject();
		try {
			postBody.put("access_token", app.getAccessToken());
			postBody.put("book_id", bookId);
			postBody.put("title", title);
			postBody.put("description", descriptionInput.getText().toString());
			if (chapter != null)
				postBody.put("chapter", chapter);
			if (domId != null)
				postBody.put("dom", domId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// ApiResponse decides success. On failure, or on a network error that is only
				// printed, the screen stays open so the user can retry.
				ApiResponse r = new ApiResponse(activity, response);
				if (r.isSuccess())
					finish();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				app.getBaseUrl() + ApiEndpoints.addMemoUrl, postBody,
				successListener, errorListener);
		// The request is queued asynchronously, so done returns at once, and a second tap sends
		// another request.
		app.getRequestQueue().add(jsonObjReq);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.memo);

		app = (AksaramayaApp) getApplication();
		activity = this;

		titleText = (MocoTextView) findViewById(R.id.memo_etTitle);
		descriptionInput = (EditText) findViewById(R.id.memo_etDescription);

		// A missing bookId extra becomes 0.
		bookId = getIntent().getLongExtra("bookId", 0);
		title = getIntent().getStringExtra("title");
		domId = getIntent().getStringExtra("dom");
		chapter = getIntent().getStringExtra("chapter");

		titleText.setText(title);
	}

	public void syncToNote(View v) {

	}
}
