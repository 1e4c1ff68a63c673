/*
 * Shows the virtual account payment step of a donation from three argument parcels: the Donation,
 * the chosen DonationBankAccount and the DonationCallbackVirtual returned for that payment.
 * onCreateView fills the order id, the amount from the callback, the bank name and logo, the
 * virtual account number and the description. It also renders the ATM, internet banking and mobile
 * banking instructions from HTML. Tapping an instruction section toggles its text through a
 * per-section flag, and the confirm button starts DonationDetailActVirtual with the order's ids
 * and total before finishing the host activity.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.model.donation.DonationCallbackVirtual;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DonationConfirmationVirtualFragment

    extends Fragment
    implements View.OnClickListener
{

    AksaramayaApp app;

    Donation donation;
    DonationBankAccount bankAccount;
    DonationCallbackVirtual callback;

    MocoTextView transactionIdText;
    MocoTextView totalPayText;

    MocoTextView bankNameText;
    ImageView bankIcon;
    MocoTextView vaNumberText;
    MocoTextView descriptionText;

    /**
     * The expansion flags start false, and each one records whether its tutorial text is shown
     * after the taps so far.
     */
    boolean atmExpanded;
    boolean ibankingExpanded;
    boolean mbankingExpanded;

    MocoTextView atmTutorialText;
    MocoTextView ibankingTutorialText;
    MocoTextView mbankingTutorialText;

    ImageView atmExpandIcon;
    ImageView ibankingExpandIcon;
    ImageView mbankingExpandIcon;

    View atmSection;
    View ibankingSection;
    View mbankingSection;

    MocoButton confirmButton;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // app must be set here, because onCreateView logs through it right after inflation.
        app = (AksaramayaApp) ((Activity) context).getApplication();
    }

    @Override
    public void onClick(View view)
    {
        // The checks below are separate ifs, each matching one of the four views that use this
        // fragment as their click listener.
        if(view == confirmButton)
        {
            Intent intent = new Intent(getContext(), DonationDetailActVirtual.class);
            intent.putExtra("Order_ID", donation.getOrder().getOrderId());
            // The total sent onward is the order's total payment, while the screen shows the
            // callback's amount.
            intent.putExtra("total", donation.getOrder().getTotalPayment());
            intent.putExtra("donationId", donation.getOrder().getId());
            intent.putExtra("confirm", "confirm");
            startActivity(intent);
            getActivity().finish();
        }

        if(view == atmSection)
        {
            // The first tap flips false to true: the icon switches to the collapse drawable and
            // the text becomes VISIBLE. A second tap sets the expand drawable and GONE, which also
            // removes the text's space from the layout.
            atmExpanded = !atmExpanded;
            if(atmExpanded)
            {
                atmExpandIcon.setImageResource(R.drawable.collapse);
                atmTutorialText.setVisibility(View.VISIBLE);
            }
            else
            {
                atmExpandIcon.setImageResource(R.drawable.expand);
                atmTutorialText.setVisibility(View.GONE);
            }
        }

        if(view == ibankingSection)
        {
            // Same toggle as the ATM section, applied to the internet banking views.
            ibankingExpanded = !ibankingExpanded;
            if(ibankingExpanded)
            {
                ibankingExpandIcon.setImageResource(R.drawable.collapse);
                ibankingTutorialText.setVisibility(View.VISIBLE);
            }
            else
            {
                ibankingExpandIcon.setImageResource(R.drawable.expand);
                ibankingTutorialText.setVisibility(View.GONE);
            }
        }

        if(view == mbankingSection)
        {
            // Same toggle again, applied to the mobile banking views.
            mbankingExpanded = !mbankingExpanded;
            if(mbankingExpanded)
            {
                mbankingExpandIcon.setImageResource(R.drawable.collapse);
                mbankingTutorialText.setVisibility(View.VISIBLE);
            }
            else
            {
                mbankingExpandIcon.setImageResource(R.drawable.expand);
                mbankingTutorialText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        donation = (Donation) getArguments().getParcelable("donation");
        bankAccount = (DonationBankAccount) getArguments().getParcelable("account");
        // All three parcels must be present, because callback and bankAccount are dereferenced in
        // the log lines right after inflation, before any view lookup.
        callback = (DonationCallbackVirtual) getArguments().getParcelable("callback");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.donation_confirmation_virtual, null);

        app.logDebug(this, "Donation : " + callback.getAmount());
        app.logDebug(this, "Account : " + bankAccount.getBankName());
        app.logDebug(this, "CAllBack : " + callback.getResultMessage());

        transactionIdText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvTransactionId);
        totalPayText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvTotalBayar);

        bankNameText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvBankName);
        bankIcon = (ImageView) view.findViewById(R.id.donation_confirmation_virtual_ivBankIcon);
        vaNumberText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvNoVA);
        descriptionText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvDescription);

        atmSection = view.findViewById(R.id.donation_confirmation_virtual_vAtm);
        ibankingSection = view.findViewById(R.id.donation_confirmation_virtual_vIBanking);
        mbankingSection = view.findViewById(R.id.donation_confirmation_virtual_vMBanking);

        atmExpandIcon = (ImageView) view.findViewById(R.id.donation_confirmation_virtual_ivExpandAtm);
        ibankingExpandIcon = (ImageView) view.findViewById(R.id.donation_confirmation_virtual_ivExpandIBanking);
        mbankingExpandIcon = (ImageView) view.findViewById(R.id.donation_confirmation_virtual_ivExpandMBanking);

        atmTutorialText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvTutorialAtm);
        ibankingTutorialText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvTutorialIBanking);
        mbankingTutorialText = (MocoTextView) view.findViewById(R.id.donation_confirmation_virtual_tvTutorialMBanking);

        // The three sections and the confirm button share this fragment as their listener, and
        // onClick tells them apart by identity.
        atmSection.setOnClickListener(this);
        ibankingSection.setOnClickListener(this);
        mbankingSection.setOnClickListener(this);

        transactionIdText.setText("ID : " + donation.getOrder().getOrderId());
        // The callback amount must be a decimal integer string. "150000" parses to 150000 and is
        // formatted as currency, while an empty or decimal value throws NumberFormatException and
        // no view is returned.
        totalPayText.setText(CurrencyFormatter.format(Integer.parseInt(callback.getAmount())));
        bankNameText.setText(bankAccount.getBankName());
        app.getImageLoader().displayImage(bankAccount.getLogo(), bankIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
        vaNumberText.setText(callback.getBankVirtualAccountNumber());
        descriptionText.setText(bankAccount.getDescriptions());

        // Each tutorial arrives as HTML in the callback and is converted to styled text, so it is
        // not shown as raw markup.
        atmTutorialText.setText(Html.fromHtml(callback.getTutorial().getAtm()));
        ibankingTutorialText.setText(Html.fromHtml(callback.getTutorial().getIbanking()));
        mbankingTutorialText.setText(Html.fromHtml(callback.getTutorial().getMbanking()));

        confirmButton = (MocoButton) view.findViewById(R.id.donation_confirmation_virtual_btnConfirm);
        confirmButton.setOnClickListener(this);

        return view;
    }
}
