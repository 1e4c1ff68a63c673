package mam.reader.ilibrary.donation;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** J47–J49: putting books in the donation box, editing and deleting entries, and paying by transfer, virtual account or card. */
@RunWith(AppTestRunner.class)
public class DonationBoxTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static Fragment step(DonationBoxAct box) {
		return box.getSupportFragmentManager().findFragmentById(R.id.donation_box_container);
	}

	static DonationBoxAct openBox(String token) throws Exception {
		signIn(token);
		final DonationBoxAct box = launch(DonationBoxAct.class, new Intent());
		waitFor(() -> step(box) instanceof DonationBoxFragment && step(box).getView() != null);
		return box;
	}

	@Test
	public void aSearchedBookGoesToTheBoxForTheChosenLibrary() throws Exception {
		StubServer s = StubServer.shared();
		signIn("token-dewi-4");
		final DonationBoxAct box = launch(DonationBoxAct.class, new Intent());
		waitFor(() -> box.findViewById(R.id.donation_box_vTopMenu).getVisibility() == View.VISIBLE);
		box.findViewById(R.id.donation_box_vDonasiBuku).performClick();
		final SearchBookActivity search = launch(SearchBookActivity.class, nextStarted(box));
		final ListView results = (ListView) search.findViewById(R.id.search_book_lv);
		waitFor(() -> results.getAdapter().getCount() > 0);

		((TextView) search.findViewById(R.id.search_book_eSearch)).setText("Batavia");
		search.findViewById(R.id.search_book_ivSearch).performClick();
		waitFor(() -> results.getAdapter().getCount() == 1
				&& text(results.getAdapter().getView(0, null, results), R.id.search_book_adapter_tvTitle).equals("Jejak Sejarah Batavia"));
		results.performItemClick(null, 0, 0);
		final DonationAct donate = launch(DonationAct.class, nextStarted(search));
		final ListView libraries = (ListView) donate.findViewById(R.id.donation_lvEpustaka);
		waitFor(() -> libraries.getAdapter().getCount() > 1);

		// no library chosen: a reminder, nothing saved
		donate.findViewById(R.id.donation_btnDonate).performClick();
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(0, PaymentRoutes.boxCopies(s, 4, 2));

		libraries.performItemClick(null, 1, 0);
		((TextView) donate.findViewById(R.id.donation_jumlah_copy)).setText("2");
		donate.findViewById(R.id.donation_btnDonate).performClick();
		waitFor(() -> donate.getSupportFragmentManager().findFragmentByTag("succeed-donate") != null);
		assertEquals(2, PaymentRoutes.boxCopies(s, 4, 2));
	}

	@Test
	public void editOpensTheEditorAndDeleteRemovesTheEntry() throws Exception {
		StubServer s = StubServer.shared();
		PaymentRoutes.addToBox(s, 3, 2, 1, 1);
		PaymentRoutes.addToBox(s, 3, 3, 2, 1);
		final DonationBoxAct box = openBox("token-sari-3");
		final ListView books = (ListView) step(box).getView().findViewById(R.id.donation_box_fragment_lvBooks);
		View editRow = row(books, "Jejak Sejarah Batavia");
		editRow.findViewById(R.id.donation_book_adapter_btnEdit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(box).getNextStartedActivityForResult();
		assertEquals(DonationAct.class.getName(), edit.intent.getComponent().getClassName());
		assertTrue(edit.intent.getBooleanExtra("editMode", false));
		Thread.sleep(300);
		assertEquals(1, PaymentRoutes.boxCopies(s, 3, 2));

		final DonationAct editor = launch(DonationAct.class, edit.intent);
		final ListView libraries = (ListView) editor.findViewById(R.id.donation_lvEpustaka);
		waitFor(() -> libraries.getAdapter().getCount() > 1);
		((TextView) editor.findViewById(R.id.donation_jumlah_copy)).setText("3");
		editor.findViewById(R.id.donation_btnDonate).performClick();
		waitFor(() -> editor.isFinishing());
		assertEquals(3, PaymentRoutes.boxCopies(s, 3, 2));

		row(books, "Petualangan Si Kancil").findViewById(R.id.donation_book_adapter_btnDelete).performClick();
		waitFor(() -> PaymentRoutes.boxCopies(s, 3, 3) == 0);
		assertEquals(3, PaymentRoutes.boxCopies(s, 3, 2));
	}

	static View row(ListView list, String title) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.donation_book_adapter_tvBookTitle).equals(title)) return row;
		}
		throw new AssertionError("no row " + title);
	}

	/** Pays the box with the method's group and bank (child), as the summary step lists them; returns the step that follows. */
	static Fragment pay(final DonationBoxAct box, int group, int child) throws Exception {
		step(box).getView().findViewById(R.id.donation_book_fragment_btnPayNow).performClick();
		waitFor(() -> step(box) instanceof DonationSummaryFragment && step(box).getView() != null
				&& ((ExpandableListView) step(box).getView().findViewById(R.id.donation_summary_eLv)).getExpandableListAdapter() != null);
		ExpandableListView methods = (ExpandableListView) step(box).getView().findViewById(R.id.donation_summary_eLv);
		if (child < 0) {
			methods.performItemClick(new View(box), methods.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		} else {
			methods.expandGroup(group);
			methods.performItemClick(new View(box), methods.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		}
		final Fragment summary = step(box);
		waitFor(() -> step(box) != summary || box.isFinishing());
		return step(box);
	}

	@Test
	public void manualTransferAndVirtualAccountShowWhereToPayAndStayInProcess() throws Exception {
		StubServer s = StubServer.shared();
		PaymentRoutes.addToBox(s, 3, 1, 1, 1);
		DonationBoxAct box = openBox("token-sari-3");
		Fragment transfer = pay(box, 2, 0);
		assertTrue(transfer instanceof DonationConfirmationFragment);
		String order = PaymentRoutes.lastOrderId(s, 3, "donation");
		assertEquals("5260123456", text(transfer.getView(), R.id.donation_confirmation_tvNoRek));
		transfer.getView().findViewById(R.id.donation_confirmation_btnConfirm).performClick();
		Intent detail = nextStarted(box);
		assertEquals(order, detail.getStringExtra("Order_ID"));
		final DonationDetailAct shown = launch(DonationDetailAct.class, detail);
		assertEquals("5260123456", text(shown, R.id.donation_detail_header_tvNoRek));
		waitFor(() -> text(shown, R.id.donation_detail_header_tvStatusPembayaran).equals(shown.getString(R.string.in_the_process)));
		assertEquals("in process", PaymentRoutes.statusOf(s, order));

		PaymentRoutes.addToBox(s, 3, 2, 2, 1);
		box = openBox("token-sari-3");
		Fragment virtual = pay(box, 1, 0);
		assertTrue(virtual instanceof DonationConfirmationVirtualFragment);
		String vaOrder = PaymentRoutes.lastOrderId(s, 3, "donation");
		assertTrue(text(virtual.getView(), R.id.donation_confirmation_virtual_tvNoVA).startsWith("39011"));
		assertEquals("in process", PaymentRoutes.statusOf(s, vaOrder));

		// the box is empty now: the screen lists what awaits verification
		signIn("token-sari-3");
		final DonationBoxAct emptied = launch(DonationBoxAct.class, new Intent());
		waitFor(() -> emptied.getSupportFragmentManager().findFragmentById(R.id.donation_box_containerConf) != null
				&& emptied.getSupportFragmentManager().findFragmentById(R.id.donation_box_containerConf).getView() != null);
		ListView awaiting = (ListView) emptied.getSupportFragmentManager().findFragmentById(R.id.donation_box_containerConf).getView()
				.findViewById(R.id.unverified_donation_lvDonation);
		String listed = "";
		for (int i = awaiting.getHeaderViewsCount(); i < awaiting.getAdapter().getCount(); i++) {
			listed += text(awaiting.getAdapter().getView(i, null, awaiting), R.id.unverified_donation_adapter_tvMessage);
		}
		assertTrue(listed, listed.contains(order) && listed.contains(vaOrder));

		assertTrue(PaymentRoutes.markDonationVerified(s, order));
		final DonationDetailAct verified = launch(DonationDetailAct.class, detail);
		waitFor(() -> text(verified, R.id.donation_detail_header_tvStatusPembayaran).equals(verified.getString(R.string.verified)));
	}

	@Test
	public void cardPaymentReturnsFromTheGatewayToTheCardDetail() throws Exception {
		StubServer s = StubServer.shared();
		PaymentRoutes.addToBox(s, 4, 1, 2, 2);
		DonationBoxAct box = openBox("token-dewi-4");
		pay(box, 0, -1);
		Intent web = nextStarted(box);
		assertEquals(Donation_pay_webview.class.getName(), web.getComponent().getClassName());
		String order = PaymentRoutes.lastOrderId(s, 4, "donation");

		Donation_pay_webview gateway = launch(Donation_pay_webview.class, web);
		WebView page = (WebView) gateway.findViewById(R.id.donation_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("referenceNo=" + order));
		// the gateway's page links back to the app's callback address
		shadowOf(page).getWebViewClient().onLoadResource(page, PaymentRoutes.callbackUrl(s, order));
		Intent back = nextStarted(gateway);
		assertEquals(DonationBoxAct.class.getName(), back.getComponent().getClassName());

		DonationBoxAct returned = launch(DonationBoxAct.class, back);
		Intent card = nextStarted(returned);
		assertEquals(DonationDetailKartuKredit.class.getName(), card.getComponent().getClassName());
		assertEquals(order, card.getStringExtra("Order_ID"));
		assertEquals(Integer.parseInt(back.getData().getQueryParameter("amount")), card.getIntExtra("total", 0));
		assertEquals("in process", PaymentRoutes.statusOf(s, order));
	}
}
