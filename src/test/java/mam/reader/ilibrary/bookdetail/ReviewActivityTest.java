/*
 * Tests writing a review from the book's reviews screen, opened through the total-reviews button
 * on its detail screen. It first presses post with the input empty, then types a review and posts
 * again. It then checks that the stub server stores exactly one review and that the list shows its
 * text.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.review.BookEntry;
import stubserver.BookRoutes;

/** The reviews of a book, opened from its detail screen: an empty review is not sent, a written one is stored and listed. */
@RunWith(AppTestRunner.class)
public class ReviewActivityTest {

	@Test
	public void aWrittenReviewIsStoredAndListedAnEmptyOneIsNotSent() throws Exception {
		int bookId = BookRoutes.addBook("Buku Diulas", "pdf", 1, 1);
		BookDetail detail = BookDetailTest.openFromMainScreen("token-reader-" + BookRoutes.addReader("Pengulas"), bookId, "pdf");
		detail.findViewById(R.id.book_detail_new_btnTotalReviews).performClick();
		ReviewActivity reviews = launch(ReviewActivity.class, nextStarted(detail));
		ExpandableListView list = reviews.findViewById(R.id.review_frag_lvReviews);
		EditText input = reviews.findViewById(R.id.review_fragment_etReview);

		// This first post happens with the input empty; the count of exactly one below shows that
		// it stored nothing.
		reviews.findViewById(R.id.review_fragment_btnPost).performClick();
		input.setText("Bukunya enak dibaca.");
		reviews.findViewById(R.id.review_fragment_btnPost).performClick();
		waitFor(() -> BookRoutes.reviewCount(bookId) == 1);
		// Both conditions are polled together, so the content check runs only once the single
		// listed review no longer has status 2.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1
				&& ((BookEntry) list.getExpandableListAdapter().getGroup(0)).getReview().getStatus() != 2);
		assertEquals("Bukunya enak dibaca.", ((BookEntry) list.getExpandableListAdapter().getGroup(0)).getReview().getContent());
	}
}
