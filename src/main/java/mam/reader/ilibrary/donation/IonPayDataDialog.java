/*
 * Shows the fields of a payment result held in the fragment's arguments as read-only text inside
 * an AlertDialog, passing the amount through CurrencyFormatter. Every text key falls back to an
 * empty string when it is absent.
 */
package mam.reader.ilibrary.donation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

public class IonPayDataDialog extends DialogFragment
{

    MocoTextView resultCode;
    MocoTextView message;
    MocoTextView transId;
    MocoTextView virtualAccount;
    MocoTextView reference;
    MocoTextView amount;
    MocoTextView dateTime;
    MocoTextView description;

    /**
     * The arguments must be set before showing, and every key is read as a string, including the
     * amount, which is parsed below.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.ion_pay_data, null);

        resultCode = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvResultCode);
        message = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvMessage);
        transId = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvTransId);
        virtualAccount = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvVirtualAccount);
        reference = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvRef);
        amount = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvAmount);
        dateTime = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvDateTime);
        description = (MocoTextView) rootView.findViewById(R.id.ion_pay_data_tvDescription);

        Bundle bundle = getArguments();
        resultCode.setText(bundle.getString("resultCd", ""));
        message.setText(bundle.getString("resultMsg", ""));
        transId.setText(bundle.getString("tXid", ""));
        virtualAccount.setText(bundle.getString("bankVacctNo", ""));
        reference.setText(bundle.getString("referenceNo", ""));
        // Date and time are joined with " / ", so with both keys missing the field shows only " /
        // ".
        dateTime.setText(bundle.getString("transDt", "") + " / " + bundle.getString("transTm", ""));
        // A missing amount defaults to "0" and shows as zero, and so does a non-numeric value or
        // one outside the int range.
        int total;
        try
        {
            total = Integer.parseInt(bundle.getString("amount", "0"));
        }
        catch (NumberFormatException e)
        {
            total = 0;
        }
        // The parsed int is what gets formatted, e.g. the string "25000" becomes 25000 first.
        amount.setText(CurrencyFormatter.format(total));
        description.setText(bundle.getString("description", ""));

        // The dialog has no buttons; its content is only the inflated view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        return builder.create();
    }


}
