/*
 * Shows the payment summary for a subscription paid by manual bank transfer and, on confirm, opens
 * the transfer confirmation screen. onAttach keeps the application. onCreateView reads the
 * "save_subscription" and "subscription" parcelables from the arguments, fills the order, cost,
 * unique-code, total and bank views, and loads the bank logo. onClick sends the same order values,
 * tagged with summaryType, to SubscribtionDetailConfirmationManual and then finishes the host
 * activity. Only the first entry of getAccounts() is read, so that list must hold at least one
 * account.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * @class	SubscribtionSummaryManual
 * @overview
 * 			Menampilkan summary pembayaran subscription dengan metode transfer manual
 *
 */
public class SubscribtionSummaryManual extends Fragment implements OnClickListener{
	
	MocoTextView transactionIdText,
				uniqueCodeText,
				donationCostText,
				totalPaymentText,
				bankNameText,
				bankBranchText,
				accountNumberText;
	
	ImageView bankIcon;
	
	MocoTextView totalLabelText;
	MocoButton confirmButton;
	
	SaveSubscription saveSubscription;
	Subscription subscription;
	AksaramayaApp app;
	
	/**
	 * Summary dengan parameter "summary"
	 */
	public static String summaryType = "summary";
			
	@Override
	public void onAttach(Context ctx){
		super.onAttach(ctx);
		// The context is cast to Activity to reach the application. The fragment must therefore be
		// attached to an Activity whose application is an AksaramayaApp.
		app = (AksaramayaApp)((Activity)ctx).getApplication();
	}
	
	@Override
	public void onClick(View v) {
		// Only the confirm button is handled, matched by identity against the field set in
		// onCreateView.
		if(v == confirmButton){
			Intent transferIntent = new Intent(getContext(), mam.reader.ilibrary.subscribe.SubscribtionDetailConfirmationManual.class);
			// Extras untuk intent yang akan diteruskan ke SubscribtionDetailConfirmationManual
			transferIntent.putExtra("subscription_code", saveSubscription.getSubscription().getOrderId());
			transferIntent.putExtra("donation_cost", saveSubscription.getSubscription().getTotalSubscriptionCost());
			transferIntent.putExtra("reward", saveSubscription.getSubscription().getReward());
			transferIntent.putExtra("no_rec", saveSubscription.getAccounts().get(0).getAccountNumber());
			transferIntent.putExtra("total", saveSubscription.getSubscription().getTotalPayment());
			transferIntent.putExtra("confirm", "confirm");
			transferIntent.putExtra(UnverifiedDonationFragment.loadWhat, summaryType);
			startActivity(transferIntent);
			// Finishing the host after starting the next activity removes the summary from the
			// back stack. Pressing Back on the confirmation screen therefore does not return here.
			getActivity().finish();
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.subscribtion_summary_manual, null);
		
		// getArguments() must be non-null and hold both parcelables, or the setText calls below
		// throw NullPointerException.
		saveSubscription = getArguments().getParcelable("save_subscription");
		subscription = getArguments().getParcelable("subscription");
		
		transactionIdText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvTransactionId);
		uniqueCodeText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvKodeUnik);
		donationCostText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvBiayaDonasi);
		totalPaymentText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvTotalBayar);
		bankNameText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvBankName);
		bankBranchText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvBankBranch);
		bankIcon = (ImageView)view.findViewById(R.id.subscribtion_summary_manual_ivBankIcon);
		accountNumberText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvNoRek);
		totalLabelText = (MocoTextView)view.findViewById(R.id.subscribtion_summary_manual_tvLabelTotalPembayaran);

		// The label joins the fee text, the plan duration and the day word. For example, a
		// duration of 30 gives "<fee> 30 <day>".
		totalLabelText.setText(getResources().getString(R.string.subscription_fee) + " " +subscription.getDuration()+" "+getResources().getString(R.string.day));
        transactionIdText.setText(getResources().getString(R.string.order_id)+" : "+saveSubscription.getSubscription().getOrderId());
		app.logDebug(this, "Order ID : "+saveSubscription.getSubscription().getOrderId());
		donationCostText.setText(CurrencyFormatter.format((saveSubscription.getSubscription().getTotalSubscriptionCost())));
		// The unique-code view shows the reward value formatted as currency. The same value is
		// sent as the "reward" extra on confirm.
		uniqueCodeText.setText(CurrencyFormatter.format((saveSubscription.getSubscription().getReward())));
		totalPaymentText.setText(CurrencyFormatter.format((saveSubscription.getSubscription().getTotalPayment())));
		bankNameText.setText(saveSubscription.getAccounts().get(0).getBankName());
		bankBranchText.setText(saveSubscription.getAccounts().get(0).getBankBranch());
		app.logDebug(this, "Branch : "+saveSubscription.getAccounts().get(0).getBankBranch());
		accountNumberText.setText(saveSubscription.getAccounts().get(0).getAccountNumber());

		// The first account's logo is loaded into bankIcon through the app's image loader, using
		// the cover-type display options and the app's downloader.
		app.getImageLoader().displayImage(saveSubscription.getAccounts().get(0).getLogo(), bankIcon, app.getPlainOptions(AksaramayaApp.coverType), 
				app.getImageDownloader());
		
		confirmButton = (MocoButton)view.findViewById(R.id.subscribtion_summary_manual_btnConfirm);
		confirmButton.setOnClickListener(this);
		
		return view;
	}

}
