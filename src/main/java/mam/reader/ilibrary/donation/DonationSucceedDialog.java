/*
 * Shows a dialog with two buttons: one opens the landing page and leaves the dialog up, and the
 * other notifies the host, dismisses the dialog and finishes the host activity.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;

public class DonationSucceedDialog extends DialogFragment implements View.OnClickListener {

	public interface DonationSucceedListener {

		public void onFinished();
	}

	DonationSucceedListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement DonationSucceedListener, or this cast throws
		// ClassCastException.
		listener = (DonationSucceedListener) activity;
	}

	@Override
	public void onClick(View v) {

		// Both buttons route here and are told apart by ID; any view other than the add-more
		// button counts as the finish button.
		if (v.getId() == R.id.donation_succeed_dialog_btnAddMore) {
			
			((AksaramayaApp) getActivity().getApplication()).openLandingPage(getActivity());
		} else {

			listener.onFinished();
			dismiss();
			getActivity().finish();
		}

		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.donation_succeed_dialog, null);

		builder.setView(view);

		MocoButton btnAddMore = (MocoButton) view.findViewById(R.id.donation_succeed_dialog_btnAddMore);

		MocoButton btnNext = (MocoButton) view.findViewById(R.id.donation_succeed_dialog_btnNext);

		btnAddMore.setOnClickListener(this);

		btnNext.setOnClickListener(this);

		return builder.create();
	}
}
