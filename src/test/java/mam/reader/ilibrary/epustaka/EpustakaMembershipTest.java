/*
 * Covers joining a password-protected ePustaka, library 122, from its About tab, renewing the
 * membership once it has expired, and the main screen's refreshed listing after a join. Each join
 * clicks the About tab's join view, which opens the password dialog that enterPassword fills and
 * confirms. Success is proven on the stub server by the library's active-member count rising by
 * one, and on screen by the join label. Expiry is forced on the server with expireMembership, and
 * the page is reopened so its About tab reads the expired status afresh.
 */
package mam.reader.ilibrary.epustaka;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.enterPassword;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.openLibrary;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tab;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tapLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import stubserver.BookRoutes;
import stubserver.LibraryRoutes;

/** Joining an ePustaka with its password, then extending the membership once it runs out. */
@RunWith(AppTestRunner.class)
public class EpustakaMembershipTest {

	@Test
	public void joinsWithThePasswordAndExtendsAfterExpiry() throws Exception {
		signIn("token-dewi-4");
		// The count is captured before any join, so every later check is relative to it. A wrong
		// password must leave it unchanged, and after expiry and renewal it must again be exactly
		// one above it, so renewing does not count the reader twice.
		final int before = LibraryRoutes.activeMembers(122);
		EpustakaActivity activity = openLibrary("Perpustakaan Umum Daerah");
		final EpustakaAbout about = tab(activity, EpustakaAbout.class);

		about.getView().findViewById(R.id.epustaka_about_vJoin).performClick();
		enterPassword(about, "wrong-password");
		// A rejected password is recognised by the activity gaining a fragment tagged
		// "alert-dialog", not by any change to the About tab's text.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("alert-dialog") != null);
		assertEquals(before, LibraryRoutes.activeMembers(122));

		about.getView().findViewById(R.id.epustaka_about_vJoin).performClick();
		enterPassword(about, LibraryRoutes.libraryPassword(122));
		waitFor(() -> LibraryRoutes.activeMembers(122) == before + 1);
		final TextView join = (TextView) about.getView().findViewById(R.id.epustaka_about_tvJoin);
		waitFor(() -> join.getText().toString().equals(activity.getString(R.string.you_are_member)));

		LibraryRoutes.expireMembership(4, 122);
		final EpustakaActivity again = openLibrary("Perpustakaan Umum Daerah");
		final EpustakaAbout about2 = tab(again, EpustakaAbout.class);
		final TextView join2 = (TextView) about2.getView().findViewById(R.id.epustaka_about_tvJoin);
		waitFor(() -> join2.getText().toString().equals(again.getString(R.string.status_member_expired)));
		about2.getView().findViewById(R.id.epustaka_about_vJoin).performClick();
		enterPassword(about2, LibraryRoutes.libraryPassword(122));
		waitFor(() -> LibraryRoutes.activeMembers(122) == before + 1);
		waitFor(() -> join2.getText().toString().equals(again.getString(R.string.you_are_member)));
		// Besides the member label, renewal is confirmed by the About tab holding a child fragment
		// tagged "extends".
		assertNotNull(about2.getChildFragmentManager().findFragmentByTag("extends"));
	}

	/** Back on the main screen after joining, the tab lists the library anew: it opens as joined. */
	@Test
	public void theMainScreenReopensAJoinedLibraryAsJoined() throws Exception {
		// A newly added reader starts with no membership in library 122, whatever earlier tests
		// did to reader 4.
		signIn("token-reader-" + BookRoutes.addReader("Anggota Baru"));
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		Intent opened = tapLibrary(landing, "Perpustakaan Umum Daerah");
		EpustakaActivity activity = launch(EpustakaActivity.class, opened);
		EpustakaAbout about = tab(activity, EpustakaAbout.class);
		about.getView().findViewById(R.id.epustaka_about_vJoin).performClick();
		enterPassword(about, LibraryRoutes.libraryPassword(122));
		final TextView join = (TextView) about.getView().findViewById(R.id.epustaka_about_tvJoin);
		waitFor(() -> join.getText().toString().equals(activity.getString(R.string.you_are_member)));
		activity.finish();
		// Finishing the page does not by itself deliver its result. receiveResult hands the page's
		// result code and intent back to the landing activity as the answer to the opened intent,
		// and this is what leads the tab to list the libraries anew.
		shadowOf(landing).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		// the tab shows its saved first page until the server's answer replaces it
		waitFor(() -> landing.findViewById(R.id.epustaka_fragment_progress).getVisibility() != View.VISIBLE);

		final EpustakaActivity again = launch(EpustakaActivity.class, tapLibrary(landing, "Perpustakaan Umum Daerah"));
		final TextView join2 = (TextView) tab(again, EpustakaAbout.class).getView().findViewById(R.id.epustaka_about_tvJoin);
		waitFor(() -> join2.getText().toString().equals(again.getString(R.string.you_are_member)));
	}
}
