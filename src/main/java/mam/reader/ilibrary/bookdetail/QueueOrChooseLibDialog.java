/*
 * Offers two choices, joining a queue or choosing a library, and reports the choice to the hosting
 * activity through QueueOrChooseListener. onAttach casts the activity to that interface, so the
 * host must implement it. onCreateDialog inflates the layout and routes both buttons to onClick,
 * which calls the matching callback and then dismisses the dialog.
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

public class QueueOrChooseLibDialog extends DialogFragment implements View.OnClickListener {

	QueueOrChooseListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement QueueOrChooseListener fails here with a
		// ClassCastException.
		listener = (QueueOrChooseListener) activity;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.queue_or_chooseLib_btnQueue:
			listener.onQueueSelected();
			break;
		case R.id.queue_or_chooseLib_btnEpustaka:
			listener.onChooseLibSelected();
			break;

		default:
			break;
		}
		// The dialog is dismissed after the callback returns, and also for a view id that matches
		// neither button.
		this.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = null;
		view = inflater.inflate(R.layout.queue_or_chooselib, null);

		MocoButton queue = (MocoButton) view.findViewById(R.id.queue_or_chooseLib_btnQueue);
		MocoButton chooseLib = (MocoButton) view.findViewById(R.id.queue_or_chooseLib_btnEpustaka);

		queue.setOnClickListener(this);
		chooseLib.setOnClickListener(this);

		dialog.setView(view);
		return dialog.create();
	}

	public static interface QueueOrChooseListener {
		public void onQueueSelected();

		public void onChooseLibSelected();
	}

}
