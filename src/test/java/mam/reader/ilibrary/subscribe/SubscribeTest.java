/*
 * Walks through subscribing in the app against the stub server. openStatus opens the main screen,
 * waits for the signed-in profile to store user_id, and opens the subscription hub from the menu;
 * openPlans goes on from there to SubscribeActivity. subscribe then follows the fragments that
 * SubscribeActivity puts in its container: plan list, plan detail, payment methods, and a summary
 * whose class depends on the method chosen. PaymentRoutes reads the last order and marks it paid
 * on the server, and the detail screens are launched again from the same intent to show the new
 * status. Every step loads asynchronously, so helpers wait for the current fragment and its view.
 */
package mam.reader.ilibrary.subscribe;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.donation.DonationSummaryFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** Subscribing to a plan, the payment details, the status and the history. */
@RunWith(AppTestRunner.class)
public class SubscribeTest {

	static String text(View root, int id) {
		// Reads a view's text as a String; the activity form searches the window's decor view.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The subscription hub, as the main screen's menu opens it once the signed-in profile is in. */
	static SubscribtionStatus openStatus() throws Exception {
		// Clearing user_id lets the wait below see the profile loaded by this launch; a value left
		// by an earlier test would pass at once.
		app().getPrefs().edit().remove("user_id").commit();
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent());
		waitFor(() -> app().getPrefs().getInt("user_id", 0) != 0);
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_subscription);
		// The menu click only records the intent to start, so the hub is launched from it by hand.
		return launch(SubscribtionStatus.class, nextStarted(main));
	}

	/** The plans, as a user without a subscription reaches them: the hub's pay-now button. */
	static SubscribeActivity openPlans() throws Exception {
		SubscribtionStatus status = openStatus();
		assertEquals(View.VISIBLE, status.findViewById(R.id.subscription_status_vPayNow).getVisibility());
		status.findViewById(R.id.subscription_status_btnPayNow).performClick();
		return launch(SubscribeActivity.class, nextStarted(status));
	}

	static Fragment step(SubscribeActivity activity) {
		// Returns whatever fragment fills the container now; it changes as each step replaces the
		// one before.
		return activity.getSupportFragmentManager().findFragmentById(R.id.activity_subscribe_container);
	}

	/** Picks the first plan, pays it with the method's group and bank; returns the summary step. */
	static Fragment subscribe(final SubscribeActivity activity, int group, int child) throws Exception {
		// Waits until the plan list is shown and its adapter has at least one plan.
		waitFor(() -> step(activity) != null && step(activity).getView() != null
				&& ((ListView) step(activity).getView().findViewById(R.id.subscribe_time_lvSubscribeTime)).getAdapter().getCount() > 0);
		ListView plans = (ListView) step(activity).getView().findViewById(R.id.subscribe_time_lvSubscribeTime);
		// Header rows come first in a ListView, so position getHeaderViewsCount is the first plan,
		// expected to be "1 month".
		plans.performItemClick(null, plans.getHeaderViewsCount(), 0);
		waitFor(() -> step(activity) instanceof DetailSubscribeTime && step(activity).getView() != null);
		assertEquals("1 month", ((DetailSubscribeTime) step(activity)).subscription.getName());
		step(activity).getView().findViewById(R.id.detail_subscribe_time_btnPayNow).performClick();
		waitFor(() -> step(activity) instanceof DonationSummaryFragment && step(activity).getView() != null
				&& ((ExpandableListView) step(activity).getView().findViewById(R.id.donation_summary_eLv)).getExpandableListAdapter() != null);
		ExpandableListView methods = (ExpandableListView) step(activity).getView().findViewById(R.id.donation_summary_eLv);
		methods.expandGroup(group);
		// An expandable list's child is clicked by its flat position, which exists only once its
		// group is expanded; the group and child are packed first, then converted.
		methods.performItemClick(new View(activity), methods.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// Which summary fragment appears depends on the method; the tests pick auto with group 1
		// and manual with group 2.
		waitFor(() -> step(activity) instanceof SubscribtionSummaryAuto || step(activity) instanceof SubscribtionSummaryManual);
		return step(activity);
	}

	@Test
	public void virtualAccountSubscriptionShowsTheAccountAndStaysUnpaidUntilPaid() throws Exception {
		StubServer s = StubServer.shared();
		signIn("token-sari-3");
		SubscribeActivity activity = openPlans();
		Fragment summary = subscribe(activity, 1, 0);
		// 3 is the id in the signed-in token, and the order is the last one stored for that user's
		// subscriptions.
		String order = PaymentRoutes.lastOrderId(s, 3, "subscription");
		assertEquals("ID : " + order, text(summary.getView(), R.id.subscribtion_summary_auto_tvTransactionId));
		String va = text(summary.getView(), R.id.subscribtion_summary_auto_tvNoVA);
		// The virtual account number is passed as the message so a failure shows what was shown.
		assertTrue(va, va.startsWith("39011"));

		summary.getView().findViewById(R.id.subscribtion_summary_auto_btnConfirm).performClick();
		Intent confirm = nextStarted(activity);
		final SubscribtionDetailConfirmationAuto detail = launch(SubscribtionDetailConfirmationAuto.class, confirm);
		// The detail screen loads the payment status from the server, so the test waits for the
		// text.
		waitFor(() -> text(detail, R.id.subscribtion_detail_auto_header_tvStatusPembayaran).equals("Waiting for payment"));
		assertEquals(va, text(detail, R.id.subscribtion_detail_auto_header_tvNoVA));
		// Confirming only opens the detail; the server still has the order in process.
		assertEquals("in process", PaymentRoutes.statusOf(s, order));

		assertTrue(PaymentRoutes.markSubscriptionPaid(s, order));
		// The same intent is launched again so the screen loads the new status and shows "Paid".
		final SubscribtionDetailConfirmationAuto paid = launch(SubscribtionDetailConfirmationAuto.class, confirm);
		waitFor(() -> text(paid, R.id.subscribtion_detail_auto_header_tvStatusPembayaran).equals("Paid"));
	}

	@Test
	public void manualSubscriptionShowsTheBankThenTheStatusAndHistoryOpenIt() throws Exception {
		StubServer s = StubServer.shared();
		signIn("token-dewi-4");
		SubscribeActivity activity = openPlans();
		Fragment summary = subscribe(activity, 2, 0);
		assertTrue(summary instanceof SubscribtionSummaryManual);
		String order = PaymentRoutes.lastOrderId(s, 4, "subscription");
		summary.getView().findViewById(R.id.subscribtion_summary_manual_btnConfirm).performClick();
		final SubscribtionDetailConfirmationManual detail = launch(SubscribtionDetailConfirmationManual.class, nextStarted(activity));
		waitFor(() -> text(detail, R.id.subscribtion_detail_manual_header_tvBankName).equals("Bank BCA"));
		assertEquals("5260123456", text(detail, R.id.subscribtion_detail_manual_header_tvNoRek));
		assertEquals("in process", PaymentRoutes.statusOf(s, order));

		assertTrue(PaymentRoutes.markSubscriptionPaid(s, order));
		// The hub opened again now has the paid subscription as its history entry.
		final SubscribtionStatus status = openStatus();
		waitFor(() -> status.subscriptionHistory != null);
		assertEquals(order, status.subscriptionHistory.getOrderId());
		assertEquals(View.VISIBLE, status.findViewById(R.id.subscription_status_vSubscribing).getVisibility());
		// The total duration of the one-month plan is expected to contain "30".
		assertTrue(text(status, R.id.subscription_status_tvTotalDuration).contains("30"));

		status.findViewById(R.id.subscription_status_vRiwayatBerlangganan).performClick();
		final SubscriptionHistory history = launch(SubscriptionHistory.class, nextStarted(status));
		ListView list = (ListView) history.findViewById(R.id.unverified_donation_lvDonation);
		// Waits for at least one row after the headers, then clicks the first one.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		final SubscribtionDetailConfirmationManual fromHistory = launch(SubscribtionDetailConfirmationManual.class, nextStarted(history));
		// The transaction id text ends with the order id, which shows the history row opened this
		// order.
		assertTrue(text(fromHistory, R.id.subscribtion_detail_manual_header_tvTransactionId).endsWith(order));
		waitFor(() -> text(fromHistory, R.id.subscribtion_detail_manual_header_tvBankName).equals("Bank BCA"));
	}
}
