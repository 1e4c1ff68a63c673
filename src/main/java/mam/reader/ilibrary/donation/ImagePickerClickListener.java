/*
 * Click listener that opens the stored DonationDetailAct's image picker, then dismisses the stored
 * dialog; both fields must be set before a click.
 */
package mam.reader.ilibrary.donation;

import android.app.Dialog;
import android.view.View;

class ImagePickerClickListener implements View.OnClickListener {

	Dialog dialog;
	DonationDetailAct detailAct;

	@Override
	public void onClick(View v) {
		detailAct.showImagePicker();
		dialog.dismiss();
	}
	
}
