/*
 * Tests the comments screen of a review, reached from the reviews list. One test posts a comment,
 * reopens the screen, then likes, reports and deletes that comment. After each step it polls the
 * stub server until the change lands. The other test points the app at an unreachable server and
 * checks that the loading spinner still goes away.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.BookRoutes;

/** The comments of a review, opened from the reviews screen: post, then like, report and delete; the spinner after a failed load. */
@RunWith(AppTestRunner.class)
public class CommentActivityTest {

	/**
	 * Opens the comments of the first listed review through its comment button, then waits for the
	 * spinner to hide so the list has finished loading.
	 */
	static CommentActivity openComments(ReviewActivity reviews) throws Exception {
		ReviewVotesTest.row(reviews, 0).findViewById(R.id.review_item_ibComment).performClick();
		CommentActivity screen = launch(CommentActivity.class, nextStarted(reviews));
		View spinner = screen.findViewById(R.id.comment_fragment_progress);
		waitFor(() -> spinner.getVisibility() == View.GONE);
		return screen;
	}

	@Test
	public void aCommentIsPostedThenLikedReportedAndDeleted() throws Exception {
		int bookId = BookRoutes.addBook("Buku Dibahas", "pdf", 1, 1);
		int review = BookRoutes.addReview(BookRoutes.addReader("Pengulas"), bookId, "Ulasan");
		int reader = BookRoutes.addReader("Pengomentar");
		ReviewActivity reviews = ReviewVotesTest.openReviews(reader, bookId, 1);

		CommentActivity first = openComments(reviews);
		((EditText) first.findViewById(R.id.comment_fragment_etComment)).setText("Setuju sekali");
		first.findViewById(R.id.comment_fragment_btnPost).performClick();
		// Posting finishes the comments screen, so the server is checked only once the activity is
		// finishing.
		waitFor(first::isFinishing);
		assertEquals("Setuju sekali", BookRoutes.commentTexts("Review", review));

		// A second screen is opened because the first one has finished; it loads the comment that
		// was just posted from the server.
		CommentActivity second = openComments(reviews);
		ListView list = second.findViewById(R.id.comment_fragment_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The comment's server id comes from the adapter's item, so the later checks can find its
		// likes, flags and deletion.
		long comment = ((mam.reader.ilibrary.model.comment.CommentItem) list.getAdapter().getItem(0)).getComment().getId();
		// getView is called with no view to reuse, so each click goes to a freshly bound row that
		// reflects the latest data.
		list.getAdapter().getView(0, null, list).findViewById(R.id.comment_item_ibLike).performClick();
		waitFor(() -> BookRoutes.marks("likes", "Comment", comment) == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.comment_item_ibDislike).performClick();
		waitFor(() -> BookRoutes.marks("flags", "Comment", comment) == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.comment_item_ibDelete).performClick();
		waitFor(() -> BookRoutes.commentTexts("Review", review).isEmpty());
	}

	@Test
	public void theSpinnerStopsWhenTheCommentsCannotBeLoaded() throws Exception {
		signIn("token-reader-" + BookRoutes.addReader("Pembaca Komentar"));
		// Points the base URL at port 1 on the local host, where no stub server answers, so
		// loading the comments fails.
		app().getPrefs().edit().putString("base_url", "http://127.0.0.1:1/").commit();
		// Starts the screen directly with a review id instead of going through the reviews list.
		CommentActivity screen = launch(CommentActivity.class, new Intent(app(), CommentActivity.class).putExtra("review_id", 1));
		View spinner = screen.findViewById(R.id.comment_fragment_progress);
		waitFor(() -> spinner.getVisibility() == View.GONE);
	}
}
