/*
 * Covers the first-run intro. `toLastPage` steps through its three pages with the start button,
 * checks the button's label on each one, and expects the third click to request the camera and
 * storage permissions. It then discards whatever that click started. Each test then delivers a
 * permission result straight to `onRequestPermissionsResult` with the request code the intro uses,
 * and checks what follows: the main screen only after another start click, a write-settings
 * prompt, or a toast.
 */
package mam.reader.ilibrary.login;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;

/** The first-run intro pages and the permissions that its last page asks for. */
@RunWith(AppTestRunner.class)
public class IntroActivityTest {

	/**
	 * `assertArrayEquals` checks order, so this array has to list the permissions in the order the
	 * intro asks for them.
	 */
	private static final String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};

	private IntroActivity toLastPage() {
		IntroActivity intro = launch(IntroActivity.class, new Intent(app(), IntroActivity.class));
		assertEquals(3, intro.pager.getAdapter().getCount());
		intro.startButton.performClick();
		assertEquals(1, intro.pager.getCurrentItem());
		assertEquals(intro.getString(R.string.continues), intro.startButton.getText().toString());
		intro.startButton.performClick();
		assertEquals(2, intro.pager.getCurrentItem());
		assertEquals(intro.getString(R.string.start_now), intro.startButton.getText().toString());
		intro.startButton.performClick();
		assertArrayEquals(asked, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
		// Clears whatever the last click started, so later `getNextStartedActivity` calls see only
		// what the permission result and later clicks start.
		shadowOf(intro).getNextStartedActivity();
		return intro;
	}

	@Test
	public void grantedPermissionsLeaveTheIntroUntilStartOpensTheMainScreen() {
		IntroActivity intro = toLastPage();
		// Besides the three requested permissions, the app is also granted `WRITE_SETTINGS` before
		// the result arrives.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		intro.onRequestPermissionsResult(124, asked, granted);
		// A result with all three granted starts nothing, and only the next start click opens the
		// main screen.
		assertNull(shadowOf(intro).getNextStartedActivity());
		intro.startButton.performClick();
		assertEquals(LandingPageActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	/** A cancelled request (empty result) asks nothing again: without the right to write settings it asks for that one. */
	@Test
	public void aCancelledRequestAsksForTheWriteSettingsOnly() {
		IntroActivity intro = toLastPage();
		// Setting the write-settings app-op to MODE_ERRORED makes the app lack the right to change
		// system settings.
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app().getPackageName(), AppOpsManager.MODE_ERRORED);
		Object request = shadowOf(intro).getLastRequestedPermission();
		// An empty result means a cancelled request; the same request object stays the last one,
		// so nothing was asked again.
		intro.onRequestPermissionsResult(124, new String[0], new int[0]);
		assertSame(request, shadowOf(intro).getLastRequestedPermission());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(intro.getString(R.string.please_allows_this_permission), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's action runs only once the main looper is idled; it opens the
		// system screen for write settings.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
	}

	@Test
	public void refusedPermissionKeepsTheIntroAndSaysSo() {
		IntroActivity intro = toLastPage();
		// One denial is enough: only the camera is refused, yet the toast shows and no screen
		// starts.
		int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		intro.onRequestPermissionsResult(124, asked, refused);
		assertEquals(intro.getString(R.string.some_permissions), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
