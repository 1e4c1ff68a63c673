/*
 * Drives the books tab of the main screen against the stub server's book routes. `mainScreen`
 * signs in a new reader and waits for a seeded title, so every test starts from a loaded first
 * page. Some tests add titled books with `addBooks` before the launch. The helpers locate the
 * pull-to-refresh grid, the tab's fragment and the titles in its adapter, and they pick a category
 * from its dialog. The tests cover paging on scroll, a refresh resetting to page 1, category and
 * sort filtering, an activity recreation, repeating the current sort, and the cached first page
 * when the server is unreachable.
 */
package mam.reader.ilibrary.library;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.book.BookItem;
import stubserver.BookRoutes;

/** The books tab of the main screen (paging, pull to refresh, categories, sorts, cached first page). */
@RunWith(AppTestRunner.class)
public class BookFragmentTest {

	LandingPageActivity mainScreen() throws Exception {
		// The token is built from the id of a reader added just now, so each test has its own
		// signed-in reader.
		signIn("token-reader-" + BookRoutes.addReader("Pembaca Rak"));
		LandingPageActivity activity = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		// "Senja di Kota Tua" is among the stub's seeded books, so seeing it means the first page
		// has loaded.
		waitFor(() -> titles(activity).contains("Senja di Kota Tua"));
		return activity;
	}

	static PullToRefreshStaggeredGridView grid(LandingPageActivity activity) {
		return (PullToRefreshStaggeredGridView) activity.findViewById(R.id.books_fragment_gridBooks);
	}

	static BookFragment fragment(LandingPageActivity activity) {
		// Takes the first `BookFragment` in the support fragment manager and fails the test if the
		// tab is not attached.
		for (Object f : activity.getSupportFragmentManager().getFragments()) if (f instanceof BookFragment) return (BookFragment) f;
		throw new AssertionError("no books tab");
	}

