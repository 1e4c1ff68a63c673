package mam.reader.ilibrary.subscribe;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.donation.UnverifiedDonationFragment;
import mam.reader.ilibrary.model.donation.DonationConfirmation;

/**
 * </p> @class SubscriptionHistory<br/>
 * Activity yang menampilkan daftar riwayat <i>subscription</i>.
 * Ini memanggil fragment {@link UnverifiedDonationFragment}
 * untuk melihat daftar riwayat subscription.
 * 
 *
 */
public class SubscriptionHistory extends FragmentActivity implements UnverifiedDonationFragment.ConfirmationSelectListener {
	
	UnverifiedDonationFragment historyFragment;
	
	/**
	 * key untuk parameter load. untuk menunjukkan
	 * bahwa pada {@link UnverifiedDonationFragment}
	 * <i>fragment</i> untuk melihat riwayat
	 * <i>subscription</i>
	 */
	public static String historyKey = "subscription_history";
	
	/**
	 * Closes the history screen with no result.
	 */
	public void back(View v){
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_history);
		// A new fragment is built and added on every onCreate.
		historyFragment = new UnverifiedDonationFragment();
		Bundle args = new Bundle();
		// The launching intent must have extras. Its "subscription_history" parcelable is passed
		// on unchanged under the same key.
		args.putParcelable("subscription_history", getIntent().getExtras().getParcelable("subscription_history"));
		// historyKey under loadWhat makes the shared fragment show subscription history.
		args.putString(UnverifiedDonationFragment.loadWhat, historyKey);
		historyFragment.setArguments(args);
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		t.replace(R.id.subscription_history_container, historyFragment);
		t.commit();
	}

	// tidak digunakan
	@Override
	public void onConfirmationSelected(DonationConfirmation confirmation) {
	}

}
