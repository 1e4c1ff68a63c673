/*
 * Opens NotificationActivity directly with a chosen token and user id, then checks it against the
 * stub server. A new-notification broadcast reloads the list, a library notification starts the
 * library screen, and a refused request leaves the page loaded earlier on show. The second open
 * reuses the same reader with a refused token, so the two entries loaded by the first screen must
 * still appear.
 */
package mam.reader.ilibrary.notification;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** The notification screen (opened from the user's own profile). */
@RunWith(AppTestRunner.class)
public class NotificationActivityTest {

	/**
	 * The token is a parameter, so the last step can open the screen with one the server refuses;
	 * prefs are committed before the launch.
	 */
	static NotificationActivity open(int reader, String token) {
		app().getPrefs().edit().putString("access_token", token).putInt("user_id", reader)
				.putString("email", "reader" + reader + "@shelf.example").commit();
		return launch(NotificationActivity.class, new Intent());
	}

	@Test
	public void refreshesOnANewNotificationAndKeepsTheCachedPageWhenRefused() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Library Reader");
		FeedRoutes.notify(s, reader, "User", 3, "Book", 4, "Sari recommends a book", "", 0);
		final NotificationActivity screen = open(reader, "token-reader-" + reader);
		// Only the one seeded notification is listed before the broadcast.
		waitFor(() -> screen.notificationFragment.adapter.getCount() == 1);

		// a notification arrives with the app's broadcast: both lists reload
		FeedRoutes.notify(s, reader, "Library", 1, "Library", 1, "Your membership was approved", "", 0);
		// The screen's registered receiver is reached through this action, sent from the screen
		// itself.
		screen.sendBroadcast(new Intent("mam.reader.app.NEW_NOTIFICATION"));
		// Two entries: the first notification plus the library's newer one.
		waitFor(() -> screen.notificationFragment.adapter.getCount() == 2);

		// the library's notification opens the library
		screen.notificationFragment.listView.performItemClick(null, 1, 0);
		// Position 1 is the newest entry, the library notification seeded just before the
		// broadcast.
		Intent library = nextStarted(screen);
		assertEquals(EpustakaActivity.class.getName(), library.getComponent().getClassName());
		// The library id 1 is the one passed to notify above.
		assertEquals(1, ((ELibrary) library.getParcelableExtra("elibrary")).getLibrary().getId());

		// the server refuses the next start (an expired session): the cached first page stays shown
		final NotificationActivity again = open(reader, "expired");
		// loading turning false marks the refused request as finished, so the count below is
		// final.
		waitFor(() -> again.notificationFragment.adapter != null && !again.notificationFragment.loading);
		// Two is the page cached by the first screen, not a fresh result.
		assertEquals(2, again.notificationFragment.adapter.getCount());
	}
}
