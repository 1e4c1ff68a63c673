/*
 * Holds the confirmation step for a credit card donation whose host activity was opened by a
 * payment callback URI. onCreateView inflates the layout and, when the intent data contains the
 * ionpay callback path, takes the order id from referenceNo and the total from amount. onClick
 * hands both to DonationDetailKartuKredit and closes the host activity.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;

public class DonationConfirmationCreditFragment

    extends Fragment
    implements View.OnClickListener
{

    AksaramayaApp app;
    MocoButton confirmButton;

    String orderId;

    int total;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The context must be an Activity whose application is an AksaramayaApp, or these casts
        // throw ClassCastException.
        app = (AksaramayaApp) ((Activity) context).getApplication();
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(getContext(), DonationDetailKartuKredit.class);
        intent.putExtra("Order_ID", orderId);
        intent.putExtra("total", total);
        intent.putExtra("confirm", "confirm");
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.donation_confirmation_credit, null);

        confirmButton = (MocoButton) view.findViewById(R.id.donation_confirmation_credit_btnConfirm);

        confirmButton.setOnClickListener(this);

        // The null check comes first, so getDataString is only called when data is present.
        // Without a matching URI, orderId stays null and total stays 0, and those are the values
        // onClick sends.
        if(getActivity().getIntent().getData() != null && getActivity().getIntent().getDataString().contains("v3/donations/ionpay/callback"))
        {
            Uri uri = getActivity().getIntent().getData();
            String resultCd = uri.getQueryParameter("resultCd");
            String resultMsg = uri.getQueryParameter("resultMsg");
            String tXid = uri.getQueryParameter("tXid");
            String bankVacctNo = uri.getQueryParameter("bankVacctNo");
            String referenceNo = uri.getQueryParameter("referenceNo");
            String transDt = uri.getQueryParameter("transDt");
            String transTm = uri.getQueryParameter("transTm");
            String amount = uri.getQueryParameter("amount");
            String description = uri.getQueryParameter("description");
            String bankName = uri.getQueryParameter("bank_name");
            orderId = referenceNo;
            try
            {
                // A missing or non-numeric amount makes parseInt throw NumberFormatException, so
                // total falls back to 0. For example, amount=150000 gives 150000, while
                // amount=15.5 gives 0.
                total = Integer.parseInt(amount);
            }
            catch (NumberFormatException e)
            {
                total = 0;
            }
            app.logDebug(this, "Order ID : " + referenceNo);

        }

        return view;
    }
}
