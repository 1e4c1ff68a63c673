/*
 * Exercises the donation flow against StubServer and its PaymentRoutes. Books go into a box
 * through the search and donation screens, entries are edited and deleted, and the box is paid by
 * transfer, virtual account or card gateway before proofs are uploaded and orders verified. The
 * static helpers hold the shared steps. openBox signs in and waits for the box fragment. pay walks
 * from the box to the summary's method list and returns the step that follows. awaiting,
 * awaitingRow and uploadProof handle the unverified list and the picture upload. Assertions read
 * the server's records through PaymentRoutes, so they check what reached the server, not only the
 * screen.
 */
package mam.reader.ilibrary.donation;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.BookDetailTest;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import stubserver.BookRoutes;
import stubserver.LibraryRoutes;
import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** Putting books in the donation box, editing and deleting entries, paying by transfer, virtual account or card, and the proof of payment. */
@RunWith(AppTestRunner.class)
public class DonationBoxTest {

	/**
	 * Reads the text of the TextView with this id under root; the cast fails if the id names
	 * another kind of view.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Same lookup started from the activity's decor view, for fields anywhere on the screen.
	 */
	static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The box activity swaps its steps (box list, summary, confirmation) in one container, so the
	 * current step is whichever fragment sits there now.
	 */
	static Fragment step(DonationBoxAct box) {
		return box.getSupportFragmentManager().findFragmentById(R.id.donation_box_container);
	}

	static DonationBoxAct openBox(String token) throws Exception {
		signIn(token);
		final DonationBoxAct box = launch(DonationBoxAct.class, new Intent());
		// Launching is not enough. The box fragment appears and inflates its view after loading,
		// and callers read its views straight away.
		waitFor(() -> step(box) instanceof DonationBoxFragment && step(box).getView() != null);
		return box;
	}

	static void searchBook(SearchBookActivity search, String query, String title) throws Exception {
		final ListView results = (ListView) search.findViewById(R.id.search_book_lv);
		((TextView) search.findViewById(R.id.search_book_eSearch)).setText(query);
		search.findViewById(R.id.search_book_ivSearch).performClick();
		// Waits for exactly one result whose row shows the expected title, so a stale list from an
		// earlier query is never clicked.
		waitFor(() -> results.getAdapter().getCount() == 1
				&& text(results.getAdapter().getView(0, null, results), R.id.search_book_adapter_tvTitle).equals(title));
		// The click passes a null view and position 0, so the activity's item listener must work
		// from the position alone.
		results.performItemClick(null, 0, 0);
	}

