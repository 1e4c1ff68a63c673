package mam.reader.ilibrary.landingpage;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.feed.Feed;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** The news feed on the main screen. */
@RunWith(AppTestRunner.class)
public class FeedsFragmentTest {

	/** A new reader, signed in as the app keeps a signed-in user, with the main screen open on the feed. */
	static FeedsFragment openFeed(int userId) throws Exception {
		return openFeed(userId, "token-reader-" + userId);
	}

	static FeedsFragment openFeed(int userId, String token) throws Exception {
		app().getPrefs().edit().putString("access_token", token).putInt("user_id", userId)
				.putString("email", "reader" + userId + "@shelf.example").commit();
		app().setLoggedIn(true);
		LandingPageActivity activity = launch(LandingPageActivity.class, new Intent());
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof FeedsFragment) return (FeedsFragment) fragment;
		}
		throw new AssertionError("no feed tab");
	}

	static int rowOf(FeedsFragment feeds, long feedId) {
		for (int i = 0; i < feeds.adapter.getCount(); i++) if (feeds.adapter.getItem(i).getFeed().getId() == feedId) return i;
		throw new AssertionError("no row for feed " + feedId);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsLiveEntriesAndLikesAndFollowsFromARow() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Feed Reader");
		final long follow = FeedRoutes.addFeed(s, "User", reader, "FOLLOW_USER", "User", 2, "started following Budi");
		final FeedsFragment feeds = openFeed(reader);
		// the reader sees his own entry and the store's
		waitFor(() -> feeds.adapter.getCount() == 2 && FeedRoutes.feedListeners(s, reader) > 0);

		// a release made now reaches the open feed over its event stream, and its row shows the book
		long released = FeedRoutes.addFeed(s, "User", reader, "RELEASE", "Book", 4, "");
		waitFor(() -> feeds.adapter.getCount() == 3);
		final int r = rowOf(feeds, released);
		View row = feeds.adapter.getView(r, null, feeds.listView);
		assertEquals(feeds.getString(R.string.released_new_book), text(row, R.id.feeds_adapter_tvMessage));
		assertFalse(text(row, R.id.feeds_adapter_tvBookTitle).isEmpty());

		// like, then the server's count after a pull-to-refresh
		row.findViewById(R.id.feeds_adapter_new_btnLike).performClick();
		waitFor(() -> feeds.adapter.getItem(r).getStatistics().getHasLike() == 1);
		feeds.onRefresh();
		waitFor(() -> feeds.adapter.getCount() == 3 && feeds.adapter.getItem(rowOf(feeds, released)).getStatistics().getTotalLikes() == 1);
		assertEquals(1, feeds.adapter.getItem(rowOf(feeds, released)).getStatistics().getHasLike());
		feeds.adapter.getView(rowOf(feeds, released), null, feeds.listView).findViewById(R.id.feeds_adapter_new_btnLike).performClick();
		waitFor(() -> feeds.adapter.getItem(rowOf(feeds, released)).getStatistics().getHasLike() == 0);

		// follow and unfollow the user that the follow row names
		View followRow = feeds.adapter.getView(rowOf(feeds, follow), null, feeds.listView);
		assertEquals(feeds.getString(R.string.follow_this_user), text(followRow, R.id.feeds_adapter_tvFollowThis));
		followRow.findViewById(R.id.feeds_adapter_ivFollow).performClick();
		waitFor(() -> FeedRoutes.isFollowing(s, reader, "User", 2));
		feeds.adapter.getView(rowOf(feeds, follow), null, feeds.listView).findViewById(R.id.feeds_adapter_ivFollow).performClick();
		waitFor(() -> !FeedRoutes.isFollowing(s, reader, "User", 2));
	}

	/** Sign-in stores only the token: the live stream follows the user once the main screen's profile names him. */
	@Test
	public void rightAfterSignInTheLiveStreamIsTheSignedInUsers() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Baru Masuk");
		app().getPrefs().edit().remove("user_id").putString("access_token", "token-reader-" + reader).commit();
		app().setLoggedIn(true);
		launch(LandingPageActivity.class, new Intent());
		waitFor(() -> FeedRoutes.feedListeners(s, reader) > 0);
	}

	@Test
	public void pagesThroughTheFeedAndShowsTheCachedPageWhenRefused() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Paging Reader");
		for (int i = 0; i < 12; i++) FeedRoutes.addStatus(s, reader, "Status " + i, null);
		final FeedsFragment feeds = openFeed(reader);
		waitFor(() -> feeds.adapter.getCount() == 10);
		feeds.adapter.getView(9, null, feeds.listView);
		waitFor(() -> feeds.adapter.getCount() == 13);
		for (int i = 0; i < 13; i++) assertFalse(feeds.adapter.getItem(i).getFeed().getActionType().equals(Feed.smaatoAction));

		// the server refuses the next start (an expired session): the cached first page stays shown
		final FeedsFragment again = openFeed(reader, "expired");
		waitFor(() -> !again.loading);
		assertEquals(10, again.adapter.getCount());
		assertEquals(feeds.adapter.getItem(0).getFeed().getId(), again.adapter.getItem(0).getFeed().getId());
	}
}
