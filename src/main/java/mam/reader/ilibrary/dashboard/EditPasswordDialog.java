/*
 * Changes the password inside a dialog and tells the host activity when it succeeds.
 * onCreateDialog builds the view and routes the save, close and show-password buttons to onClick.
 * A watcher on the confirm field marks a mismatch as the user types. Save sends the request only
 * when all three fields are non-empty. On an OK code it calls PasswordChangeListener and
 * dismisses; otherwise it shows the server's error_message in a long toast.
 */
package mam.reader.ilibrary.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity must implement this; onAttach casts it and throws ClassCastException
     * otherwise.
     */
    public interface PasswordChangeListener {
        void onPasswordChanged();
    }

    PasswordChangeListener listener;
    AksaramayaApp app;

    BootstrapEditText passwordField;
    BootstrapEditText newPasswordField;
    BootstrapEditText confirmPasswordField;

    MocoButton saveButton;
    MocoTextView noMatchText;
    ImageButton showPasswordButton;
    ImageButton closeButton;

    /**
     * Starts false, so the new password is hidden; the show-password button flips it.
     */
    boolean passwordVisible;

    /**
     * Only the new-password field changes visibility. The cursor is moved to the end so it stays
     * after the text once the input type changes.
     */
    void updatePasswordVisibility() {
        if (passwordVisible) {
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPasswordButton.setImageResource(R.drawable.ic_show_active);
        } else {
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPasswordButton.setImageResource(R.drawable.ic_show_inactive);
        }
        newPasswordField.setSelection(newPasswordField.getText().length());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (PasswordChangeListener) activity;
        app = (AksaramayaApp) activity.getApplication();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_password_btnSave:
                String oldPassword = passwordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                // An empty field makes the click do nothing. A confirm mismatch does not block
                // sending; the server's response decides.
                if (oldPassword.length() > 0 && newPassword.length() > 0 && confirmPassword.length() > 0)
                    save();
                break;
            case R.id.edit_password_btnClose:
                dismiss();
                break;
            case R.id.edit_password_ibShowPassword:
                // Flips the flag first, then applies it to the field and the icon.
                passwordVisible = !passwordVisible;
                updatePasswordVisibility();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.edit_password, null);

        passwordField = (BootstrapEditText) dialogView.findViewById(R.id.edit_password_etPassword);
        newPasswordField = (BootstrapEditText) dialogView.findViewById(R.id.edit_password_etNewPassword);
        noMatchText = (MocoTextView) dialogView.findViewById(R.id.edit_password_tvPasswordNoMatch);
        confirmPasswordField = (BootstrapEditText) dialogView.findViewById(R.id.edit_password_etConfirmPassword);
        closeButton = (ImageButton) dialogView.findViewById(R.id.edit_password_btnClose);
        closeButton.setOnClickListener(this);

        // The check runs only when the confirm field changes; edits to the new-password field do
        // not re-run it.
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With new "abc" and confirm "ab", the red icon and message appear; typing the
                // final "c" clears both.
                if (!s.toString().equals(newPasswordField.getText().toString())) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.close_red), null);
                    noMatchText.setVisibility(View.VISIBLE);
                } else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    // INVISIBLE rather than GONE keeps the message's space, so the layout does not
                    // shift.
                    noMatchText.setVisibility(View.INVISIBLE);
                }
            }
        });

        saveButton = (MocoButton) dialogView.findViewById(R.id.edit_password_btnSave);
        showPasswordButton = (ImageButton) dialogView.findViewById(R.id.edit_password_ibShowPassword);
        showPasswordButton.setOnClickListener(this);
        // The builder gets no buttons of its own, so every action goes through onClick.
        dialogBuilder.setView(dialogView);
        saveButton.setOnClickListener(this);
        return dialogBuilder.create();
    }

    public void save() {
        // The label shows progress and is set back to the save text in both listeners.
        saveButton.setText(getResources().getString(R.string.saving));
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("old_password", passwordField.getText().toString());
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
                // Resources come from the application rather than the fragment, so this does not
                // need the fragment to still be attached.
                saveButton.setText(app.getResources().getString(R.string.save));
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        app.showToast(app.getResources().getString(R.string.success_please_login_again));
                        // The host is told before dismiss() closes the dialog.
                        listener.onPasswordChanged();
                        dismiss();
                    } else {
                        // Unlike EditPasswordActivity, error_message is read as a single string
                        // here.
                        app.showLongToast(meta.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveButton.setText(app.getResources().getString(R.string.save));
                app.showToast(app.getErrorMessage(error));
            }
        };
        // With a non-null JSON body Volley sends this request as a POST.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl()+ApiEndpoints.changePasswordUrl, params, successListener, errorListener);
        app.getRequestQueue().add(request);
    }
}
