/*
 * Shows an alert dialog with a custom layout whose message text comes from the fragment's
 * arguments, and whose close button dismisses it.
 */
package mam.reader.ilibrary.opac;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class OrderCompleteDialog extends DialogFragment {

    /**
     * Holds the same string that onCreateDialog reads as a literal, so a caller can put the
     * message under this key.
     */
    public static String MESSAGE_KEY = "message";
    String messageText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.order_complete, null);
        final MocoTextView message = (MocoTextView) view.findViewById(R.id.order_complete_tvMessage);
        MocoButton closeButton = (MocoButton) view.findViewById(R.id.order_complete_btnClose);

        // getArguments() is dereferenced directly, so setArguments must be called before the
        // dialog is shown; without a "message" entry the layout's own text stays.
        Bundle args = getArguments();
        if (args.containsKey("message")) {
            messageText = args.getString("message");
            message.setText(messageText);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
