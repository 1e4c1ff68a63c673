/*
 * Shows the virtual-account payment summary for a newly saved subscription, built from the
 * "save_subscription" and "subscription" parcelables in the fragment arguments. onAttach takes the
 * application object, and onCreateView then uses it to load the bank logo, so attach must come
 * before view creation. onCreateView also fills the order id, amount, bank, virtual-account number
 * and three HTML payment tutorials. onClick toggles each tutorial section open or closed. The
 * confirm button starts the automatic confirmation-detail screen with the order id, total, a
 * "confirm" flag and this fragment's source tag, then finishes the host activity.
 */
package mam.reader.ilibrary.subscribe;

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
import mam.reader.ilibrary.donation.UnverifiedDonationFragment;
import mam.reader.ilibrary.model.subscription.SaveSubscription;
import mam.reader.ilibrary.model.subscription.Subscription;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class SubscribtionSummaryAuto extends Fragment implements View.OnClickListener
{
    AksaramayaApp app;
    ImageView bankIcon, expandAtmIcon, expandIBankingIcon, expandMBankingIcon;
    MocoTextView transactionIdText, totalPaymentText, bankNameText, vaNumberText, descriptionText,atmTutorialText,
            ibankingTutorialText, mbankingTutorialText, totalLabelText;
    View atmView, ibankingView, mbankingView;
    MocoButton confirmButton;
    /**
     * Each flag starts false, so the first tap on a section sets it expanded and shows its
     * tutorial.
     */
    boolean atmExpanded, ibankingExpanded, mbankingExpanded;
    Subscription subscription;
    /**
     * This holds the server's reply to the save: the order data used for the id and total, and the
     * payment result used for the bank and tutorial fields.
     */
    SaveSubscription saveSubscription;
    /**
     * The tag is sent under the UnverifiedDonationFragment.loadWhat key so the next screen knows
     * it was opened from this summary.
     */
    public static String summaryType = "summary";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The context is cast to Activity to reach the application, so the fragment must be
        // attached to an activity whose application is AksaramayaApp.
        app = (AksaramayaApp) ((Activity)context).getApplication();
    }

    @Override
    public void onClick(View v)
    {
        if(v == confirmButton)
        {
            // The extras use the keys "subscription_code", "total" and "confirm", and the value
            // "confirm" marks this launch as the confirm path.
            Intent intent = new Intent(getContext(), SubscribtionDetailConfirmationAuto.class);
            intent.putExtra("subscription_code", saveSubscription.getSubscription().getOrderId());
            intent.putExtra("total", saveSubscription.getSubscription().getTotalPayment());
            intent.putExtra("confirm", "confirm");
            intent.putExtra(UnverifiedDonationFragment.loadWhat, summaryType);
            startActivity(intent);
            // The host activity is finished, so pressing back from the confirmation screen does
            // not return to this summary.
            getActivity().finish();
        }

        if(v == atmView)
        {
            // Each tap flips the flag: false to true shows the tutorial with the collapse icon,
            // and a second tap hides it again with the expand icon.
            atmExpanded = !atmExpanded;
            if(atmExpanded)
            {
                expandAtmIcon.setImageResource(R.drawable.collapse);
                atmTutorialText.setVisibility(View.VISIBLE);
            }
            else
            {
                expandAtmIcon.setImageResource(R.drawable.expand);
                atmTutorialText.setVisibility(View.GONE);
            }
        }

        if(v == ibankingView)
        {
            ibankingExpanded = !ibankingExpanded;
            if(ibankingExpanded)
            {
                expandIBankingIcon.setImageResource(R.drawable.collapse);
                ibankingTutorialText.setVisibility(View.VISIBLE);
            }
            else
            {
                expandIBankingIcon.setImageResource(R.drawable.expand);
                ibankingTutorialText.setVisibility(View.GONE);
            }
        }

        if(v == mbankingView)
        {
            mbankingExpanded = !mbankingExpanded;
            if(mbankingExpanded)
            {
                expandMBankingIcon.setImageResource(R.drawable.collapse);
                mbankingTutorialText.setVisibility(View.VISIBLE);
            }
            else
            {
                expandMBankingIcon.setImageResource(R.drawable.expand);
                mbankingTutorialText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with no parent, so the container passed in is not used.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.subscribtion_summary_auto, null);
        // The arguments must hold both parcelables; a missing one is null and fails at its first
        // use below.
        saveSubscription = getArguments().getParcelable("save_subscription");
        subscription = getArguments().getParcelable("subscription");
        transactionIdText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvTransactionId);
        totalPaymentText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvTotalBayar);
        bankNameText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvBankName);
        bankIcon = (ImageView)view.findViewById(R.id.subscribtion_summary_auto_ivBankIcon);
        vaNumberText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvNoVA);
        descriptionText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvDescription);
        atmView = view.findViewById(R.id.subscribtion_summary_auto_vAtm);
        ibankingView = view.findViewById(R.id.subscribtion_summary_auto_vIBanking);
        mbankingView = view.findViewById(R.id.subscribtion_summary_auto_vMBanking);
        expandAtmIcon = (ImageView)view.findViewById(R.id.subscribtion_summary_auto_ivExpandAtm);
        expandIBankingIcon = (ImageView)view.findViewById(R.id.subscribtion_summary_auto_ivExpandIBanking);
        expandMBankingIcon = (ImageView)view.findViewById(R.id.subscribtion_summary_auto_ivExpandMBanking);
        atmTutorialText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvTutorialAtm);
        ibankingTutorialText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvTutorialIBanking);
        mbankingTutorialText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvTutorialMBanking);
        totalLabelText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_auto_tvLabelTotalPembayaran);
        // With a 30-day subscription, the label reads the subscription_fee string, then " 30 ",
        // then the day string.
        totalLabelText.setText(getResources().getString(R.string.subscription_fee)+" "+subscription.getDuration()+" "+getResources().getString(R.string.day));
        atmView.setOnClickListener(this);
        ibankingView.setOnClickListener(this);
        mbankingView.setOnClickListener(this);

        transactionIdText.setText("ID : "+saveSubscription.getSubscription().getOrderId());
        // The payment amount arrives as a string and is parsed as an int before formatting; a
        // value that isn't numeric, or is out of int range, throws NumberFormatException.
        totalPaymentText.setText(CurrencyFormatter.format(Integer.parseInt(saveSubscription.getPaymentResult().getAmount())));
        bankNameText.setText(saveSubscription.getPaymentResult().getBankName());
        app.getImageLoader().displayImage(saveSubscription.getPaymentResult().getLogo(), bankIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
        vaNumberText.setText(saveSubscription.getPaymentResult().getBankVacctNo());
        descriptionText.setText(saveSubscription.getPaymentResult().getDescription());
        // The tutorials are HTML, and Html.fromHtml turns their markup into styled text for the
        // view.
        atmTutorialText.setText(Html.fromHtml(saveSubscription.getPaymentResult().getTutorial().getAtm()));
        ibankingTutorialText.setText(Html.fromHtml(saveSubscription.getPaymentResult().getTutorial().getIbanking()));
        mbankingTutorialText.setText(Html.fromHtml(saveSubscription.getPaymentResult().getTutorial().getMbanking()));
        // The confirm button is bound last; its clicks go to onClick, which reads saveSubscription
        // from the arguments set above.
        confirmButton = (MocoButton)view.findViewById(R.id.subscribtion_summary_auto_btnConfirm);
        confirmButton.setOnClickListener(this);
        return view;
    }
}
