/*
 * Handles the JSON reply to an account-existence check for the email sign-in screen. The reply is
 * wrapped in ApiResponse. A data string of "true" calls the screen's signIn, and anything else
 * shows an inline dialog whose Sign Up button opens SignUpActivity in sign-up mode.
 */
package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONObject;

class AccountCheckListener implements Response.Listener<JSONObject>{

    /**
     * The owning screen, used for logging, as the context and for signIn. Every path in onResponse
     * dereferences it, so it must be assigned before a response arrives.
     */
    ConnectWithEmailAct activity;

    @Override
    public void onResponse(JSONObject jsonObject) {
        activity.app.logDebug(this, jsonObject.toString());
        ApiResponse response = new ApiResponse(activity.activity, jsonObject);
        // The comparison ignores case, so "TRUE" signs in while "false" shows the dialog.
        if(response.getDataString().equalsIgnoreCase("true")){
            activity.app.logDebug(this, "ISO DAB");
            activity.signIn();
        }
        else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity.activity);
            View view = LayoutInflater.from(activity.activity).inflate(R.layout.have_no_account, null);
            MocoButton signUpButton = (MocoButton)view.findViewById(R.id.have_no_account_btnSignUp);
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity.activity, SignUpActivity.class);
                    i.putExtra("mode", LoginActivity.MODE_SIGN_UP);
                    activity.startActivity(i);
                }
            });
            dialog.setView(view);
            dialog.show();
        }
    }
}
