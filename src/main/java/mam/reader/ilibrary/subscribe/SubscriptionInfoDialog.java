/*
 * Builds an AlertDialog around the info_subscribe_dialog layout, whose OK button closes it.
 */
package mam.reader.ilibrary.subscribe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

/**
 * @class SubscriptionInfoDialog
 * @overview
 * 			Dialog untuk info subsription
 *
 */
public class SubscriptionInfoDialog extends DialogFragment{
	
	MocoButton okButton;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.info_subscribe_dialog, null);
		
		okButton = (MocoButton)view.findViewById(R.id.info_subscribe_dialog_btnOk);
		// Calling the DialogFragment's dismiss() closes the dialog and also removes this fragment
		// from its fragment manager.
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// The inflated layout is the dialog's whole content. The builder adds no title or buttons
		// of its own.
		builder.setView(view);
		return builder.create();
	}

}
