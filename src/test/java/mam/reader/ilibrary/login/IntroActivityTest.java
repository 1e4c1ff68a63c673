package mam.reader.ilibrary.login;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;

/** J2: the first-run intro pages and the permissions that its last page asks for. */
@RunWith(AppTestRunner.class)
public class IntroActivityTest {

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
		shadowOf(intro).getNextStartedActivity();
		return intro;
	}

	@Test
	public void grantedPermissionsOpenTheMainScreen() {
		IntroActivity intro = toLastPage();
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		intro.onRequestPermissionsResult(124, asked, granted);
		assertEquals(LandingPageActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedPermissionKeepsTheIntroAndSaysSo() {
		IntroActivity intro = toLastPage();
		int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		intro.onRequestPermissionsResult(124, asked, refused);
		assertEquals(intro.getString(R.string.some_permissions), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
