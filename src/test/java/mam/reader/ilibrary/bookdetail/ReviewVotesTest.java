/*
 * Tests the vote buttons on review rows and the delete button on the reader's own review.
 * openReviews signs a fresh reader in and opens the reviews screen, waiting until it lists the
 * expected number of reviews. row builds the current view of one list position. After each click,
 * the tests poll the stub server's likes, flags or review count. The second test makes the server
 * already hold the like and checks that the screen undoes its optimistic change.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.BookRoutes;

/** Liking, unliking and reporting a review, deleting one's own; a like the server refuses is taken back. */
@RunWith(AppTestRunner.class)
public class ReviewVotesTest {

	/** The reviews screen of a book, opened from its detail screen by a signed-in reader, once it lists the reviews. */
	static ReviewActivity openReviews(int reader, int bookId, int reviews) throws Exception {
		// The sign-in token is built from the reader id, and the same id is stored as user_id so
		// the app's stored user matches the signed-in reader.
		BookDetail detail = BookDetailTest.openFromMainScreen("token-reader-" + reader, bookId, "pdf");
		app().getPrefs().edit().putInt("user_id", reader).commit();
		detail.findViewById(R.id.book_detail_new_btnTotalReviews).performClick();
		ReviewActivity screen = launch(ReviewActivity.class, nextStarted(detail));
		ExpandableListView list = screen.findViewById(R.id.review_frag_lvReviews);
		// Waits for the exact number of reviews, so a screen still loading or showing extra rows
		// does not pass.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == reviews);
		return screen;
	}

	/** The row of a review as the list shows it now (newest first). */
	static View row(ReviewActivity screen, int position) {
		ExpandableListView list = screen.findViewById(R.id.review_frag_lvReviews);
		// With no view to reuse, the adapter builds a new row on every call, so each lookup
		// reflects the data as it is at that moment.
		return list.getExpandableListAdapter().getGroupView(position, false, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aReviewIsLikedUnlikedAndReportedAndTheOwnReviewDeleted() throws Exception {
		int bookId = BookRoutes.addBook("Buku Ramai", "pdf", 1, 1);
		int other = BookRoutes.addReview(BookRoutes.addReader("Pengulas Lain"), bookId, "Ulasan orang lain");
		int reader = BookRoutes.addReader("Pembaca Ulasan");
		BookRoutes.addReview(reader, bookId, "Ulasan saya");
		ReviewActivity screen = openReviews(reader, bookId, 2);

		// Position 1 is the other reader's review, because the reader's own review was added later
		// and the list shows newest first.
		row(screen, 1).findViewById(R.id.review_item_ibLike).performClick();
		waitFor(() -> BookRoutes.marks("likes", "Review", other) == 1);
		assertEquals("1", text(row(screen, 1), R.id.review_item_tvTotalLike));
		// A second click on the same like button removes the like, and the server count returns to
		// 0.
		row(screen, 1).findViewById(R.id.review_item_ibLike).performClick();
		waitFor(() -> BookRoutes.marks("likes", "Review", other) == 0);

		row(screen, 1).findViewById(R.id.review_item_ibDislike).performClick();
		waitFor(() -> BookRoutes.marks("flags", "Review", other) == 1);
		assertEquals(app().getString(R.string.reported), text(row(screen, 1), R.id.review_item_tvHasReport));

		// The delete button is hidden on the other reader's review; only the own review at
		// position 0 can be deleted, which drops the count from 2 to 1.
		assertEquals(View.GONE, row(screen, 1).findViewById(R.id.review_item_ibDelete).getVisibility());
		row(screen, 0).findViewById(R.id.review_item_ibDelete).performClick();
		waitFor(() -> BookRoutes.reviewCount(bookId) == 1);
	}

	@Test
	public void aLikeTheServerRefusesIsTakenBack() throws Exception {
		int bookId = BookRoutes.addBook("Buku Disukai", "pdf", 1, 1);
		int review = BookRoutes.addReview(BookRoutes.addReader("Pengulas"), bookId, "Ulasan");
		int reader = BookRoutes.addReader("Penyuka");
		ReviewActivity screen = openReviews(reader, bookId, 1);
		// The like is stored on the server after the screen has loaded, so the screen still shows
		// the review as not liked when the button is clicked.
		BookRoutes.mark("likes", reader, "Review", review);

		row(screen, 0).findViewById(R.id.review_item_ibLike).performClick();
		// The rollback is seen as the total-like view hidden and showing "0", while the server
		// keeps its single like.
		waitFor(() -> row(screen, 0).findViewById(R.id.review_item_tvTotalLike).getVisibility() == View.GONE);
		assertEquals("0", text(row(screen, 0), R.id.review_item_tvTotalLike));
		assertEquals(1, BookRoutes.marks("likes", "Review", review));
	}
}
