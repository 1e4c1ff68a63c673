/*
 * Confirmation dialog for switching into offline mode. It inflates a layout with a cancel and a
 * continue button, and both buttons go to one click handler. The host activity must implement
 * OfflineModeListener, because onAttach casts it and any other host throws ClassCastException.
 * Continue calls onOfflineModeConfirmed on the host, and either button then dismisses the dialog.
 */
package mam.reader.ilibrary.olcm;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class ChangeOfflineModeDialog extends DialogFragment implements
		OnClickListener {

	OfflineModeListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (OfflineModeListener) activity;
	}

	@Override
	public void onClick(View v) {
		// Only the Batal id skips the callback. Any other view wired to this handler, here the
		// Lanjutkan button, counts as confirmation, and dismiss runs after the switch in both
		// cases.
		switch (v.getId()) {
		case R.id.change_offlin_mode_daring_dialog_btnBatal:
			break;
		default:
			listener.onOfflineModeConfirmed();
			break;
		}
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Builder builder = new Builder(getActivity());
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.change_offline_mode_dialog, null);
		builder.setView(v);
		
		MocoButton ubahModeDaringBatalButton = (MocoButton) v.findViewById(R.id.change_offlin_mode_daring_dialog_btnBatal);
		MocoButton ubahModeDaringLanjutButton = (MocoButton) v.findViewById(R.id.change_offlin_mode_daring_dialog_btnLanjutkan);
		
		ubahModeDaringBatalButton.setOnClickListener(this);
		ubahModeDaringLanjutButton.setOnClickListener(this);
		
		return builder.create();
	}

	public interface OfflineModeListener {
		public void onOfflineModeConfirmed();
	}
}
