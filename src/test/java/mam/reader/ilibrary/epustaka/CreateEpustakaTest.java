/*
 * Runs an ePustaka from creation to logo. The create control on the landing page opens
 * CreateEpustaka, whose save stores a private library on the server, and the form's result, handed
 * back to the landing page, lets its tab list the new library. The page opened by its shared link
 * then leads from the About tab to the same form in edit mode, where renaming keeps the private
 * flag. Last, a picked picture makes the form start SaveLogoService, which the test runs itself;
 * the form then hides its progress and reports an OK result. Every server check reads StubServer's
 * records through LibraryRoutes.
 */
package mam.reader.ilibrary.epustaka;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tab;
import static mam.reader.ilibrary.epustaka.EpustakaTesting.tapLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.service.SaveLogoService;

import stubserver.LibraryRoutes;
import stubserver.StubServer;

/** A reader creates a private ePustaka from the main screen, then edits it (it stays private) and uploads its logo from its page. */
@RunWith(AppTestRunner.class)
public class CreateEpustakaTest {

	@Test
	public void createsThenEditsWithALogo() throws Exception {
		signIn("token-sari-3");
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		View create = landing.findViewById(R.id.epustaka_fragment_ivCreate);
		// The create control shows only after the tab has loaded.
		waitFor(() -> create.getVisibility() == View.VISIBLE);
		create.performClick();
		Intent opened = nextStarted(landing);
		final CreateEpustaka form = launch(CreateEpustaka.class, opened);
		((EditText) form.findViewById(R.id.create_epustaka_etPustakaName)).setText("Pojok Baca Sari");
		((EditText) form.findViewById(R.id.create_epustaka_etDescription)).setText("Buku anak dan dongeng");
		((Switch) form.findViewById(R.id.create_epustaka_scChangePrivate)).setChecked(true);
		// save is called directly with a null view, as its click handler would be.
		form.save(null);
		// ownedLibrary(3) stays 0 until the server has created a library for account 3, and its id
		// is then used for every later check.
		waitFor(() -> LibraryRoutes.ownedLibrary(3) != 0);
		final int id = LibraryRoutes.ownedLibrary(3);
		assertEquals("Pojok Baca Sari", LibraryRoutes.field("libraries", id, "name"));
		assertEquals("true", LibraryRoutes.field("libraries", id, "private"));
		waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("succeed-dialog") != null);
		// closing the notice goes back to the ePustaka tab, which lists it
		form.onCloseClicked();
		// The form's result code and intent are delivered to the landing page through its shadow,
		// since the two activities are driven separately here.
		shadowOf(landing).receiveResult(opened, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		tapLibrary(landing, "Pojok Baca Sari");

		// The owner opens her ePustaka (its shared link) and edits it from the About tab
		final EpustakaActivity page = launch(EpustakaActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(StubServer.shared().url() + "ijakarta/epustaka/detail/" + id)));
		// The page holds several fragments; the wait ends once the About one has a view.
		waitFor(() -> page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EpustakaAbout && f.getView() != null));
		tab(page, EpustakaAbout.class).getView().findViewById(R.id.epustaka_about_vJoin).performClick();
		Intent editIntent = nextStarted(page);
		// The control opens the creation form again, and the edit extra set to true puts it in
		// edit mode.
		assertTrue(editIntent.getBooleanExtra("edit", false));
		final CreateEpustaka edit = launch(CreateEpustaka.class, editIntent);
		// In edit mode the form is filled from the stored library, so the old name is present
		// before any typing.
		assertEquals("Pojok Baca Sari", ((EditText) edit.findViewById(R.id.create_epustaka_etPustakaName)).getText().toString());
		((EditText) edit.findViewById(R.id.create_epustaka_etPustakaName)).setText("Pojok Baca Sari Ceria");
		edit.save(null);
		waitFor(() -> "Pojok Baca Sari Ceria".equals(LibraryRoutes.field("libraries", id, "name")));
		// Renaming must not reset the private flag set at creation.
		assertEquals("true", LibraryRoutes.field("libraries", id, "private"));

		// a picked picture goes up through SaveLogoService
		Uri picture = Uri.parse("content://media/external/images/media/77");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] bytes = png.toByteArray();
		// The shadow content resolver serves these PNG bytes for the content URI, so the form can
		// read the picked picture.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(bytes));
		// onActivityResult is called with the form's get-content request code, as if the picker
		// had returned this URI.
		edit.onActivityResult(CreateEpustaka.REQUEST_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(picture));
		Intent upload;
		// Started services are taken one by one until one targets SaveLogoService, skipping any
		// other. If none does, the loop ends on null and the assertion fails.
		do {
			upload = shadowOf(edit).getNextStartedService();
		} while (upload != null && (upload.getComponent() == null || !upload.getComponent().getClassName().equals(SaveLogoService.class.getName())));
		assertNotNull(upload);
		// Starting the service was only recorded, so the test runs it itself from the captured
		// intent.
		Robolectric.buildService(SaveLogoService.class, upload).create().startCommand(0, 1);
		// The server's logo field takes a static upload path with a name query once the upload
		// arrives.
		waitFor(() -> LibraryRoutes.field("libraries", id, "logo").startsWith("static/upload.png?name="));
		waitFor(() -> edit.findViewById(R.id.create_epustaka_progressLogo).getVisibility() == View.GONE);
		// The form hides its logo progress once the upload completes and sets RESULT_OK as its
		// result.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}
}
