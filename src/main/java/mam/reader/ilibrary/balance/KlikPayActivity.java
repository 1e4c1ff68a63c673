/*
 * Hosts KlikPayFragment full-screen, passing it the launching intent's extras as arguments, and
 * finishes with RESULT_OK when an intent with ACTION_KLIKPAY_SUCCEED arrives through onNewIntent.
 */
package mam.reader.ilibrary.balance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import mam.reader.ilibrary.app.AksaramayaApp;

public class KlikPayActivity extends FragmentActivity {
	AksaramayaApp app;
	Context context;
	public static String ACTION_KLIKPAY_SUCCEED = "mam.moco.reader.klikpay_succeed";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		context = this;
		super.onCreate(savedInstanceState);

		KlikPayFragment klikFragment = new KlikPayFragment();
		klikFragment.setArguments(getIntent().getExtras());

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the earlier one, so none is stacked twice.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content,
					klikFragment).commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getAction().equals(ACTION_KLIKPAY_SUCCEED)) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
