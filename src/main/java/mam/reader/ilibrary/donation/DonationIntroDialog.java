package mam.reader.ilibrary.donation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Explains the donation steps before the first donation: the book goes into the donation box for
 * the chosen ePustaka and is paid for from the box.
 */
public class DonationIntroDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Donate a book");
		builder.setMessage("1. Enter the number of copies you want to donate.\n"
				+ "2. Choose the ePustaka that will receive the book.\n"
				+ "3. The book is added to your donation box.\n"
				+ "4. Open the donation box, choose a payment method and pay.");
		builder.setPositiveButton(android.R.string.ok, null);

		return builder.create();
	}
}
