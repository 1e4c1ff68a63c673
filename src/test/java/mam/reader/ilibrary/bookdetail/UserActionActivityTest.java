/*
 * Tests the lists of users opened from a book's detail screen. One reader holds the book and
 * another queues for it. A third reader opens the detail screen, checks the queue list's title and
 * its one row, and follows the queued user from that row. It then opens the borrowers list and
 * finds the holder there.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.MObject;
import stubserver.BookRoutes;
import stubserver.LibraryRoutes;

/** The users queueing for and borrowing a book, listed from its detail screen; following one from a row. */
@RunWith(AppTestRunner.class)
public class UserActionActivityTest {

	/**
	 * Clicks the given detail button, launches the screen it starts, and waits for exactly one
	 * row, which both lists in the test hold.
	 */
	static UserActionActivity openList(BookDetail detail, int button) throws Exception {
		detail.findViewById(button).performClick();
		UserActionActivity screen = launch(UserActionActivity.class, nextStarted(detail));
		ListView list = screen.findViewById(R.id.user_action_of_book_lvUsers);
		waitFor(() -> list.getAdapter().getCount() == 1);
		return screen;
	}

	@Test
	public void theQueueAndBorrowersAreListedAndARowIsFollowed() throws Exception {
		int bookId = BookRoutes.addBook("Buku Antrean", "pdf", 1, 1);
		int holder = BookRoutes.addReader("Pemegang Buku");
		// Lending the book to the holder puts that reader on the borrowers list; the queued reader
		// is added separately.
		BookRoutes.lend(holder, bookId, 1);
		int queuer = BookRoutes.addReader("Pengantre Buku");
		BookRoutes.enqueue(queuer, bookId);
		int viewer = BookRoutes.addReader("Pengamat");
		// The viewer is a third reader, so it appears in neither list and can follow the queued
		// user.
		BookDetail detail = BookDetailTest.openFromMainScreen("token-reader-" + viewer, bookId, "pdf");

		UserActionActivity screen = openList(detail, R.id.book_detail_new_btnTotalWant);
		ListView queue = screen.findViewById(R.id.user_action_of_book_lvUsers);
		assertEquals(app().getString(R.string.queue_list), ((TextView) screen.findViewById(R.id.user_action_activity_title)).getText().toString());
		assertEquals("Pengantre Buku", ((MObject) queue.getAdapter().getItem(0)).getName());
		// Clicks the add icon in a freshly built first row; the stub server must then record that
		// the viewer follows the queued user.
		queue.getAdapter().getView(0, null, queue).findViewById(R.id.mobject_adapter_ivAdd).performClick();
		waitFor(() -> LibraryRoutes.follows(viewer, "User", queuer));

		// The same detail screen serves again, now through the total-reads button, which opens the
		// borrowers list.
		ListView borrowers = openList(detail, R.id.book_detail_new_btnTotalReads).findViewById(R.id.user_action_of_book_lvUsers);
		assertEquals("Pemegang Buku", ((MObject) borrowers.getAdapter().getItem(0)).getName());
	}
}
