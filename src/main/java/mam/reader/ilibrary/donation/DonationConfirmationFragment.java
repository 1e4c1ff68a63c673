/*
 * Shows a bank transfer confirmation for a donation order, using the Donation and
 * DonationBankAccount parcels in the fragment arguments. onCreateView fills the order id, donation
 * cost, reward and total payment, plus the bank's name, branch, account number and logo. The
 * confirm button starts DonationDetailAct with the order's ids and amounts and the account number,
 * then finishes the host activity so back navigation does not return here.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DonationConfirmationFragment

    extends Fragment
    implements View.OnClickListener
{

    AksaramayaApp app;

    Donation donation;
    DonationBankAccount bankAccount;

    MocoTextView orderIdText;
    MocoTextView costText;
    MocoTextView uniqueCodeText;
    MocoTextView totalPayText;

    MocoTextView bankNameText;
    MocoTextView bankBranchText;
    MocoTextView accountNumberText;
    MocoButton confirmButton;
    ImageView bankIcon;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // onAttach runs before onCreateView, so app is set by the time the view code logs and
        // loads the logo.
        app = (AksaramayaApp) ((Activity) context).getApplication();
    }

    @Override
    public void onClick(View view)
    {
        // The identity check ties this handler to the confirm button assigned in onCreateView, so
        // clicks from any other view do nothing.
        if(view == confirmButton)
        {
            app.logDebug(this, "Order ID : " + donation.getOrder().getOrderId());
            app.logDebug(this, "Biaya : " + donation.getOrder().getTotalDonationCost());
            app.logDebug(this, "Reward : " + donation.getOrder().getReward());

            Intent intent = new Intent(getContext(), DonationDetailAct.class);
            intent.putExtra("Order_ID", donation.getOrder().getOrderId());
            intent.putExtra("donation_cost", donation.getOrder().getTotalDonationCost());
            intent.putExtra("reward", donation.getOrder().getReward());
            intent.putExtra("no_rec", bankAccount.getAccountNumber());
            intent.putExtra("total", donation.getOrder().getTotalPayment());
            intent.putExtra("donationId", donation.getOrder().getId());
            // The "confirm" extra carries the literal string "confirm", next to the Order_ID,
            // donation_cost, reward, no_rec, total and donationId extras.
            intent.putExtra("confirm", "confirm");
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The arguments must hold both parcels, under "donation" and "account". The code below
        // dereferences them with no null check.
        donation = (Donation) getArguments().getParcelable("donation");
        bankAccount = (DonationBankAccount) getArguments().getParcelable("account");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.donation_confirmation, null);

        orderIdText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvTransactionId);
        uniqueCodeText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvKodeUnik);
        costText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvBiayaDonasi);
        totalPayText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvTotalBayar);

        bankNameText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvBankName);
        bankBranchText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvBankBranch);
        bankIcon = (ImageView) view.findViewById(R.id.donation_confirmation_ivBankIcon);
        accountNumberText = (MocoTextView) view.findViewById(R.id.donation_confirmation_tvNoRek);

        orderIdText.setText(getResources().getString(R.string.order_id) + " : " + donation.getOrder().getOrderId());
        app.logDebug(this, "Order ID : " + donation.getOrder().getOrderId());

        costText.setText(CurrencyFormatter.format(donation.getOrder().getTotalDonationCost()));
        // The view looked up as the unique code field is given the order's reward value.
        uniqueCodeText.setText(CurrencyFormatter.format(donation.getOrder().getReward()));
        totalPayText.setText(CurrencyFormatter.format(donation.getOrder().getTotalPayment()));
        bankNameText.setText(bankAccount.getBankName());
        bankBranchText.setText(bankAccount.getBankBranch());
        app.logDebug(this, "Branch : " + bankAccount.getBankBranch());
        accountNumberText.setText(bankAccount.getAccountNumber());

        // The bank logo is loaded through the app's image loader, using the cover-type display
        // options and the app's downloader.
        app.getImageLoader().displayImage(bankAccount.getLogo(), bankIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

        confirmButton = (MocoButton) view.findViewById(R.id.donation_confirmation_btnConfirm);
        confirmButton.setOnClickListener(this);

        return view;
    }
}
