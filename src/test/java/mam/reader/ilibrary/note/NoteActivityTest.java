/*
 * Tests the notes screens against the stub server. openNotes signs a new reader in by writing
 * preferences directly, then opens NoteActivity from the main screen's menu. addNote creates notes
 * on the server through its HTTP route without the app, and write drives the NewNoteActivity the
 * notes screen started and hands its result back. The list is read from the fragment's ListView
 * with waits, because loads and saves finish asynchronously.
 */
package mam.reader.ilibrary.note;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.Note;
import stubserver.BookRoutes;
import stubserver.StubServer;

/** Notes from the main screen's menu: list, add, edit, share, delete; and the note viewer's edit in place. */
@RunWith(AppTestRunner.class)
public class NoteActivityTest {

	/** A new reader signed in as the app keeps one, with the notes opened from the main screen's menu. */
	static NoteActivity openNotes(int reader) throws Exception {
		// The token and e-mail are built from the reader's id, in the same token-reader form the
		// other tests pass to the server.
		app().getPrefs().edit().putString("access_token", "token-reader-" + reader).putInt("user_id", reader)
				.putString("email", "reader" + reader + "@shelf.example").commit();
		// Set after the preferences are committed, so the main screen launches with both in place.
		app().setLoggedIn(true);
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.landing_page_menu_notes));
		return launch(NoteActivity.class, nextStarted(main));
	}

	/**
	 * Read from the landing fragment's view, which launch has already created.
	 */
	static ListView list(NoteActivity notes) {
		return notes.landingFragment.getView().findViewById(R.id.note_frag_lvNotes);
	}

	static Note first(ListView list) {
		return (Note) list.getItemAtPosition(0);
	}

	/** Fills the editor the notes screen started, presses Done and hands its result back. */
	static NewNoteActivity write(NoteActivity notes, String title, String content) throws Exception {
		// Takes the editor off the for-result queue, so each addNote call or row click must be
		// followed by exactly one write.
		Intent started = shadowOf(notes).getNextStartedActivityForResult().intent;
		final NewNoteActivity editor = launch(NewNoteActivity.class, started);
		((EditText) editor.findViewById(R.id.new_note_etTitle)).setText(title);
		((EditText) editor.findViewById(R.id.new_note_etContent)).setText(content);
		editor.done(null);
		// done saves asynchronously, so the result is read only once the editor has finished.
		waitFor(editor::isFinishing);
		shadowOf(notes).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	/**
	 * Goes straight to api/notes/add with a URL-encoded title and note. Opening and closing the
	 * response makes the request complete before the test goes on.
	 */
	static void addNote(int reader, String title, String note) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.shared().url() + "api/notes/add?access_token=token-reader-"
				+ reader + "&title=" + URLEncoder.encode(title, "UTF-8") + "&note=" + URLEncoder.encode(note, "UTF-8")).openConnection();
		connection.getInputStream().close();
	}

	@Test
	public void aNoteIsAddedAndThenEdited() throws Exception {
		NoteActivity notes = openNotes(BookRoutes.addReader("Note Taker"));
		final ListView list = list(notes);
		notes.addNote(null);
		NewNoteActivity refused = launch(NewNoteActivity.class, shadowOf(notes).getNextStartedActivityForResult().intent);
		((EditText) refused.findViewById(R.id.new_note_etTitle)).setText("   ");
		((EditText) refused.findViewById(R.id.new_note_etContent)).setText("Rice, eggs");
		// A title of spaces only is refused with a toast, and the editor stays open.
		refused.done(null);
		waitFor(() -> "The note needs a title".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());

		notes.addNote(null);
		write(notes, "Groceries", "Rice, eggs");
		// The list refreshes asynchronously after the result comes back.
		waitFor(() -> list.getCount() == 1 && "Groceries".equals(first(list).getTitle()));

		// Clicking row 0 opens the editor for that note, so Done updates it instead of adding a
		// second one.
		list.performItemClick(null, 0, 0);
		write(notes, "Groceries for Sunday", "Rice, eggs, tea");
		assertEquals("Note updated", ShadowToast.getTextOfLatestToast());
		waitFor(() -> list.getCount() == 1 && "Groceries for Sunday".equals(first(list).getTitle()) && "Rice, eggs, tea".equals(first(list).getContent()));
	}

	@Test
	public void aNoteIsSharedAndDeletedFromItsRowMenu() throws Exception {
		int reader = BookRoutes.addReader("Note Taker");
		addNote(reader, "Poem", "Hujan bulan Juni");
		NoteActivity notes = openNotes(reader);
		final ListView list = list(notes);
		waitFor(() -> list.getCount() == 1);

		// The row's more button opens a PopupMenu, whose listener is then called directly with the
		// share and delete items.
		list.getAdapter().getView(0, null, list).findViewById(R.id.note_adapter_ibMore).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.note_menu_share));
		Intent chooser = shadowOf(notes).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing wraps a send intent in a chooser, with the note's content as EXTRA_TEXT.
		assertEquals("Hujan bulan Juni", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.note_menu_delete));
		waitFor(() -> list.getCount() == 0);
	}

	@Test
	public void reachingTheLastRowLoadsTheNextPage() throws Exception {
		int reader = BookRoutes.addReader("Note Taker");
		// Twelve notes with pages of ten: the first load shows 10, and asking the adapter for row
		// 9, the last one, fetches the other 2.
		for (int i = 1; i <= 12; i++) addNote(reader, "Note " + i, "Line " + i);
		NoteActivity notes = openNotes(reader);
		final ListView list = list(notes);
		waitFor(() -> list.getCount() == 10);
		list.getAdapter().getView(9, null, list);
		waitFor(() -> list.getCount() == 12);
	}

	@Test
	public void anEmptyTitleSendsNothingAndLeavesNoProgressDialog() throws Exception {
		// Only a token is needed, because the editor gets an existing note directly in its intent.
		app().getPrefs().edit().putString("access_token", "token-reader-" + BookRoutes.addReader("Note Taker")).commit();
		Note note = new Note();
		note.setId(1);
		note.setTitle("Books to borrow");
		note.setContent("A history of Jakarta");
		NewNoteActivity editor = launch(NewNoteActivity.class, new Intent(app(), NewNoteActivity.class).putExtra("note", note));
		((EditText) editor.findViewById(R.id.new_note_etTitle)).setText("");
		editor.done(null);
		// Pending transactions run so that a progress dialog from done would be found under
		// update-note. None must be there, and the editor stays open.
		editor.getSupportFragmentManager().executePendingTransactions();
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("update-note"));
		assertFalse(editor.isFinishing());
	}

	@Test
	public void theNoteViewerSavesAnEditInPlace() throws Exception {
		final int reader = BookRoutes.addReader("Note Taker");
		addNote(reader, "Recipe", "Nasi goreng");
		NoteActivity notes = openNotes(reader);
		final ListView list = list(notes);
		waitFor(() -> list.getCount() == 1);

		// The viewer gets the note the list loaded from the server.
		NoteContentActivity viewer = launch(NoteContentActivity.class, new Intent(app(), NoteContentActivity.class).putExtra("note", first(list)));
		// The first press of the action button switches to editing, and the second saves.
		viewer.findViewById(R.id.note_act_btnAction).performClick();
		((EditText) viewer.findViewById(R.id.note_act_tvContent)).setText("Nasi goreng with egg");
		viewer.findViewById(R.id.note_act_btnAction).performClick();
		waitFor(() -> "Note updated".equals(ShadowToast.getTextOfLatestToast()));
		// The notes list is reloaded by hand before its content is checked.
		notes.landingFragment.reload();
		waitFor(() -> list.getCount() == 1 && "Nasi goreng with egg".equals(first(list).getContent()));
	}
}
