/*
 * Shows a dialog with a cancel button and a resend-email button, using the address passed as the
 * "email" argument. onAttach casts the host activity to UnverificationListener; cancel reports
 * cancellation, the other button asks for a resend to the stored address, and both then dismiss.
 */
package mam.reader.ilibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class UnverificationDialogFragment extends DialogFragment implements OnClickListener{

	UnverificationListener listener;
	/**
	 * Read from the arguments in onCreateDialog and passed unchanged to onResend; null when the
	 * argument is absent.
	 */
	String email;

    public interface UnverificationListener {
		public void onUnverificationCancelled();
		public void onResend(String email);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        listener = (UnverificationListener) activity;
	}
	
	/**
	 * Any clicked view other than the cancel button is treated as a resend request.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.unverification_dialog_btnCancel){
            listener.onUnverificationCancelled();
		}else{
            listener.onResend(email);
		}
		dismiss();		
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created, because getString is called on them
        // directly.
        Bundle args = getArguments();
        email = args.getString("email");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.unverification_dialog, null);	        
        builder.setView(v);
        
        MocoButton cancel = ((MocoButton)v.findViewById(R.id.unverification_dialog_btnCancel));
        MocoButton resend = ((MocoButton)v.findViewById(R.id.unverification_dialog_btnResentEmail));
	        
	    cancel.setOnClickListener(this);
	    resend.setOnClickListener(this);
	        
        return builder.create();
    }

}
