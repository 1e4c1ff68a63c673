/*
 * Drives PDFReaderAct and PDFTocBmActivity under Robolectric on the PDF of book 4, reached through
 * readerIntentFromDetail, which returns the intent that the detail screen's Read button starts.
 * Each test adds its own reader through BookRoutes, so books held and reading progress on the stub
 * server stay separate between tests. The shown page is read from the latest toast, "N of 4", and
 * gotoPage takes a zero-based index, so gotoPage(3) shows "4 of 4". Activities the reader asks to
 * start are launched by hand from their intents, and the contents screen's result is handed back
 * with receiveResult.
 */
package mam.reader.ilibrary.pdfreader;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.TocOrBm;
import stubserver.BookRoutes;

/** A downloaded PDF opens from the book's detail screen: pages, contents and bookmarks, view mode, last page, progress on the server. */
@RunWith(AppTestRunner.class)
public class PDFReaderActTest {

	/** The free PDF book 4 opened from its detail screen by a new reader. */
	static Intent readerIntentFromDetail(int reader) throws Exception {
		return ReaderBooks.openFromDetail(reader, 4, "pdf");
	}

	@Test
	public void readingToTheLastPageReportsTheWholeBook() throws Exception {
		int user = BookRoutes.addReader("PDF Reader");
		PDFReaderAct reader = launch(PDFReaderAct.class, readerIntentFromDetail(user));
		// The book opens on its first page, and the toast is the page indicator these tests check.
		assertEquals("1 of 4", ShadowToast.getTextOfLatestToast());
		// Index 3 is the fourth and last page, so the toast reads "4 of 4".
		reader.pdfReader.gotoPage(3);
		assertEquals("4 of 4", ShadowToast.getTextOfLatestToast());
		// The progress report reaches the stub server asynchronously, so the test polls until the
		// server holds 100 percent for this reader and book 4.
		waitFor(() -> BookRoutes.readingPercent(user, 4) == 100);
	}

	@Test
	public void contentsAndBookmarksTakeTheReaderToTheirPage() throws Exception {
		PDFReaderAct reader = launch(PDFReaderAct.class, readerIntentFromDetail(BookRoutes.addReader("PDF Reader")));
		// The bookmark is taken on the page shown, page 1, which is why the "bms" list passed to
		// the contents screen starts with "Page 1".
		reader.bookmarkButton.performClick();
		reader.tocButton.performClick();
		// Robolectric records the contents request instead of starting it, so its intent is taken
		// here and launched below.
		Intent tocIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
		ArrayList<TocOrBm> bookmarks = tocIntent.getParcelableArrayListExtra("bms");
		assertEquals("Page 1", bookmarks.get(0).getTitle());

		PDFTocBmActivity toc = launch(PDFTocBmActivity.class, tocIntent);
		// The first fragment is the contents list; row 1 is its second entry, "Chapter 2".
		Fragment contents = toc.getSupportFragmentManager().getFragments().get(0);
		ListView rows = contents.getView().findViewById(R.id.pdf_toc_bm_fragment_lv);
		assertEquals("Chapter 2", ((TocOrBm) rows.getItemAtPosition(1)).getTitle());
		rows.performItemClick(null, 1, 1);
		// Hands the contents screen's result to the reader together with the request intent, as
		// finishing that screen would, and the reader moves to the chosen chapter, shown as "3 of
		// 4".
		shadowOf(reader).receiveResult(tocIntent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
		assertEquals("3 of 4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLastPageAndTheChosenViewComeBackOnTheNextOpen() throws Exception {
		Intent intent = readerIntentFromDetail(BookRoutes.addReader("PDF Reader"));
		// The controller is kept so that the activity can be paused, stopped and destroyed one
		// step after another below.
		ActivityController<PDFReaderAct> screen = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
		PDFReaderAct reader = screen.get();
		// Index 2 is the third page, expected back as "3 of 4" on the next open.
		reader.pdfReader.gotoPage(2);
		reader.viewButton.performClick();
		// The option dialog is added through the fragment manager, and idling the main looper runs
		// that transaction so the "option" fragment can be found.
		shadowOf(Looper.getMainLooper()).idle();
		PdfOptionDialog options = (PdfOptionDialog) reader.getSupportFragmentManager().findFragmentByTag("option");
		ListView views = options.getDialog().findViewById(R.id.pdf_option_lvView);
		// Row 1 of the view list is the choice expected back as VIEW_TYPE_SIDE.
		views.performItemClick(null, 1, 1);
		reader.backButton.performClick();
		screen.pause().stop().destroy();
		// After destroy the document reports no pages.
		assertEquals(0, reader.document.GetPageCount());

		// The same intent opens the book again for the same reader, so the page and the view
		// chosen before must come back.
		PDFReaderAct again = launch(PDFReaderAct.class, intent);
		assertEquals("3 of 4", ShadowToast.getTextOfLatestToast());
		assertEquals(PDFReader.VIEW_TYPE_SIDE, again.pdfReader.viewType);
	}
}
