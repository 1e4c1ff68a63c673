package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.opac.PesanPinjamActivity;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** J25: a library's catalogue book, opened by its intent; its borrow-order button leads to the OPAC booking, which the server stores. */
@RunWith(AppTestRunner.class)
public class CatalogDetailTest {

	@Test
	public void theBorrowOrderOfACatalogueBookIsBookedAtItsLibrary() throws Exception {
		int reader = BookRoutes.addReader("Pemesan Katalog");
		int bookId = BookRoutes.addBook("Buku Katalog", "pdf", 1, 1);
		signIn("token-reader-" + reader);
		ELibrary elibrary = new ELibrary();
		Library library = new Library();
		library.setId(1);
		elibrary.setLibrary(library);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CatalogDetail.class)
				.putExtra(BookDetail.IS_EPUSTAKA_BOOK, true).putExtra("elibrary", elibrary).putExtra("isMember", true)
				.putExtra(BookDetail.FROM_WHERE, BookDetail.FROM_EPUSTAKA).putExtra("bookId", (long) bookId).putExtra("extension", "pdf");
		CatalogDetail catalog = launch(CatalogDetail.class, open);

		catalog.findViewById(R.id.catalog_detail_vBorrowOrder).performClick();
		Intent order = nextStarted(catalog);
		PesanPinjamActivity booking = launch(PesanPinjamActivity.class, order);
		booking.onDatesChosen("2030-01-02", "2030-01-03", "10:00");
		booking.onAgreed();
		waitFor(() -> FeedRoutes.lastOpacOrder(StubServer.shared(), reader) != null);
		assertEquals("Pemesanan pinjam \"Buku Katalog\" diterima. Silakan ambil bukunya pada 2030-01-03.", FeedRoutes.lastOpacOrder(StubServer.shared(), reader));
		assertEquals(1, order.getExtras().getInt("library_id"));
	}
}
