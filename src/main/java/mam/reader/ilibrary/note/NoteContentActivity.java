/*
 * Shows a note passed in the launching intent as read-only fields, and lets the user edit it and
 * save it to the server. The action button toggles the shared editing flag. The first press
 * unlocks the fields. The next press packs the field text into a new Note and hands it, with the
 * stored note's id, to updateNote. updateNote posts it and, on success, locks the fields again and
 * marks the activity result as OK.
 */
package mam.reader.ilibrary.note;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.api.ApiEndpoints.ResponseKeys;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.Note;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteContentActivity extends FragmentActivity implements View.OnClickListener{
	AksaramayaApp app;
	Activity activity;
	Note note;
	EditText titleEdit, contentEdit;
	MocoButton editButton;
	/**
	 * True from the press that unlocks the fields until a successful save; it decides what the
	 * action button does.
	 */
	boolean editing = false;
	
	/**
	 * Posts the edited title and content under the given id as a JSON body, reading the access
	 * token from preferences with an empty fallback. The progress dialog is dismissed in both the
	 * success and the error listener.
	 */
	void updateNote(final long id, Note note){
		final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Updating note");
		progressDialog.show(getSupportFragmentManager(), "update-note");

		JSONObject jRequest = new JSONObject();
		try {
			jRequest.put("access_token", app.getPrefs().getString("access_token", ""));
			jRequest.put("note_id", id);
			jRequest.put("title", note.getTitle());
			jRequest.put("note", note.getContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progressDialog.dismiss();
				try {
					JSONObject meta = response.getJSONObject("meta");
					// Only a status-ok meta code leaves edit mode. Any other code shows the
					// server's error text and keeps the fields editable, so the user can press
					// DONE again.
					if(meta.getInt(ResponseKeys.codeKey) == ResponseKeys.statusOk){
						titleEdit.setEnabled(false);
						contentEdit.setEnabled(false);
						app.showLongToast(meta.getString(ResponseKeys.confirmKey));
						editing = false;
						editButton.setText("EDIT");
						// Lets the launching screen know the note changed.
						setResult(RESULT_OK);
					}
					else{
						app.showLongToast(meta.getString(ResponseKeys.errorMessageKey));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				app.showMessageDialog(activity, "Problem updating note", app.getErrorMessage(error));
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.editNoteUrl, jRequest, success, error);
		app.getRequestQueue().add(request);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		app = (AksaramayaApp) getApplication();
		if(getIntent()==null)
		{
			app.openLandingPage(activity);
		}
		setContentView(R.layout.note_act);
		// Requires a parcelable "note" extra, whose id is later used when saving.
		note = getIntent().getExtras().getParcelable("note");
		
		titleEdit = (EditText) findViewById(R.id.note_act_tvTitile);
		contentEdit = (EditText) findViewById(R.id.note_act_tvContent);
		
		// The title is shown as stored, and a later save sends the field text, so its casing
		// is kept.
		titleEdit.setText(note.getTitle());
		contentEdit.setText(note.getContent());
		
		editButton = (MocoButton) findViewById(R.id.note_act_btnAction);
		editButton.setOnClickListener(this);
		
		titleEdit.setEnabled(false);
		contentEdit.setEnabled(false);
		// A single colour replaces the text colour for every state, so the disabled fields show
		// black text rather than the disabled tint.
		titleEdit.setTextColor(Color.BLACK);
		contentEdit.setTextColor(Color.BLACK);
		
		
		
	}

	public void back(View v)
	{
		finish();
	}
	@Override
	public void onClick(View v) {
		if(editing){
			// Only title and content are set on this Note; the id is taken from the note loaded in
			// onCreate.
			Note temp = new Note();
			temp.setTitle(titleEdit.getText().toString());
			temp.setContent(contentEdit.getText().toString());
			updateNote(note.getId(), temp);
		}
		else{
			editing = true;
			titleEdit.setEnabled(true);
			contentEdit.setEnabled(true);
			editButton.setText("DONE");
		}
	}
}
