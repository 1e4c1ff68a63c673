/*
 * Shows the signed-in user's subscription progress, or a prompt to subscribe. onCreate reads the
 * "is_subscribing" and "ever_subscribed" extras to choose between the subscribing panel and the
 * no-subscription and pay-now panels. It then calls loadSubscriptions, which POSTs the access
 * token and language to the subscription-history endpoint. On a 200 response, the last entry of
 * the "subscriptions" array fills the duration, days spent, dates and progress bar. That entry is
 * kept in a field that onClick later passes to the history screen.
 */
package mam.reader.ilibrary.subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribtionStatus extends FragmentActivity implements View.OnClickListener
{

    AksaramayaApp app;
    MocoTextView durationText, spentText, totalDurationText, startDateText, endDateText;
    ProgressBar progressBar;
    View historyView, subscribingView, noSubscribeView, payNowView;
    Button payNowButton;
    /**
     * The model class is written out in full because this package also has an activity named
     * SubscriptionHistory, which onClick starts.
     */
    mam.reader.ilibrary.model.subscription.SubscriptionHistory subscriptionHistory;
    /**
     * Both strings are compared with "yes" ignoring case, so the launching intent must supply both
     * extras.
     */
    String isSubscribing, everSubscribed;

    private void loadSubscriptions()
    {

        JSONObject params = new JSONObject();
        try
        {
            params.put("access_token", app.getAccessToken());
            params.put("language", getResources().getString(R.string.language_param));
        }
        catch (JSONException e)
        {
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                ApiResponse apiResponse = new ApiResponse(SubscribtionStatus.this, response);
                if(apiResponse.getCode() == 200)
                {
                    JSONArray array;
                    try
                    {
                        // If the data object has no "subscriptions" key, getJSONArray throws; the
                        // catch below then leaves every label unchanged.
                        array = apiResponse.getDataObject().getJSONArray("subscriptions");
                        if(array != null && array.length() > 0)
                        {
                            // the last entry of the list is the one shown
                            for (int i = 0; i < array.length(); i++)
                            {
                                // A malformed entry throws before any label is set, even when
                                // earlier entries parsed.
                                subscriptionHistory = mam.reader.ilibrary.model.subscription.SubscriptionHistory.fromJson(array.getJSONObject(i));
                            }
                            // With a 30-day duration, this label reads the subscribe string, then
                            // " 30 ", then the day string.
                            durationText.setText(getResources().getString(R.string.subscribe)+" "+subscriptionHistory.getDuration()+" "+getResources().getString(R.string.day));
                            spentText.setText(subscriptionHistory.getDaysSpent()+" "+getResources().getString(R.string.day));
                            totalDurationText.setText(" / "+subscriptionHistory.getDuration()+" "+getResources().getString(R.string.day));
                            endDateText.setText(subscriptionHistory.getFormattedEndDate());
                            startDateText.setText(subscriptionHistory.getFormattedStartDate());
                            // The bar's max is the total duration and its progress is the days
                            // spent; for example, 12 days of 30 fills 40 percent.
                            updateProgress(subscriptionHistory.getDuration(), subscriptionHistory.getDaysSpent());
                            app.logDebug(this, "data : "+subscriptionHistory.getDuration());
                        }
                    }
                    catch (JSONException e)
                    {
                    }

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
        // Method 1 is Volley's POST; the token and language travel in the JSON body.
        JsonObjectRequest request = new JsonObjectRequest(1, app.getBaseUrl()+ ApiEndpoints.subscriptionsHistoryUrl, params, listener, errorListener);
        app.getRequestQueue().add(request);
        app.logDebug(this, request.getUrl());
    }

    private void updateProgress(int max, int progress)
    {
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max, which would cut off a value above the old max.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    /**
     * Closes this screen.
     */
    public void back(View v) { finish(); }

    @Override
    public void onClick(View view)
    {
        // subscriptionHistory is null until a response with at least one entry arrives, and the
        // history screen then receives a null parcelable.
        if(view == historyView)
        {
            Intent intent = new Intent(this, SubscriptionHistory.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("subscription_history", subscriptionHistory);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        if(view == payNowButton)
        {
            startActivity(new Intent(this, SubscribeActivity.class));
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribtion_status);
        app = (AksaramayaApp) getApplication();

        isSubscribing = getIntent().getExtras().getString("is_subscribing");
        everSubscribed = getIntent().getExtras().getString("ever_subscribed");

        progressBar = (ProgressBar)findViewById(R.id.subscription_status_progressStatus);
        durationText = (MocoTextView)findViewById(R.id.subscription_status_tvDuration);
        spentText = (MocoTextView)findViewById(R.id.subscription_status_tvSpent);
        totalDurationText = (MocoTextView)findViewById(R.id.subscription_status_tvTotalDuration);
        startDateText = (MocoTextView)findViewById(R.id.subscription_status_tvStartDate);
        endDateText = (MocoTextView)findViewById(R.id.subscription_status_tvEndDate);
        historyView = findViewById(R.id.subscription_status_vRiwayatBerlangganan);
        historyView.setOnClickListener(this);
        subscribingView = findViewById(R.id.subscription_status_vSubscribing);
        noSubscribeView = findViewById(R.id.subscription_status_vNoSubscribe);
        payNowButton = (Button)findViewById(R.id.subscription_status_btnPayNow);
        payNowButton.setOnClickListener(this);
        payNowView = findViewById(R.id.subscription_status_vPayNow);

        // If either flag is "yes", the progress panel is shown, so a user who has subscribed
        // before still sees it after the subscription ends.
        if(isSubscribing.equalsIgnoreCase("yes") || everSubscribed.equalsIgnoreCase("yes"))
        {
            subscribingView.setVisibility(View.VISIBLE);
            noSubscribeView.setVisibility(View.GONE);
            payNowView.setVisibility(View.GONE);
        }
        else
        {
            subscribingView.setVisibility(View.GONE);
            noSubscribeView.setVisibility(View.VISIBLE);
            payNowView.setVisibility(View.VISIBLE);
        }

        // The request is sent whichever panel is shown, so the progress views are filled even
        // while they are hidden.
        loadSubscriptions();

    }


}
