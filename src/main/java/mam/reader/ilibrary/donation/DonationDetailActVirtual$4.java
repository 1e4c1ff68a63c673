package mam.reader.ilibrary.donation;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog it holds; the dialog field must be set before a click.
 */
class DonationDetailActVirtual$4 implements View.OnClickListener {
	Dialog dialog;

	@Override
	public void onClick(View v) {

		dialog.dismiss();
	}
}
