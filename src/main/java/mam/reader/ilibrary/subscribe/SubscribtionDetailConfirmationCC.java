/*
 * Shows the confirmation for a subscription order paid by credit card, always marked verified.
 * onCreate takes the order code and total from a parcelable history record when the source extra
 * names the subscription history, and from plain extras otherwise. It writes them into the list
 * header with a verified status, then calls loadConfirmationDetail in every case. On a 200
 * response the callback replaces the duration and total with the server's values, so the amount on
 * screen can change once the request returns.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.donation.DonationBookAdapter;
import mam.reader.ilibrary.donation.UnverifiedDonationFragment;
import mam.reader.ilibrary.model.subscription.SubConfirmationDetail;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribtionDetailConfirmationCC extends Activity {

    AksaramayaApp               app;
    Activity                    activity;
    MocoTextView                tvTotalPayment, tvTransactionId, tvDuration, tvInstruction, tvPaymentStatus;
    ListView                    lvBooks;

    DonationBookAdapter         bookAdapter;

    String                      subscriptionCode;
    int                         total;

    /**
     * Filled only by a response with code 200.
     */
    SubConfirmationDetail confirmationDetail;
    mam.reader.ilibrary.model.subscription.SubscriptionHistory subscriptionHistory;

    // Screen that opened this one
    String source;

    /**
     * Inflates the header and adds it to the book list before setAdapter, as older ListView
     * versions require.
     */
    void initViews(){
        View headerView = LayoutInflater.from(this).inflate(R.layout.subscribtion_detail_cc_header, null);
        lvBooks = (ListView)findViewById(R.id.subscribtion_detail_conf_cc_lvBooks);
        lvBooks.addHeaderView(headerView);
        bookAdapter = new DonationBookAdapter(activity, R.layout.donation_book_adapter_4);
        lvBooks.setAdapter(bookAdapter);

        tvTransactionId = (MocoTextView)findViewById(R.id.subscribtion_detail_cc_header_tvTransactionId);
        tvTotalPayment = (MocoTextView)findViewById(R.id.subscribtion_detail_cc_header_tvTotalBayar);
        tvDuration = (MocoTextView)findViewById(R.id.subscribtion_detail_cc_header_tvDuration);
        tvInstruction = (MocoTextView)findViewById(R.id.subscribtion_detail_cc_header_tvInstruksi);
        tvPaymentStatus = (MocoTextView)findViewById(R.id.subscribtion_detail_cc_header_tvStatusPembayaran);
    }

    // Loads the duration and total of the subscription order
    void loadConfirmationDetail(){
        // The body holds the access token, the order code and the language value; a JSONException
        // is only printed and the request still goes out.
        JSONObject jo = new JSONObject();
        try{
            jo.put("access_token", app.getAccessToken());
            jo.put("subscription_code",subscriptionCode);
            jo.put("language", getResources().getString(R.string.language_param));
            app.logDebug(this,"Order ID : "+subscriptionCode);
        }catch(JSONException e){
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse ar = new ApiResponse(activity,response);

                // On success the server's duration is shown as a number, the empty-string
                // concatenation turning it into a String. The header total is replaced by the
                // server's total price, formatted like the intent value.
                if(ar.getCode()==200){
                    confirmationDetail = SubConfirmationDetail.fromJson(ar.getDataObject());

                    tvDuration.setText(""+confirmationDetail.getSubscription().getDuration());
                    tvTotalPayment.setText(CurrencyFormatter.format(confirmationDetail.getSubscription().getTotalPrice()));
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
        app.getRequestQueue().add(jsonObjectRequest);
    }

    public void back(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribtion_detail_confirmation_cc);
        app = (AksaramayaApp)getApplication();
        activity = this;

        initViews();
        source = getIntent().getExtras().getString(UnverifiedDonationFragment.loadWhat);
        if (source.equalsIgnoreCase(SubscriptionHistory.historyKey)){
            subscriptionHistory = getIntent().getExtras().getParcelable("subscription_history");
            // History records supply the order code and the total directly.
            subscriptionCode = subscriptionHistory.getOrderId();
            total = subscriptionHistory.getTotalPayment();
        }else {
            subscriptionCode = getIntent().getExtras().getString("subscription_code");
            // Here total arrives as a String extra and is parsed; a missing or non-numeric value
            // throws NumberFormatException.
            total = Integer.parseInt(getIntent().getExtras().getString("total"));
        }

        tvTransactionId.setText(getResources().getString(R.string.order_id)+" : "+subscriptionCode);
        tvTotalPayment.setText(CurrencyFormatter.format(total));
        // The status is set to verified on both paths, before and regardless of the response.
        tvPaymentStatus.setText(getResources().getString(R.string.verified));
        tvPaymentStatus.setTextColor(getResources().getColor(R.color.dark_light_blue));

        // The request is sent on both paths, so subscriptionCode is always set by this point.
        loadConfirmationDetail();
    }
}
