/*
 * Shows a failure dialog with a fixed title, an optional message taken from the fragment arguments
 * and a single close button. onCreateDialog inflates the alert layout, fills its title, message
 * and button views, and registers the fragment itself as the button's listener. Any click that
 * reaches onClick dismisses the dialog.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DialogWarning extends DialogFragment implements View.OnClickListener {

	/**
	 * Callers can put the message under this key. onCreateDialog reads the literal "message",
	 * which holds the same value.
	 */
	public static String messageKey = "message";
	String message;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alert_dialog_btnAction) {
			this.dismiss();
		}
		this.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = null;
		view = inflater.inflate(R.layout.alert_dialog, null);

		dialog.setView(view);

		MocoButton ok = (MocoButton) view.findViewById(R.id.alert_dialog_btnAction);
		MocoTextView mesTextView = (MocoTextView) view.findViewById(R.id.alert_dialog_tvMessage);
		MocoTextView titleTextView = (MocoTextView) view.findViewById(R.id.alert_dialog_tvMainTitle);
		// The arguments are read without a null check, so the fragment must be given an arguments
		// bundle before it is shown.
		Bundle b = getArguments();

		// The message view is filled only when the key is present. Otherwise it keeps the text
		// from the layout.
		if (b.containsKey("message")) {
			message = b.getString("message");
			mesTextView.setText(message);
		}

		titleTextView.setText("Gagal");
		ok.setText("Tutup");
		ok.setOnClickListener(this);

		return dialog.create();
	}

}
