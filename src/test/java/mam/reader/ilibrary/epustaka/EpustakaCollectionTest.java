/*
 * Drives an ePustaka page's collection tab and its separate search screen against the stub server
 * as a signed-in reader. The page is reached through the main screen's library grid by
 * openLibrary, and the tab's fragment is looked up among the pager's fragments by tab. Every check
 * on a server-fed list waits with waitFor, because the adapters fill asynchronously. The in-tab
 * search is driven by calling onKey with a synthetic Enter press, while the search screen is
 * launched from the intent the page starts, and both must narrow the same collection to one title.
 */
package mam.reader.ilibrary.epustaka;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.openLibrary;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tab;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.origamilabs.library.views.StaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.book.BookItem;

/** An ePustaka's collection tab lists its books and finds one; its search screen finds one too. */
@RunWith(AppTestRunner.class)
public class EpustakaCollectionTest {

	@Test
	public void listsTheCollectionAndSearchesIt() throws Exception {
		signIn("token-rina-1");
		final EpustakaActivity activity = openLibrary("Perpustakaan Jakarta Pusat");
		// The null view selects the collection tab without a real click; the grid and total label
		// are read only after this, once the tab's fragment is in place.
		activity.showCollections(null);
		final EpustakaCollection collection = tab(activity, EpustakaCollection.class);
		final StaggeredGridView grid = (StaggeredGridView) collection.getView().findViewById(R.id.epustaka_collection_grid);
		final TextView total = (TextView) collection.getView().findViewById(R.id.epustaka_collection_tvTotal);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// The label must equal the adapter's count followed by " Collection", so seven books must
		// read "7 Collection".
		assertEquals(grid.getAdapter().getCount() + " Collection", total.getText().toString());

		// the collection's own search field shows by its toggle and answers on Enter
		EditText field = (EditText) collection.getView().findViewById(R.id.epustaka_collection_etSearch);
		assertEquals(View.GONE, field.getVisibility());
		collection.getView().findViewById(R.id.epustaka_collection_toggleSearch).performClick();
		assertEquals(View.VISIBLE, field.getVisibility());
		field.setText("kota");
		// onKey is called directly with an ACTION_DOWN Enter event rather than dispatched through
		// the view, so the fragment's own listener handles the text "kota".
		collection.onKey(field, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Senja di Kota Tua", ((BookItem) grid.getAdapter().getItem(0)).getBook().getTitle());

		activity.search(null);
		final SearchEpustakaActivity search = launch(SearchEpustakaActivity.class, nextStarted(activity));
		((EditText) search.findViewById(R.id.search_epustaka_etSearch)).setText("kota");
		final ListView results = (ListView) search.findViewById(R.id.search_epustaka_lv);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		assertEquals("Senja di Kota Tua", ((BookItem) results.getAdapter().getItem(0)).getBook().getTitle());
	}
}
