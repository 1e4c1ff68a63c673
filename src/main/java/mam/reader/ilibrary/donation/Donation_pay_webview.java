/*
 * Shows a donation or a subscription payment page in a WebView and turns the gateway's callback
 * into a follow-up screen and a saved note. onCreate reads the "loadwhat" extra and loads the
 * payment URL from the matching parcelable. PaymentWebViewClient watches every resource the page
 * loads. When one hits the callback path, it copies the query parameters, starts the next activity
 * and calls reportTransaction, which posts the details to the notes endpoint. loadWhat is set once
 * in onCreate and read again by the client to choose between the two follow-up screens.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.subscription.SaveSubscription;
import mam.reader.ilibrary.subscribe.SubscribtionDetailConfirmationCC;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.MocoWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class Donation_pay_webview extends Activity {

    MocoWebView webView;
    /**
     * Passed under the UnverifiedDonationFragment.loadWhat key when
     * SubscribtionDetailConfirmationCC is started from the callback.
     */
    public static String PAY_WEBVIEW_TAG = "pay_webview";
    Donation donation;
    AksaramayaApp app;
    /**
     * "donation" in any letter case selects the donation path; any other value takes the
     * subscription path, both here and in onLoadResource.
     */
    String loadWhat;
    SaveSubscription subscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_pay_webview);

        app = (AksaramayaApp) getApplication();

        // The intent must carry extras with "loadwhat"; a null value would make the
        // equalsIgnoreCase call below throw.
        loadWhat = getIntent().getExtras().getString("loadwhat");

        if(loadWhat.equalsIgnoreCase("donation")){
            donation = getIntent().getExtras().getParcelable("donation");
            webView = (MocoWebView) findViewById(R.id.donation_webview);
            app.logDebug(this,"URL : "+donation.getPaymentUrl());
            // Scripts are enabled before the URL is loaded so the gateway page's own scripts run
            // on the first load.
            webView.getSettings().setJavaScriptEnabled(true);
            MocoTextView loadingView = (MocoTextView) findViewById(R.id.donation_webview_loading);
            // The client is attached before loadUrl so it sees the first page's resources; its
            // constructor also shows the loading text at once.
            webView.setWebViewClient(new PaymentWebViewClient(loadingView));
            webView.loadUrl(donation.getPaymentUrl());
        }else{
            subscription = getIntent().getExtras().getParcelable("subscription");
            webView = (MocoWebView) findViewById(R.id.donation_webview);
            app.logDebug(this,"URL : "+subscription.getPaymentUrl());
            webView.getSettings().setJavaScriptEnabled(true);
            MocoTextView loadingView = (MocoTextView) findViewById(R.id.donation_webview_loading);
            webView.setWebViewClient(new PaymentWebViewClient(loadingView));
            webView.loadUrl(subscription.getPaymentUrl());
        }

    }


    /**
     * Builds a JSON body from the stored access token (an empty string if none is saved), a title
     * and a pipe-separated note of all nine fields, then queues a POST to addNoteUrl. Any null
     * argument is concatenated as the text "null". For example, transDt "D" and transTm "T" give
     * the title "Transaksi Donasi D/T". The request runs asynchronously; the listeners below
     * decide what the user sees.
     */
    void reportTransaction(final String resultCd,
                           final String resultMsg,
                           final String tXid,
                           final String bankVacctNo,
                           final String referenceNo,
                           final String transDt,
                           final String transTm,
                           final String amount,
                           final String description){
        String url = app.getBaseUrl() + ApiEndpoints.addNoteUrl;
        JSONObject payload = new JSONObject();
        try {
            payload.put("access_token", app.getPrefs().getString("access_token", ""));
            payload.put("title","Transaksi Donasi " + transDt + "/" + transTm);
            String sNote = "Result Code : " + resultCd + " | Message : " + resultMsg + " | Transaction Id : " + tXid +
                    " | Bank Virtual Account No. : " + bankVacctNo + " | Reference No.: " + referenceNo +
                    " | Transaction Date : " + transDt + " | Transfer Time : " + transTm +
                    " | Amount : " + amount + " | Description " + description;
            payload.put("note",sNote );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener responseListener = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Used only as a check: if the meta object is missing, this throws, so the
                    // toast and finish below are skipped and only a stack trace is printed.
                    response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    // The toast appends the date and time after the saved-data string, ending with
                    // " )".
                    app.showLongToast(getResources().getString(R.string.data_has_been_saved)+" "+transDt+" / "+transTm+" )");
                    finish();
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or server failures show the app's error text for the Volley error; the
                // activity is not finished here.
                app.showToast(app.getErrorMessage(volleyError));
            }
        };
        // 1 = POST
        JsonObjectRequest request = new JsonObjectRequest(1, url, payload, responseListener, errorListener);
        // Volley delivers the response or error on the main thread, so the listeners can touch the
        // UI directly.
        app.getRequestQueue().add(request);
    }

    /**
     * Inner class that uses the outer activity's app, loadWhat and webView fields.
     */
    private class PaymentWebViewClient extends WebViewClient {
        public MocoTextView loadingView;

        public PaymentWebViewClient(MocoTextView loadingView){
            this.loadingView = loadingView;
            // Shown at construction and hidden in onPageFinished, so it covers the first page
            // load.
            this.loadingView.setVisibility(View.VISIBLE);
        }




        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Uri uri = Uri.parse(url);
            app.logDebug(this,"Status : "+uri.toString());
            // The payment gateway reports the transaction result through the query of this callback URL
            if(uri != null && uri.getPath() != null && ( uri.getPath().contains("/v3/donations/ionpay/callback")) ) {
                // getQueryParameter returns null for an absent parameter; those nulls are stored
                // in the bundle and passed on as they are.
                String resultCd = uri.getQueryParameter("resultCd");
                String resultMsg = uri.getQueryParameter("resultMsg");
                String tXid = uri.getQueryParameter("tXid");
                String bankVacctNo =  uri.getQueryParameter("bankVacctNo");
                String referenceNo =  uri.getQueryParameter("referenceNo");
                String transDt =  uri.getQueryParameter("transDt");
                String transTm =  uri.getQueryParameter("transTm");
                String amount =  uri.getQueryParameter("amount");
                String description =  uri.getQueryParameter("description");

                Bundle bundle = new Bundle();
                bundle.putString("resultCd", resultCd);
                bundle.putString("resultMsg", resultMsg);
                bundle.putString("tXid", tXid);
                bundle.putString("bankVacctNo", bankVacctNo);
                bundle.putString("referenceNo", referenceNo);
                bundle.putString("transDt", transDt);
                bundle.putString("transTm", transTm);
                bundle.putString("amount", amount);
                bundle.putString("description", description);

                app.logDebug(this,"Bank VAcc : "+bankVacctNo);

                // Donation path: DonationBoxAct receives the callback URI as its data and every
                // parameter as a string extra.
                if(loadWhat.equalsIgnoreCase("donation")){
                    try{
                        Intent intent = new Intent(getBaseContext(), DonationBoxAct.class);
                        intent.setData(uri);
                        intent.putExtras(bundle);
                        startActivity(intent);
                         reportTransaction(resultCd,
                                 resultMsg,
                                 tXid,
                                 bankVacctNo,
                                 referenceNo,
                                 transDt,
                                 transTm,
                                 amount,
                                 description);
                        finish();

                    }catch (Exception e){
                        e.printStackTrace();
                        Intent intent = new Intent(getBaseContext(), DonationBoxAct.class);
                        intent.setData(uri);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        reportTransaction(resultCd,
                                resultMsg,
                                tXid,
                                bankVacctNo,
                                referenceNo,
                                transDt,
                                transTm,
                                amount,
                                description);
                        finish();
                    }
                }else{
                    // Subscription path: only referenceNo (as subscription_code) and amount (as
                    // total) are passed as extras, plus the URI as data, not the full bundle.
                    app.logDebug(this,"code : " + referenceNo + " /total : " + amount);
                    try{
                        Intent intent = new Intent(getBaseContext(), SubscribtionDetailConfirmationCC.class);
                        intent.putExtra("subscription_code", referenceNo);
                        intent.putExtra("total", amount);
                        intent.putExtra(UnverifiedDonationFragment.loadWhat, PAY_WEBVIEW_TAG);
                        intent.setData(uri);
                        startActivity(intent);
                        reportTransaction(resultCd,
                                resultMsg,
                                tXid,
                                bankVacctNo,
                                referenceNo,
                                transDt,
                                transTm,
                                amount,
                                description);
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                        Intent intent = new Intent(getBaseContext(), SubscribtionDetailConfirmationCC.class);
                        intent.putExtra("subscription_code", referenceNo);
                        intent.putExtra("total", amount);
                        intent.putExtra(UnverifiedDonationFragment.loadWhat, PAY_WEBVIEW_TAG);
                        intent.setData(uri);
                        startActivity(intent);
                        reportTransaction(resultCd,
                                resultMsg,
                                tXid,
                                bankVacctNo,
                                referenceNo,
                                transDt,
                                transTm,
                                amount,
                                description);
                        finish();

                    }

                }

            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loading text after every finished page, including later navigations.
            loadingView.setVisibility(View.GONE);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            app.logDebug(this,"Event Click : " + Uri.parse(url));
            webView.loadUrl(Uri.parse(url).toString());
            return true;
        }
    }
}
