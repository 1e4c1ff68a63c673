/*
 * Shows a fixed notice from the password_not_match layout; its try button only closes the dialog,
 * which returns the user to the screen underneath.
 */
package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class PasswordNotMatchDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.password_not_match, null);
		builder.setView(view);
		MocoButton tryButton = (MocoButton) view.findViewById(R.id.password_not_match_btnTry);
		tryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing is the whole action, and nothing is passed back to the caller.
				dismiss();
			}
		});

		return builder.create();
	}

}
