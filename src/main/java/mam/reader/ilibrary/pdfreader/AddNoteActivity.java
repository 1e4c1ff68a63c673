/*
 * Lets the user edit a note title and text, with the text prefilled from the "content" extra. The
 * save button returns the title and text as "title" and "content" extras with RESULT_OK, then
 * closes with a slide-down animation.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class AddNoteActivity extends Activity {

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_note_act);

		context = this;

		final MocoButton buttonDone = (MocoButton) findViewById(R.id.add_note_act_btnSave);
		final MocoTextView charCount = (MocoTextView) findViewById(R.id.add_note_act_tvCharCount);
		final EditText etTitle = (EditText) findViewById(R.id.add_note_act_etTitle);
		final EditText etDesc = (EditText) findViewById(R.id.add_note_act_etText);
		
		// getExtras() returns null when the intent carries no extras, so the caller must start
		// this activity with a "content" extra present.
		etDesc.setText(getIntent().getExtras().getString("content"));

		etTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows characters left out of 100. A 30-character title shows 70. The value is
				// not clamped, so 105 characters would show -5.
				charCount.setText(String.valueOf(100 - s.length()));
			}
		});

		buttonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both fields are returned whether or not they were edited. Only RESULT_OK is ever
				// set from here.
				Intent result = new Intent();
				result.putExtra("title", etTitle.getText().toString());
				result.putExtra("content", etDesc.getText().toString());
				setResult(Activity.RESULT_OK, result);
				finish();
				// Called right after finish() so that the closing transition uses these
				// animations.
				overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
			}
		});
	}
}
