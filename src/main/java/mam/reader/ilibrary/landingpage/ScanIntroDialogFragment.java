/*
 * Intro dialog for QR scanning that sets a fixed text and, when its OK button is pressed,
 * dismisses itself and then notifies the host through IntroListener. It extends the framework
 * android.app.DialogFragment rather than the support one. The listener is taken from the context
 * in onAttach, or from getActivity in onCreate if it is still unset, so the host must implement
 * IntroListener.
 */
package mam.reader.ilibrary.landingpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class ScanIntroDialogFragment extends DialogFragment
{
    IntroListener listener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The framework calls onAttach(Context) only on API 23 and later, which is why onCreate
        // repeats the lookup. The null checks keep whichever assignment came first.
        if (listener == null) listener = (IntroListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (listener == null) listener = (IntroListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflate = LayoutInflater.from(getActivity());
        View view = inflate.inflate(R.layout.scanqr_intro, null);
        builder.setView(view);

        MocoTextView text = (MocoTextView) view.findViewById(R.id.scanqr_intro_tvText);
        MocoButton button = (MocoButton) view.findViewById(R.id.scanqr_intro_btnOk);

        // The text is set in code and replaces whatever the layout holds.
        String introText = "Dapatkan informasi lebih banyak mengenai koleksi MDLS yang ada di sekitar kita";
        text.setText(introText);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss runs before the callback, so onIntroConfirmed is called while the dialog
                // is already closing.
                dismiss();
                listener.onIntroConfirmed();
            }
        });

        return builder.create();
    }

    public interface IntroListener
    {
        void onIntroConfirmed();
    }
}
