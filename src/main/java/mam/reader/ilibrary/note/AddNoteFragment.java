/*
 * Form fragment for writing a new note, hosted inside a parent fragment that must implement
 * Listener. onAttach caches the application object and casts the parent fragment to Listener;
 * onCreateView binds the inputs and the save button; onViewCreated adds a counter of remaining
 * title characters. Tapping save calls addNote, which posts the access token, title and text to
 * the add-note endpoint through the application's Volley queue while a progress dialog is shown.
 * On a parsed reply it clears the form, shows the server's message and calls onNoteAdded; when
 * both inputs are empty it calls onNoteFailed instead.
 */
package mam.reader.ilibrary.note;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteFragment extends Fragment implements View.OnClickListener {
	private MocoButton saveButton;
	private EditText titleEdit, contentEdit;
	private MocoTextView charCountView;
	private View rootView;
	private Activity activity;
	private Listener listener;
	private AksaramayaApp appRef;

	/**
	 * Callbacks to the parent fragment: onNoteAdded after a reply with a meta object, onNoteFailed
	 * when save is pressed with both inputs empty.
	 */
	public interface Listener {
		void onNoteAdded();
		void onNoteFailed();
	}

	/**
	 * Resets the counter to the full allowance of 100 along with the inputs.
	 */
	public void clearFields() {
		titleEdit.setText("");
		contentEdit.setText("");
		charCountView.setText("100");
	}

	public void addNote() {
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();

		// Sends only when both inputs have text; if exactly one is empty, neither branch runs and
		// nothing is reported.
		if (title.length() > 0 &&  content.length() > 0) {

			final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Adding note");
			progressDialog.show(getChildFragmentManager(), "add-note");

			final JSONObject postData = new JSONObject();

			try {
				// The token comes from the application's preferences; an empty string is sent when
				// none is stored.
				postData.put("access_token", appRef.getPrefs().getString("access_token", ""));
				postData.put("title", title);
				postData.put("note", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> noteListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// The dialog is closed and the form cleared before the reply is checked, so a
					// reply without a meta object still empties the inputs but never calls
					// onNoteAdded.
					progressDialog.dismiss();
					clearFields();

					try {
						// Fails when the response carries no meta object
						response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
						// The data value is shown to the user as the confirmation text.
						String message = response.getString(ApiEndpoints.ResponseKeys.dataKey);
						appRef.showLongToast(message);
						listener.onNoteAdded();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					progressDialog.dismiss();
					// On a network or server error the inputs are kept, so the user can press save
					// again.
					appRef.showToast(appRef.getErrorMessage(error));
				}
			};

			JsonObjectRequest request = new JsonObjectRequest(Request
					.Method.POST, appRef.getBaseUrl() + ApiEndpoints.addNoteUrl, postData, noteListener, errorListener);

			// The request runs asynchronously; both listeners are called back later on the main
			// thread by Volley.
			appRef.getRequestQueue().add(request);
		} else if (title.length() == 0 && content.length() == 0) {
			listener.onNoteFailed();
		}
	}

	@Override
	public void onAttach(Activity attachedActivity) {
		super.onAttach(attachedActivity);

		this.activity = attachedActivity;
		appRef = (AksaramayaApp) this.activity.getApplication();
		// Throws ClassCastException if the parent fragment does not implement Listener; the
		// callbacks above rely on this reference.
		listener = (Listener) getParentFragment();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.add_note_frag_btnSave) {
			addNote();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's root layout parameters are not applied from
		// the container.
		rootView = inflater.inflate(R.layout.add_note_frag, null);

		titleEdit = (EditText) rootView.findViewById(R.id.add_note_frag_etTitle);
		charCountView = (MocoTextView) rootView.findViewById(R.id.add_note_frag_tvCharCount);
		contentEdit = (EditText) rootView.findViewById(R.id.add_note_frag_etText);
		saveButton = (MocoButton) rootView.findViewById(R.id.add_note_frag_btnSave);
	  	saveButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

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
				// Shows 100 minus the current length; a 30-character title shows 70. The watcher
				// only displays the count and does not shorten the text.
				charCountView.setText(String.valueOf(100 - s.length()));
			}
		});

	}
}