	static List<String> titles(LandingPageActivity activity) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = grid(activity).getRefreshableView().getAdapter();
		// The adapter is null until the first load, and then the result is an empty list; each row
		// is read as a `BookItem`.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) titles.add(((BookItem) adapter.getItem(i)).getBook().getTitle());
		return titles;
	}

	static void pickCategory(LandingPageActivity activity, String name) throws Exception {
		// The category button opens a dialog, and the test waits until the dialog is showing
		// before reading its list.
		activity.findViewById(R.id.book_fragment_ibShowWhat).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are compared with `name.equals`, so the dialog's items are the category names
			// themselves.
			if (name.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	@Test
	public void scrollingToTheLastBookLoadsTheNextPagesAndPullingStartsAgain() throws Exception {
		// With 20 extra books the first page shows exactly 20 titles (asserted below), so the rest
		// can only arrive by paging.
		BookRoutes.addBooks("Rak Halaman", 20);
		LandingPageActivity activity = mainScreen();
		BookFragment books = fragment(activity);
		assertEquals(20, titles(activity).size());
		// The grid that takes the selection is the first child of the refreshable view.
		GridView cells = (GridView) ((ViewGroup) grid(activity).getRefreshableView()).getChildAt(0);
		// Each pass selects the last row shown and waits for more rows, until the count reaches
		// the fragment's `totalCount`.
		while (titles(activity).size() < books.totalCount) {
			final int shown = titles(activity).size();
			cells.setSelection(shown - 1);
			waitFor(() -> titles(activity).size() > shown);
		}
		assertTrue(titles(activity).contains("Rak Halaman 20"));
		// The number of distinct titles equals `totalCount`, so no book appears twice across the
		// pages.
		assertEquals(books.totalCount, new HashSet<>(titles(activity)).size());

		cells.setSelection(0);
		// Scrolls back to the top first, then calls the refresh callback directly.
		books.onRefresh(grid(activity)); // what the list calls when a pull from its top is released
		// After the refresh the list is back to one page of 20 with `currentPage` 1, and "Rak
		// Halaman 20", which only paging reached, is gone.
		waitFor(() -> titles(activity).size() == 20 && !books.loading);
		assertEquals(1, books.currentPage);
		assertFalse(titles(activity).contains("Rak Halaman 20"));
	}

	@Test
	public void aCategoryShowsOnlyItsBooks() throws Exception {
		LandingPageActivity activity = mainScreen();
		// The list needs more than one entry, so the test waits until the server's categories have
		// been added.
		waitFor(() -> fragment(activity).categoryAdapter.getCount() > 1);
		pickCategory(activity, "Sejarah");
		waitFor(() -> !titles(activity).contains("Senja di Kota Tua") && !titles(activity).isEmpty());
		assertEquals("Sejarah", ((TextView) activity.findViewById(R.id.book_fragment_tvShowWhat)).getText().toString());
		assertTrue(titles(activity).contains("Jejak Sejarah Batavia"));
		assertTrue(titles(activity).contains("Tur Museum Nasional"));
		// The stub has exactly two books in "Sejarah".
		assertEquals(2, titles(activity).size());
	}

	@Test
	public void eachSortAsksItsOwnList() throws Exception {
		LandingPageActivity activity = mainScreen();
		BookFragment books = fragment(activity);
		TextView title = (TextView) activity.findViewById(R.id.book_fragment_tvBooksGroupName);

		// Each sort menu item reloads the list, and the test waits for the fragment's `loading`
		// flag to clear before checking titles.
		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_featured);
		waitFor(() -> !books.loading);
		assertEquals("Featured Books", title.getText().toString());
		assertTrue(titles(activity).contains("Belajar Pemrograman Android"));
		assertFalse(titles(activity).contains("Jejak Sejarah Batavia"));

		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_free);
		waitFor(() -> !books.loading);
		assertTrue(titles(activity).contains("Belajar Pemrograman Android"));
		assertFalse(titles(activity).contains("Senja di Kota Tua"));

		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_popular);
		waitFor(() -> !books.loading);
		assertEquals("Most Popular", title.getText().toString());
		// Popular and recent order these two titles in opposite ways, so the index checks prove
		// each sort asked for its own list.
		assertTrue(titles(activity).indexOf("Senja di Kota Tua") < titles(activity).indexOf("Tur Museum Nasional"));

		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_recent);
		waitFor(() -> !books.loading);
		assertEquals("Most Recent", title.getText().toString());
		assertTrue(titles(activity).indexOf("Tur Museum Nasional") < titles(activity).indexOf("Senja di Kota Tua"));
	}

	@Test
	public void aSortPickedOnARecreatedMainScreenListsItsBooks() throws Exception {
		signIn("token-reader-" + BookRoutes.addReader("Pembaca Rotasi"));
		// `recreate()` rebuilds the activity after setup, so the menu has to reach the new
		// fragment.
		LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class)).setup().recreate().get();
		waitFor(() -> titles(activity).contains("Senja di Kota Tua"));
		BookFragment books = fragment(activity);
		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_featured);
		waitFor(() -> !books.loading && !titles(activity).contains("Jejak Sejarah Batavia"));
		assertEquals("Featured Books", ((TextView) activity.findViewById(R.id.book_fragment_tvBooksGroupName)).getText().toString());
		assertTrue(titles(activity).contains("Belajar Pemrograman Android"));
	}

	@Test
	public void pickingTheSortShownAgainKeepsItsWholeFirstPage() throws Exception {
		// Picking "recent" a second time must leave the same 20 titles in the same order, neither
		// cut short nor appended to.
		BookRoutes.addBooks("Rak Terbaru", 20);
		LandingPageActivity activity = mainScreen();
		BookFragment books = fragment(activity);
		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_recent);
		waitFor(() -> !books.loading && titles(activity).size() == 20);
		List<String> newest = titles(activity);
		shadowOf(activity).clickMenuItem(R.id.landing_page_menu_recent);
		waitFor(() -> !books.loading);
		assertEquals(newest, titles(activity));
	}

	@Test
	public void theCachedFirstPageShowsWhenTheServerCannotBeReached() throws Exception {
		// The first run loads and caches the first page; the second run points at localhost port
		// 1, where no server answers.
		mainScreen().finish();
		app().setBaseUrl("http://127.0.0.1:1/api/");
		LandingPageActivity offline = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		// The refresh button appears once loading fails, and by then the cached titles must be in
		// the grid.
		waitFor(() -> offline.findViewById(R.id.book_fragment_btnRefresh).getVisibility() == View.VISIBLE);
		assertTrue(titles(offline).contains("Senja di Kota Tua"));
	}
}
