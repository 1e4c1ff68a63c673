/*
 * Lends book 2 to a fresh reader and downloads it from the detail screen, then presses the same
 * control again. With the book ready, reading first shows the thanks dialog, whose list comes from
 * the server. Following a donator from a row is checked in LibraryRoutes, and the dialog's read
 * button must start EPubReaderAct. External storage is marked mounted before the download so it
 * has somewhere to save.
 */
package mam.reader.ilibrary.donation;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.BookDetailTest;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import stubserver.BookRoutes;
import stubserver.LibraryRoutes;

/**
 * Reading a donated book (seed book 2, with Rina's verified donation) from its detail screen first shows the
 * thanks dialog with the donators from the server; following one from its row reaches the server, then the book opens.
 */
@RunWith(AppTestRunner.class)
public class ThankDonatorsDialogTest {

	@Test
	public void readingADonatedBookThanksItsDonatorsThenOpensIt() throws Exception {
		int reader = BookRoutes.addReader("Pembaca Sumbangan");
		// Lending book 2 lets the new reader get it from the detail screen.
		BookRoutes.lend(reader, 2, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BookDetail detail = BookDetailTest.openFromMainScreen("token-reader-" + reader, 2, "epub");
		TextView getBook = detail.findViewById(R.id.book_detail_tvGetBook);
		detail.findViewById(R.id.book_detail_vGetBook).performClick();
		BookDetailTest.runDownload();
		// The label switches to the read string once the download has completed.
		waitFor(() -> app().getString(R.string.read).contentEquals(getBook.getText()));

		// The second press reads instead of downloading, and for a donated book shows the thanks
		// dialog first.
		detail.findViewById(R.id.book_detail_vGetBook).performClick();
		waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("thanks") != null);
		final View root = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("thanks")).getDialog().getWindow().getDecorView();
		final ListView list = root.findViewById(R.id.thanks_donators_lv);
		// The list is filled from the server after the dialog appears; three adapter entries are
		// expected, with the checked donator at position 1.
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Rina Putri", ((TextView) row.findViewById(R.id.user_adapter_tvName)).getText().toString());
		// The add icon only sends the follow; the wait ends when the server records the reader
		// following user 1.
		row.findViewById(R.id.user_adapter_ivAdd).performClick();
		waitFor(() -> LibraryRoutes.follows(reader, "User", 1));

		// Only after the dialog's read button is pressed does the detail screen start the reader.
		root.findViewById(R.id.thanks_donators_btnRead).performClick();
		assertEquals(EPubReaderAct.class.getName(), nextStarted(detail).getComponent().getClassName());
	}
}
