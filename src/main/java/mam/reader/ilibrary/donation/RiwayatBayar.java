/*
 * Shows the donation history by placing an UnverifiedDonationFragment in riwayat_bayar_container,
 * with HISTORY_TAG under the fragment's loadWhat argument key. back closes the screen and has the
 * View-argument form used by layout click handlers.
 */
package mam.reader.ilibrary.donation;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.donation.DonationConfirmation;

public class RiwayatBayar extends FragmentActivity implements UnverifiedDonationFragment.ConfirmationSelectListener {


    public static String HISTORY_TAG = "donation_history";
    UnverifiedDonationFragment historyFragment;
    public void back(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.riwayat_bayar);
        historyFragment = new UnverifiedDonationFragment();
        Bundle b = new Bundle();
        b.putString(UnverifiedDonationFragment.loadWhat, HISTORY_TAG);
        historyFragment.setArguments(b);
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever fragment the container already holds instead of stacking a
        // second one.
        tr.replace(R.id.riwayat_bayar_container, historyFragment);
        tr.commit();
    }

    /**
     * Selections reported by the fragment are ignored on this screen.
     */
    @Override
    public void onConfirmationSelected(DonationConfirmation confirmation) {

    }


}
