/*
 * Opens the mode screen from the landing screen's menu and hands its result back to the landing
 * screen by hand with receiveResult. The tests then find the confirmation dialog by tag and check
 * the app's base URL and offline flag after the choice. Mode state lives on app(), so the second
 * half of the first test depends on the offline mode its first half set. In the other test,
 * cancelling leaves the main URL in place and starts no restart.
 */
package mam.reader.ilibrary.olcm;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.landingpage.LandingPageActivity;

/** The main menu's mode screen switches the app between the main server and the library's local server. */
@RunWith(AppTestRunner.class)
public class PengaturanModeTest {

	/** Opens the mode screen from the main menu and returns it with the main screen that waits for its answer. */
	private static Object[] openModeScreen() {
		// The landing screen is a fresh launch each time, so a menu click starts a new request for
		// a result.
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		shadowOf(landing).clickMenuItem(R.id.landing_page_menu_mode);
		ShadowActivity.IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
		assertEquals(PengaturanMode.class.getName(), started.intent.getComponent().getClassName());
		// Drains the same start from the plain started-activity queue, so later
		// getNextStartedActivity calls only see starts made after this point.
		shadowOf(landing).getNextStartedActivity();
		// The array order (landing screen, mode screen, request) is fixed, and answer casts by
		// index.
		return new Object[] {landing, launch(PengaturanMode.class, started.intent), started};
	}

	/** Clicks a button of the mode screen and hands its answer back to the main screen. */
	private static LandingPageActivity answer(Object[] screens, int buttonId) {
		LandingPageActivity landing = (LandingPageActivity) screens[0];
		PengaturanMode mode = (PengaturanMode) screens[1];
		mode.findViewById(buttonId).performClick();
		// Each button tested here finishes the mode screen.
		assertTrue(mode.isFinishing());
		// Delivers the mode screen's result code and intent to the landing screen as the answer to
		// its original request.
		shadowOf(landing).receiveResult(((ShadowActivity.IntentForResult) screens[2]).intent,
				shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());
		// Idling the main looper runs the fragment transactions the result triggers, so the dialog
		// lookup below finds them.
		shadowOf(Looper.getMainLooper()).idle();
		return landing;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Dialog dialog(LandingPageActivity landing, String tag) {
		DialogFragment fragment = (DialogFragment) landing.getSupportFragmentManager().findFragmentByTag(tag);
		// Gives null when no fragment has the tag, so tests can assert that no dialog appeared.
		return fragment == null ? null : fragment.getDialog();
	}

	@Test
	public void goesToTheLocalServerAndBackOnline() {
		Object[] screens = openModeScreen();
		PengaturanMode mode = (PengaturanMode) screens[1];
		// The app starts online: the text shows the current mode, and only the switch-to-offline
		// button is visible.
		assertEquals(mode.getString(R.string.mode_during), text(mode, R.id.pengaturan_mode_tvModeNow));
		assertEquals(View.VISIBLE, mode.findViewById(R.id.pengaturan_mode_btnRubahModeLuring).getVisibility());
		assertEquals(View.GONE, mode.findViewById(R.id.pengaturan_mode_btnRubahModeDaring).getVisibility());

		LandingPageActivity landing = answer(screens, R.id.pengaturan_mode_btnMode);
		// Confirming the offline dialog switches the base URL to dlsBaseUrl, sets the offline flag
		// and restarts the landing screen.
		dialog(landing, "offline-mode").findViewById(R.id.change_offlin_mode_daring_dialog_btnLanjutkan).performClick();
		assertEquals(ApiEndpoints.dlsBaseUrl, app().getBaseUrl());
		assertTrue(app().isOfflineStatus());
		Intent restarted = shadowOf(landing).getNextStartedActivity();
		assertEquals(LandingPageActivity.class.getName(), restarted.getComponent().getClassName());

		// the restarted main screen now offers the way back
		screens = openModeScreen();
		mode = (PengaturanMode) screens[1];
		// After the switch, both the mode text and the main button's label have changed.
		assertEquals(mode.getString(R.string.mode_luring), text(mode, R.id.pengaturan_mode_tvModeNow));
		assertEquals(mode.getString(R.string.make_daring), text(mode, R.id.pengaturan_mode_btnMode));
		landing = answer(screens, R.id.pengaturan_mode_btnMode);
		// In offline mode the same button leads to the online dialog instead of the offline one.
		assertNull(dialog(landing, "offline-mode"));
		dialog(landing, "online-mode").findViewById(R.id.change_online_mode_daring_dialog_btnLanjutkan).performClick();
		assertEquals(ApiEndpoints.baseUrl, app().getBaseUrl());
		assertFalse(app().isOfflineStatus());
	}

	@Test
	public void switchButtonsAndCancelKeepTheMode() {
		// the switch buttons only close the screen: no confirmation follows
		LandingPageActivity landing = answer(openModeScreen(), R.id.pengaturan_mode_btnRubahModeLuring);
		// The answer above already asserted that the screen finished, yet the landing screen shows
		// no dialog.
		assertNull(dialog(landing, "offline-mode"));

		// Batal on the confirmation closes it without switching
		landing = answer(openModeScreen(), R.id.pengaturan_mode_btnMode);
		Dialog confirm = dialog(landing, "offline-mode");
		confirm.findViewById(R.id.change_offlin_mode_daring_dialog_btnBatal).performClick();
		// Idling runs the dismissal before the showing state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertEquals(ApiEndpoints.baseUrl, app().getBaseUrl());
		assertFalse(app().isOfflineStatus());
		// No restart was started, so the landing screen stays as it was.
		assertNull(shadowOf(landing).getNextStartedActivity());
	}
}
