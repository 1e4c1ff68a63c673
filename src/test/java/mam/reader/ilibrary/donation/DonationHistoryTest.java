/*
 * Signs in, opens RiwayatBayar and checks that every listed message ends in "verified",
 * remembering the row of one known order. Clicking that row must start DonationDetailAct with the
 * order id. The launched detail screen then loads the verified status and the bank name.
 */
package mam.reader.ilibrary.donation;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

/** The history of verified donations and a donation's detail from it. */
@RunWith(AppTestRunner.class)
public class DonationHistoryTest {

	@Test
	public void historyListsVerifiedDonationsAndOpensTheirDetail() throws Exception {
		signIn("token-rina-1");
		final RiwayatBayar history = launch(RiwayatBayar.class, new Intent());
		final ListView list = (ListView) history.findViewById(R.id.unverified_donation_lvDonation);
		// The adapter holds only its headers until data arrives, so the wait needs more entries
		// than headers.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		// The index stays at -1 unless the known order is among the rows.
		int row = -1;
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			String message = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.unverified_donation_adapter_tvMessage)).getText().toString();
			// The message doubles as the assertion text, so a failing row reports what it said.
			assertTrue(message, message.endsWith("verified"));
			if (message.contains("DON-20261020-0001")) row = i;
		}
		list.performItemClick(null, row, 0);
		Intent detail = nextStarted(history);
		assertEquals(DonationDetailAct.class.getName(), detail.getComponent().getClassName());
		assertEquals("DON-20261020-0001", detail.getStringExtra("Order_ID"));
		final DonationDetailAct shown = launch(DonationDetailAct.class, detail);
		// The status fills in after the detail loads, so it is polled until it equals the verified
		// string.
		waitFor(() -> ((TextView) shown.findViewById(R.id.donation_detail_header_tvStatusPembayaran)).getText().toString()
				.equals(shown.getString(R.string.verified)));
		assertEquals("Bank BCA", ((TextView) shown.findViewById(R.id.donation_detail_header_tvBankName)).getText().toString());
	}
}
