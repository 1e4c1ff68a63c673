package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

/**
 * Shown after a forgot-password request found the account: the reset instructions went to its
 * e-mail. The button only closes the dialog.
 */
public class UsernameFoundDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.username_found, null);
		builder.setView(view);
		MocoButton okButton = (MocoButton) view.findViewById(R.id.username_found_btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return builder.create();
	}

}
