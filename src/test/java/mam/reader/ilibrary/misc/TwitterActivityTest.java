package mam.reader.ilibrary.misc;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.util.AppConstants;

/** J61: linking a Twitter account: the authorization page in the browser, then its callback stores the account. */
@RunWith(AppTestRunner.class)
@Config(shadows = {TwitterAnswers.Authorization.class, TwitterAnswers.Account.class})
public class TwitterActivityTest {

	@Test
	public void authorizationCallbackStoresTheAccount() throws Exception {
		ActivityController<TwitterActivity> screen = Robolectric.buildActivity(TwitterActivity.class,
				new Intent(app(), TwitterActivity.class)).setup();
		Intent browser = nextStarted(screen.get());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/oauth/authorize?oauth_token=request-token"));
		assertEquals("oauth://moco1", TwitterAnswers.callback);

		// the browser's redirect is opened by the app and reaches the screen that asked
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://moco1?oauth_token=request-token&oauth_verifier=v-42"));
		ResolveInfo target = app().getPackageManager().resolveActivity(redirect, 0);
		assertEquals(TwitterActivity.class.getName(), target.activityInfo.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
		screen.newIntent(redirect);
		waitFor(() -> "rina_reads".equals(app().getPrefs().getString(AppConstants.TWITTER_USERNAME_KEY, "")));
		assertEquals("v-42", TwitterAnswers.verifier);
		assertEquals("12-access-token", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
		assertEquals("access-secret", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));

		// back from the browser the screen closes
		screen.pause().resume();
		screen.get().onWindowFocusChanged(true);
		assertTrue(screen.get().isFinishing());
	}
}
