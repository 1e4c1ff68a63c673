package mam.reader.ilibrary.epustaka;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.libraryGrid;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tapLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.elibrary.ELibrary;

/** The main screen's ePustaka tab lists the libraries, offers to create one, and opens one. */
@RunWith(AppTestRunner.class)
public class EpustakaBrowseTest {

	@Test
	public void listsTheLibrariesAndOpensOne() throws Exception {
		signIn("token-rina-1");
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		Intent opened = tapLibrary(landing, "Perpustakaan Anak Ceria");
		assertEquals(EpustakaActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, ((ELibrary) opened.getParcelableExtra("elibrary")).getLibrary().getId());
		assertTrue(libraryGrid(landing).getAdapter().getCount() >= 4);
		// Rina owns no ePustaka, so the create button shows
		waitFor(() -> landing.findViewById(R.id.epustaka_fragment_ivCreate).getVisibility() == View.VISIBLE);
		// the refresh button is for a failed load only
		assertEquals(View.GONE, landing.findViewById(R.id.epustaka_fragment_btnRefresh).getVisibility());
	}
}
