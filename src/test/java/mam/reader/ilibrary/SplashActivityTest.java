/*
 * Checks where the splash screen sends the user, depending on the saved access token and the
 * server's replies. Each test builds SplashActivity and lets AppTesting.nextStarted run the main
 * looper until the splash starts its next screen, then compares that intent's class name. Tests
 * that change server state, such as an outage on the refresh route or a published version, undo it
 * in a finally block. This matters because every test in the JVM shares the one StubServer.
 */
package mam.reader.ilibrary;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.IntroActivity;
import stubserver.AccountRoutes;
import stubserver.Routes;
import stubserver.StubServer;

/** The splash routes a new user to the intro and a signed-in user to the main screen. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

	/**
	 * Builds and sets up a fresh splash, then blocks until it starts another activity, failing
	 * with an AssertionError when waitFor's time limit runs out.
	 */
	private Intent routeFromSplash() throws Exception {
		return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	private String newUser() throws Exception {
		// The nanoTime suffix makes each e-mail unique, so repeated runs against the shared server
		// do not collide; the returned value is used as the new user's token.
		return AccountRoutes.addUser(StubServer.shared(), "Oki", "oki." + System.nanoTime() + "@mail.example", "rahasia9", true);
	}

	@Test
	public void newUserGoesToTheIntro() throws Exception {
		assertEquals(IntroActivity.class.getName(), routeFromSplash().getComponent().getClassName());
	}

	@Test
	public void signedInUserGetsANewTokenAndTheMainScreen() throws Exception {
		String old = newUser();
		signIn(old);
		assertEquals(LandingPageActivity.class.getName(), routeFromSplash().getComponent().getClassName());
		String token = app().getPrefs().getString("access_token", "");
		// The splash must have swapped the stored token for a fresh one from the server: it
		// differs from the old one and is 32 characters long.
		assertNotEquals(old, token);
		assertEquals(32, token.length());
	}

	@Test
	public void refusedTokenRefreshClearsTheSessionAndShowsTheIntro() throws Exception {
		// A token the server does not know, so the refresh is refused and the saved token is
		// expected to be cleared to empty.
		signIn("no-such-token");
		assertEquals(IntroActivity.class.getName(), routeFromSplash().getComponent().getClassName());
		assertEquals("", app().getPrefs().getString("access_token", ""));
	}

	@Test
	public void failingTokenServiceEndsOnTheMainScreenWithTheStoredToken() throws Exception {
		String token = newUser();
		signIn(token);
		// Makes the refresh route fail; the splash must then keep the stored token and still open
		// the main screen.
		Routes.outage("users/refresh_token", true);
		try {
			assertEquals(LandingPageActivity.class.getName(), routeFromSplash().getComponent().getClassName());
			assertEquals(token, app().getAccessToken());
		} finally {
			Routes.outage("users/refresh_token", false);
		}
	}

	@Test
	public void newerVersionOffersTheUpdateAfterALocalServerSession() throws Exception {
		// last_login_offline is set before the splash starts; with it set and a higher version
		// published, the update dialog is expected.
		app().getPrefs().edit().putBoolean("last_login_offline", true).commit();
		// Publishes a version one above the app's own code and returns the previous value, so the
		// finally block can restore it.
		int previous = Routes.publishVersion(StubServer.shared(), app().appVersionCode + 1);
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app().getString(R.string.update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			// The positive button must open the store page for this package; the negative button
			// then lets the splash continue to the intro.
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent store = shadowOf(splash).getNextStartedActivity();
			assertEquals("https://play.google.com/store/apps/details?id=" + splash.getPackageName(), store.getDataString());
			update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(IntroActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		} finally {
			Routes.publishVersion(StubServer.shared(), previous);
		}
	}
}
