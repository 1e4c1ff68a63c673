/*
 * Screen for writing a new note or editing an existing one, chosen by the note Parcelable extra:
 * without it the screen adds, with it the fields are prefilled and the screen edits. done routes
 * to addNote or updateNote, and each posts the access token, title and text to its endpoint
 * through the application's Volley queue. The done button is disabled while a request is in flight
 * and re-enabled in both callbacks, so a second tap cannot send a duplicate. When the reply's meta
 * code equals statusOk the screen sets RESULT_OK and finishes; otherwise it shows the server's
 * error message and stays open.
 */
package mam.reader.ilibrary.note;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.Note;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNoteActivity extends FragmentActivity {
	private AksaramayaApp app;
	/**
	 * Null in add mode; in edit mode its id is sent as note_id.
	 */
	Note note;

	private MocoEditText titleEdit;
	private MocoEditText contentEdit;
	private MocoTextView charCountView, titleLabel;
	private MocoButton doneButton;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_note);

		app = (AksaramayaApp)getApplication();
		activity = this;

		// Read before bindViews because bindViews uses it to decide whether to prefill.
		note = getIntent().getParcelableExtra("note");

		bindViews();
	}

	void bindViews() {
		titleLabel = (MocoTextView) findViewById(R.id.new_note_tvTitle);
		titleEdit = (MocoEditText) findViewById(R.id.new_note_etTitle);
		charCountView = (MocoTextView) findViewById(R.id.new_note_tvTitleCharCount);
		contentEdit = (MocoEditText) findViewById(R.id.new_note_etContent);

		// Show how many of the 100 title characters are left
		titleEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				charCountView.setText(String.valueOf(100 - s.length()));
			}
		});

		// Edit mode: the heading changes and the inputs and counter start from the stored note; a
		// 12-character title shows 88.
		if (note != null) {
			titleLabel.setText(getResources().getString(R.string.new_content));
			titleEdit.setText(note.getTitle());
			contentEdit.setText(note.getContent());
			charCountView.setText(String.valueOf(100 - note.getTitle().length()));
		}

		doneButton = (MocoButton) findViewById(R.id.new_note_btnDone);
	}

	public void addNote() {
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();

		if (title.length() > 0 &&  content.length() > 0) {

			// Blocks repeat taps until one of the callbacks re-enables the button.
			doneButton.setEnabled(false);
			final JSONObject postData = new JSONObject();

			try {
				postData.put("access_token", app.getPrefs().getString("access_token", ""));
				postData.put("title", title);
				postData.put("note", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> noteListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					doneButton.setEnabled(true);

					try {
						// Fails when the response carries no meta object
						JSONObject metaObject = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
						// Reached only when meta parses and its code is statusOk. The caller then
						// receives RESULT_OK in onActivityResult.
						if (metaObject.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
							setResult(RESULT_OK);
							finish();
						} else {
							// A meta code other than statusOk keeps the screen open and shows the
							// server's error text.
							app.showLongToast(metaObject.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					doneButton.setEnabled(true);
					app.showToast(app.getErrorMessage(error));
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(Request
					.Method.POST, app.getBaseUrl() + ApiEndpoints.addNoteUrl, postData, noteListener, errorListener);

			app.getRequestQueue().add(request);
		}
	}

	/**
	 * Assumes note is not null; done only calls it in edit mode.
	 */
	void updateNote() {
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();

		if (title.length() > 0 &&  content.length() > 0) {
			// Only the edit path shows a progress dialog; both callbacks dismiss it.
			final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Updating note");
			progressDialog.show(getSupportFragmentManager(), "update-note");

			doneButton.setEnabled(false);
			final JSONObject postData = new JSONObject();

			try {
				postData.put("access_token", app.getPrefs().getString("access_token", ""));
				// Identifies which stored note the server should overwrite.
				postData.put("note_id", note.getId());
				postData.put("title", title);
				postData.put("note", content);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> noteListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					progressDialog.dismiss();
					doneButton.setEnabled(true);

					try {
						JSONObject metaObject = response.getJSONObject("meta");
						int status = metaObject.getInt(ApiEndpoints.ResponseKeys.codeKey);
						if (status == ApiEndpoints.ResponseKeys.statusOk) {
							// On success the server's confirmation text is shown before the screen
							// closes with RESULT_OK.
							app.showLongToast(metaObject.getString(ApiEndpoints.ResponseKeys.confirmKey));
							setResult(RESULT_OK);
							finish();
						} else {
							app.showLongToast(metaObject.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					doneButton.setEnabled(true);
					progressDialog.dismiss();
					// Errors here open a message dialog on this activity rather than a toast as in
					// addNote.
					app.showMessageDialog(activity, "Problem updating note", app.getErrorMessage(error));
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(Request
					.Method.POST, app.getBaseUrl() + ApiEndpoints.editNoteUrl, postData, noteListener, errorListener);

			app.getRequestQueue().add(request);
		}

	}

	/**
	 * Finishes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void back(View view) { finish(); }

	/**
	 * Add mode when no note extra arrived, edit mode otherwise.
	 */
	public void done(View view) {
		if (note == null) {
			addNote();
		} else {
			updateNote();
		}
	}
}
