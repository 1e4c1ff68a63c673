/*
 * Lets the user change the password as a full screen. save() sends the stored access token and the
 * old, new and confirm passwords to the change-password endpoint and uses the save button's label
 * as a progress signal. On an OK code it shows a toast and signs the user out. Otherwise it shows
 * an alert with the server's first error message, and a network failure shows a toast. The fields
 * are sent as typed, with no local checks.
 */
package mam.reader.ilibrary.dashboard;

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
import com.beardedhen.androidbootstrap.BootstrapEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends FragmentActivity implements AlertDialogFragment.ActionListener {

    AksaramayaApp app;
    FragmentActivity activity;

    BootstrapEditText oldPasswordField;
    BootstrapEditText newPasswordField;
    BootstrapEditText confirmPasswordField;
    MocoButton saveButton;

    void initViews() {
        oldPasswordField = (BootstrapEditText) findViewById(R.id.edit_password_etPassword);
        newPasswordField = (BootstrapEditText) findViewById(R.id.edit_password_etNewPassword);
        confirmPasswordField = (BootstrapEditText) findViewById(R.id.edit_password_etConfirmPassword);
        saveButton = (MocoButton) findViewById(R.id.edit_password_btnSave);
    }

    /**
     * Required by ActionListener; this screen has nothing to update.
     */
    @Override
    public void onCommentCountChanged(int action) {
    }

    public void back(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (AksaramayaApp) getApplication();
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_password);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen event on every resume, not only on first creation.
        app.onLogEvent("User.EditPassword");
    }

    public void save(View v) {
        // The label doubles as a progress marker; both response listeners set it back to the save
        // text.
        saveButton.setText("Menyimpan ...");
        JSONObject params = new JSONObject();
        try {
            // The token comes from preferences with a default, and the request is sent whether or
            // not one is stored.
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("old_password", oldPasswordField.getText().toString());
            params.put("password", newPasswordField.getText().toString());
            params.put("confirm_password", confirmPasswordField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                saveButton.setText(getResources().getString(R.string.save));
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    // On success the user is signed out, so the next login has to use the new
                    // password.
                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        app.showToast("Berhasil, silakan login dengan password baru anda");
                        app.signOut();
                    } else {
                        // Here error_message is read as an array and only its first entry is
                        // shown.
                        app.showAlertDialog(activity, EditPasswordActivity.this, 0,
                                getResources().getString(R.string.failed), meta.getJSONArray("error_message").getString(0),
                                getResources().getString(R.string.try_again));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveButton.setText(getResources().getString(R.string.save));
                app.showToast(app.getErrorMessage(error));
            }
        };
        // With a non-null JSON body Volley sends this request as a POST.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl()+ApiEndpoints.changePasswordUrl, params, successListener, errorListener);
        app.getRequestQueue().add(request);
    }
}
