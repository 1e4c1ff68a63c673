/*
 * Shows a two-button confirmation dialog built from a custom layout and reports the user's choice
 * to the host activity. onCreateDialog wires both buttons to this fragment and reads an optional
 * book id from the arguments. onClick then calls onCancel with that id for the cancel button, or
 * onContinue for any other view, and dismisses the dialog in both cases.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class SubscribeDialog extends DialogFragment implements View.OnClickListener {

    public static String BOOK_ID = "book_id";

    SubscribeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement SubscribeDialogListener, or this cast throws
        // ClassCastException.
        listener = (SubscribeDialogListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Any click that does not come from the cancel button counts as continue.
        if( view.getId() == R.id.subscribe_dialog_btnBatal )
            listener.onCancel(bookId);
        else listener.onContinue();
        dismiss();
    }

    long bookId;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from( getActivity() );

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.subscribe_dialog, null);
        builder.setView(v);

        // Add action buttons
        MocoButton cancelButton = (MocoButton) v.findViewById(R.id.subscribe_dialog_btnBatal);
        MocoButton continueButton = (MocoButton) v.findViewById(R.id.subscribe_dialog_btnLanjutkan);
        cancelButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        Bundle arg = getArguments();
        // Arguments must be set before the dialog is shown, because a null bundle fails here.
        // Without the BOOK_ID key, bookId keeps its default of 0 and onCancel receives 0.
        if( arg.containsKey(BOOK_ID) ) bookId = arg.getLong(BOOK_ID);

        return builder.create();
    }

    public interface SubscribeDialogListener {
        void onContinue();
        void onCancel(long bookId);
    }
}
