/*
 * Follows a book from the main screen through the detail screen's borrow paths, using BookRoutes
 * to add readers, books and loans on the shared server and to read back what each reader holds.
 * openFromMainScreen picks a book on LandingPageActivity and launches the detail screen it starts.
 * borrowChoosing and borrowJoining then step through the library chooser, the not-a-member alert
 * and the password dialog, and each test finishes the path in its own way. Dialogs are found by
 * fragment tag and waited for, since each appears only after a server reply.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.pdfreader.PDFReaderAct;
import stubserver.BookRoutes;

/** A book picked on the main screen is borrowed (choosing a library, joining it), downloaded and opened; the borrow's other answers. */
@RunWith(AppTestRunner.class)
public class BookDetailTest {

	/** Signs in and picks the book on the main screen; answers the detail screen that it starts. */
	static Intent pickOnMainScreen(String token, int bookId, String extension) throws Exception {
		signIn(token);
		app().setLoggedIn(true);
		LandingPageActivity main = Robolectric.buildActivity(LandingPageActivity.class).create().get();
		// The BookItem carries only an id and an extension; the detail screen loads the rest
		// itself.
		BookItem picked = new BookItem();
		Book book = new Book();
		book.setId(bookId);
		book.setExtension(extension);
		picked.setBook(book);
		main.onBookSelected(picked);
		return nextStarted(main);
	}

	/** The detail screen that the main screen opens for a picked book, once it shows the book and its ownership. */
	public static BookDetail openFromMainScreen(String token, int bookId, String extension) throws Exception {
		final BookDetail detail = launch(BookDetail.class, pickOnMainScreen(token, bookId, extension));
		// ownership stays 0 and the statistic stays null until the server replies, so together
		// they mark the screen as loaded.
		waitFor(() -> detail.ownership != 0 && detail.bookItem.getStatistic() != null);
		return detail;
	}

