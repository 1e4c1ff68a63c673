/*
 * Runs CheckAccountValidityService on a Twitter account stored in the app's prefs, with the
 * Twitter library's answers replaced per test by the TwitterAnswers shadows, or with none. Each
 * run is seen through the number of TWITTER_CHECK_DONE_ACTION broadcasts sent by the application
 * and its outcome through the prefs: the name refreshed, the token cleared or the token kept.
 */
package mam.reader.ilibrary.service;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.misc.TwitterAnswers;
import mam.reader.ilibrary.util.AppConstants;

/** The book screens' check of a linked Twitter account. */
@RunWith(AppTestRunner.class)
public class CheckAccountValidityServiceTest {

	private static void check() {
		// handleIntent makes the service handle the intent on the test thread; the tests still
		// poll for the done broadcast rather than count on the work having finished.
		Robolectric.buildIntentService(CheckAccountValidityService.class, new Intent(app(), CheckAccountValidityService.class))
				.create().handleIntent();
	}

	private static long doneBroadcasts() {
		// Counts every done broadcast sent during the test, so one check is expected to give
		// exactly one.
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> AppConstants.TWITTER_CHECK_DONE_ACTION.equals(i.getAction())).count();
	}

	private static void linked(String token) {
		// commit writes at once, so the service finds the account as soon as it runs; "old_name"
		// lets a test see the name being replaced.
		app().getPrefs().edit().putString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, token)
				.putString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, "secret").putString(AppConstants.TWITTER_USERNAME_KEY, "old_name").commit();
	}

	@Test
	@Config(shadows = {TwitterAnswers.Account.class})
	public void aValidTokenRefreshesTheName() throws Exception {
		linked("12-access-token");
		check();
		waitFor(() -> doneBroadcasts() == 1);
		// The new name comes from the Account shadow's answer, and the token stays as stored.
		assertEquals("rina_reads", app().getPrefs().getString(AppConstants.TWITTER_USERNAME_KEY, ""));
		assertEquals("12-access-token", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
	}

	@Test
	@Config(shadows = {TwitterAnswers.Refused.class})
	public void aTokenTwitterRefusesIsDroppedAndNoTokenMeansNoCheck() throws Exception {
		// no linked account: nothing is asked and nothing reported
		check();
		// With no token stored the service sends no done broadcast.
		assertEquals(0, doneBroadcasts());

		linked("12-stale-token");
		check();
		waitFor(() -> doneBroadcasts() == 1);
		// A refused token is removed, so reading it with an empty default gives "".
		assertEquals("", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
	}

	@Test
	public void aTwitterThatCannotBeReachedKeepsTheToken() throws Exception {
		// the library's call fails (the service cannot be reached here)
		linked("12-access-token");
		check();
		waitFor(() -> doneBroadcasts() == 1);
		assertEquals("12-access-token", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
	}
}
