/*
 * Password-reset screen launched for result. sendRequest posts the entered username with the
 * client id and disables the field while waiting. A reply with the OK meta code returns RESULT_OK
 * with the server's confirmation text; any other code returns RESULT_CANCELED with the error
 * message. Both go under the "message" extra before the screen finishes. Network failures show an
 * alert and keep the screen open, and cancel returns RESULT_CANCELED with no data.
 */
package mam.reader.ilibrary.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordAct extends FragmentActivity
                                implements View.OnClickListener, AlertDialogFragment.ActionListener {

    public static int requestCode = 1;

    AksaramayaApp app;
    FragmentActivity activity;

    MocoEditText emailField;
    MocoButton sendButton;

    /**
     * Set by sendRequest: true when the email field is non-empty, false when it is empty.
     */
    boolean isValid = true;

    void bindViews(){
        emailField = (MocoEditText)findViewById(R.id.mandiri_payment_etPhoneNumber);
        sendButton = (MocoButton)findViewById(R.id.forgot_password_btnSend);
    }

    @Override
    public void onCommentCountChanged(int action) {

    }

    /**
     * Only the field is disabled. The button stays clickable and just switches between the send
     * and sending labels.
     */
    void setFormEnabled(boolean isEnabled){
        emailField.setEnabled(isEnabled);
        sendButton.setText(isEnabled ? getResources().getString(R.string.send) : getResources().getString(R.string.sending));
    }

    public void cancel(View v){
        // No data intent is attached, so ConnectWithEmailAct shows nothing for this cancel.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {

        if(isValid){

        }
        else{

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (AksaramayaApp)getApplication();
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so each return to this screen counts again.
        app.onLogEvent("Login.ForgotPassword");
    }

    public void sendRequest(View v){

        // Only emptiness is checked here; no '@' is required.
        if(emailField.getText().toString().length() > 0){
            isValid = true;
            setFormEnabled(false);
            JSONObject body = new JSONObject();
            try{
                body.put("client_id",ApiEndpoints.clientId);
                body.put("username",emailField.getText().toString());
            }catch (JSONException e){}


            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The form is re-enabled first. If meta or its keys are missing, the empty
                    // catch leaves the screen open with no result set.
                    setFormEnabled(true);
                    try {
                        JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                        if(meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk){
                            Intent i = new Intent();
                            // The confirmation text becomes the "message" extra that the caller's
                            // success dialog displays.
                            i.putExtra("message",meta.getString(ApiEndpoints.ResponseKeys.confirmKey));
                            setResult(RESULT_OK, i);
                        }
                        else{
                            Intent i = new Intent();
                            i.putExtra("message",meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                            setResult(RESULT_CANCELED, i);
                        }
                        // Finishing in both branches gives the caller a result whenever meta
                        // parses.
                        finish();
                    } catch (JSONException e) {}
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.showAlertDialog(activity, ForgotPasswordAct.this, 1, "Failed!",
                            app.getErrorMessage(error), getString(R.string.try_again));
                    setFormEnabled(true);
                }
            };

            // A non-null body makes Volley send this as a POST.
            JsonObjectRequest req = new JsonObjectRequest(app.getBaseUrl() +
                                                               ApiEndpoints.forgotPasswordUrl,
                        body, listener, errorListener);
            app.getRequestQueue().add(req);
        }
        else{
            isValid = false;
            // The error indicator and text appear on the field, and the screen stays open for
            // another attempt.
            emailField.setError("Required e-mail !");
            emailField.setTextColor(getResources().getColor(R.color.base_color));
        }

    }
}
