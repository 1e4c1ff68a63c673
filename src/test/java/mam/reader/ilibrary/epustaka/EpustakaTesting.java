package mam.reader.ilibrary.epustaka;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.bookdetail.PasswordDialog;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;

/** Opens ePustaka screens the way a user does: from the main screen's ePustaka tab. */
public class EpustakaTesting {

	public static StaggeredGridView libraryGrid(Activity landing) {
		return ((PullToRefreshStaggeredGridView) landing.findViewById(R.id.epustaka_fragment_gridEpustaka)).getRefreshableView();
	}

	/** Waits for the tab to list the library and taps it; returns the intent the app starts. */
	public static Intent tapLibrary(LandingPageActivity landing, final String name) throws Exception {
		final StaggeredGridView grid = libraryGrid(landing);
		final int[] position = {-1};
		waitFor(() -> {
			for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
				if (name.equals(((ELibrary) grid.getAdapter().getItem(i)).getLibrary().getName())) position[0] = i;
			}
			return position[0] >= 0;
		});
		((GridView) grid.getChildAt(0)).performItemClick(null, position[0], 0);
		return nextStarted(landing);
	}

	public static EpustakaActivity openLibrary(String name) throws Exception {
		return launch(EpustakaActivity.class, tapLibrary(launch(LandingPageActivity.class, new Intent()), name));
	}

	/** Waits for the collection tab of an ePustaka's page to list a title and taps it; returns the intent the app starts. */
	public static Intent tapBook(EpustakaActivity activity, final String title) throws Exception {
		activity.showCollections(null);
		final com.origamilabs.library.views.StaggeredGridView grid = (com.origamilabs.library.views.StaggeredGridView)
				tab(activity, EpustakaCollection.class).getView().findViewById(R.id.epustaka_collection_grid);
		final int[] position = {-1};
		waitFor(() -> {
			for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
				if (title.equals(((BookItem) grid.getAdapter().getItem(i)).getBook().getTitle())) position[0] = i;
			}
			return position[0] >= 0;
		});
		((GridView) grid.getChildAt(0)).performItemClick(null, position[0], 0);
		return nextStarted(activity);
	}

	/** Shows a tab's fragment of the detail screen (the pager keeps all three). */
	public static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Types into the open password dialog of the About tab and confirms. */
	public static void enterPassword(EpustakaAbout about, String password) throws Exception {
		final PasswordDialog[] dialog = new PasswordDialog[1];
		waitFor(() -> (dialog[0] = (PasswordDialog) about.getChildFragmentManager().findFragmentByTag("signup")) != null
				&& dialog[0].getDialog() != null);
		((TextView) dialog[0].getDialog().findViewById(R.id.password_confirmation_etPassword)).setText(password);
		dialog[0].getDialog().findViewById(R.id.password_confirmation_btnConfirm).performClick();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
