/*
 * Shows a confirmation dialog after a creation succeeds. Its OK button notifies the host activity,
 * marks the host's result as OK, closes the dialog and opens SearchBookActivity.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.donation.SearchBookActivity;
import mam.reader.ilibrary.view.MocoButton;

public class SucceedCreateDialog extends DialogFragment implements View.OnClickListener {

	CreateSucceedListener listener;
	MocoButton okButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement CreateSucceedListener; any other host fails here with a
		// ClassCastException when the dialog is attached.
		listener = (CreateSucceedListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstances) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.succeed_create_dialog, null);
		okButton = (MocoButton) v.findViewById(R.id.succeed_create_dialog_btnOk);
		okButton.setOnClickListener(this);
		builder.setView(v);
		return builder.create();
	}

	public interface CreateSucceedListener {
		public void onSucceedConfirmed();
	}

	@Override
	public void onClick(View v) {
		// The listener is told first, and the host's result is set before the dialog closes and
		// the book search starts.
		listener.onSucceedConfirmed();
		getActivity().setResult(Activity.RESULT_OK);
		dismiss();
		Intent intent = new Intent(getActivity(), SearchBookActivity.class);
		startActivity(intent);
	}

}
