/*
 * Opens a catalogue entry as a new reader through CatalogDetailTest's helper and starts a copy
 * order from its print-copy view. The test fills two page fields and checks the shown page count
 * and total, then moves through the next two steps. Finally it reads the order the stub server
 * recorded for that reader id and checks its text.
 */
package mam.reader.ilibrary.opac;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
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

/** A copy order of pages of an ePustaka's catalogue entry, from its catalogue detail. */
@RunWith(AppTestRunner.class)
public class CetakCopyActivityTest {

	@Test
	public void ordersCopiesOfTheChosenPagesAtTheirPrice() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Copying Reader");
		CatalogDetail catalog = CatalogDetailTest.openCatalogueEntry("token-reader-" + reader);
		catalog.findViewById(R.id.catalog_detail_vPrintCopy).performClick();
		final CetakCopyActivity copy = launch(CetakCopyActivity.class, nextStarted(catalog));

		((EditText) copy.findViewById(R.id.pilih_halaman_etHal1)).setText("12");
		((EditText) copy.findViewById(R.id.pilih_halaman_etHal2)).setText("15");
		// With both page fields filled the count is 2, at 500 per page.
		assertEquals("2 x 500 Rupiah", ((TextView) copy.findViewById(R.id.pilih_halaman_tvJumlahHalaman)).getText().toString());
		// The total is 2 × 500 = 1000.
		assertEquals("1000 Rupiah", ((TextView) copy.findViewById(R.id.pilih_halaman_tvTotalBiaya)).getText().toString());
		copy.findViewById(R.id.pilih_halaman_btnSelanjutnya).performClick();
		// The next step's button only exists once that step has been shown, so the click waits for
		// it.
		waitFor(() -> copy.findViewById(R.id.waktu_pemesanan2_btnSelanjutnya) != null);
		copy.findViewById(R.id.waktu_pemesanan2_btnSelanjutnya).performClick();

		waitFor(() -> FeedRoutes.lastOpacOrder(s, reader) != null);
		String order = FeedRoutes.lastOpacOrder(s, reader);
		// The order text is passed as the assertion message, so a failure shows what the server
		// recorded.
		assertTrue(order, order.startsWith("Pesanan cetak 2 halaman") && order.contains("(1000 Rupiah)"));
	}
}
