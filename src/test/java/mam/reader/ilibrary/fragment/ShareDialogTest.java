/*
 * Checks the share flow of a video detail screen against the stub server, with Robolectric shadows
 * from TwitterAnswers in place of the Twitter client. A Twitter account is linked by writing the
 * username, access token and secret into the app's preferences before the screen opens, so the
 * share dialog can name it. openShare reaches the dialog through the screen's more menu, via the
 * latest shadow PopupMenu. It returns the dialog of the fragment tagged "share" once that dialog
 * exists.
 */
package mam.reader.ilibrary.fragment;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.bookdetail.VideoDetailTest;
import mam.reader.ilibrary.misc.TwitterAnswers;
import mam.reader.ilibrary.util.AppConstants;
import stubserver.AccountRoutes;
import stubserver.BookRoutes;
import stubserver.StubServer;

/**
 * Sharing a video (seed book 6) from its detail screen: the share dialog names the linked accounts; Facebook hands
 * the book's link to the system's chooser; a linked Twitter posts it and the server keeps the share.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TwitterAnswers.Authorization.class, TwitterAnswers.Account.class})
public class ShareDialogTest {

	/** The detail screen's more menu, its share entry: the share dialog that it shows. */
	public static Dialog openShare(VideoDetail detail) throws Exception {
		detail.shareOrRecommend(detail.findViewById(R.id.video_detail_vGetVideo));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The share entry is chosen by calling the menu's registered click listener, taken from
		// its shadow, with the share item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.book_item_menu_share));
		// The wait needs both the fragment and its dialog, since a dialog fragment's dialog exists
		// only after the fragment has been created.
		waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("share") != null
				&& ((ShareDialog) detail.getSupportFragmentManager().findFragmentByTag("share")).getDialog() != null);
		return ((ShareDialog) detail.getSupportFragmentManager().findFragmentByTag("share")).getDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void facebookGoesToTheChooserAndALinkedTwitterPostsTheLinkThatTheServerRecords() throws Exception {
		int reader = BookRoutes.addReader("Pembagi");
		app().getPrefs().edit().putString(AppConstants.TWITTER_USERNAME_KEY, "rina_reads")
				.putString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, "12-access-token")
				.putString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, "access-secret").commit();
		VideoDetail detail = VideoDetailTest.openFromMainScreen("token-reader-" + reader, 6);
		Dialog share = openShare(detail);
		assertEquals("rina_reads", text(share, R.id.share_textviewTwitter));
		assertEquals("Facebook", text(share, R.id.share_textviewFB));

		share.findViewById(R.id.share_textviewFB).performClick();
		// Facebook is checked only as far as the system chooser. The inner intent in EXTRA_INTENT
		// must carry the book's link, made from the stub server's URL and the book's slug, and the
		// book's title as its subject.
		Intent chooser = nextStarted(detail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String link = StubServer.shared().url() + "book/tur-museum-nasional";
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Tur Museum Nasional", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// A fresh share dialog is opened for the Twitter step. Its Twitter button shows an
		// AlertDialog whose text must contain the same link.
		openShare(detail).findViewById(R.id.share_ibTwitter).performClick();
		AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(text(tweet, R.id.share_to_twitter_text).contains(link));
		tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> AccountRoutes.lastShare(StubServer.shared(), reader) != null);
		// The server records the share as the string "Book 6 twitter ". The shadowed Twitter
		// client must have received exactly the dialog's text as the tweet.
		assertEquals("Book 6 twitter ", AccountRoutes.lastShare(StubServer.shared(), reader));
		assertEquals(text(tweet, R.id.share_to_twitter_text), TwitterAnswers.tweet);
	}
}
