/*
 * Exercises the points screen, and its entry from the main menu, against the shared StubServer.
 * openBalance signs in, launches BalanceActivity and waits until the first fragment, the top-up
 * page, shows a balance. topUp, shown and alertMessage then read that fragment's views and the
 * dialogs it adds by tag. Balances are read straight from the server with PaymentRoutes.balance
 * before and after each action, so the checks compare differences rather than fixed totals that
 * other tests could have changed.
 */
package mam.reader.ilibrary.balance;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.donation.DonationBoxAct;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.subscribe.SubscribtionStatus;
import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** The points screen from the main menu: balance, vouchers on sale, top-up by code, the gift gate. */
@RunWith(AppTestRunner.class)
public class BalanceActivityTest {

	static Fragment topUp(BalanceActivity activity) {
		// Assumes the top-up page is the first fragment the activity added; any fragment added
		// before it would break every helper built on this.
		return activity.getSupportFragmentManager().getFragments().get(0);
	}

	static String shown(Fragment fragment, int id) {
		// Throws if the view is not yet created or the id is not a TextView, which is why
		// openBalance waits for getView first.
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	static BalanceActivity openBalance(String token) throws Exception {
		signIn(token);
		final BalanceActivity activity = launch(BalanceActivity.class, new Intent());
		// Waiting for non-empty balance text means the server's balance reply has been shown, not
		// only that the layout was inflated.
		waitFor(() -> topUp(activity).getView() != null && !shown(topUp(activity), R.id.topup_tvCurrentBalance).isEmpty());
		return activity;
	}

	static String alertMessage(Fragment host, String tag) {
		Fragment dialog = host.getFragmentManager().findFragmentByTag(tag);
		// Alert fragments carry their text in the "message" argument; null means no dialog with
		// that tag has been added.
		return dialog == null ? null : dialog.getArguments().getString("message");
	}

	@Test
	public void mainMenuOpensPointsDonationsAndSubscriptions() throws Exception {
		signIn("token-rina-1");
		LandingPageActivity main = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_balance);
		assertEquals(BalanceActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_donation);
		assertEquals(DonationBoxAct.class.getName(), nextStarted(main).getComponent().getClassName());
		// Rina has paid a subscription: once her profile is in, the subscription hub knows it
		waitFor(() -> app().getPrefs().getInt("user_id", 0) == 1);
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_subscription);
		Intent hub = nextStarted(main);
		assertEquals(SubscribtionStatus.class.getName(), hub.getComponent().getClassName());
		// The hub learns about a past subscription through the "ever_subscribed" extra, which must
		// be the string "yes".
		assertEquals("yes", hub.getStringExtra("ever_subscribed"));
	}

	@Test
	public void showsTheBalanceInPointsAndTheVouchersOnSale() throws Exception {
		final BalanceActivity activity = openBalance("token-rina-1");
		// The screen shows points in thousands: a server balance of 123000 appears as "123",
		// because integer division drops the remainder.
		assertEquals(String.valueOf(PaymentRoutes.balance(StubServer.shared(), 1) / 1000), shown(topUp(activity), R.id.topup_tvCurrentBalance));
		final GridView grid = (GridView) topUp(activity).getView().findViewById(R.id.topup_gridPoints);
		// The voucher grid fills after its own request, so the count of three is waited for rather
		// than read at once.
		waitFor(() -> grid.getAdapter().getCount() == 3);
	}

	@Test
	public void aVoucherCodeTopsUpOnceAndAnEmptyCodeIsIgnored() throws Exception {
		StubServer s = StubServer.shared();
		// Read before opening, so the later checks work on the difference, whatever earlier tests
		// left on account 4.
		int before = PaymentRoutes.balance(s, 4);
		final BalanceActivity activity = openBalance("token-dewi-4");
		final Fragment topUp = topUp(activity);

		// An empty code must leave the dialog open; it is dismissed by hand so the next enterCode
		// gets a fresh one.
		enterCode(topUp, "");
		DialogFragment dialog = (DialogFragment) topUp.getChildFragmentManager().findFragmentByTag("add-voucher");
		assertTrue("an empty code leaves the dialog open", dialog.getDialog().isShowing());
		dialog.dismiss();

		enterCode(topUp, "ISI-20RB-0002");
		// A valid code adds 20000 on the server, which the screen shows as 20 more points once the
		// reply arrives.
		waitFor(() -> shown(topUp, R.id.topup_tvCurrentBalance).equals(String.valueOf((before + 20000) / 1000)));
		assertEquals(before + 20000, PaymentRoutes.balance(s, 4));
		assertNotNull(alertMessage(topUp, "succeed-dialog"));

		// Using the same code a second time must raise the already-used alert and leave the
		// balance where the first use put it.
		enterCode(topUp, "ISI-20RB-0002");
		waitFor(() -> "This voucher code has already been used".equals(alertMessage(topUp, "alert-dialog")));
		assertEquals(before + 20000, PaymentRoutes.balance(s, 4));
	}

	static void enterCode(Fragment topUp, String code) throws Exception {
		topUp.getView().findViewById(R.id.topup_btnAddVoucher).performClick();
		// The click adds the dialog fragment asynchronously, so its tag is waited for before the
		// dialog is read.
		waitFor(() -> topUp.getChildFragmentManager().findFragmentByTag("add-voucher") != null);
		Dialog dialog = ((DialogFragment) topUp.getChildFragmentManager().findFragmentByTag("add-voucher")).getDialog();
		((EditText) dialog.findViewById(R.id.add_voucher_etNumber)).setText(code);
		dialog.findViewById(R.id.add_voucher_btnConfirm).performClick();
		// Idling the main looper delivers the confirm click's posted work before the caller checks
		// anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The gift: a followed friend picked, a voucher chosen and confirmed, the points move on the server. */
	@Test
	public void giftsNeedMoreThan15000PointsAndMoveThePointsToTheChosenFriend() throws Exception {
		StubServer s = StubServer.shared();
		// The balances of account 1, the sender, and account 3, the receiver, taken before the
		// gift for the 10000 checks at the end.
		int balance = PaymentRoutes.balance(s, 1), friendBalance = PaymentRoutes.balance(s, 3);
		final BalanceActivity rich = openBalance("token-rina-1");
		// The signed-in account's id, 1, is put into the prefs by hand rather than waiting for a
		// profile load.
		app().getPrefs().edit().putInt("user_id", 1).commit();
		// The gift button becomes enabled only after loading, so the click waits for it.
		waitFor(() -> topUp(rich).getView().findViewById(R.id.topup_btnSendGift).isEnabled());
		topUp(rich).getView().findViewById(R.id.topup_btnSendGift).performClick();
		Intent gift = nextStarted(rich);
		assertEquals(SendThingToFriends.class.getName(), gift.getComponent().getClassName());
		assertEquals(SendThingToFriends.modeTransfer, gift.getIntExtra(SendThingToFriends.sendWhatKey, 0));
		assertEquals(balance, gift.getIntExtra(SendThingToFriends.currentPointKey, 0));

		SendThingToFriends send = launch(SendThingToFriends.class, gift);
		ListView people = send.findViewById(R.id.send_thing_to_friends_lvPeople);
		waitFor(() -> people.getAdapter().getCount() > 0);
		// Clicks the add icon on a freshly built view of row 0, which picks the first followed
		// friend.
		people.getAdapter().getView(0, null, people).findViewById(R.id.user_adapter_ivAdd).performClick();
		send.findViewById(R.id.send_thing_to_friends_btnSend).performClick();
		Intent choose = nextStarted(send);
		assertEquals(GiftVoucherActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals(GiftVoucherActivity.MODE_GIFT, choose.getIntExtra(GiftVoucherActivity.EXTRA_MODE, 0));
		assertEquals(balance, choose.getIntExtra(SendThingToFriends.currentPointKey, 0));
		assertEquals("Sari Wulandari", choose.getStringExtra(SendThingToFriends.usernameKey));
		GiftVoucherActivity vouchers = launch(GiftVoucherActivity.class, choose);
		shadowOf((GridView) vouchers.findViewById(R.id.choose_points_gridPoints)).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_send_gift_btnConfirm).performClick();
		// The voucher screen was launched on its own, so its result is handed to the send screen
		// by hand; the send screen must then finish.
		shadowOf(send).receiveResult(choose, shadowOf(vouchers).getResultCode(), shadowOf(vouchers).getResultIntent());
		waitFor(send::isFinishing);
		// Confirming the first voucher moves 10000 points from the sender to the receiver on the
		// server.
		assertEquals(balance - 10000, PaymentRoutes.balance(s, 1));
		assertEquals(friendBalance + 10000, PaymentRoutes.balance(s, 3));

		// The receiver now signs in. The button still enables, but pressing it must show the
		// not-enough-points alert instead of opening the friend picker.
		final BalanceActivity poor = openBalance("token-sari-3");
		waitFor(() -> topUp(poor).getView().findViewById(R.id.topup_btnSendGift).isEnabled());
		topUp(poor).getView().findViewById(R.id.topup_btnSendGift).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("You do not have enough point", alertMessage(topUp(poor), "alert-dialog"));
	}
}
