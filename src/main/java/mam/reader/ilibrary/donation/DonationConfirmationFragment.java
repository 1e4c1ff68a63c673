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
        app = (AksaramayaApp) ((Activity) context).getApplication();
    }

    @Override
    public void onClick(View view)
    {
        if(view == confirmButton)
        {
            app.logDebug(this, "Order ID : " + donation.getTransaction().getOrderId());
            app.logDebug(this, "Biaya : " + donation.getTransaction().getDonationCost());
            app.logDebug(this, "Reward : " + donation.getTransaction().getReward());

            Intent intent = new Intent(getContext(), DonationDetailAct.class);
            intent.putExtra("Order_ID", donation.getTransaction().getOrderId());
            intent.putExtra("donation_cost", donation.getTransaction().getDonationCost());
            intent.putExtra("reward", donation.getTransaction().getReward());
            intent.putExtra("no_rec", bankAccount.getAccountNumber());
            intent.putExtra("total", donation.getTransaction().getTotal());
            intent.putExtra("confirm", "confirm");
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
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

        orderIdText.setText(getResources().getString(R.string.order_id) + " : " + donation.getTransaction().getOrderId());
        app.logDebug(this, "Order ID : " + donation.getTransaction().getOrderId());

        costText.setText(CurrencyFormatter.format(donation.getTransaction().getDonationCost()));
        uniqueCodeText.setText(CurrencyFormatter.format(donation.getTransaction().getReward()));
        totalPayText.setText(CurrencyFormatter.format(donation.getTransaction().getTotal()));
        bankNameText.setText(bankAccount.getBankName());
        bankBranchText.setText(bankAccount.getBranch());
        app.logDebug(this, "Branch : " + bankAccount.getBranch());
        accountNumberText.setText(bankAccount.getAccountNumber());

        app.getImageLoader().displayImage(bankAccount.getIconUrl(), bankIcon, app.getImageOptions(AksaramayaApp.coverType), app.getImageLoadingListener());

        confirmButton = (MocoButton) view.findViewById(R.id.donation_confirmation_btnConfirm);
        confirmButton.setOnClickListener(this);

        return view;
    }
}
