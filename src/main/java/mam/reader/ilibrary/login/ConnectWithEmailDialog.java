/*
 * Dialog that asks for an email and password, checks with the server whether an account exists for
 * that email, and reports back to the hosting activity through ConnectWithEmailDialogListener.
 * onAttach captures the app and casts the host to that listener. onCreateDialog inflates the
 * layout, binds each control to onClick and applies the optional "email" and "showPassword"
 * arguments. submit disables the form while its request is in flight, and both callbacks re-enable
 * it. A usable reply calls onAccountFound or onAccountNotFound and dismisses the dialog.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectWithEmailDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Contract the host activity must implement. onAttach casts to it, so any other host fails
     * with ClassCastException on attach.
     */
    public interface ConnectWithEmailDialogListener{
        void onAccountFound(String email, String password);
        void onAccountNotFound(String email);
        void onForgotPassword();
    }

    BootstrapEditText emailEditText;
    BootstrapEditText passwordEditText;
    MocoButton forgotPasswordButton;

    MocoButton backButton;
    MocoButton nextButton;

    ImageButton showPasswordButton;

    AksaramayaApp app;
    ConnectWithEmailDialogListener listener;

    /**
     * Starts false. The eye button toggles it, and the "showPassword" argument can preset it.
     */
    boolean showPassword;

    /**
     * The eye button is left out, so password visibility can still be toggled during a request.
     */
    void setInputsEnabled(boolean value){

        emailEditText.setEnabled(value);
        passwordEditText.setEnabled(value);
        forgotPasswordButton.setEnabled(value);
        backButton.setEnabled(value);
        nextButton.setEnabled(value);
    }

    /**
     * Checks only the email: "a@b" passes and "ab" fails. The password may be empty.
     */
    boolean isInputValid(){
        return emailEditText.getText().toString().length() > 0 &
                    emailEditText.getText().toString().contains("@");
    }

    void submit(){
        if(isInputValid()){
            // The values are captured here so the callback reports exactly what was typed at
            // submit time.
            final String email = emailEditText.getText().toString();
            final String password = passwordEditText.getText().toString();
            JSONObject body = new JSONObject();
            try {
                body.put("email",email);
                body.put("password", password);
            }
            catch (JSONException e){

            }

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The form is re-enabled before parsing, so a reply without a "data" string
                    // still leaves it usable. In that case no listener method fires and the dialog
                    // stays open.
                    setInputsEnabled(true);
                    try {
                        String data = jsonObject.getString("data");
                        // "true" in any letter case means found. Every other string is treated as
                        // not found, and both paths dismiss.
                        if(data.equalsIgnoreCase("true"))
                            ConnectWithEmailDialog.this.listener.onAccountFound(email, password);
                        else
                            ConnectWithEmailDialog.this.listener.onAccountNotFound(email);
                        dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    setInputsEnabled(true);
                }
            };

            JsonObjectRequest req = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.hasMocoAccountUrl +
                                                                  "?username=" + Uri.encode(emailEditText.getText().toString()) +
                                                                  "&client_id=" + ApiEndpoints.clientId, null, listener, errorListener);
            app.logDebug(this, req.getUrl());
            // Disabling before enqueueing stops another Next tap from sending a second request
            // until a callback runs.
            setInputsEnabled(false);
            app.getRequestQueue().add(req);
        }
    }

    /**
     * Applies showPassword to the field and its icon, then moves the cursor to the end because
     * changing the input type can reset it.
     */
    void updatePasswordVisibility(){

        if(showPassword){
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPasswordButton.setImageResource(R.drawable.ic_show_active);
        }
        else{
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPasswordButton.setImageResource(R.drawable.ic_show_inactive);
        }
        passwordEditText.setSelection(passwordEditText.getText().length());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp)activity.getApplication();
        listener = (ConnectWithEmailDialogListener)activity;
    }

    @Override
    public void onClick(View v) {

        // Forgot password notifies the listener before dismissing. Next does not dismiss here; its
        // reply callback does.
        switch (v.getId()){
            case R.id.connect_with_email_dialog_btnBack:
                dismiss();
                break;
            case R.id.connect_with_email_dialog_btnNext:
                submit();
                break;
            case R.id.connect_with_email_dialog_btnForgotPassword:
                listener.onForgotPassword();
                dismiss();
                break;
            case R.id.connect_with_email_dialog_ibShowPassword:
                showPassword = !showPassword;
                updatePasswordVisibility();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.connect_with_email_dialog, null);

        emailEditText = (BootstrapEditText)view.findViewById(R.id.connect_with_email_dialog_etEmail);
        passwordEditText = (BootstrapEditText)view.findViewById(R.id.connect_with_email_dialog_etPassword);
        forgotPasswordButton = (MocoButton)view.findViewById(R.id.connect_with_email_dialog_btnForgotPassword);
        backButton = (MocoButton)view.findViewById(R.id.connect_with_email_dialog_btnBack);
        nextButton = (MocoButton)view.findViewById(R.id.connect_with_email_dialog_btnNext);
        forgotPasswordButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        showPasswordButton = (ImageButton)view.findViewById(R.id.connect_with_email_dialog_ibShowPassword);
        showPasswordButton.setOnClickListener(this);

        // Arguments are optional. "email" pre-fills the field, and "showPassword" applies
        // visibility immediately and moves focus to the password field.
        Bundle args = getArguments();
        if(args != null){
            if(args.containsKey("email")){
                emailEditText.setText(args.getString("email", ""));
            }
            if(args.containsKey("showPassword")){
                showPassword = args.getBoolean("showPassword");
                updatePasswordVisibility();
                passwordEditText.requestFocus();
            }
        }

        dialog.setView(view);
        return dialog.create();
    }

}
