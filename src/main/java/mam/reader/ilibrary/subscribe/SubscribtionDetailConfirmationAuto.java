/*
 * Shows the payment screen for a subscription order paid by bank transfer. It displays the order
 * id and total, the bank's name, logo, account number and description, and ATM, internet banking
 * and mobile banking instructions that the user can expand or collapse. onCreate builds the views
 * through initViews, reads the source screen from the intent extras and then takes one of two
 * paths. Coming from the subscription history, it fills the second summary block from a parcelable
 * history record and marks the payment verified without any network call. Otherwise it shows the
 * order code and total from the extras and calls loadConfirmationDetail, whose callback fills the
 * bank and tutorial views and picks the status panel by source.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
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

/**
 * The activity is its own click listener: initViews registers it on the three tutorial rows and
 * the contact-admin button, and onClick tells those views apart by identity.
 */
public class SubscribtionDetailConfirmationAuto extends FragmentActivity implements View.OnClickListener{

    AksaramayaApp app;
    Activity                    activity;
    MocoTextView                tvTotalPayment, tvVirtualAccount, tvTransactionId, tvBankName, tvDescription, tvAtmTutorial,tvIbankingTutorial, tvMbankingTutorial, tvDuration;
    ImageView                   ivBankIcon, ivAtmExpand, ivIbankingExpand, ivMbankingExpand;
    View                        vAtm, vIbanking, vMbanking;
    MocoTextView                tvInstruction, tvPaymentStatus,tvTotalPayment2,tvTransactionId2, tvDaysSubscription;
    ListView                    lvBooks;
    /**
     * vContactAdmin and btnContactAdmin are found in the activity's own layout; vInProcess and
     * vVerified, like the other view fields, live in the list header.
     */
    View                        btnContactAdmin, vContactAdmin, vInProcess, vVerified;

    DonationBookAdapter bookAdapter;
    /**
     * The order code and amount read from the intent extras; both stay unset when the screen is
     * opened from the history, which uses subscriptionHistory instead.
     */
    String subscriptionCode;
    int total;

    // Expanded state of the ATM, internet banking and mobile banking tutorials
    boolean atmExpanded, ibankingExpanded, mbankingExpanded;

    // Screen that opened this one
    String source;

    /**
     * The parsed server response; null until a request returns code 200, and read only inside that
     * callback.
     */
    SubConfirmationDetail confirmationDetail;

