/*
 * Confirmation dialog for switching into online mode, with its own layout and button ids.
 * onCreateDialog inflates the layout and routes both buttons to onClick. onAttach stores the host
 * as OnlineModeListener, so the host activity must implement it or the cast throws
 * ClassCastException. Confirming notifies the host, and the dialog closes whichever button was
 * pressed.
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

public class ChangeOnlineModeDialog extends DialogFragment implements
		OnClickListener {

	OnlineModeListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (OnlineModeListener) activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Batal only dismisses. Any other clicked view calls onOnlineModeConfirmed before the dismiss below.
		case R.id.change_online_mode_daring_dialog_btnBatal:
			break;
		default:
			listener.onOnlineModeConfirmed();
			break;
		}
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Builder builder = new Builder(getActivity());
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with no parent, because the AlertDialog builder supplies the window. setView
		// has to run before create so that the built dialog contains these buttons.
		View v = inflater.inflate(R.layout.change_online_mode_dialog, null);
		builder.setView(v);
		
		MocoButton ubahModeDaringBatalButton = (MocoButton) v.findViewById(R.id.change_online_mode_daring_dialog_btnBatal);
		MocoButton ubahModeDaringLanjutButton = (MocoButton) v.findViewById(R.id.change_online_mode_daring_dialog_btnLanjutkan);
		
		ubahModeDaringBatalButton.setOnClickListener(this);
		ubahModeDaringLanjutButton.setOnClickListener(this);
		
		return builder.create();
	}

	public interface OnlineModeListener {
		public void onOnlineModeConfirmed();
	}

}