	@Test
	public void aSearchedBookGoesToTheBoxForTheChosenLibrary() throws Exception {
		StubServer s = StubServer.shared();
		signIn("token-dewi-4");
		final DonationBoxAct box = launch(DonationBoxAct.class, new Intent());
		// The top menu becomes visible only once the box has loaded, so the donate-a-book control
		// is pressed after that.
		waitFor(() -> box.findViewById(R.id.donation_box_vTopMenu).getVisibility() == View.VISIBLE);
		box.findViewById(R.id.donation_box_vDonasiBuku).performClick();
		final SearchBookActivity search = launch(SearchBookActivity.class, nextStarted(box));
		final ListView results = (ListView) search.findViewById(R.id.search_book_lv);
		waitFor(() -> results.getAdapter().getCount() > 0);

		// a book that is not for donation stays where it is
		searchBook(search, "Dongeng", "Dongeng Nusantara");
		// A non-donatable book starts no activity; the toast is its only feedback.
		assertNull(shadowOf(search).getNextStartedActivity());
		assertEquals(search.getString(R.string.this_book_cannot_donated), ShadowToast.getTextOfLatestToast());

		// a donatable book that nobody has donated yet
		searchBook(search, "Kancil", "Petualangan Si Kancil");
		final DonationAct donate = launch(DonationAct.class, nextStarted(search));
		final ListView libraries = (ListView) donate.findViewById(R.id.donation_lvEpustaka);
		// More than one entry means the library list has loaded; the search below narrows it to
		// two.
		waitFor(() -> libraries.getAdapter().getCount() > 1);

		// no library chosen: a reminder, nothing saved
		donate.findViewById(R.id.donation_btnDonate).performClick();
		assertNotNull(ShadowToast.getLatestToast());
		// boxCopies reads the stored copy count for the pair (4, 3) from StubServer; zero shows
		// the reminder saved nothing.
		assertEquals(0, PaymentRoutes.boxCopies(s, 4, 3));

		// the search button lists only the libraries it finds
		((TextView) donate.findViewById(R.id.donation_etEpustaka)).setText("Ceria");
		donate.findViewById(R.id.donation_btnSearch).performClick();
		// The count is 2 because the match sits at position 1, after the list's first entry; both
		// the item and its drawn row are checked.
		waitFor(() -> libraries.getAdapter().getCount() == 2);
		assertEquals("Perpustakaan Anak Ceria", ((ELibrary) libraries.getAdapter().getItem(1)).getLibrary().getName());
		assertEquals("Perpustakaan Anak Ceria", text(libraries.getAdapter().getView(1, null, libraries), R.id.epustaka_adapter_tvName));

		// no copies: the server's refusal, and the button is back for another try
		libraries.performItemClick(null, 1, 0);
		((TextView) donate.findViewById(R.id.donation_jumlah_copy)).setText("");
		donate.findViewById(R.id.donation_btnDonate).performClick();
		waitFor(() -> "Enter the number of copies".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed request the donate button must be enabled again, or the retry with 2
		// copies below could not be pressed.
		assertTrue(donate.findViewById(R.id.donation_btnDonate).isEnabled());
		assertEquals(0, PaymentRoutes.boxCopies(s, 4, 3));

		((TextView) donate.findViewById(R.id.donation_jumlah_copy)).setText("2");
		donate.findViewById(R.id.donation_btnDonate).performClick();
		// The succeed-donate dialog marks a finished save, and only then is the server's count
		// compared with 2.
		waitFor(() -> donate.getSupportFragmentManager().findFragmentByTag("succeed-donate") != null);
		assertEquals(2, PaymentRoutes.boxCopies(s, 4, 3));
	}

	@Test
	public void aBookDetailsDonateNamesTheBooksAuthors() throws Exception {
		// The token is built from a reader just added through BookRoutes, so this detail screen
		// starts from that reader's state alone.
		BookDetail detail = BookDetailTest.openFromMainScreen("token-reader-" + BookRoutes.addReader("Donatur Baru"), 1, "pdf");
		// donate is called directly with a null view, as its click handler would be.
		detail.donate(null);
		DonationAct donate = launch(DonationAct.class, nextStarted(detail));
		// The author line must equal the name stored for author 1 in LibraryRoutes.
		assertEquals(LibraryRoutes.field("authors", 1, "name"), text(donate, R.id.donation_tvBookAuthor));
	}

	@Test
	public void editOpensTheEditorAndDeleteRemovesTheEntry() throws Exception {
		StubServer s = StubServer.shared();
		// Two entries are seeded for account 3, the one the token below signs in, so the list
		// holds both rows when read.
		PaymentRoutes.addToBox(s, 3, 2, 1, 1);
		PaymentRoutes.addToBox(s, 3, 3, 2, 1);
		final DonationBoxAct box = openBox("token-sari-3");
		final ListView books = (ListView) step(box).getView().findViewById(R.id.donation_box_fragment_lvBooks);
		View editRow = row(books, "Jejak Sejarah Batavia");
		editRow.findViewById(R.id.donation_book_adapter_btnEdit).performClick();
		// Edit starts DonationAct for a result, and the test takes that intent from the shadow and
		// launches it itself.
		ShadowActivity.IntentForResult edit = shadowOf(box).getNextStartedActivityForResult();
		assertEquals(DonationAct.class.getName(), edit.intent.getComponent().getClassName());
		assertTrue(edit.intent.getBooleanExtra("editMode", false));
		// The short pause lets any request from the edit click land, so the unchanged count of 1
		// shows that opening the editor saves nothing.
		Thread.sleep(300);
		assertEquals(1, PaymentRoutes.boxCopies(s, 3, 2));

		final DonationAct editor = launch(DonationAct.class, edit.intent);
		final ListView libraries = (ListView) editor.findViewById(R.id.donation_lvEpustaka);
		waitFor(() -> libraries.getAdapter().getCount() > 1);
		((TextView) editor.findViewById(R.id.donation_jumlah_copy)).setText("3");
		editor.findViewById(R.id.donation_btnDonate).performClick();
		// The editor finishes once the change is accepted; the count then moves from 1 to 3.
		waitFor(() -> editor.isFinishing());
		assertEquals(3, PaymentRoutes.boxCopies(s, 3, 2));

		row(books, "Petualangan Si Kancil").findViewById(R.id.donation_book_adapter_btnDelete).performClick();
		waitFor(() -> PaymentRoutes.boxCopies(s, 3, 3) == 0);
		// Deleting one row removes only that entry; the edited one keeps its 3 copies.
		assertEquals(3, PaymentRoutes.boxCopies(s, 3, 2));
	}

	static View row(ListView list, String title) {
		// Builds each row fresh from the adapter, starting after the headers, and matches on the
		// title. If nothing matches it throws AssertionError naming the title.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.donation_book_adapter_tvBookTitle).equals(title)) return row;
		}
		throw new AssertionError("no row " + title);
	}

