/*
 * Lets the user choose BCA or Mandiri payment. The choice is logged as an event and returned to
 * the caller in the "payment" extra as PAYMENT_BCA (1) or PAYMENT_MANDIRI (2); back returns
 * RESULT_CANCELED with no data.
 */
package mam.reader.ilibrary.balance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;

public class PaymentMethodActivity extends Activity {
	AksaramayaApp app;
	Context context;

	public static int PAYMENT_BCA = 1;
	public static int PAYMENT_MANDIRI = 2;

	public void back(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void bca(View v) {
		app.trackEvent("User", "Pay", "BCA", 0l);

		Intent data = new Intent();
		data.putExtra("payment", PAYMENT_BCA);
		setResult(RESULT_OK, data);
		finish();
	}

	public void mandiri(View v) {
		app.trackEvent("User", "Pay", "Mandiri", 0l);

		Intent data = new Intent();
		data.putExtra("payment", PAYMENT_MANDIRI);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_method);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The view event is logged on every resume, not only on first creation.
		app.onLogEvent("User.PaymentMethod");
	}
}
