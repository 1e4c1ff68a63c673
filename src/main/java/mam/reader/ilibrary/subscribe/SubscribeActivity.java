/*
 * Runs a multi-step subscription purchase: the user picks a plan, reviews its details and chooses
 * a payment method or bank, then either leaves for a payment web view or sees a summary. Each step
 * replaces the single container fragment and recolours three tab labels to mark progress, while
 * currentStep decides where back navigation goes. Child fragments call back through the listener
 * interfaces this activity implements. The two submit methods POST the choice with Volley and keep
 * the parsed result in saveSubscription, with the shared progressDialog field covering the request
 * in flight.
 */
package mam.reader.ilibrary.subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.donation.Donation_pay_webview;
import mam.reader.ilibrary.donation.DonationSummaryFragment;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.model.donation.DonationPaymentMethod;
import mam.reader.ilibrary.model.subscription.SaveSubscription;
import mam.reader.ilibrary.model.subscription.Subscription;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends FragmentActivity implements DonationSummaryFragment.DonationPaymentListener, DonationSummaryFragment.SubscriptionPaymentListener,
        DetailSubscribeTime.SubscribeTimeListener, SubscribeTimeFragment.OnSubscriptionSelectedListener {

    /**
     * Step markers compared against currentStep. Only STEP_TIME changes back behaviour; every
     * other value closes the activity.
     */
    static int STEP_PLAN = 1, STEP_TIME = 2, STEP_SUMMARY = 3;
    /**
     * Set by the show methods except showPaymentStep. Because the payment step is reached only
     * from the detail fragment, this field still holds STEP_TIME there, so back returns to the
     * plan list.
     */
    int currentStep;
    MocoTextView subscribeTab, paymentTab, summaryTab;
    SubscribeTimeFragment planFragment;
    DetailSubscribeTime detailFragment;
    DonationSummaryFragment paymentFragment;
    SubscribtionSummaryAuto summaryAutoFragment;
    SubscribtionSummaryManual summaryManualFragment;
    AksaramayaApp app;

    /**
     * Starts or restarts the flow: only the first tab is highlighted and a fresh plan list
     * fragment replaces whatever step was showing.
     */
    private void showPlanStep() {
        currentStep = STEP_PLAN;
        subscribeTab.setTextColor( getResources().getColor(R.color.base_color) );
        paymentTab.setTextColor( getResources().getColor(R.color.grey) );
        summaryTab.setTextColor( getResources().getColor(R.color.grey) );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        planFragment = new SubscribeTimeFragment();
        transaction.replace(R.id.activity_subscribe_container, planFragment);
        transaction.commit();
    }

    /**
     * Tab colours match the plan step, so the first tab stays the only highlighted one. The plan
     * is stored under the key that DetailSubscribeTime reads back.
     */
    private void showDetailStep(Subscription data) {
        currentStep = STEP_TIME;
        subscribeTab.setTextColor( getResources().getColor(R.color.base_color) );
        paymentTab.setTextColor( getResources().getColor(R.color.grey) );
        summaryTab.setTextColor( getResources().getColor(R.color.grey) );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        detailFragment = new DetailSubscribeTime();
        Bundle arg = new Bundle();
        arg.putParcelable("mam/reader/ilibrary/subscribe", data);
        detailFragment.setArguments(arg);
        transaction.replace(R.id.activity_subscribe_container, detailFragment);
        transaction.commit();
    }

    /**
     * Highlights the first two tabs and reuses the donation summary fragment in subscription mode:
     * "load" selects TYPE_SUBSCRIPTION and the plan travels under "subscribe". currentStep is left
     * untouched here.
     */
    private void showPaymentStep(Subscription data) {
        subscribeTab.setTextColor( getResources().getColor(R.color.base_color) );
        paymentTab.setTextColor( getResources().getColor(R.color.base_color) );
        summaryTab.setTextColor( getResources().getColor(R.color.grey) );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        paymentFragment = new DonationSummaryFragment();
        Bundle arg = new Bundle();
        arg.putInt("load", DonationSummaryFragment.TYPE_SUBSCRIPTION);
        arg.putParcelable("subscribe", data);
        paymentFragment.setArguments(arg);
        transaction.replace(R.id.activity_subscribe_container, paymentFragment);
        transaction.commit();
    }

    /**
     * Both summary methods light all three tabs and pass the plan plus the server's
     * SaveSubscription under the same two keys. They differ only in the fragment class they show.
     */
    private void showSummaryAuto(Subscription subscription, SaveSubscription saved) {
        currentStep = STEP_SUMMARY;
        subscribeTab.setTextColor( getResources().getColor(R.color.base_color) );
        paymentTab.setTextColor( getResources().getColor(R.color.base_color) );
        summaryTab.setTextColor( getResources().getColor(R.color.base_color) );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        summaryAutoFragment = new SubscribtionSummaryAuto();
        Bundle arg = new Bundle();
        arg.putParcelable("subscription", subscription);
        arg.putParcelable("save_subscription", saved);
        summaryAutoFragment.setArguments(arg);
        transaction.replace(R.id.activity_subscribe_container, summaryAutoFragment);
        transaction.commit();
    }

    /**
     * Chosen for a bank payment whose method code equals app.mp4TypeCode, while showSummaryAuto
     * handles app.epubTypeCode.
     */
    private void showSummaryManual(Subscription subscription, SaveSubscription saved) {
        currentStep = STEP_SUMMARY;
        subscribeTab.setTextColor( getResources().getColor(R.color.base_color) );
        paymentTab.setTextColor( getResources().getColor(R.color.base_color) );
        summaryTab.setTextColor( getResources().getColor(R.color.base_color) );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        summaryManualFragment = new SubscribtionSummaryManual();
        Bundle arg = new Bundle();
        arg.putParcelable("subscription", subscription);
        arg.putParcelable("save_subscription", saved);
        summaryManualFragment.setArguments(arg);
        transaction.replace(R.id.activity_subscribe_container, summaryManualFragment);
        transaction.commit();
    }

    /**
     * The donation callbacks are part of DonationSummaryFragment's listener interfaces but do
     * nothing here; this activity acts only on the subscription callbacks.
     */
    @Override
    public void onDonationMethodSelected(Donation data1, DonationPaymentMethod data2) {}

    @Override
    public void onDonationBankSelected(Donation data1, DonationPaymentMethod data2, DonationBankAccount data3) {}

    /**
     * Called by DetailSubscribeTime's pay button with the plan that fragment was given.
     */
    @Override
    public void onPayNow(Subscription data) {
        showPaymentStep(data);
    }

    /**
     * A payment method chosen without a bank account goes through submitSubscription, and a bank
     * choice goes through submitBankSubscription.
     */
    @Override
    public void onSubscriptionMethodSelected(Subscription data1, DonationPaymentMethod data2) {
        app.logDebug(this, "Data : " + data1 + ", " + data2);
        submitSubscription(data1, data2);
    }

    @Override
    public void onSubscriptionBankSelected(Subscription data1, DonationPaymentMethod data2, DonationBankAccount data3) {
        app.logDebug(this, "Data : " + data1 + ", " + data2 + ", " + data3);
        submitBankSubscription(data1, data2, data3);
    }

    @Override
    public void onSubscriptionSelected(Subscription data) {
        showDetailStep(data);
    }

    /**
     * Shared by both submit methods. Each call replaces it, and the response listeners dismiss
     * whichever dialog the field holds when they run.
     */
    ProgressDialogFragment progressDialog;
    /**
     * Parsed from the data object of a response whose code is 200.
     */
    SaveSubscription saveSubscription;
    /**
     * Posts the chosen plan and payment method, with a progress dialog shown until Volley reports
     * success or error. On success, only a method code equal to app.pdfTypeCode moves on: it opens
     * the payment web view with the saved subscription and finishes this activity. Any other code
     * leaves the payment step on screen.
     */
    void submitSubscription(final Subscription subscription, final DonationPaymentMethod method) {
        progressDialog = ProgressDialogFragment.newInstance( getResources().getString(R.string.subscription_process) );
        progressDialog.show(getSupportFragmentManager(), "save-mam.reader.ilibrary.subscribe");

        // data json body
        JSONObject jsonParam = new JSONObject();
        // A JSONException here is only printed, so the request is still sent with whatever fields
        // were added before the failure.
        try {
            jsonParam.put("access_token", app.getAccessToken());
            jsonParam.put("payment_method_id", method.getId());
            jsonParam.put("subscribe_type_id", subscription.getId());
            jsonParam.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                app.logDebug(this, response.toString());

                ApiResponse apiResponse =  new ApiResponse(SubscribeActivity.this, response);
                // Success is judged by the code ApiResponse reads from the response body. Any
                // other code shows the server's error message as a long toast.
                if( apiResponse.getCode() == 200 ) {
                    saveSubscription = SaveSubscription.fromJson( apiResponse.getDataObject() );
                    if( method.getCode().equals(app.pdfTypeCode) ) {
                        Intent forwardI = new Intent( getBaseContext(), Donation_pay_webview.class );
                        forwardI.putExtra("loadwhat", "subscription");
                        forwardI.putExtra("subscription", saveSubscription);
                        startActivity(forwardI);
                        // Finishing removes this activity from the back stack, so leaving the web
                        // view does not return to this flow.
                        finish();
                    }
                } else {
                    app.showLongToast( apiResponse.getErrorMessage() );
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only close the dialog; no message is shown and the
                // payment step stays visible.
                progressDialog.dismiss();
            }
        };

        // Method 1 is Volley's POST, and jsonParam is sent as the request body.
        JsonObjectRequest req = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.saveSubscriptionUrl, jsonParam, successListener, errorListener);
        app.logDebug(this, req.getUrl());
        app.logDebug(this, jsonParam.toString());
        app.getRequestQueue().add(req);
    }

    DonationBankAccount bankAccount;
    /**
     * Sends the same request as submitSubscription plus the chosen account's bank code under
     * "bankCd", to the same endpoint. On success it stays in this activity and shows a summary:
     * manual for app.mp4TypeCode, automatic for app.epubTypeCode, and nothing for any other code.
     */
    void submitBankSubscription(final Subscription subscription, final DonationPaymentMethod method, final DonationBankAccount account) {
        progressDialog = ProgressDialogFragment.newInstance( getResources().getString(R.string.subscription_process) );
        progressDialog.show(getSupportFragmentManager(), "save-mam.reader.ilibrary.subscribe");

        // data json body
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("access_token", app.getAccessToken());
            jsonParam.put("payment_method_id", method.getId());
            jsonParam.put("bankCd", account.getBankCode());
            jsonParam.put("subscribe_type_id", subscription.getId());
            jsonParam.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                app.logDebug(this, response.toString());

                ApiResponse apiResponse =  new ApiResponse(SubscribeActivity.this, response);
                if( apiResponse.getCode() == 200 ) {
                    saveSubscription = SaveSubscription.fromJson(apiResponse.getDataObject());
                    // Kept in the field only; the summary fragments are passed just the plan and
                    // the saved result.
                    bankAccount = account;
                    if (method.getCode().equals(app.mp4TypeCode)) {
                        progressDialog.dismiss();
                        showSummaryManual(subscription, saveSubscription);
                    } else if (method.getCode().equals(app.epubTypeCode)) {
                        progressDialog.dismiss();
                        showSummaryAuto(subscription, saveSubscription);
                    }
                } else {
                    app.showLongToast( apiResponse.getErrorMessage() );
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        };

        JsonObjectRequest req = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.saveSubscriptionUrl, jsonParam, successListener, errorListener);
        app.logDebug(this, req.getUrl());
        app.logDebug(this, jsonParam.toString());
        app.getRequestQueue().add(req);
    }

    /**
     * Takes a View, as an XML click handler needs, and applies the same rule as onBackPressed:
     * only the detail step steps back to the plan list, and every other step closes the activity.
     */
    public void back(View v) {
        if( currentStep == STEP_TIME ) showPlanStep();
        else finish();
    }

    @Override
    public void onBackPressed() {
        if( currentStep == STEP_TIME ) showPlanStep();
        else finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab views must be looked up before showPlanStep, which recolours them straight away.
        setContentView(R.layout.activity_subscribe);

        app = (AksaramayaApp) getApplication();
        subscribeTab = (MocoTextView) findViewById(R.id.activity_subscribe_tvSubscribe);
        paymentTab = (MocoTextView) findViewById(R.id.activity_subscribe_tvPayment);
        summaryTab = (MocoTextView) findViewById(R.id.activity_subscribe_tvSummary);

        showPlanStep();
    }

}
