/*
 * Dialog fragment that asks for a voucher code and passes it to the listener given to setListener
 * before the dialog is shown. onCreateDialog inflates the layout into an AlertDialog and wires the
 * confirm button to onClick. onClick reads the text field and acts only when it is non-empty: it
 * calls the listener and dismisses the dialog. An empty field leaves the dialog open with no
 * message.
 */
package mam.reader.ilibrary.balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;

public class AddVoucherDialog extends DialogFragment implements View.OnClickListener {
	AksaramayaApp app;

	EditText codeInput;
	Button confirmButton;

	OnVoucherCodeListener listener;

	public interface OnVoucherCodeListener {
		public void onVoucherCodeEntered(String code);
	}

	public void setListener(OnVoucherCodeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
	}

	@Override
	public void onClick(View view) {
		String code = codeInput.getText().toString();
		if (code.length() > 0) {
			// The listener is called without a null check, so setListener has to run before the
			// user can confirm.
			listener.onVoucherCodeEntered(code);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_voucher, null);
		dialogBuilder.setView(view);

		codeInput = (EditText)view.findViewById(R.id.add_voucher_etNumber);

		confirmButton = (Button)view.findViewById(R.id.add_voucher_btnConfirm);
		confirmButton.setOnClickListener(this);

		return dialogBuilder.create();
	}
}
