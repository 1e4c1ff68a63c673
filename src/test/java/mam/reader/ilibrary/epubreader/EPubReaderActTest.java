/*
 * Lends a newly added EPUB to a new reader and opens it through EPubReaderAct, which starts the
 * FolioActivity that shows the book. All text on that screen is gathered to find the title and
 * both chapter lines. The first button on the screen must make EPubReaderAct start
 * SendThingToFriends with the book as its BookItem extra. Both helpers walk the view tree depth
 * first.
 */
package mam.reader.ilibrary.epubreader;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.folioreader.ui.activity.FolioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.pdfreader.ReaderBooks;
import stubserver.BookRoutes;

/** A borrowed EPUB opens from its detail screen in the reader, which shows its chapters and recommends the book. */
@RunWith(AppTestRunner.class)
public class EPubReaderActTest {

	static String text(View view) {
		// Buttons are left out so their labels do not mix with the book's text. Each text view
		// ends with a newline, and any other leaf gives an empty string.
		if (view instanceof TextView && !(view instanceof Button)) return ((TextView) view).getText().toString() + "\n";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	static Button button(View view) {
		// Returns the first Button found depth first, or null if the tree has none.
		if (view instanceof Button) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void aBorrowedEpubShowsItsChaptersAndCanBeRecommended() throws Exception {
		int reader = BookRoutes.addReader("EPUB Reader");
		int book = BookRoutes.addBook("Kisah Pelabuhan", "epub", 1, 2);
		BookRoutes.lend(reader, book, 1);
		EPubReaderAct epub = launch(EPubReaderAct.class, ReaderBooks.openFromDetail(reader, book, "epub"));
		// EPubReaderAct does not show the book itself; the FolioActivity it starts does.
		FolioActivity folio = launch(FolioActivity.class, nextStarted(epub));
		String shown = text(folio.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Kisah Pelabuhan"));
		assertTrue(shown, shown.contains("This is the first chapter of Kisah Pelabuhan."));
		assertTrue(shown, shown.contains("This is the second chapter of Kisah Pelabuhan, by Penulis Uji."));

		// The first button in the tree is taken as the recommend control. The started intent is
		// read from EPubReaderAct, not from FolioActivity.
		button(folio.getWindow().getDecorView()).performClick();
		Intent recommend = shadowOf(epub).getNextStartedActivity();
		assertEquals(SendThingToFriends.class.getName(), recommend.getComponent().getClassName());
		// The BookItem carries the id returned by addBook, so the same book is recommended.
		assertEquals(book, ((BookItem) recommend.getParcelableExtra(SendThingToFriends.bookItemKey)).getBook().getId());
	}
}
