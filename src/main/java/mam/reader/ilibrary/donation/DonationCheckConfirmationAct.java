/*
 * Shows the detail of one donation order for payment confirmation. onCreate takes the Donation
 * parcel from the launching intent, builds the list with its header and footer through initViews,
 * then requestDonationCheck posts the order to the donation confirmation endpoint through the
 * app's Volley queue. On a 200 reply, the header texts are filled from the local Donation, the
 * expiry line from the reply's Payment object, and the adapter gets one DonationBook per entry of
 * Donations_list. initViews must run before the request, since the reply listener writes to the
 * views and adapter it sets up.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationPaymentInfo;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationCheckConfirmationAct extends Activity implements View.OnClickListener{

    AksaramayaApp app;

    Donation donation;
    DonationPaymentInfo payment;

    MocoTextView orderIdText;
    MocoTextView rewardText;
    MocoTextView totalText;
    MocoTextView expiredText;

    DonationBookAdapter adapter;
    MocoButton confirmButton;

    /**
     * Finds the views and wires the list. Header and footer are added before setAdapter, which
     * older ListView versions require, and they sit above and below the adapter rows.
     */
    void initViews()
    {
        ListView listView = (ListView) findViewById(R.id.donation_check_lvDonations);
        listView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.donation_check_list_header, null));
        listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.donation_check_list_footer, null));
        adapter = new DonationBookAdapter(this, R.layout.donation_book_adapter_2);
        listView.setAdapter(adapter);

        expiredText = (MocoTextView) findViewById(R.id.donation_check_expired);
        confirmButton = (MocoButton) findViewById(R.id.donation_check_btnConfirm);

        orderIdText = (MocoTextView) findViewById(R.id.donation_check_tvOrderId);
        rewardText = (MocoTextView) findViewById(R.id.donation_check_tvReward);
        totalText = (MocoTextView) findViewById(R.id.donation_check_tvTotal);

        confirmButton.setOnClickListener(this);
    }

    void requestDonationCheck()
    {
        // The request body holds the access token, the order id of the passed Donation and the
        // language code from resources. If a put throws, the request still goes out with the
        // fields added before it.
        JSONObject param = new JSONObject();
        try
        {
            param.put("access_token", app.getAccessToken());
            param.put("order_id", donation.getOrder().getOrderId());
            param.put("language", getResources().getString(R.string.language_param));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                app.logDebug(this, jsonObject.toString());
                ApiResponse response = new ApiResponse(DonationCheckConfirmationAct.this, jsonObject);
                // Any other code leaves every text and the list as they were inflated from the
                // layout.
                if(response.getCode() == 200)
                {
                    // Order id, reward and total come from the Donation passed in the intent, not
                    // from the reply.
                    orderIdText.setText("Order Id " + donation.getOrder().getOrderId());
                    rewardText.setText(CurrencyFormatter.format(donation.getOrder().getReward()));
                    totalText.setText(CurrencyFormatter.format(donation.getOrder().getTotalPayment()));

                    try
                    {
                        // A missing Payment object or Donations_list throws JSONException, which
                        // is only printed. Texts set before the failing step stay on screen.
                        JSONObject paymentJSON = response.getDataObject().getJSONObject("Payment");
                        payment = DonationPaymentInfo.fromJson(paymentJSON);
                        // The expiry line is built as the first string resource, a space, the
                        // expiry date, a space and the second string resource.
                        expiredText.setText(getResources().getString(R.string.please_confirm_payment) + " " + payment.getExpiredDate() + " " + getResources().getString(R.string.two_day_after_booking));

                        JSONArray donations = response.getDataObject().getJSONArray("Donations_list");
                        if(donations.length() > 0 )
                        {
                            // Each entry is parsed and appended in reply order, so the list
                            // follows the server's ordering. An empty array adds no rows.
                            for(int i=0;i<donations.length();i++)
                            {
                                DonationBook book = DonationBook.fromJson(donations.getJSONObject(i));
                                adapter.add(book);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                app.logDebug(this, String.valueOf(volleyError));
                // Network or HTTP failures only log the error and show a long toast, and the
                // screen keeps its layout defaults.
                Toast.makeText(DonationCheckConfirmationAct.this, getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.detailDonationConfirmationUrl, param, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_check);
        app = (AksaramayaApp) getApplication();
        // The launching intent must carry extras with a Donation parcel under "donation". Without
        // extras, getExtras() returns null and this line throws.
        donation = (Donation) getIntent().getExtras().getParcelable("donation");
        initViews();
        requestDonationCheck();
    }

    @Override
    public void onClick(View view)
    {

    }
}
