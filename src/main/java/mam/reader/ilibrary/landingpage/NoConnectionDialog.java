/*
 * Non-cancellable dialog with Cancel and Try again buttons that forwards the user's choice to the
 * host activity. onAttach casts the host to OnNoConnectionActionListener, so the host must
 * implement it. onClick serves both buttons: it calls the matching listener method and then
 * dismisses.
 */
package mam.reader.ilibrary.landingpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

public class NoConnectionDialog extends DialogFragment implements View.OnClickListener
{
    OnNoConnectionActionListener listener;

    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);

        listener = (OnNoConnectionActionListener) act;
    }

    @Override
    public void onClick(View v)
    {
        // The switch tells the two buttons apart by view id. A click from any other view skips the
        // listener but still reaches dismiss.
        switch (v.getId())
        {
            case R.id.noConnection_dialog_btnCancel:
                listener.onCancelClicked();
                break;
            case R.id.noConnection_dialog_btnTryAgain:
                listener.onTryAgainClicked();
                break;
        }
        dismiss();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.no_connection_dialog, null);
        builder.setView(dialogView);

        MocoButton btnCancel = (MocoButton) dialogView.findViewById(R.id.noConnection_dialog_btnCancel);
        MocoButton btnTryAgain = (MocoButton) dialogView.findViewById(R.id.noConnection_dialog_btnTryAgain);
        btnCancel.setOnClickListener(this);
        btnTryAgain.setOnClickListener(this);

        AlertDialog dialog =  builder.create();
        // setCancelable(false) stops the back key and outside taps from closing the dialog, so it
        // closes only through one of the two buttons.
        setCancelable(false);

        return dialog;
    }

    public interface OnNoConnectionActionListener
    {
        void onCancelClicked();

        void onTryAgainClicked();
    }
}
