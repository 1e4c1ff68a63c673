/*
 * Exercises an ePustaka's detail page: reading its title, toggling follow through the stub server,
 * opening the description screen, and resolving a shared web link to the page. Follow state is
 * checked on the server with LibraryRoutes.follows for reader 4 and library 2, the reader the
 * signed-in token names. The shared-link test first asks the package manager which activity
 * handles the URL, then launches that activity with the raw VIEW intent. The page must then load
 * library 3 from the link alone, even though that library's stored logo is empty.
 */
package mam.reader.ilibrary.epustaka;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.openLibrary;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

import stubserver.LibraryRoutes;
import stubserver.StubServer;

/** An ePustaka's page shows it, follows and unfollows it, shows its description, and opens from a shared link. */
@RunWith(AppTestRunner.class)
public class EpustakaDetailTest {

	@Test
	public void followsUnfollowsAndShowsTheDescription() throws Exception {
		signIn("token-dewi-4");
		final EpustakaActivity activity = openLibrary("Perpustakaan Anak Ceria");
		assertEquals("Perpustakaan Anak Ceria", text(activity, R.id.epustaka_detail_tvTitle));
		// The wait for the server-fed label "+ Follow" makes the first click start from the
		// not-followed state, so the two clicks are a follow and then an unfollow.
		waitFor(() -> text(activity, R.id.epustaka_detail_btnFollow).equals("+ Follow"));

		activity.findViewById(R.id.epustaka_detail_btnFollow).performClick();
		waitFor(() -> LibraryRoutes.follows(4, "Library", 2));
		assertEquals("Following", text(activity, R.id.epustaka_detail_btnFollow));
		activity.findViewById(R.id.epustaka_detail_btnFollow).performClick();
		waitFor(() -> !LibraryRoutes.follows(4, "Library", 2));

		activity.findViewById(R.id.epustaka_detail_tvTitle).performClick();
		EpustakaDescriptionActivity description = launch(EpustakaDescriptionActivity.class, nextStarted(activity));
		assertEquals("Perpustakaan Anak Ceria", text(description, R.id.epustaka_description_tvName));
	}

	@Test
	public void aSharedLinkOpensALibraryWithoutLogo() throws Exception {
		signIn("token-sari-3");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(StubServer.shared().url() + "ijakarta/epustaka/detail/3"));
		assertEquals(EpustakaActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		final EpustakaActivity activity = launch(EpustakaActivity.class, link);
		waitFor(() -> activity.findViewById(R.id.epustaka_detail_tvTitle) != null
				&& text(activity, R.id.epustaka_detail_tvTitle).equals("Taman Baca Budi"));
		assertTrue(LibraryRoutes.field("libraries", 3, "logo").isEmpty());
		assertFalse(activity.isFinishing());
	}
}
