/*
 * Lets a user choose a new password for the account named by the "username" and "resetToken"
 * extras of the launching intent. onCreate reads both extras and finds the two password fields.
 * savePassword then posts them with the typed passwords to the reset endpoint through the app's
 * shared Volley queue, and cancel closes the screen with RESULT_CANCELED.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordAct extends Activity {
    AksaramayaApp app;
    MocoEditText passwordField, confirmPasswordField;
    MocoButton saveButton;
    String resetToken, username;

    Context context;

    void initViews() {
        passwordField = (MocoEditText)findViewById(R.id.new_password_etPassword);
        confirmPasswordField = (MocoEditText)findViewById(R.id.new_password_etConfirmPassword);
        saveButton = (MocoButton)findViewById(R.id.new_password_btnSave);
    }

    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_password);
        // Without a username extra the screen closes at once, before app and views are set. The
        // token is not checked here: a missing one is null, and JSONObject.put with null removes
        // the key, so request_reset_token is left out of the body.
        if(!getIntent().hasExtra("username")){
            finish();
            return;
        }
        app = (AksaramayaApp)getApplication();
        context = this;
        username = getIntent().getExtras().getString("username");
        resetToken = getIntent().getExtras().getString("resetToken");

        initViews();
    }

    /**
     * Both fields are sent as typed, and the screen does not compare them. A refusal or a failed
     * request shows its message; the screen stays open either way.
     */
    public void savePassword(View view) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_id", ApiEndpoints.clientId);
            obj.put("request_reset_token", resetToken);
            obj.put("username", username);
            obj.put("password", passwordField.getText().toString());
            obj.put("confirm_password", confirmPasswordField.getText().toString());
        } catch (JSONException e) {}
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a non-OK code leads to a message; an OK reply shows nothing here.
                ApiResponse apiResponse = new ApiResponse(NewPasswordAct.this, response);
                if (apiResponse.getCode() != ApiEndpoints.ResponseKeys.statusOk) {
                    app.showToast(apiResponse.getErrorMessage());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showToast(app.getErrorMessage(error));
            }
        };
        // Because the body is not null, Volley sends this as a POST.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.resetPasswordUrl, obj, listener, errorListener);
        app.getRequestQueue().add(request);
    }
}
