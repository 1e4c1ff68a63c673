/*
 * Opens a catalogue entry as a new reader and starts a booking from its borrow-order view. It
 * accepts the date step as offered, then agrees on the rules step. The test waits for the order on
 * the stub server, then for the "order_complete" dialog, and requires the dialog's message to
 * equal the order text the server recorded.
 */
package mam.reader.ilibrary.opac;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.CatalogDetail;
import mam.reader.ilibrary.bookdetail.CatalogDetailTest;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** Booking a catalogue entry of an ePustaka from its catalogue detail. */
@RunWith(AppTestRunner.class)
public class PesanPinjamActivityTest {

	@Test
	public void booksTheBookAfterTheDatesAndRules() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Booking Reader");
		CatalogDetail catalog = CatalogDetailTest.openCatalogueEntry("token-reader-" + reader);
		catalog.findViewById(R.id.catalog_detail_vBorrowOrder).performClick();
		final PesanPinjamActivity booking = launch(PesanPinjamActivity.class, nextStarted(catalog));

		// dates (today, pick-up as offered), then the rules, then agree
		booking.findViewById(R.id.waktu_pemesanan_btnSelanjutnya).performClick();
		// The rules step's agree button only exists after the date step has moved on.
		waitFor(() -> booking.findViewById(R.id.aturan_layanan_btnMenyetujui) != null);
		booking.findViewById(R.id.aturan_layanan_btnMenyetujui).performClick();

		// The order reaches the server first, and the completion dialog is awaited separately
		// afterwards.
		waitFor(() -> FeedRoutes.lastOpacOrder(s, reader) != null);
		waitFor(() -> booking.getSupportFragmentManager().findFragmentByTag("order_complete") != null);
		DialogFragment done = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("order_complete");
		String shown = ((TextView) done.getDialog().findViewById(R.id.order_complete_tvMessage)).getText().toString();
		// The dialog shows exactly the text the server stored for this reader.
		assertEquals(FeedRoutes.lastOpacOrder(s, reader), shown);
		assertTrue(shown.startsWith("Pemesanan pinjam"));
	}
}
