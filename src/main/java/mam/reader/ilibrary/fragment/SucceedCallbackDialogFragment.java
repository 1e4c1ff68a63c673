/*
 * Shows a success dialog whose title and message come from the fragment arguments, and reports a
 * press of its close button to the host activity before dismissing. When the fragment attaches,
 * the host is cast to OnSucceedCloseListener, so any activity that shows this dialog must
 * implement that interface or the attach step throws ClassCastException. The stored listener is
 * then called only from the close button's click handler.
 */
package mam.reader.ilibrary.fragment;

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

public class SucceedCallbackDialogFragment extends DialogFragment
{
    /**
     * These are argument keys read in onCreateDialog. A key that is absent leaves the text that
     * the layout already holds in place.
     */
    public static String ARG_TITLE = "title";
    public static String ARG_MESSAGE = "message";
    OnSucceedCloseListener listener;

    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);

        listener = (OnSucceedCloseListener) act;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.succeed_dialog, null);
        MocoTextView title = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvTitle);
        MocoTextView message = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvMessage);
        MocoButton btnClose = (MocoButton) view.findViewById(R.id.succeed_dialog_btnClose);

        // The listener runs before dismiss, so the host hears of the close while the dialog is
        // still showing.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClicked();
                dismiss();
            }
        });

        Bundle args = getArguments();
        if (args.containsKey(ARG_TITLE)) title.setText(args.getString(ARG_TITLE));
        if (args.containsKey(ARG_MESSAGE)) message.setText(args.getString("message"));

        builder.setView(view);
        dialog = builder.create();

        // A touch outside closes the dialog without calling the listener, because only the button
        // handler calls it.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface OnSucceedCloseListener
    {
        void onCloseClicked();
    }
}