	/** Pays the box with the method's group and bank (child), as the summary step lists them; returns the step that follows. */
	static Fragment pay(final DonationBoxAct box, int group, int child) throws Exception {
		// Pay now moves the box to its summary step. The wait below covers both the fragment swap
		// and the arrival of the method list's adapter.
		step(box).getView().findViewById(R.id.donation_book_fragment_btnPayNow).performClick();
		waitFor(() -> step(box) instanceof DonationSummaryFragment && step(box).getView() != null
				&& ((ExpandableListView) step(box).getView().findViewById(R.id.donation_summary_eLv)).getExpandableListAdapter() != null);
		ExpandableListView methods = (ExpandableListView) step(box).getView().findViewById(R.id.donation_summary_eLv);
		// A negative child selects the group itself; pay(box, 0, -1) uses this for the card
		// method.
		if (child < 0) {
			methods.performItemClick(new View(box), methods.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		} else {
			// A child has a flat position only while its group is expanded, so the group opens
			// first. Packed positions are converted because performItemClick takes flat list
			// positions.
			methods.expandGroup(group);
			methods.performItemClick(new View(box), methods.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		}
		final Fragment summary = step(box);
		// The summary is held so the wait ends when any other fragment replaces it, or when the
		// box finishes after starting another screen such as the card gateway.
		waitFor(() -> step(box) != summary || box.isFinishing());
		return step(box);
	}

	@Test
	public void manualTransferAndVirtualAccountShowWhereToPayAndStayInProcess() throws Exception {
		StubServer s = StubServer.shared();
		PaymentRoutes.addToBox(s, 3, 1, 1, 1);
		DonationBoxAct box = openBox("token-sari-3");
		// Group 2, child 0 leads to the transfer confirmation step.
		Fragment transfer = pay(box, 2, 0);
		assertTrue(transfer instanceof DonationConfirmationFragment);
		// The newest donation order for account 3 is read from the server right after paying. It
		// is then followed through the detail screen, the awaiting list and verification.
		String order = PaymentRoutes.lastOrderId(s, 3, "donation");
		assertEquals("5260123456", text(transfer.getView(), R.id.donation_confirmation_tvNoRek));
		transfer.getView().findViewById(R.id.donation_confirmation_btnConfirm).performClick();
		Intent detail = nextStarted(box);
		// The confirm button passes the order id to the detail screen under Order_ID.
		assertEquals(order, detail.getStringExtra("Order_ID"));
		final DonationDetailAct shown = launch(DonationDetailAct.class, detail);
		assertEquals("5260123456", text(shown, R.id.donation_detail_header_tvNoRek));
		waitFor(() -> text(shown, R.id.donation_detail_header_tvStatusPembayaran).equals(shown.getString(R.string.in_the_process)));
		// The server keeps the order in process until it is marked verified below.
		assertEquals("in process", PaymentRoutes.statusOf(s, order));

		PaymentRoutes.addToBox(s, 3, 2, 2, 1);
		// A new box is opened because the first one was left at its confirmation step.
		box = openBox("token-sari-3");
		Fragment virtual = pay(box, 1, 0);
		assertTrue(virtual instanceof DonationConfirmationVirtualFragment);
		String vaOrder = PaymentRoutes.lastOrderId(s, 3, "donation");
		assertTrue(text(virtual.getView(), R.id.donation_confirmation_virtual_tvNoVA).startsWith("39011"));
		assertEquals("in process", PaymentRoutes.statusOf(s, vaOrder));
		virtual.getView().findViewById(R.id.donation_confirmation_virtual_btnConfirm).performClick();
		Intent vaDetail = nextStarted(box);

		// the box is empty now: the screen lists what awaits verification
		ListView awaiting = awaiting(launch(DonationBoxAct.class, new Intent()));
		awaitingRow(awaiting, order);
		awaitingRow(awaiting, vaOrder);

		// the proof goes from the transfer's detail screen with the donation's id
		uploadProof(DonationDetailAct.class, detail, order);
		uploadProof(DonationDetailActVirtual.class, vaDetail, vaOrder);
		// markDonationVerified returns true once the order is changed, and the detail screen,
		// launched again, must then poll its way to the verified label.
		assertTrue(PaymentRoutes.markDonationVerified(s, order));
		final DonationDetailAct verified = launch(DonationDetailAct.class, detail);
		waitFor(() -> text(verified, R.id.donation_detail_header_tvStatusPembayaran).equals(verified.getString(R.string.verified)));
	}

	/** The list of what awaits verification that an emptied box shows. */
	static ListView awaiting(final DonationBoxAct box) throws Exception {
		// An emptied box shows the awaiting list in a second container,
		// donation_box_containerConf. Its fragment and that fragment's view both appear only after
		// loading.
		waitFor(() -> box.getSupportFragmentManager().findFragmentById(R.id.donation_box_containerConf) != null
				&& box.getSupportFragmentManager().findFragmentById(R.id.donation_box_containerConf).getView() != null);
		return (ListView) box.getSupportFragmentManager().findFragmentById(R.id.donation_box_containerConf).getView()
				.findViewById(R.id.unverified_donation_lvDonation);
	}

	static int awaitingRow(ListView list, String order) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			// Rows are matched by the order id in their message text. The index returned counts
			// headers, so it can go straight to performItemClick.
			if (text(list.getAdapter().getView(i, null, list), R.id.unverified_donation_adapter_tvMessage).contains(order)) return i;
		}
		throw new AssertionError("not awaiting " + order);
	}

