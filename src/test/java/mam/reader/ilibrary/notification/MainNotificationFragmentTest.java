/*
 * Seeds the shared stub server with a new reader, a direct message from user 3, a feed entry, a
 * notification that points at that entry and a recommendation, then signs the reader in and builds
 * the landing screen. The test finds the notification fragment among the landing screen's
 * fragments. It drives the fragment's notification list and inbox list with item clicks and checks
 * each started intent it captures with nextStarted. The steps must run in this order, because
 * later clicks rely on adapter contents and read state that earlier steps set up.
 */
package mam.reader.ilibrary.notification;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.SynopsisActivity;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.user.User;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** Notifications and inbox on the main screen's notification tab. */
@RunWith(AppTestRunner.class)
public class MainNotificationFragmentTest {

	@Test
	public void listsNotificationsAndMessagesAndOpensWhatTheyName() throws Exception {
		final StubServer s = StubServer.shared();
		// Every record seeded below is addressed to this new reader id, so the counts checked
		// later cover only this test's data on the shared server.
		final int reader = BookRoutes.addReader("Notified Reader");
		FeedRoutes.sendMessage(s, 3, reader, "Halo, sudah baca bukunya?");
		final long feed = FeedRoutes.addFeed(s, "User", reader, "RELEASE", "Book", 4, "");
		// The returned notification id is kept so the test can check list order and the read flag;
		// the last argument links it to the feed entry, whose long id is cast to int.
		final long liked = FeedRoutes.notify(s, reader, "User", 3, "Book", 4, "Sari likes your post", "", (int) feed);
		// The "RECOMMEND" type with a zero link is the recommendation the test clicks first.
		FeedRoutes.notify(s, reader, "User", 3, "Book", 4, "Baca ini, seru!", "RECOMMEND", 0);
		// The token and user id are committed synchronously before the landing screen is built, so
		// its first requests already run as this reader.
		app().getPrefs().edit().putString("access_token", "token-reader-" + reader).putInt("user_id", reader).commit();
		app().setLoggedIn(true);
		LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, new Intent()).setup().get();
		MainNotificationFragment found = null;
		// The loop keeps the last MainNotificationFragment it finds; if none is attached, main
		// stays null and the first wait dereferences it.
		for (Fragment fragment : landing.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MainNotificationFragment) found = (MainNotificationFragment) fragment;
		}
		final MainNotificationFragment main = found;
		// the message's notification, the like's and the recommendation's, newest first
		waitFor(() -> main.notificationFragment.adapter != null && main.notificationFragment.adapter.getCount() == 3);
		// With newest first, adapter index 1 is the like, between the recommendation at index 0
		// and the message's notification at index 2.
		assertEquals(liked, main.notificationFragment.adapter.getItem(1).getInfo().getId());

		// a recommendation opens the book's synopsis with its message
		main.notificationFragment.listView.performItemClick(null, 1, 0);
		// Click positions run one ahead of adapter indices: position 1 opens the recommendation at
		// index 0, and position 2 below opens the like at index 1.
		Intent synopsis = nextStarted(landing);
		assertEquals(SynopsisActivity.class.getName(), synopsis.getComponent().getClassName());
		assertEquals("Baca ini, seru!", synopsis.getStringExtra("message"));
		assertEquals(4, synopsis.getLongExtra("bookId", 0));

		// tapping the like's notification marks it read and opens the entry it names
		main.notificationFragment.listView.performItemClick(null, 2, 0);
		// The read flag is checked on the server before the started intent is taken, so the
		// mark-read request has completed.
		waitFor(() -> FeedRoutes.isNotificationRead(s, liked));
		Intent detail = nextStarted(landing);
		assertEquals(FeedDetailActivityActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(feed, ((Feed) detail.getParcelableExtra("feed")).getId());
		// The list item's own read flag is then expected to follow the server.
		waitFor(() -> main.notificationFragment.adapter.getItem(1).getInfo().isRead());

		// the inbox lists the conversation with Sari and opens it
		waitFor(() -> main.inboxFragment.adapter != null && main.inboxFragment.adapter.getCount() == 1);
		// Position 1 is the first and only conversation in the inbox.
		main.inboxFragment.listView.performItemClick(null, 1, 0);
		Intent messaging = nextStarted(landing);
		assertEquals(MessagingActivity.class.getName(), messaging.getComponent().getClassName());
		// The conversation partner is user 3, the sender of the seeded message.
		assertEquals(3, ((User) messaging.getParcelableExtra("user")).getId());
	}
}