	static DialogFragment dialog(BookDetail detail, String tag) throws Exception {
		waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment fragment = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag);
		// The fragment exists before its dialog is created, so the two are waited for in turn.
		waitFor(() -> fragment.getDialog() != null);
		return fragment;
	}

	/** Presses the get-book button of a book held by no one's library choice yet, and picks the library in the list. */
	static void borrowChoosing(BookDetail detail, int libraryId) throws Exception {
		detail.findViewById(R.id.book_detail_vGetBook).performClick();
		Intent choose = nextStarted(detail);
		ChooseLibrary chooser = launch(ChooseLibrary.class, choose);
		ListView list = chooser.findViewById(R.id.choose_library_lvLibraries);
		int row = 0;
		while (((mam.reader.ilibrary.model.elibrary.ELibrary) list.getAdapter().getItem(row)).getLibrary().getId() != libraryId) row++;
		list.getAdapter().getView(row, null, list).performClick();
		waitFor(chooser::isFinishing);
		// Hands the chooser's result back to the detail screen, which continues the borrow with
		// the chosen library.
		shadowOf(detail).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	static void enterPassword(BookDetail detail, String password) throws Exception {
		Dialog dialog = dialog(detail, "signup").getDialog();
		((EditText) dialog.findViewById(R.id.password_confirmation_etPassword)).setText(password);
		dialog.findViewById(R.id.password_confirmation_btnConfirm).performClick();
	}

	/** Runs the download that the screen started, as the system would run the service. */
	public static void runDownload() throws Exception {
		final Intent[] download = new Intent[1];
		waitFor(() -> {
			// Drains every started service and keeps the DownloadService one; any other services
			// started in the meantime are skipped.
			for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
				if (started.getComponent() != null && DownloadService.class.getName().equals(started.getComponent().getClassName())) download[0] = started;
			}
			return download[0] != null;
		});
		// Runs the service on the test thread with start id 1; flags 0 means a plain start.
		Robolectric.buildService(DownloadService.class, download[0]).create().startCommand(0, 1);
	}

	static String alertMessage(BookDetail detail) throws Exception {
		return ((TextView) dialog(detail, "alert-dialog").getDialog().findViewById(R.id.alert_dialog_tvMessage)).getText().toString();
	}

	/** Borrows from library 1 for a reader who is not a member yet: the not-a-member alert, then the join password. */
	static void borrowJoining(BookDetail detail, String password) throws Exception {
		borrowChoosing(detail, 1);
		// The alert's action button leads from the not-a-member alert to the join password dialog
		// tagged "signup".
		dialog(detail, "alert-dialog").getDialog().findViewById(R.id.alert_dialog_btnAction).performClick();
		enterPassword(detail, password);
	}

	@Test
	public void borrowingJoinsTheChosenLibraryThenDownloadsAndOpensTheBook() throws Exception {
		// Each run adds a fresh reader and book, so no earlier test has joined library 1 or holds
		// this copy.
		int reader = BookRoutes.addReader("Peminjam Baru");
		int bookId = BookRoutes.addBook("Buku Pinjaman", "pdf", 1, 1);
		// The download in this test needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BookDetail detail = openFromMainScreen("token-reader-" + reader, bookId, "pdf");
		TextView getBook = detail.findViewById(R.id.book_detail_tvGetBook);
		assertEquals("Buku Pinjaman", ((TextView) detail.findViewById(R.id.book_detail_tvTitle)).getText().toString());
		assertEquals("Book", ((TextView) detail.findViewById(R.id.book_detail_tvTitleToolbar)).getText().toString());
		assertEquals(app().getString(R.string.borrow), getBook.getText().toString());

		borrowJoining(detail, "jakarta1");
		runDownload();
		// A held item id of 0 means the reader holds no copy of that book.
		assertNotEquals(0, BookRoutes.heldItemId(reader, bookId));
		// After the download, the button text changes from borrow to read; pressing it then opens
		// the PDF reader.
		waitFor(() -> app().getString(R.string.read).contentEquals(getBook.getText()));

		detail.findViewById(R.id.book_detail_vGetBook).performClick();
		Intent reading = nextStarted(detail);
		assertEquals(PDFReaderAct.class.getName(), reading.getComponent().getClassName());
	}

	@Test
	public void aWrongLibraryPasswordJoinsNothingAndAFourthBorrowAsksToReturnTheOldest() throws Exception {
		int reader = BookRoutes.addReader("Peminjam Rajin");
		int oldest = BookRoutes.addBook("Pinjaman Lama", "pdf", 1, 1);
		// The reader already holds three loans, the oldest first, so the fourth borrow must ask
		// for one to be returned.
		BookRoutes.lend(reader, oldest, 1);
		for (int i = 0; i < 2; i++) BookRoutes.lend(reader, BookRoutes.addBook("Pinjaman " + i, "pdf", 1, 1), 1);
		int bookId = BookRoutes.addBook("Pinjaman Keempat", "pdf", 1, 1);
		BookDetail detail = openFromMainScreen("token-reader-" + reader, bookId, "pdf");

		borrowJoining(detail, "salah");
		// A wrong password leaves the reader outside the library and holding nothing; the same
		// alert's button reopens the password dialog.
		waitFor(() -> "Wrong ePustaka password".equals(alertMessage(detail)));
		assertEquals(0, BookRoutes.heldItemId(reader, bookId));
		dialog(detail, "alert-dialog").getDialog().findViewById(R.id.alert_dialog_btnAction).performClick();
		enterPassword(detail, "jakarta1");

		dialog(detail, "confirm-borrow").getDialog().findViewById(R.id.confirm_borrow_btnYes).performClick();
		waitFor(() -> BookRoutes.heldItemId(reader, bookId) != 0);
		// Confirming the borrow returns the oldest loan, so the reader ends up holding the new
		// book and not the oldest one.
		assertEquals(0, BookRoutes.heldItemId(reader, oldest));
	}

	@Test
	public void aMemberOfTheChosenLibraryBorrowsWithoutJoining() throws Exception {
		int bookId = BookRoutes.addBook("Buku Anggota", "pdf", 1, 1);
		BookDetail detail = openFromMainScreen("token-sari-3", bookId, "pdf");
		borrowChoosing(detail, 1);
		// Account 3 is already a member of library 1, so choosing that library borrows at once,
		// with no alert or password.
		waitFor(() -> BookRoutes.heldItemId(3, bookId) != 0);
	}

	@Test
	public void withNoCopyLeftTheReaderQueuesAndAnUnverifiedReaderIsAskedToVerify() throws Exception {
		int bookId = BookRoutes.addBook("Buku Laris", "pdf", 1, 1);
		// Another reader takes the only copy, so the new reader sees the queue text and, after
		// joining and confirming, is put on the waiting list.
		BookRoutes.lend(BookRoutes.addReader("Pemegang"), bookId, 1);
		int reader = BookRoutes.addReader("Pengantre");
		BookDetail detail = openFromMainScreen("token-reader-" + reader, bookId, "pdf");
		assertEquals(app().getString(R.string.queue), ((TextView) detail.findViewById(R.id.book_detail_tvGetBook)).getText().toString());
		borrowJoining(detail, "jakarta1");
		dialog(detail, "confirm-queue").getDialog().findViewById(R.id.confirm_dialog_btnOk).performClick();
		waitFor(() -> BookRoutes.isWaiting(reader, bookId));

		int unverified = BookRoutes.addReader("Belum Verifikasi");
		// An unverified reader gets the verification dialog after joining and holds nothing.
		BookRoutes.setVerified(unverified, false);
		int other = BookRoutes.addBook("Buku Verifikasi", "pdf", 1, 1);
		BookDetail second = openFromMainScreen("token-reader-" + unverified, other, "pdf");
		borrowJoining(second, "jakarta1");
		Dialog verify = dialog(second, "verification-dialog").getDialog();
		assertEquals("Please verify your e-mail address before borrowing books",
				((TextView) verify.findViewById(R.id.verification_dialog_textView)).getText().toString());
		assertEquals(0, BookRoutes.heldItemId(unverified, other));
	}

	/** The rating bar opens the rate dialog; the stars given are stored and the average shown. */
	@Test
	public void ratingABookStoresTheStarsAndShowsTheAverage() throws Exception {
		int bookId = BookRoutes.addBook("Buku Dinilai", "pdf", 1, 1);
		BookDetail detail = openFromMainScreen("token-reader-" + BookRoutes.addReader("Penilai"), bookId, "pdf");
		android.view.View bar = detail.findViewById(R.id.book_detail_rating);
		// A down touch at (1, 1) is enough for the rating bar to open the dialog tagged "rate".
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		Dialog rate = dialog(detail, "rate").getDialog();
		((android.widget.RatingBar) rate.findViewById(R.id.rate_ratingBar)).setRating(4);
		rate.findViewById(R.id.rate_btnOk).performClick();
		// The server's average reaches 4.0 here only because this new book has no other ratings.
		waitFor(() -> BookRoutes.averageRating(bookId) == 4.0);
		waitFor(() -> detail.ratingBar.getRating() == 4f);
	}
}
