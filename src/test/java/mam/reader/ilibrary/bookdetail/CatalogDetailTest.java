/*
 * Checks that an ePustaka catalogue entry, picked from the library's collection or from its
 * search, opens the catalogue detail screen. The first test signs in and opens the library, then
 * taps the entry. It rebuilds the detail screen and waits for loading to end. It then compares
 * each shown field with the stub server's record and checks that both order buttons name that
 * library. openCatalogueEntry is public and static, so other tests can reach the same screen
 * through the same sign-in and tap path.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.openLibrary;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tapBook;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.epustaka.SearchEpustakaActivity;
import mam.reader.ilibrary.opac.CetakCopyActivity;
import mam.reader.ilibrary.opac.PesanPinjamActivity;
import stubserver.BookRoutes;
import stubserver.LibraryRoutes;

/** A catalogue entry of an ePustaka, picked in its collection or its search, opens its catalogue detail, which shows the entry and whose orders go to that library. */
@RunWith(AppTestRunner.class)
public class CatalogDetailTest {

	/**
	 * The ePustaka name that openLibrary looks for, used by both tests and by openCatalogueEntry,
	 * so all of them open the same library.
	 */
	static final String LIBRARY = "Perpustakaan Umum Daerah";

	/** A signed-in reader opens the ePustaka from the main screen and picks its catalogue entry in the collection. */
	public static CatalogDetail openCatalogueEntry(String token) throws Exception {
		signIn(token);
		Intent picked = tapBook(openLibrary(LIBRARY), "Babad Tanah Jawi");
		// Fails here, with a clear class-name mismatch, if tapping the entry leads to any screen
		// other than the catalogue detail, before launch tries to start it.
		assertEquals(CatalogDetail.class.getName(), picked.getComponent().getClassName());
		return launch(CatalogDetail.class, picked);
	}

	/**
	 * Reads the current text of a view by id; the cast fails if the id belongs to a view that is
	 * not a TextView.
	 */
	static String shown(CatalogDetail catalog, int id) {
		return ((TextView) catalog.findViewById(id)).getText().toString();
	}

	@Test
	public void theCatalogueEntryOfTheCollectionOrdersFromItsLibrary() throws Exception {
		// Each run adds a new reader to the stub server and signs in with a token built from that
		// reader's id, so runs do not share a reader.
		signIn("token-reader-" + BookRoutes.addReader("Pemesan Katalog"));
		// setup() drives the built activity through create, start and resume with the intent that
		// tapping the entry produced.
		ActivityController<CatalogDetail> screen = Robolectric.buildActivity(CatalogDetail.class, tapBook(openLibrary(LIBRARY), "Babad Tanah Jawi")).setup();
		// turning the device builds the screen again from what it saved
		final CatalogDetail catalog = screen.recreate().get();
		// The fields are filled only after loading, so every assertion below waits until the
		// progress bar is hidden.
		waitFor(() -> catalog.findViewById(R.id.catalog_detail_progress_bar).getVisibility() == View.GONE);
		// Each expected value is read from record 8 of the stub server's books, so the test
		// follows the fixture rather than fixed strings.
		assertEquals(LibraryRoutes.field("books", 8, "title"), shown(catalog, R.id.catalog_detail_tvTitle));
		assertEquals(LibraryRoutes.field("books", 8, "authors"), shown(catalog, R.id.catalog_detail_tvAuthor));
		assertEquals(LibraryRoutes.field("books", 8, "publisher_name"), shown(catalog, R.id.catalog_detail_tvPublisher));
		assertEquals(LibraryRoutes.field("books", 8, "isbn"), shown(catalog, R.id.catalog_detail_tvISBN));
		assertEquals(LibraryRoutes.field("books", 8, "exemplar"), shown(catalog, R.id.catalog_detail_tvTotalExemplar));
		assertEquals(LibraryRoutes.field("books", 8, "subject"), shown(catalog, R.id.catalog_detail_tvSubject));
		assertEquals(LibraryRoutes.field("books", 8, "call_number"), shown(catalog, R.id.catalog_detail_tvDialNumber));
		assertEquals(LibraryRoutes.field("books", 8, "ddc"), shown(catalog, R.id.catalog_detail_tvDDC));
		// Clicking the borrow order must start the booking screen with the entry's id as a long
		// extra and the library's id as an int extra; the default 0 in each getter makes a missing
		// extra fail.
		catalog.findViewById(R.id.catalog_detail_vBorrowOrder).performClick();
		Intent booking = nextStarted(catalog);
		assertEquals(PesanPinjamActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals(8, booking.getLongExtra("book_id", 0));
		assertEquals(122, booking.getIntExtra("library_id", 0));
		// The print-copy order is checked only for the library id, which must match the one the
		// booking carried.
		catalog.findViewById(R.id.catalog_detail_vPrintCopy).performClick();
		Intent copy = nextStarted(catalog);
		assertEquals(CetakCopyActivity.class.getName(), copy.getComponent().getClassName());
		assertEquals(122, copy.getIntExtra("library_id", 0));
	}

	@Test
	public void theEpustakaSearchOpensACatalogueEntryInItsCatalogueDetail() throws Exception {
		signIn("token-dewi-4");
		EpustakaActivity library = openLibrary(LIBRARY);
		// Calls the search handler directly; the null stands for the clicked view.
		library.search(null);
		SearchEpustakaActivity search = launch(SearchEpustakaActivity.class, nextStarted(library));
		((EditText) search.findViewById(R.id.search_epustaka_etSearch)).setText("babad");
		final ListView results = (ListView) search.findViewById(R.id.search_epustaka_lv);
		// Waits until the results adapter exists and holds exactly one row for "babad", so the
		// click below hits that single entry.
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		// Clicks the first result with no row view and an id of 0, which is enough for the list to
		// report the item click.
		results.performItemClick(null, 0, 0);
		assertEquals(CatalogDetail.class.getName(), nextStarted(search).getComponent().getClassName());
	}
}
