/*
 * Asks the user to confirm a loan through a custom dialog with yes and no buttons. The host
 * activity must implement BorrowConfirmListener. A yes tap calls onBorrowConfirmed on it, and
 * either tap dismisses the dialog.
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

@SuppressWarnings("deprecation")
public class ConfirmBorrow extends DialogFragment implements View.OnClickListener {

    public interface BorrowConfirmListener {
        public void onBorrowConfirmed();
    }

    public BorrowConfirmListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface makes this cast throw ClassCastException
        // when the dialog is attached.
        listener = (BorrowConfirmListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Only the yes button notifies the host; no simply closes the dialog.
        if (v.getId() == R.id.confirm_borrow_btnYes)
            listener.onBorrowConfirmed();

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.confirm_borrow, null);

        MocoButton btnNo = (MocoButton) rootView.findViewById(R.id.confirm_borrow_btnNo);
        MocoButton btnYes = (MocoButton) rootView.findViewById(R.id.confirm_borrow_btnYes);

        btnNo.setOnClickListener(this);
        btnYes.setOnClickListener(this);

        builder.setView(rootView);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
