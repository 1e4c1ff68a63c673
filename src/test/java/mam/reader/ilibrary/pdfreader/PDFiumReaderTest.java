/*
 * Checks that PDFiumReader opens the locked PDF with its password, counts its pages, renders a
 * page into its image view and passes the outline to the contents screen. The path and password
 * are copied from the intent that the detail screen starts for book 4 onto a fresh intent aimed at
 * PDFiumReader.
 */
package mam.reader.ilibrary.pdfreader;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.TocOrBm;
import stubserver.BookRoutes;

/** The PDFium reader, opened by its intent on the PDF and password the app extracts for its readers, shows a page and the contents. */
@RunWith(AppTestRunner.class)
public class PDFiumReaderTest {

	@Test
	public void opensTheLockedPdfAndListsItsContents() throws Exception {
		Intent extracted = ReaderBooks.openFromDetail(BookRoutes.addReader("PDFium Reader"), 4, "pdf");
		PDFiumReader reader = launch(PDFiumReader.class, new Intent(app(), PDFiumReader.class)
				.putExtra("PDFPath", extracted.getStringExtra("PDFPath")).putExtra("PDFPswd", extracted.getStringExtra("PDFPswd")));
		assertEquals(4, reader.sdk.getPageCount());
		// A bitmap behind the image view's drawable shows that a page was rendered.
		assertNotNull(((BitmapDrawable) ((ImageView) reader.findViewById(R.id.imageView)).getDrawable()).getBitmap());

		reader.findViewById(R.id.ibToc).performClick();
		// The contents screen is not launched; the "tocs" extra of the requested intent is read
		// directly.
		ArrayList<TocOrBm> contents = shadowOf(reader).getNextStartedActivityForResult().intent.getParcelableArrayListExtra("tocs");
		assertEquals(2, contents.size());
		assertEquals("Chapter 2", contents.get(1).getTitle());
		// "Chapter 2" points to page 2.
		assertEquals(2, contents.get(1).getPage());
	}
}
