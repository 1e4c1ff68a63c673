/*
 * Asks for a password in a dialog and hands it back to a listener set through setListener,
 * together with an integer action code. The caller puts the action, and optionally a title, in the
 * fragment arguments. onCreateDialog reads them and wires the confirm button to onClick. onClick
 * forwards non-empty input with that action and then closes the dialog. setListener has to be
 * called before the user confirms, because onClick calls the listener directly.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class PasswordDialog extends DialogFragment implements View.OnClickListener {

	public static String actionKey = "action";
	public static String titleKey = "title";
	PasswordListener listener;

	/**
	 * The action is passed back unchanged, so the caller can tell which operation the password was
	 * requested for.
	 */
	int action;
	String title;

	BootstrapEditText passwordInput;

	public void setListener(PasswordListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		String pass = passwordInput.getText().toString();
		// Empty input leaves the dialog open and does not call the listener.
		if (pass.length() > 0) {
			listener.onPasswordEntered(action, pass);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// When the fragment is not attached to an activity, no dialog is built and null is
		// returned.
		if (isAdded()) {

			// getInt yields 0 when the arguments have no action entry.
			action = getArguments().getInt(actionKey);

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = null;
			view = inflater.inflate(R.layout.password_confirmation, null);

			if (getArguments().containsKey("title")) {
				title = getArguments().getString("title");
				((MocoTextView) view.findViewById(R.id.password_confirmation_tvTitle)).setText(title);
			}
			passwordInput = (BootstrapEditText) view.findViewById(R.id.password_confirmation_etPassword);
			((MocoButton) view.findViewById(R.id.password_confirmation_btnConfirm)).setOnClickListener(this);

			dialog.setView(view);
			return dialog.create();
		}
		return null;
	}

	public static interface PasswordListener {
		public void onPasswordEntered(int action, String password);
	}

}
