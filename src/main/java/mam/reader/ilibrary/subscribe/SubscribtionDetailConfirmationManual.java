/*
 * Shows the detail of a manual bank-transfer subscription payment: the order id, cost, reward,
 * total, bank account and payment status. onCreate binds the views through initViews, then fills
 * the order id and totals from the launching intent. Only the "confirm" path also supplies the
 * cost, reward and account number. loadConfirmationDetail then POSTs the access token,
 * subscription code and language to the confirmation-detail endpoint. A 200 response overwrites
 * the amounts and bank fields with server values, and the source extra picks the in-process or
 * verified status layout. Views must be bound before onCreate writes to them, and the request is
 * sent last so that its values replace the prefilled ones.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.donation.DonationBookAdapter;
import mam.reader.ilibrary.donation.DonationBoxAct;
import mam.reader.ilibrary.donation.RiwayatBayar;
import mam.reader.ilibrary.donation.UnverifiedDonationFragment;
import mam.reader.ilibrary.model.subscription.SubConfirmationDetail;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribtionDetailConfirmationManual extends FragmentActivity implements View.OnClickListener
{
    AksaramayaApp app;
    Activity activity;
    MocoTextView transactionIdText, donationCostText, rewardText, totalPaymentText, bankNameText, bankBranchText, accountNumberText, orderIdText,
        totalPaymentSummaryText, paymentStatusText, instructionText;
    ImageView bankIcon;
    ListView bookList;
    DonationBookAdapter bookAdapter;
    /**
     * source holds the tag from the UnverifiedDonationFragment.loadWhat extra; the response
     * handler compares it against four tags to choose the status layout.
     */
    String subscriptionCode, accountNumber, source;
    /**
     * These are read only on the confirm path; on the other path they keep Java's default of 0 and
     * the screen shows the server values instead.
     */
    int donationCost, rewardPoints, totalAmount;
    /**
     * Set only when a 200 response arrives; it stays null until then.
     */
    SubConfirmationDetail confirmationDetail;
    View contactAdminButton, contactAdminLayout, verifiedView, inProcessView;

    void initViews()
    {

        // The header is inflated with no parent, so it has no layout params of its own until the
        // ListView adds it as a header row.
        View v = LayoutInflater.from(this).inflate(R.layout.subscribtion_detail_manual_header, null);
        bookList = (ListView)findViewById(R.id.subscribtion_detail_conf_manual_lvBooks);
        // The header is added before the lookups below, because the header's text views are found
        // through the activity's findViewById after the header sits in the list.
        bookList.addHeaderView(v);
        bookAdapter = new DonationBookAdapter(activity, R.layout.donation_book_adapter_4);
        bookList.setAdapter(bookAdapter);
        transactionIdText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvTransactionId);
        rewardText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvReward);
        donationCostText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvTotalBiayaDonasi);
        totalPaymentText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvTotalBayar);
        bankNameText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvBankName);
        bankBranchText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvBankBranch);
        bankIcon = (ImageView)findViewById(R.id.subscribtion_detail_manual_header_ivBankIcon);
        accountNumberText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvNoRek);
        instructionText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvInstruksi);
        verifiedView = findViewById(R.id.subscribtion_detail_manual_header_vTerverifikasi);
        inProcessView = findViewById(R.id.subscribtion_detail_manual_header_vDalamProses);
        paymentStatusText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvStatusPembayaran);
        orderIdText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvTransactionId2);
        totalPaymentSummaryText = (MocoTextView)findViewById(R.id.subscribtion_detail_manual_header_tvTotalBayar2);
        // The contact button's click goes to this activity's onClick, which compares the clicked
        // view with this field.
        contactAdminButton = findViewById(R.id.subscribtion_detail_conf_manual_btnKontakAdmin);
        contactAdminButton.setOnClickListener(this);
        contactAdminLayout = findViewById(R.id.subscribtion_detail_conf_manual_lvKontakAdmin);

    }

    void loadConfirmationDetail()
    {

        JSONObject params = new JSONObject();
        try
        {
            // The subscription code must already be set by onCreate before this runs, because it
            // is both logged and sent as the request key.
            app.logDebug(this, "Order ID : "+subscriptionCode);
            params.put("access_token", app.getAccessToken());
            params.put("subscription_code", subscriptionCode);
            params.put("language", getResources().getString(R.string.language_param));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                app.logDebug(this, response.toString());
                // ApiResponse wraps the raw JSON so the status code and the data object can be
                // read separately.
                ApiResponse apiResponse = new ApiResponse(activity, response);

                // Only a 200 code updates the screen; any other code leaves the values that
                // onCreate put from the extras.
                if(apiResponse.getCode() == 200)
                {
                    confirmationDetail = SubConfirmationDetail.fromJson(apiResponse.getDataObject());
                    // The donation cost comes from the subscription part of the detail, while the
                    // reward and total payment come from its bank part.
                    donationCostText.setText(CurrencyFormatter.format(confirmationDetail.getSubscription().getTotalPrice()));
                    rewardText.setText(String.valueOf(confirmationDetail.getBank().getReward()));
                    totalPaymentText.setText(CurrencyFormatter.format(confirmationDetail.getBank().getTotalPayment()));
                    totalPaymentSummaryText.setText(CurrencyFormatter.format(confirmationDetail.getBank().getTotalPayment()));

                    // Donation-box and manual-summary sources mean the payment is still awaiting
                    // checking, so the in-process marker and the admin contact layout are shown.
                    if(source.equalsIgnoreCase(DonationBoxAct.donationBoxKey) || source.equalsIgnoreCase(SubscribtionSummaryManual.summaryType))
                    {
                        paymentStatusText.setText(getResources().getString(R.string.in_the_process));
                        inProcessView.setVisibility(View.VISIBLE);
                        verifiedView.setVisibility(View.GONE);
                        contactAdminLayout.setVisibility(View.VISIBLE);
                        paymentStatusText.setTextColor(getResources().getColor(R.color.base_color));
                    }

                    // This check is separate from the one above; history sources show the verified
                    // marker and hide the contact layout. A source matching neither tag leaves the
                    // status views as the layout defines them.
                    if(source.equalsIgnoreCase(SubscriptionHistory.historyKey) || source.equalsIgnoreCase(RiwayatBayar.HISTORY_TAG))
                    {
                        paymentStatusText.setText(getResources().getString(R.string.verified));
                        inProcessView.setVisibility(View.GONE);
                        verifiedView.setVisibility(View.VISIBLE);
                        contactAdminLayout.setVisibility(View.GONE);
                        paymentStatusText.setTextColor(getResources().getColor(R.color.dark_light_blue));
                        instructionText.setText(getResources().getString(R.string.your_payment_has_been_received));
                    }

                    // In the confirm path this replaces the account number from the extras that
                    // onCreate put into the same field.
                    accountNumberText.setText(confirmationDetail.getBank().getAccountNumber());
                    bankNameText.setText(confirmationDetail.getBank().getBankName());
                    bankBranchText.setText(confirmationDetail.getBank().getBankBranch());
                    // The bank logo is loaded asynchronously into bankIcon, using the app's shared
                    // loader with the cover-type display options.
                    app.getImageLoader().displayImage(confirmationDetail.getBank().getLogo(), bankIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

                }


            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        };
        // Method 1 is Volley's POST; the JSON params become the request body.
        JsonObjectRequest request = new JsonObjectRequest(1, app.getBaseUrl()+ApiEndpoints.subscriptionDetailConfirmationUrl, params, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Closes this screen.
     */
    public void back(View v) { finish(); }

    @Override
    public void onClick(View v)
    {
        // Only the contact-admin button is handled here; clicks from other views do nothing.
        if(v == contactAdminButton)
        {
            // An ACTION_VIEW intent with a mailto URI lets the device's mail app open a message to
            // the helpdesk.
            Intent send = new Intent(Intent.ACTION_VIEW);
            String uriText = "mailto:admin@helpdesk.example";
            Uri uri = Uri.parse(uriText);
            send.setData(uri);
            startActivity(send);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribtion_detail_confirmation_manual);
        app = (AksaramayaApp) getApplication();
        activity = this;
        initViews();
        // The launching intent must carry extras. The source string read here is only used later,
        // when the response arrives.
        source = getIntent().getExtras().getString(UnverifiedDonationFragment.loadWhat);

        // Only the "confirm" path carries cost, reward and account number. The other path shows
        // just the code and total until the response arrives.
        if(getIntent().getExtras().getString("confirm").equalsIgnoreCase("confirm"))
        {
            subscriptionCode = getIntent().getExtras().getString("subscription_code");
            donationCost = getIntent().getExtras().getInt("donation_cost");
            rewardPoints = getIntent().getExtras().getInt("reward");
            accountNumber = getIntent().getExtras().getString("no_rec");
            totalAmount = getIntent().getExtras().getInt("total");
            // Both order-id labels get the same text; for example, code S-1 becomes the order_id
            // string followed by " : S-1".
            transactionIdText.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
            orderIdText.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
            donationCostText.setText(String.valueOf(CurrencyFormatter.format(donationCost)));
            rewardText.setText(String.valueOf(rewardPoints));
            totalPaymentText.setText(String.valueOf(CurrencyFormatter.format(totalAmount)));
            totalPaymentSummaryText.setText(String.valueOf(CurrencyFormatter.format(totalAmount)));
            // The account number shown here is provisional; a 200 response overwrites it with the
            // bank's account number.
            accountNumberText.setText(accountNumber);
        }
        else
        {
            // Without the confirm flag, only the code and total are read, so the cost, reward and
            // account fields stay empty until the response fills them.
            subscriptionCode = getIntent().getExtras().getString("subscription_code");
            totalAmount = getIntent().getExtras().getInt("total");
            transactionIdText.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
            orderIdText.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
            totalPaymentText.setText(String.valueOf(CurrencyFormatter.format(totalAmount)));
            totalPaymentSummaryText.setText(String.valueOf(CurrencyFormatter.format(totalAmount)));
        }

        // The detail request is sent only after every prefill is done, so a fast response can't be
        // overwritten by the extras.
        loadConfirmationDetail();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

}
