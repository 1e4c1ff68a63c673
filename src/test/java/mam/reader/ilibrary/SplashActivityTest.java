package mam.reader.ilibrary;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.IntroActivity;

/** J1: the splash routes a new user to the intro and a signed-in user to the main screen. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

	private Intent routeFromSplash() throws Exception {
		return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	@Test
	public void newUserGoesToTheIntro() throws Exception {
		assertEquals(IntroActivity.class.getName(), routeFromSplash().getComponent().getClassName());
	}

	@Test
	public void signedInUserGetsANewTokenAndTheMainScreen() throws Exception {
		signIn("token-rina-1");
		assertEquals(LandingPageActivity.class.getName(), routeFromSplash().getComponent().getClassName());
		String token = app().getPrefs().getString("access_token", "");
		assertNotEquals("token-rina-1", token);
		assertEquals(32, token.length());
	}

	@Test
	public void refusedTokenRefreshClearsTheSessionAndShowsTheIntro() throws Exception {
		signIn("no-such-token");
		assertEquals(IntroActivity.class.getName(), routeFromSplash().getComponent().getClassName());
		assertEquals("", app().getPrefs().getString("access_token", ""));
	}
}
