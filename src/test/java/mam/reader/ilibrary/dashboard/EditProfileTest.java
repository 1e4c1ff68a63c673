/*
 * Tests the own profile's edit page, reached from the landing page's profile menu and the
 * profile's edit button. The first test saves a bio, feeds a picked photo through the avatar
 * upload service and opens the badge page. The second test changes the password twice. Once is on
 * its own page, which also clears the access token. The other is in a dialog, where a wrong old
 * password is refused first. Every change is checked against the stub server's record for user 4.
 */
package mam.reader.ilibrary.dashboard;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.service.UpdateAvatarService;
import mam.reader.ilibrary.user.UserDetail;

import stubserver.LibraryRoutes;

/** The own profile's edit page saves the fields, uploads the avatar, shows the badges and changes the password. */
@RunWith(AppTestRunner.class)
public class EditProfileTest {

	static EditProfileActivity openEditProfile() throws Exception {
		// Starts the landing page with an empty intent and waits until it has stored the signed-in
		// user's id, 4 for the token these tests use.
		final LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		waitFor(() -> app().getPrefs().getInt("user_id", 0) == 4);
		landing.onOptionsItemSelected(new RoboMenuItem(R.id.landing_page_menu_profile));
		UserDetail profile = launch(UserDetail.class, nextStarted(landing));
		profile.findViewById(R.id.user_detail_new_ibEdit).performClick();
		final EditProfileActivity edit = launch(EditProfileActivity.class, nextStarted(profile));
		// The form is loaded once the username field matches the server's name for user 4; the
		// tests edit it only after that.
		waitFor(() -> text(edit, R.id.edit_profile_etUsername).equals(LibraryRoutes.field("users", 4, "name")));
		return edit;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the dialog's old-password field and puts the same new password in both the new and
	 * confirm fields, then presses save.
	 */
	static void typePasswords(Dialog dialog, String old, String password) {
		((TextView) dialog.findViewById(R.id.edit_password_etPassword)).setText(old);
		((TextView) dialog.findViewById(R.id.edit_password_etNewPassword)).setText(password);
		((TextView) dialog.findViewById(R.id.edit_password_etConfirmPassword)).setText(password);
		dialog.findViewById(R.id.edit_password_btnSave).performClick();
	}

	@Test
	public void savesTheProfileUploadsTheAvatarAndShowsTheBadge() throws Exception {
		signIn("token-dewi-4");
		final EditProfileActivity edit = openEditProfile();
		((TextView) edit.findViewById(R.id.edit_profile_etBio)).setText("Suka membaca dongeng");
		edit.save(null);
		// Saving must write the bio into the server's about field for user 4.
		waitFor(() -> "Suka membaca dongeng".equals(LibraryRoutes.field("users", 4, "about")));

		// Makes a real 40 by 30 PNG and registers it under a content URI, so opening that URI
		// through the content resolver returns those bytes.
		Uri picture = Uri.parse("content://media/external/images/media/78");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] bytes = png.toByteArray();
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(bytes));
		// Acts as the photo picker returning the registered URI to the edit page.
		edit.onActivityResult(EditProfileActivity.REQUEST_PICK_PHOTO, Activity.RESULT_OK, new Intent().setData(picture));
		Intent upload;
		// Drains the started services until the avatar upload service turns up or none are left.
		do {
			upload = shadowOf(edit).getNextStartedService();
		} while (upload != null && (upload.getComponent() == null || !upload.getComponent().getClassName().equals(UpdateAvatarService.class.getName())));
		assertNotNull(upload);
		// Robolectric only records started services, so the upload service is built and given its
		// start command by hand.
		Robolectric.buildService(UpdateAvatarService.class, upload).create().startCommand(0, 1);
		// The upload is done once the server's avatar path starts with the uploaded file's prefix;
		// the page must then hide its photo progress and set a RESULT_OK result.
		waitFor(() -> String.valueOf(LibraryRoutes.field("users", 4, "avatar")).startsWith("static/upload.png?name="));
		waitFor(() -> edit.findViewById(R.id.edit_profile_progressPhoto).getVisibility() == View.GONE);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		edit.showStatus(null);
		BadgeDetailAct badges = launch(BadgeDetailAct.class, nextStarted(edit));
		assertTrue(text(badges, R.id.badge_detail_btnUserBadge).startsWith("You are "));
	}

	@Test
	public void changesThePasswordOnItsPageAndInTheDialog() throws Exception {
		signIn("token-dewi-4");
		EditProfileActivity edit = openEditProfile();
		edit.showPasswordPage(null);
		final EditPasswordActivity page = launch(EditPasswordActivity.class, nextStarted(edit));
		((TextView) page.findViewById(R.id.edit_password_etPassword)).setText("rahasia4");
		((TextView) page.findViewById(R.id.edit_password_etNewPassword)).setText("rahasia4b");
		((TextView) page.findViewById(R.id.edit_password_etConfirmPassword)).setText("rahasia4b");
		page.save(null);
		waitFor(() -> "rahasia4b".equals(LibraryRoutes.field("users", 4, "password")));
		// After the password change the stored access token must be null or empty, so the test
		// signs in again below.
		waitFor(() -> app().getAccessToken() == null || app().getAccessToken().isEmpty());

		signIn("token-dewi-4");
		final EditProfileActivity again = openEditProfile();
		again.showEditPassword(null);
		// The one-element array lets the polling lambda keep the dialog it finds.
		final EditPasswordDialog[] dialog = new EditPasswordDialog[1];
		waitFor(() -> (dialog[0] = (EditPasswordDialog) again.getSupportFragmentManager().findFragmentByTag("edit-password")) != null
				&& dialog[0].getDialog() != null);
		// A wrong old password must bring up the toast and leave the server's password as the
		// first change set it.
		typePasswords(dialog[0].getDialog(), "not-my-password", "rahasia4");
		waitFor(() -> "The old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("rahasia4b", LibraryRoutes.field("users", 4, "password"));
		// The correct old password is the one from the first change; saving with it changes the
		// password back to rahasia4.
		typePasswords(dialog[0].getDialog(), "rahasia4b", "rahasia4");
		waitFor(() -> "rahasia4".equals(LibraryRoutes.field("users", 4, "password")));
	}
}
