/*
 * Dialog that collects an email for password recovery and hands it to the host through
 * ForgotPasswordDialogListener. Both the confirm button and the Enter key require non-empty text,
 * call onEmailConfirmed, then dismiss. onAttach casts the host to the listener, so hosts must
 * implement it.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class ForgotPasswordDialog extends DialogFragment implements View.OnClickListener, View.OnKeyListener{

	public interface ForgotPasswordDialogListener {
		/**
		 * Receives the text exactly as typed, without trimming or format checks.
		 */
		public void onEmailConfirmed(String email);
	}
	
	BootstrapEditText emailEditText;
	
	MocoButton confirmButton;
	
	ForgotPasswordDialogListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (ForgotPasswordDialogListener) activity;
	}
	
	@Override
	public void onClick(View v) {
		// Empty text does nothing and the dialog stays open.
		if(emailEditText.getText().length() > 0) {
			listener.onEmailConfirmed(emailEditText.getText().toString());
			dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.forgot_password_dialog, null);
		
		emailEditText = (BootstrapEditText) dialogView.findViewById(R.id.forgot_password_dialog_etEmail);
		emailEditText.setOnKeyListener(this);
		confirmButton = (MocoButton) dialogView.findViewById(R.id.forgot_password_dialog_btnonfirm);
		confirmButton.setOnClickListener(this);
		builder.setView(dialogView);
		return builder.create();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if(v.getId() == R.id.forgot_password_dialog_etEmail) {
			// Only the key-down of Enter counts, so one press confirms once rather than again on
			// key-up.
			if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				if(emailEditText.getText().length() > 0) {
					listener.onEmailConfirmed(emailEditText.getText().toString());
					dismiss();
					// Returning true consumes Enter; every other key returns false so typing
					// proceeds normally.
					return true;
				}
			}
		}
		
		return false;
	}

}
