/*
 * Writes a memo through MemoAct for book 2 with a title and chapter. It then opens TOCActivity for
 * the same book, with empty chapter and bookmark lists, reads the memo back from its third
 * fragment's list and deletes it through the row's delete view. A second test checks that
 * AddNoteActivity returns the typed title, and the content it was launched with, as an OK result.
 */
package mam.reader.ilibrary.pdfreader;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.Bookmark;
import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.model.Memo;
import stubserver.BookRoutes;

/** A memo written on a book shows in the book's memo tab and can be deleted there; the note editor hands back what was typed. */
@RunWith(AppTestRunner.class)
public class MemoTest {

	@Test
	public void aMemoIsWrittenListedAndDeleted() throws Exception {
		signIn("token-reader-" + BookRoutes.addReader("Memo Writer"));
		// nanoTime makes the title unique, so the memo read back at position 0 can be matched to
		// this run.
		String title = "Memo " + System.nanoTime();
		final MemoAct memo = launch(MemoAct.class, new Intent(RuntimeEnvironment.getApplication(), MemoAct.class)
				.putExtra("bookId", 2L).putExtra("title", title).putExtra("chapter", "2"));
		((EditText) memo.findViewById(R.id.memo_etDescription)).setText("Batavia's harbour");
		// done is called directly with a null argument, and the activity finishes once the memo is
		// saved.
		memo.done(null);
		waitFor(memo::isFinishing);

		Intent tabs = new Intent(RuntimeEnvironment.getApplication(), TOCActivity.class)
				.putParcelableArrayListExtra("chapters", new ArrayList<Chapter>())
				.putParcelableArrayListExtra("bookmarks", new ArrayList<Bookmark>()).putExtra("book_id", 2L);
		// The memo tab is the third fragment in TOCActivity's fragment manager.
		final MemoFragment memos = (MemoFragment) launch(TOCActivity.class, tabs).getSupportFragmentManager().getFragments().get(2);
		final ListView list = memos.listView;
		// Memos load asynchronously, so the list is polled until it fills.
		waitFor(() -> list.getCount() > 0);
		Memo shown = (Memo) list.getItemAtPosition(0);
		assertEquals(title, shown.getTitle());
		assertEquals("Batavia's harbour", shown.getDescription());

		// A row view is built straight from the adapter, and its own delete view is clicked, since
		// the list lays out no rows here.
		list.getAdapter().getView(0, null, list).findViewById(R.id.memo_tvDelete).performClick();
		// The list empties once the deletion has completed.
		waitFor(() -> list.getCount() == 0);
	}

	@Test
	public void theNoteEditorReturnsTheTitleAndText() {
		AddNoteActivity editor = launch(AddNoteActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddNoteActivity.class)
				.putExtra("content", "A quote from page 3"));
		((EditText) editor.findViewById(R.id.add_note_act_etTitle)).setText("Quote");
		editor.findViewById(R.id.add_note_act_btnSave).performClick();
		// The editor sets RESULT_OK with the typed title and the content extra it was launched
		// with.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("Quote", shadowOf(editor).getResultIntent().getStringExtra("title"));
		assertEquals("A quote from page 3", shadowOf(editor).getResultIntent().getStringExtra("content"));
	}
}
