/*
 * Drives the shelf tab of LandingPageActivity against the stub server: BookRoutes adds a reader
 * and books, lends or queues them, and the reader is signed in by token. Helpers read the book
 * titles from the grid inside the pull-to-refresh view, delete a book through its more menu and
 * the confirm dialog, and switch lists through the show-what dialog, where the tests use index 1
 * for the queue and 2 for the history. Loading and server calls finish asynchronously, so each
 * step waits for a condition on both the server's state and the titles shown.
 */
package mam.reader.ilibrary.shelf;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.book.BookItem;
import stubserver.BookRoutes;

/** The shelf tab of the main screen: borrowed books, the queue and the history, returning and removing. */
@RunWith(AppTestRunner.class)
public class ShelfBookFragmentTest {

	static GridView cells(LandingPageActivity activity) {
		PullToRefreshStaggeredGridView grid = (PullToRefreshStaggeredGridView) activity.findViewById(R.id.shelf_book_fragment_grid);
		// The refreshable view wraps the grid, and its first child is the GridView whose adapter
		// holds the BookItem entries.
		return (GridView) ((ViewGroup) grid.getRefreshableView()).getChildAt(0);
	}

	static List<String> titles(LandingPageActivity activity) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = cells(activity).getAdapter();
		// A null adapter, before the first load, gives an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) titles.add(((BookItem) adapter.getItem(i)).getBook().getTitle());
		return titles;
	}

	static void choose(ListView list, int index) {
		shadowOf(list).performItemClick(index);
	}

	/** The book's "more" menu, its delete entry, then OK in the confirm dialog. */
	static void deleteBook(LandingPageActivity activity, String title) throws Exception {
		// Row views are created apart from the adapter, so the grid must have a child at the
		// title's adapter index before that child's button can be clicked.
		waitFor(() -> cells(activity).getChildCount() > titles(activity).indexOf(title));
		cells(activity).getChildAt(titles(activity).indexOf(title)).findViewById(R.id.book_item_btnMore).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called with the delete item, as a tap on that entry would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.book_item_menu_delete));
		// Checking for the OK button makes sure the latest dialog is the confirm dialog and not an
		// earlier one that is still showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_btnOk) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_btnOk).performClick();
	}

	static void showShelf(LandingPageActivity activity, int index) throws Exception {
		activity.findViewById(R.id.shelf_book_fragment_ibShowWhat).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv) != null);
		// The index picks the row of the show-what list.
		choose((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), index);
	}

	@Test
	public void returningAndLeavingTheQueueReachTheServerAndTheHistoryListsTheReturn() throws Exception {
		int reader = BookRoutes.addReader("Pemilik Rak");
		int book = BookRoutes.addBooks("Rak Pinjam", 2);
		BookRoutes.lend(reader, book, 900);
		// The second book added, "Rak Pinjam 2", is put in the queue instead of lent.
		BookRoutes.enqueue(reader, book + 1);
		signIn("token-reader-" + reader);
		LandingPageActivity activity = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));

		activity.findViewById(R.id.landing_page_tabShelf).performClick();
		waitFor(() -> titles(activity).contains("Rak Pinjam 1"));
		deleteBook(activity, "Rak Pinjam 1");
		// Deleting a borrowed book returns it: the server no longer holds an item for it, the
		// title leaves the grid and the empty text shows.
		waitFor(() -> BookRoutes.heldItemId(reader, book) == 0 && !titles(activity).contains("Rak Pinjam 1")
				&& activity.findViewById(R.id.shelf_book_fragment_tvEmpty).getVisibility() == View.VISIBLE);

		showShelf(activity, 1);
		waitFor(() -> titles(activity).contains("Rak Pinjam 2"));
		deleteBook(activity, "Rak Pinjam 2");
		// Deleting a queued book takes the reader off the server's waiting list.
		waitFor(() -> !BookRoutes.isWaiting(reader, book + 1) && titles(activity).isEmpty()
				&& activity.findViewById(R.id.shelf_book_fragment_tvEmpty).getVisibility() == View.VISIBLE);

		showShelf(activity, 2);
		waitFor(() -> titles(activity).contains("Rak Pinjam 1"));
		// The history holds the returned book only once, and not the queued book that was removed.
		assertEquals(1, titles(activity).size());
	}

	@Test
	public void aReturnTheServerRefusesLeavesTheShelfAndSaysWhy() throws Exception {
		int reader = BookRoutes.addReader("Rak Lama");
		int book = BookRoutes.addBooks("Rak Kembali", 1);
		int item = BookRoutes.lend(reader, book, 900);
		signIn("token-reader-" + reader);
		LandingPageActivity activity = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		activity.findViewById(R.id.landing_page_tabShelf).performClick();
		waitFor(() -> titles(activity).contains("Rak Kembali 1"));
		// The loan is returned on the server behind the app's back, so the app's own return will
		// be refused.
		BookRoutes.returnBook(item);

		deleteBook(activity, "Rak Kembali 1");
		// The server's refusal text appears as a toast and the book stays on the shelf.
		waitFor(() -> "Item not found".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(titles(activity).contains("Rak Kembali 1"));
	}
}
