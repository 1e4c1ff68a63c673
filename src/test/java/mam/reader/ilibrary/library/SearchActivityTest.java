/*
 * Reaches the search screen through the main menu and checks its three result pages: books,
 * ePustaka and people. Setting the search box's text is enough to start a search, and the ePustaka
 * and people buttons switch pages. `openFilters` launches the filter screen from the intent the
 * filter icon started. `apply` presses its apply button and hands its result back to the search
 * screen as the answer to that request. `names` reads any page's rows, and `choices` reads the
 * filter screen's choice list.
 */
package mam.reader.ilibrary.library;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.FilterItem;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.User;
import stubserver.BookRoutes;

/** The search screen from the main screen's menu (books, ePustaka, people) and its filters. */
@RunWith(AppTestRunner.class)
public class SearchActivityTest {

	SearchActivity searchFromMainScreen() throws Exception {
		signIn("token-reader-" + BookRoutes.addReader("Pencari"));
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_search);
		return launch(SearchActivity.class, nextStarted(main));
	}

	static List<String> names(SearchFragment page) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = page.listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// A row that is neither a `BookItem` nor a `User` is read as a `Library`; any other
			// type would fail the cast.
			names.add(row instanceof BookItem ? ((BookItem) row).getBook().getTitle()
					: row instanceof User ? ((User) row).getName() : ((Library) row).getName());
		}
		return names;
	}

	static void type(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.search_activity_etSearch)).setText(text);
	}

	static List<String> choices(FilteringActivity filter) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = filter.choiceList.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((FilterItem) adapter.getItem(i)).getName());
		return names;
	}

	/** Opens the filters for the current page, as the filter icon does. */
	static FilteringActivity openFilters(SearchActivity search) throws Exception {
		search.findViewById(R.id.search_activity_ivFilter).performClick();
		return launch(FilteringActivity.class, nextStarted(search));
	}

	/** Applies the filters and hands their result back to the search screen. */
	static void apply(SearchActivity search, FilteringActivity filter) {
		filter.apply(null);
		// The filter screen is started for a result; taking that request lets `receiveResult`
		// answer it with the matching request code.
		Intent request = shadowOf(search).getNextStartedActivityForResult().intent;
		shadowOf(search).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
	}

	@Test
	public void typedWordsFindBooksEpustakaAndPeople() throws Exception {
		SearchActivity search = searchFromMainScreen();
		type(search, "sejarah");
		waitFor(() -> names(search.libraryFragment).contains("Jejak Sejarah Batavia"));
		assertFalse(names(search.libraryFragment).contains("Senja di Kota Tua"));

		search.findViewById(R.id.search_activity_btnEpustaka).performClick();
		type(search, "anak");
		waitFor(() -> names(search.epustakaFragment).contains("Perpustakaan Anak Ceria"));
		assertEquals(1, names(search.epustakaFragment).size());

		search.findViewById(R.id.search_activity_btnPeople).performClick();
		type(search, "wulandari");
		waitFor(() -> names(search.peopleFragment).contains("Sari Wulandari"));
		assertEquals(1, names(search.peopleFragment).size());
	}

	@Test
	public void bookFiltersKeepTheChosenCategoryAndYears() throws Exception {
		SearchActivity search = searchFromMainScreen();
		// With nothing typed yet, the filter icon starts no screen.
		search.findViewById(R.id.search_activity_ivFilter).performClick();
		assertEquals(null, shadowOf(search).getNextStartedActivity());
		type(search, "a");
		waitFor(() -> names(search.libraryFragment).contains("Tur Museum Nasional"));

		FilteringActivity filter = openFilters(search);
		waitFor(() -> choices(filter).contains("Sejarah"));
		shadowOf(filter.choiceList).performItemClick(choices(filter).indexOf("Sejarah"));
		filter.editFilter(filter.yearView);
		// The from-years list starts at 2000, so position 2019 − 2000 = 19 is "2019".
		filter.yearFromSpinner.setSelection(2019 - 2000);
		// The to-years list fills only after a from-year is chosen, so the test waits for it to
		// hold more than one entry.
		waitFor(() -> "2019".equals(filter.yearFrom) && filter.yearToSpinner.getCount() > 1);
		// Position 1 gives "2020", so the to-years list begins at the chosen from-year: 0 is 2019
		// and 1 is 2020.
		filter.yearToSpinner.setSelection(1);
		waitFor(() -> "2020".equals(filter.yearTo));
		apply(search, filter);

		waitFor(() -> !search.libraryFragment.loading && names(search.libraryFragment).contains("Jejak Sejarah Batavia"));
		// Only one book matches "a", the category "Sejarah" and the years 2019 to 2020.
		assertEquals(1, names(search.libraryFragment).size());
	}

	@Test
	public void epustakaFiltersOfferLibraryCategoriesAndNoAreaList() throws Exception {
		SearchActivity search = searchFromMainScreen();
		search.findViewById(R.id.search_activity_btnEpustaka).performClick();
		type(search, "perpustakaan");
		// At least three libraries match "perpustakaan", so the category filter has something to
		// narrow.
		waitFor(() -> names(search.epustakaFragment).size() >= 3);

		FilteringActivity filter = openFilters(search);
		waitFor(() -> choices(filter).contains("Sekolah"));
		filter.editFilter(filter.areaView);
		// There is nothing to wait for, so the test sleeps to let any area load run and then calls
		// `waitFor` once before checking that the list stayed empty.
		Thread.sleep(500);
		waitFor(() -> true);
		assertTrue(choices(filter).isEmpty());

		filter.editFilter(filter.libCategoryView);
		waitFor(() -> choices(filter).contains("Sekolah"));
		shadowOf(filter.choiceList).performItemClick(choices(filter).indexOf("Sekolah"));
		apply(search, filter);
		// "Sekolah" leaves exactly one matching library.
		waitFor(() -> !search.epustakaFragment.loading && names(search.epustakaFragment).size() == 1);
		assertEquals("Perpustakaan Anak Ceria", names(search.epustakaFragment).get(0));
	}
}
