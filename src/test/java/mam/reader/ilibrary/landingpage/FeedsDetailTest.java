/*
 * Follows a feed entry from its row on the main screen into its detail screen, likes and comments
 * there, and checks that the counts reach the row when the detail closes. Two kinds are covered: a
 * book release entry opens FeedDetailActivityActivity, and a status with a picture opens
 * FeedImageDetail2. Effects on the server are read through statistics, and effects on screen are
 * awaited with waitFor, because likes and comments are sent asynchronously. The return to the feed
 * is simulated by finishing the detail and passing its result intent to the feed's activity with
 * receiveResult.
 */
package mam.reader.ilibrary.landingpage;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.feed.FeedImageDetail2;
import mam.reader.ilibrary.dashboard.UserListActivity;
import mam.reader.ilibrary.model.comment.CommentItem;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** A feed entry's detail, opened from its row on the main screen's feed. */
@RunWith(AppTestRunner.class)
public class FeedsDetailTest {

	/**
	 * Parses the stub server's statistics for one entry as seen by the given viewer. This lets
	 * total_likes and total_comments be compared with what the screen shows.
	 */
	static JSONObject statistics(int viewer, long feedId) throws Exception {
		return new JSONObject(FeedRoutes.feedStatistics(StubServer.shared(), viewer, feedId));
	}

	@Test
	public void likesAndCommentsAnEntryAndHandsTheCountsBackToTheFeed() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Detail Reader");
		final long released = FeedRoutes.addFeed(s, "User", reader, "RELEASE", "Book", 4, "");
		// Sign-in is written straight into the preferences and the logged-in flag before the
		// landing screen is built, so it opens as this reader.
		app().getPrefs().edit().putString("access_token", "token-reader-" + reader).putInt("user_id", reader)
				.putString("email", "reader" + reader + "@shelf.example").commit();
		app().setLoggedIn(true);
		LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, new Intent()).setup().get();
		FeedsFragment found = null;
		for (Fragment fragment : landing.getSupportFragmentManager().getFragments()) if (fragment instanceof FeedsFragment) found = (FeedsFragment) fragment;
		final FeedsFragment feeds = found;
		// The wait requires the new entry at row 0, so the comment button taken from row 0 below
		// belongs to it.
		waitFor(() -> feeds.adapter.getCount() > 0 && feeds.adapter.getItem(0).getFeed().getId() == released);

		// the row's comment button opens the entry's detail
		feeds.adapter.getView(0, null, feeds.listView).findViewById(R.id.feeds_adapter_new_btnComment).performClick();
		Intent opened = nextStarted(landing);
		assertEquals(FeedDetailActivityActivity.class.getName(), opened.getComponent().getClassName());
		final FeedDetailActivityActivity detail = Robolectric.buildActivity(FeedDetailActivityActivity.class, opened).setup().get();

		// like: the server counts it and the screen says so
		detail.findViewById(R.id.feeds_detail_ivLike).performClick();
		waitFor(() -> statistics(reader, released).getInt("total_likes") == 1);
		// Only the start of the label is checked: "1 " for one like, whatever wording follows the
		// number.
		waitFor(() -> ((TextView) detail.findViewById(R.id.feeds_detail_tvTotalLike)).getText().toString().startsWith("1 "));

		// comment
		waitFor(() -> detail.findViewById(R.id.comment_fragment_progress).getVisibility() != View.VISIBLE);
		((EditText) detail.findViewById(R.id.comment_fragment_etComment)).setText("Buku yang bagus");
		detail.findViewById(R.id.comment_fragment_btnPost).performClick();
		waitFor(() -> statistics(reader, released).getInt("total_comments") == 1);
		// the screen has had the reply (a successful post hides the empty icon) before it hands the count back
		waitFor(() -> detail.findViewById(R.id.comment_fragment_ivDefaultIcon).getVisibility() == View.GONE);

		// who liked it
		detail.showWhoLikeThis(null);
		Intent likers = nextStarted(detail);
		assertEquals(UserListActivity.LIKES_TYPE, likers.getIntExtra(UserListActivity.EXTRA_LOAD_WHAT, -1));
		// The likers screen is requested through intent extras: the likes type, and the entry's id
		// as an int, compared here with the long id.
		assertEquals(released, likers.getIntExtra(UserListActivity.EXTRA_KEY, 0));

		// back on the feed, the row shows the new counts
		detail.finish();
		// The counts are asserted right after receiveResult returns, without waiting, so the row
		// must have applied the result intent synchronously.
		shadowOf(landing).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertEquals(1, feeds.adapter.getItem(0).getStatistics().getHasLike());
		assertEquals(1, feeds.adapter.getItem(0).getStatistics().getTotalLikes());
		assertEquals(1, feeds.adapter.getItem(0).getStatistics().getTotalComments());
	}

	@Test
	public void likesAndCommentsAPictureStatusAndHandsTheCountsBack() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Picture Reader");
		final long status = FeedRoutes.addStatus(s, reader, "Sore di taman", "http://127.0.0.1:9/taman.png");
		final FeedsFragment feeds = FeedsFragmentTest.openFeed(reader);
		waitFor(() -> feeds.adapter.getCount() > 0 && feeds.adapter.getItem(0).getFeed().getId() == status);
		feeds.adapter.getView(0, null, feeds.listView).findViewById(R.id.feeds_adapter_new_btnComment).performClick();
		Intent opened = nextStarted(feeds.getActivity());
		// This entry is a status with a picture, and its comment button must open FeedImageDetail2
		// rather than the plain detail screen.
		assertEquals(FeedImageDetail2.class.getName(), opened.getComponent().getClassName());
		final FeedImageDetail2 detail = Robolectric.buildActivity(FeedImageDetail2.class, opened).setup().get();
		// The like button is awaited rather than read straight after setup, so the test acts only
		// once the screen has built it.
		waitFor(() -> detail.findViewById(R.id.feeds_image_detail_2_ivLike) != null);
		assertEquals("Sore di taman", ((TextView) detail.findViewById(R.id.feed_image_detail_2_tvDesc)).getText().toString());

		detail.findViewById(R.id.feeds_image_detail_2_ivLike).performClick();
		waitFor(() -> statistics(reader, status).getInt("total_likes") == 1);
		waitFor(() -> ((TextView) detail.findViewById(R.id.feeds_image_detail_2_tvTotalLike)).getText().toString().startsWith("1 "));
		waitFor(() -> detail.findViewById(R.id.comment_fragment_progress).getVisibility() != View.VISIBLE);
		((EditText) detail.findViewById(R.id.comment_fragment_etComment)).setText("Indah sekali");
		detail.findViewById(R.id.comment_fragment_btnPost).performClick();
		waitFor(() -> statistics(reader, status).getInt("total_comments") == 1);
		// the posted row leaves status 2 (being posted) once the screen has had the reply
		final ListView comments = (ListView) detail.findViewById(R.id.comment_fragment_list2);
		// The newest comment sits just after the list's header views, so its position is
		// getHeaderViewsCount().
		waitFor(() -> ((CommentItem) comments.getItemAtPosition(comments.getHeaderViewsCount())).getComment().getStatus() != 2);

		detail.finish();
		// The result goes to the feed's own activity, the one that started the detail, so the
		// row's statistics update as in the first test.
		shadowOf(feeds.getActivity()).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertEquals(1, feeds.adapter.getItem(0).getStatistics().getHasLike());
		assertEquals(1, feeds.adapter.getItem(0).getStatistics().getTotalLikes());
		assertEquals(1, feeds.adapter.getItem(0).getStatistics().getTotalComments());
	}
}
