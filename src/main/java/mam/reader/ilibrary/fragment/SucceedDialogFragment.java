/*
 * Shows the same success layout as the callback variant, but its close button only dismisses the
 * dialog and reports nothing to the host. The title and message come from the arguments under
 * ARG_TITLE and ARG_MESSAGE, and each one is applied only when its key is present.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class SucceedDialogFragment extends DialogFragment{
    public static String ARG_TITLE      = "title";
    public static String ARG_MESSAGE    = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = null;
        // The view is built only while the fragment is added to an activity, because getActivity
        // supplies both the builder and the inflater. Otherwise the method returns null.
        if (isAdded())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.succeed_dialog, null);
            MocoTextView title = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvTitle);
            MocoTextView message = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvMessage);
            MocoButton btnClose = (MocoButton) view.findViewById(R.id.succeed_dialog_btnClose);
            Bundle args = getArguments();
            if (args.containsKey(ARG_TITLE)) title.setText(args.getString(ARG_TITLE));
            if (args.containsKey(ARG_MESSAGE)) message.setText(args.getString("message"));

            builder.setView(view);
            dialog = builder.create();

            // Both an outside touch and the close button end in a plain dismiss, with no callback
            // to anyone.
            dialog.setCanceledOnTouchOutside(true);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }


        return dialog;
    }
}
