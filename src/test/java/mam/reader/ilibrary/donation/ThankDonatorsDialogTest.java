package mam.reader.ilibrary.donation;

import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.book.BookItem;
import stubserver.LibraryRoutes;

/**
 * J51: the thanks dialog lists a donated book's donators from the server, unfollows one from its row and hands the
 * book back to its host to read. No screen of the app opens it, so a plain host stands in for one.
 */
@RunWith(AppTestRunner.class)
public class ThankDonatorsDialogTest {

	public static class Host extends FragmentActivity implements ThankDonatorsDialog.ThanksListener {
		BookItem thanked;

		@Override
		public void onBookThanked(BookItem bookItem) {
			thanked = bookItem;
		}
	}

	@Test
	public void listsTheDonatorsUnfollowsOneAndHandsTheBookBack() throws Exception {
		signIn("token-sari-3");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Bundle args = new Bundle();
		args.putParcelable("bookItem", BookItem.fromJson(new JSONObject("{\"Book\":{\"id\":2,\"title\":\"Donated\"}}")));
		ThankDonatorsDialog dialog = new ThankDonatorsDialog();
		dialog.setArguments(args);
		dialog.show(host.getSupportFragmentManager(), "thanks");
		host.getSupportFragmentManager().executePendingTransactions();
		final View root = dialog.getDialog().getWindow().getDecorView();
		final ListView list = root.findViewById(R.id.thanks_donators_lv);
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Rina Putri", ((TextView) row.findViewById(R.id.user_adapter_tvName)).getText().toString());

		// Sari follows Rina already (seed), so the row offers to unfollow her.
		row.findViewById(R.id.user_adapter_ivRemove).performClick();
		waitFor(() -> !LibraryRoutes.follows(3, "User", 1));

		assertTrue(root.findViewById(R.id.thanks_donators_btnRead).isEnabled());
		root.findViewById(R.id.thanks_donators_btnRead).performClick();
		assertEquals(2, host.thanked.getBook().getId());
	}
}
