/*
 * Tests the synopsis screen that a book's detail screen opens from its synopsis view. It checks
 * the title, the trimmed description and the header of book 3 from the stub server's fixtures. It
 * then checks that the screen's way back starts BookDetail with that book's id.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.BookRoutes;

/** A book's synopsis, opened from its detail screen, and back to the detail from it. */
@RunWith(AppTestRunner.class)
public class SynopsisActivityTest {

	@Test
	public void theSynopsisShowsTheBooksDescriptionAndLeadsBackToTheBook() throws Exception {
		// Book 3 is a fixture of the stub server, and the title and description asserted below are
		// its values.
		BookDetail detail = BookDetailTest.openFromMainScreen("token-reader-" + BookRoutes.addReader("Pembaca Sinopsis"), 3, "pdf");
		detail.findViewById(R.id.book_detail_tvSynopsis).performClick();
		SynopsisActivity synopsis = launch(SynopsisActivity.class, nextStarted(detail));
		assertEquals("Petualangan Si Kancil", ((TextView) synopsis.findViewById(R.id.synopsis_tvTitle)).getText().toString());
		// The description is trimmed, so surrounding whitespace in the shown text does not matter.
		assertEquals("Cerita Si Kancil yang cerdik untuk anak-anak.", ((TextView) synopsis.findViewById(R.id.synopsis_tvDescription)).getText().toString().trim());
		assertEquals(synopsis.getString(R.string.sinopsis), ((TextView) synopsis.findViewById(R.id.synopsis_tvHeader)).getText().toString());

		synopsis.showBookDetail(null);
		Intent back = nextStarted(synopsis);
		assertEquals(BookDetail.class.getName(), back.getComponent().getClassName());
		// The id travels as a long extra named bookId, which is why the expected value is 3L.
		assertEquals(3L, back.getLongExtra("bookId", 0));
	}
}
