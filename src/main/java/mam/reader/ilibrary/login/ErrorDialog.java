/*
 * Dialog fragment that shows an error message from its arguments in the sign_in_error layout; its
 * Try Again button only dismisses it. The host must implement the empty ErrorDialogListener, since
 * onAttach casts to it.
 */
package mam.reader.ilibrary.login;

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

public class ErrorDialog extends DialogFragment implements View.OnClickListener {

	public interface ErrorDialogListener {
	}

	String message;
	ErrorDialogListener listener;
	/**
	 * Argument key for the message; callers must put the text under it before showing the dialog.
	 */
	public static String ERROR_ARG = "error";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (ErrorDialogListener) activity;
	}

	@Override
	public void onClick(View view) {
		this.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.sign_in_error, null);
		builder.setView(dialogView);

		MocoTextView txtError = (MocoTextView) dialogView
				.findViewById(R.id.sign_in_error_txt);
		// getArguments() returns null when none were set, so showing this dialog without arguments
		// throws here.
		message = getArguments().getString((ERROR_ARG));
		txtError.setText(message);

		MocoButton btnTryAgain = (MocoButton) dialogView.findViewById(R.id.sign_in_error_btnTryAgain);
		btnTryAgain.setOnClickListener(this);
		return builder.create();
	}
}
