/*
 * Shows a dialog whose sign-up button passes the caller's arguments on to SignUpActivity and then
 * closes the dialog. The arguments bundle must carry "email" and "mode". In
 * MODE_FACEBOOK_NEW_ACCOUNT it must also carry "facebookId" and "name", and only that mode
 * forwards them.
 */
package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class HaveNoAccountDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.have_no_account, null);
		MocoButton signUpButton = (MocoButton) view
				.findViewById(R.id.have_no_account_btnSignUp);

		// The email is captured when the dialog is built, but mode and the Facebook values are
		// read from the same arguments only when the button is clicked.
		final String email = getArguments().getString("email");
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SignUpActivity.class);
				int mode = getArguments().getInt("mode");
				intent.putExtra("mode", mode);
				intent.putExtra("email", email);
				if (mode == LoginActivity.MODE_FACEBOOK_NEW_ACCOUNT) {
					intent.putExtra("facebookId",
							getArguments().getString("facebookId"));
					intent.putExtra("name", getArguments().getString("name"));
				}
				startActivity(intent);
				dismiss();
			}
		});

		builder.setView(view);
		return builder.create();
	}

}
