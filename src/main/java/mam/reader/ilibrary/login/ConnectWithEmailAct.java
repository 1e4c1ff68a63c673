/*
 * Email and password sign-in screen. onCreate binds the form fields. signIn validates them and
 * posts the credentials with client and device identifiers through the app's request queue. It
 * then branches on the reply's meta code: success stores the returned data and opens the landing
 * page as a fresh task, not-found offers sign-up through HaveNoAccountDialog, and other codes show
 * the server's error message. The button label doubles as a progress indicator. Forgot password
 * runs as a separate activity for result, and onActivityResult shows its outcome here.
 */
package mam.reader.ilibrary.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectWithEmailAct extends FragmentActivity implements AlertDialogFragment.ActionListener {

    /**
     * Mutable static request code. goForgotPassword and onActivityResult both read it, so it must
     * not change while the forgot-password screen is open.
     */
    public static int forgotPasswordRequestCode = 3;

    AksaramayaApp app;
    /**
     * Same object as this, kept so the anonymous listeners below can pass the activity where their
     * own this would be the listener.
     */
    FragmentActivity activity;

    MocoEditText emailField;
    MocoEditText passwordField;
    MocoButton signInButton;

    void bindViews(){
        emailField = (MocoEditText)findViewById(R.id.connect_with_email_etEmail);
        passwordField = (MocoEditText)findViewById(R.id.connect_with_email_etPassword);
        signInButton = (MocoButton)findViewById(R.id.connect_with_email_btnSign);
    }

    /**
     * Required by AlertDialogFragment.ActionListener and left empty on this screen.
     */
    @Override
    public void onCommentCountChanged(int action) {

    }

    /**
     * Rejects silently: an email without '@' (for example "user.example.com") or an empty password
     * returns before any request is made or the label changes.
     */
    void signIn(){

        if(!emailField.getText().toString().contains("@") ||
                   passwordField.getText().toString().length() == 0){
            return;
        }

        // Each failure path below resets the label to "Connect". The success path leaves it,
        // because the landing page replaces this task.
        signInButton.setText("Connecting ...");

        JSONObject body = new JSONObject();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        try {
            body.put("username",emailField.getText().toString());
            body.put("password",passwordField.getText().toString());
            body.put("client_id", ApiEndpoints.clientId);
            body.put("client_secret", ApiEndpoints.clientSecret);
            // getDeviceId can return null, in which case the literal "Android" is sent as the
            // device id.
            body.put("device_id",tm.getDeviceId() != null ? tm.getDeviceId() : "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());

                ApiResponse apiResponse = new ApiResponse(activity, response);
                try {
                    // getMeta and getInt can throw JSONException for a reply missing those keys;
                    // the catch below restores the button label.
                    if(apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk){
                        app.saveConfig(apiResponse.getDataObject());
                        openLandingPage();
                    }
                    else if(apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusNotFound){
                        signInButton.setText("Connect");
                        // The arguments carry the typed email under "email" and the sign-up mode
                        // under "mode" for the dialog.
                        HaveNoAccountDialog dialog = new HaveNoAccountDialog();
                        Bundle args = new Bundle();
                        args.putString("email", emailField.getText().toString());
                        args.putInt("mode", LoginActivity.MODE_SIGN_UP);
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "no-account");
                    }
                    else{
                        signInButton.setText("Connect");
                        // Request code 0 tags this alert for the ActionListener; the
                        // forgot-password failure alert uses 1.
                        app.showAlertDialog(activity, ConnectWithEmailAct.this, 0, "Problem",
                                               apiResponse.getMeta().getString("error_message"),
                                               getResources().getString(R.string.try_again));
                    }
                }
                catch (JSONException e) {
                    signInButton.setText("Connect");
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors only restore the label and log; the user sees no message.
                signInButton.setText("Connect");
                app.logDebug(this, error.toString());
            }
        };

        // Sent to base URL + loginUrl with the JSON body. The overridden getParams() returns a new map
        // holding only dataType=json.
        JsonObjectRequest req = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.loginUrl,
                                                        body, listener, errorListener){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("dataType", "json");
                return params;
            }

        };
        app.getRequestQueue().add(req);
        app.logDebug(this,req.getUrl());
        app.logDebug(this,body.toString());
    }

    public void back(View v){
        finish();
    }

    void openLandingPage(){
        Intent landingPage = new Intent(activity, LandingPageActivity.class);
        // CLEAR_TASK acts only together with NEW_TASK. Combined, they empty the current task, so
        // Back from the landing page does not return to this screen.
        landingPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        landingPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(landingPage);
    }

    public void goForgotPassword(View v){
        Intent i = new Intent(this,ForgotPasswordAct.class);
        startActivityForResult(i,forgotPasswordRequestCode);
    }

    public void goSignIn(View v){
        signIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only forgot-password results are handled. A null data intent, as sent by
        // ForgotPasswordAct.cancel or when the user presses Back, shows no dialog for either
        // result code.
        if(requestCode == forgotPasswordRequestCode){
            if(resultCode == RESULT_OK){
                if(data != null){
                    app.showSucceedDialog(activity, getResources().getString(R.string.succes),
                                                data.getStringExtra("message"));
                }
            }
            else if(resultCode == RESULT_CANCELED){
                if(data != null){
                    app.showAlertDialog(activity, this, 1, getResources().getString(R.string.failed),
                                           data.getStringExtra("message"),
                                           getResources().getString(R.string.try_again));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_with_email);

        // app and activity must be set before any click or callback, since signIn and every
        // listener read them.
        app = (AksaramayaApp)getApplication();
        activity = this;

        bindViews();
    }
}
