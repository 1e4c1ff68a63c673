/*
 * Opens the purchase-history page from BalanceActivity, steps it to November, and checks the
 * month's totals and its single row against what the server holds for account 1. The history is
 * the second fragment of the activity, after the top-up page, so the test waits until that
 * fragment has a view.
 */
package mam.reader.ilibrary.balance;

import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

/** The purchase history by month: November's paid orders and totals as the server holds them. */
@RunWith(AppTestRunner.class)
public class PurchaseHistoryTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void aMonthShowsItsPurchasesAndTotals() throws Exception {
		signIn("token-rina-1");
		final BalanceActivity activity = launch(BalanceActivity.class, new Intent());
		activity.purchaseHistory(null);
		waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 1
				&& activity.getSupportFragmentManager().getFragments().get(1).getView() != null);
		final Fragment history = activity.getSupportFragmentManager().getFragments().get(1);
		// prevMonth and nextMonth each move one month. Calendar counts months from 0, hence the
		// +1, and only one of these two loops runs. From March, nextMonth is called eight times;
		// from December, prevMonth is called once.
		for (int m = Calendar.getInstance().get(Calendar.MONTH) + 1; m > 11; m--) activity.prevMonth(null);
		for (int m = Calendar.getInstance().get(Calendar.MONTH) + 1; m < 11; m++) activity.nextMonth(null);
		final ListView list = (ListView) history.getView().findViewById(R.id.purchase_history_lvHistory);
		// The month's data arrives after its own request, so the single expected row is waited
		// for.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("November", text(history.getView(), R.id.purchase_history_tvTitle));
		assertEquals("55", text(history.getView(), R.id.topup_usage_tvTopup));
		assertEquals("15", text(history.getView(), R.id.topup_usage_tvUsage));
		// The row view is built from the adapter directly, so its fields can be read without the
		// list being laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Rent:", text(row, R.id.purchase_history_adapter_tvOrderType));
		assertEquals("Senja di Kota Tua", text(row, R.id.purchase_history_adapter_tvBookTitle));
		assertEquals("7 days", text(row, R.id.purchase_history_adapter_tvQty));
		assertEquals("15", text(row, R.id.purchase_history_adapter_tvPoint));
	}
}
