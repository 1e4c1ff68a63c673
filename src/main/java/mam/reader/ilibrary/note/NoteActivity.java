/*
 * Hosts the note list and opens NewNoteActivity to add a note (no extra) or to edit a selected
 * note (passed as the note extra). Whenever NewNoteActivity returns, whatever the request or
 * result code, the list fragment reloads. The list fragment is created in onCreate with the data
 * bundle extra as its arguments.
 */
package mam.reader.ilibrary.note;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.landingpage.NoteListFragment;
import mam.reader.ilibrary.model.Note;

public class NoteActivity extends AppCompatActivity implements NoteListFragment.NoteSelectionListener {

	NoteListFragment landingFragment;
	/**
	 * Request codes for NewNoteActivity; onActivityResult does not check them.
	 */
	public static int ADD_NOTE_REQUEST_CODE = 23423;
	public static int EDIT_NOTE_REQUEST_CODE = 3333;

	@Override
	public void onNoteSelected(Note note) {
		Intent intent = new Intent(this, NewNoteActivity.class);
		intent.putExtra("note", note);
		// Edits start with request code 123; since onActivityResult ignores the code, any value
		// still triggers a reload.
		startActivityForResult(intent, 123);
	}

	public void addNote(View view) { startActivityForResult(new Intent(this, NewNoteActivity.class), ADD_NOTE_REQUEST_CODE); }

	public void back(View view) { finish(); }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after every return, including a cancel by back, so the list always reflects the
		// server after the editor closes.
		landingFragment.reload();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_activity);

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		landingFragment = new NoteListFragment();
		// Null when the launching Intent has no data extra, in which case the fragment gets no
		// arguments.
		Bundle bundle = getIntent().getBundleExtra("data");
		landingFragment.setArguments(bundle);
		// replace drops any fragment already in the container before adding the new list.
		t.replace(R.id.review_activity_container, landingFragment);
		t.commit();
	}

}
