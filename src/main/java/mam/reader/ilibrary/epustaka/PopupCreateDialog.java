/*
 * Builds a dialog from the popup_create_epustaka layout. Its one wired control, an OK button,
 * closes the dialog, and nothing is passed back to the host.
 */
package mam.reader.ilibrary.epustaka;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class PopupCreateDialog extends DialogFragment {

	MocoButton okButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstances) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.popup_create_epustaka, null);
		okButton = (MocoButton) v.findViewById(R.id.popup_create_epustaka_btnOk);
		// Closing on this button is the only handler; the builder adds no positive or negative
		// buttons of its own.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		builder.setView(v);
		return builder.create();
	}

}
