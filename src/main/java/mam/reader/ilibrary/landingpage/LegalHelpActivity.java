/*
 * Help screen whose buttons call the public methods that take a View, offering how-to, FAQ, terms
 * and sign-out actions. onCreate works out an app key and a two-value language code, then fires
 * two Volley requests whose responses fill howToUseUrl and faqUrl. showHowToUse and showFAQ open
 * those URLs in a browser and do nothing until the matching response has arrived. Sign-out runs
 * only when an active network is reported; otherwise an alert dialog is shown through the app
 * object, with this activity as its listener.
 */
package mam.reader.ilibrary.landingpage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LicenseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalHelpActivity extends AppCompatActivity implements AlertDialogFragment.ActionListener
{
    AksaramayaApp app;
    String language;
    String appName;
    /**
     * Both URL fields are set only by the asynchronous responses. They stay null until then, and
     * stay null for good if the request or the JSON lookup fails.
     */
    String howToUseUrl;
    String faqUrl;

    /**
     * Click handler that receives the tapped view and closes this screen.
     */
    public void back(View v)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_help);
        app = (AksaramayaApp) getApplication();

        // The lower-cased app name is the key looked up inside each response's per-language
        // object.
        appName = getResources().getString(com.folioreader.R.string.app_name).toLowerCase();
        // The language comes from the system configuration rather than from this activity's own
        // resources.
        language = Resources.getSystem().getConfiguration().locale.getLanguage();
        // Only English is kept as is, and every other language maps to "id". For example, "fr"
        // gives "id" and "EN" gives "en".
        language = language.equalsIgnoreCase("en") ? "en" : "id";
        fetchHowToUseUrl();
        fetchFaqUrl();
    }

    private void fetchHowToUseUrl()
    {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // The response maps language -> app name -> URL
                    JSONObject lang = response.getJSONObject(language);
                    howToUseUrl = lang.getString(appName);
                }
                catch (JSONException e)
                {
                    // A missing language or app key throws here, so howToUseUrl stays null and
                    // showHowToUse keeps returning without action.
                    app.logDebug(this, e.getMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                app.logDebug(this, error.getMessage());
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(ApiEndpoints.howtoJsonUrl,
                          null,
                          listener,
                          errorListener);
        app.logDebug(this, request.getUrl());
        // The request runs asynchronously, and Volley calls the listener back on the main thread
        // later.
        app.getRequestQueue().add(request);
    }

    private void fetchFaqUrl()
    {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    JSONObject lang = response.getJSONObject(language);
                    // The FAQ response has the same shape: a language object first, then the
                    // app-name key, which holds the URL.
                    faqUrl = lang.getString(appName);
                }
                catch (JSONException e)
                {
                    // On a failed lookup faqUrl stays null, so showFAQ does nothing.
                    app.logDebug(this, e.getMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                app.logDebug(this, error.getMessage());
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(ApiEndpoints.faqJsonUrl,
                          null,
                          listener,
                          errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * This method is required by AlertDialogFragment.ActionListener, which lets this activity be
     * passed as the listener in signout. It does nothing.
     */
    @Override
    public void onCommentCountChanged(int count)
    {
    }

    public void showHowToUse(View v)
    {
        // Returns silently while the URL has not arrived or could not be read.
        if (howToUseUrl == null) return;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(howToUseUrl));
        startActivity(browserIntent);
    }

    public void showFAQ(View v)
    {
        if (faqUrl == null) return;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl));
        startActivity(browserIntent);
    }

    public void showTOS(View v)
    {
        Intent intent = new Intent(this, LicenseActivity.class);
        intent.putExtra("hideButtons", true);
        startActivity(intent);
    }

    public void signout(View v)
    {
        // getActiveNetworkInfo returns null when no network is active, and only then is the alert
        // shown instead of signing out.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) app.signOut();
        else app.showAlertDialog(this, this, 0, "Keluar", "Tidak ada koneksi", "Tutup");
    }
}
