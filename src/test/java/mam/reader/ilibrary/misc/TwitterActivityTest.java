package mam.reader.ilibrary.misc;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.bookdetail.VideoDetailTest;
import mam.reader.ilibrary.fragment.ShareDialogTest;
import mam.reader.ilibrary.util.AppConstants;
import stubserver.BookRoutes;

/**
 * Sharing a video to Twitter with no account linked yet: the detail screen opens the link screen, which sends the
 * browser to the authorization page; its callback stores the account, the screen answers OK and closes, and the detail
 * screen goes on to the Twitter share.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TwitterAnswers.Authorization.class, TwitterAnswers.Account.class})
public class TwitterActivityTest {

	@Test
	public void linkingFromTheShareDialogStoresTheAccountAndGoesOnToTheShare() throws Exception {
		VideoDetail detail = VideoDetailTest.openFromMainScreen("token-reader-" + BookRoutes.addReader("Pencuit"), 6);
		ShareDialogTest.openShare(detail).findViewById(R.id.share_textviewTwitter).performClick();
		Intent link = nextStarted(detail);
		assertEquals(TwitterActivity.class.getName(), link.getComponent().getClassName());
		ActivityController<TwitterActivity> screen = Robolectric.buildActivity(TwitterActivity.class, link).setup();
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
		waitFor(() -> shadowOf(screen.get()).getResultCode() == Activity.RESULT_OK);
		assertEquals("v-42", TwitterAnswers.verifier);
		assertEquals("rina_reads", app().getPrefs().getString(AppConstants.TWITTER_USERNAME_KEY, ""));
		assertEquals("12-access-token", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
		assertEquals("access-secret", app().getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));

		// back from the browser the screen closes, and the detail screen goes on to the share
		screen.pause().resume();
		screen.get().onWindowFocusChanged(true);
		assertTrue(screen.get().isFinishing());
		shadowOf(detail).receiveResult(link, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tweet.isShowing());
		assertEquals("Share to Twitter", shadowOf(tweet).getTitle().toString());
	}
}
