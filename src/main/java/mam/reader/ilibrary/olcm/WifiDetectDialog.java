/*
 * Closable message dialog used for the local-server welcome. It fills its title and message from
 * the arguments bundle when those keys are present, and it can also be dismissed by touching
 * outside it. The host activity must implement WifiDetectListener, because onAttach casts it. The
 * close button notifies the host and then dismisses.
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
import mam.reader.ilibrary.view.MocoTextView;

public class WifiDetectDialog extends DialogFragment {

	WifiDetectListener listener;

	public static String titleKey = "title";
	public static String messageKey = "message";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (WifiDetectListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Builder builder = new Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		final View v = inflater.inflate(R.layout.wifi_detect_dialog, null);

		MocoTextView titleText = (MocoTextView) v
				.findViewById(R.id.wifi_detect_tvTitle);
		MocoTextView messageText = (MocoTextView) v
				.findViewById(R.id.wifi_detect_tvMessage);
		MocoButton closeButton = (MocoButton) v
				.findViewById(R.id.wifi_detect_btnClose);

		// getArguments() is used without a null check, so the dialog must be created with
		// setArguments. A key that is absent leaves the layout's own text in place.
		Bundle bundle = getArguments();
		if (bundle.containsKey(titleKey)) {
			titleText.setText(bundle.getString(titleKey));
		}
		if (bundle.containsKey(WifiDetectDialog.messageKey)) {
			messageText.setText(bundle.getString("message"));
		}

		builder.setView(v);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		// Only the close button calls onCloseClicked; an outside touch dismisses the dialog
		// without notifying the host.
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCloseClicked();
				dismiss();
			}
		});
		return dialog;
	}

	public interface WifiDetectListener {
		public void onCloseClicked();
	}
}