	/** Opens the detail screen that the list started, presses its upload control and picks a small picture from the gallery. */
	static void uploadProof(Class<? extends Activity> type, Intent started, final String order) throws Exception {
		// setup runs the detail screen through create, start and resume, so its upload button can
		// be pressed at once.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, started).setup();
		screen.get().findViewById(R.id.donation_detail_btnUploadBukti).performClick();
		// The click shows a chooser through the main looper; idling runs it before the dialog is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		// Item 1 of the chooser starts the pick for a result, which must be an ACTION_GET_CONTENT
		// request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// A real 40 by 30 PNG is written to a temp file, and the result intent points at it with a
		// file URI so the screen can read and send it.
		File picture = File.createTempFile("proof", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(screen.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The upload runs asynchronously, so the helper returns only once StubServer holds a proof
		// for this order.
		waitFor(() -> PaymentRoutes.hasProof(StubServer.shared(), order));
		// The controller is paused so this screen is no longer resumed when the test opens the
		// next one.
		screen.pause();
	}

	@Test
	public void theProofOfPaymentIsUploadedFromTheAwaitingList() throws Exception {
		// Paying by transfer for account 1 creates an order that the awaiting list must show
		// beside the second id, which comes from the server's data rather than from this test.
		pay(openBox("token-rina-1"), 2, 0);
		String transfer = PaymentRoutes.lastOrderId(StubServer.shared(), 1, "donation");
		DonationBoxAct box = launch(DonationBoxAct.class, new Intent());
		ListView awaiting = awaiting(box);
		// Clicking the row must start the transfer's detail screen, and uploadProof opens it from
		// that started intent.
		awaiting.performItemClick(null, awaitingRow(awaiting, transfer), 0);
		uploadProof(DonationDetailAct.class, nextStarted(box), transfer);
		awaiting.performItemClick(null, awaitingRow(awaiting, "DON-20261214-0002"), 0);
		uploadProof(DonationDetailActVirtual.class, nextStarted(box), "DON-20261214-0002");
	}

	/** The link back to the app that the card gateway's page gives, or null. */
	static String backLink(String page) throws Exception {
		// Fetches the page over HTTP and reads it whole as one token, since the delimiter \A
		// matches only at the input's start.
		try (Scanner in = new Scanner(new URL(page).openStream(), "UTF-8")) {
			Matcher back = Pattern.compile("id=\"back\" href=\"([^\"]*)\"").matcher(in.useDelimiter("\\A").next());
			// Only the first anchor with id back counts; &amp; is turned back into & so its query
			// parameters survive. A page without the anchor, the unpaid case, gives null.
			return back.find() ? back.group(1).replace("&amp;", "&") : null;
		}
	}

	@Test
	public void cardPaymentReturnsFromTheGatewayOncePaid() throws Exception {
		StubServer s = StubServer.shared();
		PaymentRoutes.addToBox(s, 4, 1, 2, 2);
		DonationBoxAct box = openBox("token-dewi-4");
		// Group 0 with no child is the card method, which leaves the box for Donation_pay_webview.
		pay(box, 0, -1);
		Intent web = nextStarted(box);
		assertEquals(Donation_pay_webview.class.getName(), web.getComponent().getClassName());
		String order = PaymentRoutes.lastOrderId(s, 4, "donation");

		Donation_pay_webview gateway = launch(Donation_pay_webview.class, web);
		WebView page = (WebView) gateway.findViewById(R.id.donation_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		// The gateway page carries the order as referenceNo, so the page belongs to this payment.
		assertTrue(url.contains("referenceNo=" + order));
		// unpaid, the gateway's page leads nowhere; paid, it links back to the app's callback address
		assertNull(backLink(url));
		assertTrue(PaymentRoutes.markDonationVerified(s, order));
		String link = backLink(url);
		// Handing the link to the WebViewClient's onLoadResource makes the screen react as if the
		// page loaded it; it must start DonationBoxAct.
		shadowOf(page).getWebViewClient().onLoadResource(page, link);
		Intent back = nextStarted(gateway);
		assertEquals(DonationBoxAct.class.getName(), back.getComponent().getClassName());

		DonationBoxAct returned = launch(DonationBoxAct.class, back);
		Intent card = nextStarted(returned);
		assertEquals(DonationDetailKartuKredit.class.getName(), card.getComponent().getClassName());
		assertEquals(order, card.getStringExtra("Order_ID"));
		// The returned box forwards the order and amount to the card detail screen, and the amount
		// in the back link's query must equal its total extra.
		assertEquals(Integer.parseInt(back.getData().getQueryParameter("amount")), card.getIntExtra("total", 0));

		// a return with a virtual account shows the gateway's data
		shadowOf(page).getWebViewClient().onLoadResource(page, link + "&bankVacctNo=8800100000400");
		final DonationBoxAct virtual = launch(DonationBoxAct.class, nextStarted(gateway));
		waitFor(() -> virtual.getSupportFragmentManager().findFragmentByTag("ionpay-data") != null);
		Dialog data = ((DialogFragment) virtual.getSupportFragmentManager().findFragmentByTag("ionpay-data")).getDialog();
		assertEquals("8800100000400", text(data.getWindow().getDecorView(), R.id.ion_pay_data_tvVirtualAccount));
		assertEquals(order, text(data.getWindow().getDecorView(), R.id.ion_pay_data_tvRef));
	}
}
