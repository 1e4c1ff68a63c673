/*
 * Drives the two voucher payment flows and checks with the server that an order stays unpaid until
 * payment is marked. The KlikPay test goes from the top-up grid through PaymentMethodActivity to
 * KlikPayActivity. Because each activity is launched on its own, every result is handed back with
 * receiveResult. The Mandiri test calls the activity's send handler directly, and PaymentRoutes
 * reads and changes order state on the shared server.
 */
package mam.reader.ilibrary.balance;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** Buying a voucher with BCA KlikPay or Mandiri; the order stays unpaid until the gateway reports payment. */
@RunWith(AppTestRunner.class)
public class PaymentTest {

	@Test
	public void klikPayOrderOpensTheGatewayFormAndCreditsOnlyOncePaid() throws Exception {
		StubServer s = StubServer.shared();
		final BalanceActivity balance = BalanceActivityTest.openBalance("token-rina-1");
		final GridView grid = (GridView) BalanceActivityTest.topUp(balance).getView().findViewById(R.id.topup_gridPoints);
		waitFor(() -> grid.getAdapter().getCount() > 1);
		// Picks the second voucher in the grid; its credit of 55000 is checked at the end.
		grid.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult choose = shadowOf(balance).getNextStartedActivityForResult();
		assertEquals(PaymentMethodActivity.class.getName(), choose.intent.getComponent().getClassName());
		// Removes the same start from the plain started-activity queue, so nextStarted below sees
		// only the KlikPay intent.
		shadowOf(balance).getNextStartedActivity();

		PaymentMethodActivity method = launch(PaymentMethodActivity.class, choose.intent);
		// Choosing BCA sets the method screen's result, which is then delivered to the balance
		// screen as the system would.
		method.bca(null);
		shadowOf(balance).receiveResult(choose.intent, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
		Intent klikPay = nextStarted(balance);
		String order = klikPay.getStringExtra("transactionNo");
		// Creating the order does not pay it.
		assertEquals("unpaid", PaymentRoutes.statusOf(s, order));

		KlikPayActivity gateway = launch(KlikPayActivity.class, klikPay);
		WebView web = (WebView) gateway.findViewById(R.id.klikpay_frag_webview);
		assertEquals("file:///android_asset/form_klik_pay.html", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The form is filled only after the page has finished loading, by a javascript: URL whose
		// values include this order number.
		client.onPageFinished(web, "file:///android_asset/form_klik_pay.html");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setValue('IJKT01','" + order + "'"));

		// the gateway sends the browser back to the callback address
		assertTrue(client.shouldOverrideUrlLoading(web, klikPay.getStringExtra("callback")));
		// Catching the callback must start the success action, which resolves back to
		// KlikPayActivity, and close the gateway screen.
		Intent back = shadowOf(gateway).getNextStartedActivity();
		assertEquals(KlikPayActivity.ACTION_KLIKPAY_SUCCEED, back.getAction());
		assertEquals(KlikPayActivity.class.getName(), app().getPackageManager().resolveActivity(back, 0).activityInfo.name);
		assertTrue(gateway.isFinishing());

		int before = PaymentRoutes.balance(s, 1);
		assertEquals("unpaid", PaymentRoutes.statusOf(s, order));
		// Only marking the order paid on the server credits the account, here by 55000.
		assertTrue(PaymentRoutes.markPaid(s, order));
		assertEquals(before + 55000, PaymentRoutes.balance(s, 1));
	}

	@Test
	public void mandiriSendsThePhoneNumberAndShowsTheConfirmation() throws Exception {
		StubServer s = StubServer.shared();
		signIn("token-rina-1");
		Intent intent = new Intent(app(), MandiriPaymentActivity.class).putExtra("type", "Voucher").putExtra("key", 1);
		final MandiriPaymentActivity activity = launch(MandiriPaymentActivity.class, intent);
		// The latest purchase order for account 1 before sending; if this value is unchanged
		// later, no order was made.
		String last = PaymentRoutes.lastOrderId(s, 1, "purchase");

		// an empty number sends nothing
		activity.send(null);
		// Gives any request time to reach the server before checking that none arrived.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(last, PaymentRoutes.lastOrderId(s, 1, "purchase"));

		((EditText) activity.findViewById(R.id.mandiri_payment_etPhoneNumber)).setText("0812 3456 7890");
		activity.send(null);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("succeed-dialog") != null);
		String order = PaymentRoutes.lastOrderId(s, 1, "purchase");
		assertNotEquals(last, order);
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("succeed-dialog");
		assertTrue(dialog.getArguments().getString("message").contains(order));
		assertEquals("unpaid", PaymentRoutes.statusOf(s, order));
	}
}