    /**
     * Must run after setContentView, because the list and the contact-admin views are looked up in
     * the activity layout. It must also run before any view field is used, since onCreate writes
     * to the header views right after calling it. The header is inflated separately and added to
     * the list, so the payment details scroll together with the book rows.
     */
    void initViews(){
        View headerView = LayoutInflater.from(this).inflate(R.layout.subscribtion_detail_auto_header,null);
        lvBooks = (ListView)findViewById(R.id.subscribtion_detail_conf_auto_lvBooks);
        // The header is added before setAdapter; older Android versions throw
        // IllegalStateException when a header is added to a ListView that already has an adapter.
        lvBooks.addHeaderView(headerView);
        bookAdapter = new DonationBookAdapter(activity,R.layout.donation_book_adapter_4);
        lvBooks.setAdapter(bookAdapter);

        // Header views are looked up on headerView, the inflated tree that holds them.
        tvTransactionId = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvTransactionId);
        tvTotalPayment = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvTotalBayar);
        tvBankName = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvBankName);
        ivBankIcon = (ImageView) headerView.findViewById(R.id.subscribtion_detail_auto_header_ivBankIcon);
        tvVirtualAccount = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvNoVA);
        tvDescription = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvDescription);
        vAtm = headerView.findViewById(R.id.subscribtion_detail_auto_header_vAtm);
        vIbanking = headerView.findViewById(R.id.subscribtion_detail_auto_header_vIbanking);
        vMbanking = headerView.findViewById(R.id.subscribtion_detail_auto_header_vMbanking);
        ivAtmExpand = (ImageView)headerView.findViewById(R.id.subscribtion_detail_auto_header_ivAtmExpand);
        ivIbankingExpand = (ImageView)headerView.findViewById(R.id.subscribtion_detail_auto_header_ivIbankingExpand);
        ivMbankingExpand = (ImageView)headerView.findViewById(R.id.subscribtion_detail_auto_header_ivMbankingExpand);

        tvAtmTutorial = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvAtmTutorial);
        tvIbankingTutorial = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvIbankingTutorial);
        tvMbankingTutorial = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvMbankingTutorial);

        // The whole row of each tutorial, not just its arrow icon, takes the tap.
        vAtm.setOnClickListener(this);
        vIbanking.setOnClickListener(this);
        vMbanking.setOnClickListener(this);

        vInProcess = headerView.findViewById(R.id.subscribtion_detail_auto_header_vDalamProses);
        vVerified = headerView.findViewById(R.id.subscribtion_detail_auto_header_vTerverifikasi);
        tvInstruction = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvInstruksi);
        tvPaymentStatus = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvStatusPembayaran);
        tvTransactionId2 = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvTransactionId2);
        tvTotalPayment2 = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvTotalBayar2);
        tvDaysSubscription = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvDaysSubscription);
        tvDuration = (MocoTextView)headerView.findViewById(R.id.subscribtion_detail_auto_header_tvDuration);

        vContactAdmin = findViewById(R.id.subscribtion_detail_conf_auto_lvKontakAdmin);
        btnContactAdmin = findViewById(R.id.subscribtion_detail_conf_auto_btnKontakAdmin);

        btnContactAdmin.setOnClickListener(this);
    }

    /**
     * The history record passed as a parcelable extra; it is set only on the history path of
     * onCreate.
     */
    mam.reader.ilibrary.model.subscription.SubscriptionHistory subscriptionHistory;

    // Loads the payment status and instructions for the subscription order
    void loadConfirmationDetail(){
        // The body carries the access token, the order code and the language resource value. A
        // JSONException here is only printed, so the request is still sent with whatever keys were
        // added before it.
        JSONObject jo = new JSONObject();
        try{
            jo.put("access_token", app.getAccessToken());
            jo.put("subscription_code", subscriptionCode);
            app.logDebug(this,"Order ID : "+subscriptionCode);
            jo.put("language", getResources().getString(R.string.language_param));
        }catch(JSONException e){
            e.printStackTrace();
        }
        // Volley delivers this callback on the main thread, so it can touch views directly. Only
        // code 200 changes the screen; any other code leaves the values set in onCreate.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse ar = new ApiResponse(activity,response);

                if(ar.getCode()==200){

                    confirmationDetail = SubConfirmationDetail.fromJson(ar.getDataObject());

                    // Orders reached from the donation box or the summary screen are still
                    // awaiting payment. They show the server's status text in the base color, with
                    // the in-process panel and the contact-admin row, and the instruction text
                    // stays as the layout sets it.
                    if (source.equalsIgnoreCase(DonationBoxAct.donationBoxKey) || source.equalsIgnoreCase(SubscribtionSummaryAuto.summaryType)){
                        tvPaymentStatus.setText(confirmationDetail.getSubscription().getPaymentStatus());
                        vVerified.setVisibility(View.GONE);
                        vInProcess.setVisibility(View.VISIBLE);
                        vContactAdmin.setVisibility(View.VISIBLE);
                        tvPaymentStatus.setTextColor(getResources().getColor(R.color.base_color));
                    }

                    // An order opened from a history screen gets the verified panel. onCreate
                    // sends this request only for sources other than SubscriptionHistory.historyKey, so
                    // from there this branch runs for RiwayatBayar.HISTORY_TAG. A source matching
                    // neither branch leaves the status views as the layout defines them.
                    if (source.equalsIgnoreCase(SubscriptionHistory.historyKey) || source.equalsIgnoreCase(RiwayatBayar.HISTORY_TAG)){
                        tvPaymentStatus.setText(confirmationDetail.getSubscription().getPaymentStatus());
                        vVerified.setVisibility(View.VISIBLE);
                        vInProcess.setVisibility(View.GONE);
                        vContactAdmin.setVisibility(View.GONE);
                        tvPaymentStatus.setTextColor(getResources().getColor(R.color.dark_light_blue));
                        tvInstruction.setText(getResources().getString(R.string.your_payment_has_been_received));
                    }

                    // With a duration of 30, this shows the subscription_fee string, then 30, then
                    // the day string, separated by single spaces.
                    tvDuration.setText(getResources().getString(R.string.subscription_fee)+" "+confirmationDetail.getSubscription().getDuration()+" "+getResources().getString(R.string.day));
                    tvBankName.setText(confirmationDetail.getBank().getBankName());
                    // The app's image loader fetches the logo asynchronously, using the display
                    // options it keeps for covers.
                    app.getImageLoader().displayImage(confirmationDetail.getBank().getLogo(), ivBankIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
                    tvVirtualAccount.setText(confirmationDetail.getBank().getAccountNumber());
                    tvDescription.setText(confirmationDetail.getBank().getDescriptions());

                    // Each tutorial arrives as HTML and Html.fromHtml turns it into styled text; a
                    // null tutorial leaves that view's layout text in place. Filling the text here
                    // never changes visibility; only onClick does that.
                    if(confirmationDetail.getTutorial().getAtm()!=null){
                        tvAtmTutorial.setText(Html.fromHtml(confirmationDetail.getTutorial().getAtm()));
                    }
                    if(confirmationDetail.getTutorial().getIbanking()!=null){
                        tvIbankingTutorial.setText(Html.fromHtml(confirmationDetail.getTutorial().getIbanking()));
                    }
                    if(confirmationDetail.getTutorial().getMbanking()!=null){
                        tvMbankingTutorial.setText(Html.fromHtml(confirmationDetail.getTutorial().getMbanking()));
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // Method 1 is POST
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.subscriptionDetailConfirmationUrl, jo , listener, errorListener);
        app.logDebug(this, jsonObjectRequest.getUrl());
        app.logDebug(this, jo.toString());
        // Queuing returns at once, and the response arrives later through listener or
        // errorListener, after onCreate has finished.
        app.getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void onClick(View view) {

        if(view==btnContactAdmin){
            // ACTION_VIEW with a mailto URI hands the admin address to a mail app; startActivity
            // throws ActivityNotFoundException if no installed app handles mailto links.
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setData(Uri.parse("mailto:admin@library.example"));
            startActivity(emailIntent);
        }

        if(view==vAtm){
            atmExpanded = !atmExpanded;
            if(atmExpanded){
                ivAtmExpand.setImageResource(R.drawable.collapse);
                tvAtmTutorial.setVisibility(View.VISIBLE);
            }else{
                ivAtmExpand.setImageResource(R.drawable.expand);
                tvAtmTutorial.setVisibility(View.GONE);
            }
        }

        if(view==vIbanking){
            ibankingExpanded= !ibankingExpanded;
            if(ibankingExpanded){
                ivIbankingExpand.setImageResource(R.drawable.collapse);
                tvIbankingTutorial.setVisibility(View.VISIBLE);
            }else{
                ivIbankingExpand.setImageResource(R.drawable.expand);
                tvIbankingTutorial.setVisibility(View.GONE);
            }
        }

        if(view==vMbanking){
            mbankingExpanded = !mbankingExpanded;
            if(mbankingExpanded){
                ivMbankingExpand.setImageResource(R.drawable.collapse);
                tvMbankingTutorial.setVisibility(View.VISIBLE);
            }else{
                ivMbankingExpand.setImageResource(R.drawable.expand);
                tvMbankingTutorial.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the screen. The public method with a single View parameter matches the signature
     * Android needs for a handler named in a layout's onClick attribute.
     */
    public void back(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribtion_detail_confirmation_auto);
        app = (AksaramayaApp)getApplication();
        activity = this;

        // initViews runs after setContentView and before any view below is written.
        initViews();
        // The intent must carry extras with the UnverifiedDonationFragment.loadWhat string, which
        // selects the path below.
        source = getIntent().getExtras().getString(UnverifiedDonationFragment.loadWhat);

        // Opened from the history: the payment is already verified, no request needed
        if (source.equalsIgnoreCase(SubscriptionHistory.historyKey)){
            // The history path fills only the second summary block and shows the
            // subscription-specific received message, all from the parcelable record.
            subscriptionHistory = getIntent().getExtras().getParcelable("subscription_history");
            tvTransactionId2.setText(getResources().getString(R.string.order_id)+" : "+subscriptionHistory.getOrderId());
            tvTotalPayment2.setText(String.valueOf(CurrencyFormatter.format(subscriptionHistory.getTotalPayment())));
            tvDaysSubscription.setText(String.valueOf(subscriptionHistory.getDuration()));

            tvPaymentStatus.setText(getResources().getString(R.string.verified));
            vVerified.setVisibility(View.VISIBLE);
            vInProcess.setVisibility(View.GONE);
            vContactAdmin.setVisibility(View.GONE);
            tvPaymentStatus.setTextColor(getResources().getColor(R.color.dark_light_blue));
            tvInstruction.setText(getResources().getString(R.string.your_payment_has_been_received_subscribe));
        }else {
            // The order code and total come from the extras and are written to both summary blocks
            // before the request fills the rest. total must be put as an int, because getInt
            // returns 0 for a missing key or a value of another type.
            subscriptionCode = getIntent().getExtras().getString("subscription_code");
            total = getIntent().getExtras().getInt("total");
            tvTransactionId.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
            tvTransactionId2.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
            tvTotalPayment.setText(String.valueOf(CurrencyFormatter.format(total)));
            tvTotalPayment2.setText(String.valueOf(CurrencyFormatter.format(total)));
            loadConfirmationDetail();
        }
    }
}
