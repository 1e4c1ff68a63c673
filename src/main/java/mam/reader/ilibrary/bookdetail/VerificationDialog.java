/*
 * Dialog that shows a message from its arguments with Cancel and Resend buttons. Either button
 * reports to the host activity through VerificationDialogListener, which the activity must
 * implement, and then closes the dialog.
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

public class VerificationDialog extends DialogFragment implements View.OnClickListener{

    public interface VerificationDialogListener {
        public void onResend();
        public void onVerificationCancelled();
    }

    VerificationDialogListener listener;
    /**
     * Public key for the message argument; onCreateDialog reads the same "message" string as a
     * literal.
     */
    public static String MESSAGE_KEY = "message";
    String message;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (VerificationDialogListener)activity;
    }
    @Override
    public void onClick(View v) {
        // Any clicked view dismisses the dialog; only the two known buttons also notify the
        // listener.
        switch (v.getId()){
            case R.id.verification_dialog_btnCancel:
                listener.onVerificationCancelled();
                break;
            case R.id.verification_dialog_btnResend:
                listener.onResend();
                break;
        }
        dismiss();;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.verification_dialog, null);
        builder.setView(view);
        MocoButton btnCancel = (MocoButton) view.findViewById(R.id.verification_dialog_btnCancel);
        MocoButton btnResend = (MocoButton)view.findViewById(R.id.verification_dialog_btnResend);
        MocoTextView tvMessage = (MocoTextView)view.findViewById(R.id.verification_dialog_textView);

        // Arguments must be set before the dialog is shown, or getArguments() returns null here.
        message = getArguments().getString("message");
        tvMessage.setText(message);
        btnCancel.setOnClickListener(this);
        btnResend.setOnClickListener(this);

        return builder.create();
    }
}
