/*
 * Click listener that dismisses the Dialog stored in its field; that field must be set before any
 * click arrives.
 */
package mam.reader.ilibrary.donation;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {

	Dialog dialog;

	@Override
	public void onClick(View v) {
		dialog.dismiss();		
	}
	
}
