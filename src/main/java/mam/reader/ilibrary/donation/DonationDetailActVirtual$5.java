package mam.reader.ilibrary.donation;

import android.app.Dialog;
import android.view.View;

/**
 * Opens the image picker on activity first, then closes the dialog.
 */
class DonationDetailActVirtual$5 implements View.OnClickListener {
	DonationDetailActVirtual activity;

	Dialog dialog;

	@Override
	public void onClick(View v) {

		activity.showImagePicker();

		dialog.dismiss();
	}
}
