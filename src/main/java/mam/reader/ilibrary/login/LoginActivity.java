/*
 * Runs the sign-in screen: password login, Facebook login, and the dialogs for unverified
 * accounts, forgotten passwords and missing accounts. Facebook sign-in flows from goSignInFacebook
 * to a Graph "me" request, then checkFacebookUser (is there an account for that email), then
 * syncFacebookAccount, and finally login(MODE_FACEBOOK). Password login arrives through
 * onAccountFound from the connect-with-email dialog. Every server call is a Volley JSON request
 * added to the app's shared queue, and each reply is judged by its meta code. A successful login
 * stores the data object through app.saveConfig and opens the landing page as a fresh task.
 */
package mam.reader.ilibrary.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.UnverificationDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.landingpage.NoConnectionDialog;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.ActionListener,
        UnverificationDialogFragment.UnverificationListener, NoConnectionDialog.OnNoConnectionActionListener,
        ConnectWithEmailDialog.ConnectWithEmailDialogListener, ErrorDialog.ErrorDialogListener,
        ForgotPasswordDialog.ForgotPasswordDialogListener {
    /**
     * Mode and request codes. In login() the mode picks the body fields and the endpoint.
     * MODE_SIGN_UP and MODE_FACEBOOK_NEW_ACCOUNT travel as the "mode" value to HaveNoAccountDialog
     * and SignUpActivity, and REQUEST_FORGOT_PASSWORD is the request code matched in
     * onActivityResult.
     */
    public static int MODE_PASSWORD = 1;//username dan password
    public static int MODE_SIGN_UP = 2;
    public static int REQUEST_FORGOT_PASSWORD = 3;
    public static int MODE_FACEBOOK = 4;
    public static int MODE_FACEBOOK_NEW_ACCOUNT = 5;
    public static int MODE_OTHER = 7;

    /**
     * Written by checkConnection and read by initViews to decide whether the Facebook container
     * shows.
     */
    boolean isConnected = false;

    FragmentActivity activity;
    AksaramayaApp app;
    ImageView logoView;
    CallbackManager callbackManager;
    /**
     * Username of the last login the server refused; onCommentCountChanged hands it to
     * ConnectWithEmailDialog so the retry form is prefilled.
     */
    String email;
    boolean isWaiting;

    View facebookContainer;
    MocoButton facebookButton;

    /**
     * Only a CONNECTED mobile or Wi-Fi network counts as online. When offline, initViews() runs
     * again. That hides the Facebook container and reopens the
     * no-connection dialog, so "try again" repeats until a network is up.
     */
    private void checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // getNetworkInfo returns null for network types the device does not have
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
                (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
            connected = true;
        }
        if (connected) {
            isConnected = true;
            facebookContainer.setVisibility(View.VISIBLE);
        } else {
            isConnected = false;
            initViews();
        }

    }

    /**
     * The bundle is empty. The activity implements NoConnectionDialog's listener, whose callbacks
     * onCancelClicked and onTryAgainClicked follow.
     */
    private void showNoConnectionDialog() {
        Bundle b = new Bundle();
        NoConnectionDialog d = new NoConnectionDialog();
        d.setArguments(b);
        d.show(getSupportFragmentManager(), "noConnection-dialog");
    }

    @Override
    public void onCancelClicked() {
        // Leaving while offline goes to the landing page, and finish() drops this screen so back
        // does not return to it.
        Intent intent = new Intent(getBaseContext(), LandingPageActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTryAgainClicked() {
        // Retrying re-runs the check; if still offline, initViews hides the Facebook container and
        // shows the dialog again.
        checkConnection();
    }

    /**
     * Dismissing the unverified-account dialog leaves the screen as it is.
     */
    @Override
    public void onUnverificationCancelled() {

    }

    @Override
    public void onCommentCountChanged(int action) {
        // Action 1 is the code the refused-login alert in login() and the forgot-password alert in
        // onActivityResult carry, so "try again" on either reopens the email form with the
        // remembered username and the password field shown.
        if (action == 1) {
            ConnectWithEmailDialog d = new ConnectWithEmailDialog();
            Bundle b = new Bundle();
            b.putString("email", email);
            b.putBoolean("showPassword", true);
            d.setArguments(b);
            d.show(getSupportFragmentManager(), "connect-email");
        }
    }

    void login(final int mode, final String username, String password) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("username", username);
            if (mode == MODE_PASSWORD)
                obj.put("password", password);
            else if (mode == MODE_FACEBOOK) {
                obj.put("facebook_id", password);
                facebookButton.setText(getResources().getString(R.string.please_waiting2));
            }
            obj.put("client_id", ApiEndpoints.clientId);
            obj.put("client_secret", ApiEndpoints.clientSecret);
            obj.put("language", getResources().getString(R.string.language_param));
            obj.put("device_id", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    app.logDebug(this, response.toString());
                    // Only the OK code counts as success; the data object is saved before the
                    // landing page opens, so the next screen can read the stored config.
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject dataObject = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                        app.saveConfig(dataObject);
                        startLandingPage();
                    } else {
                        // Puts back the Facebook button label that was replaced by the waiting
                        // text when the request was built.
                        if (mode == MODE_FACEBOOK) {
                            facebookButton.setText(getResources().getString(R.string.connect_facebook));
                        }
                        setWaitingState(true);
                        // Code 2 marks an account that exists but is unverified; its dialog gets
                        // the username so onResend can ask for a new verification mail.
                        if (meta.getInt("code") == 2) {
                            UnverificationDialogFragment d = new UnverificationDialogFragment();
                            Bundle b = new Bundle();
                            b.putString("email", username);
                            d.setArguments(b);
                            d.show(getSupportFragmentManager(), "unverified");
                        } else {
                            // Remembered so the alert's retry action can prefill the email form
                            // through onCommentCountChanged.
                            email = username;
                            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                            Bundle b = new Bundle();
                            b.putInt(AlertDialogFragment.KEY_ACTION, 1);
                            b.putString(AlertDialogFragment.KEY_TITLE, getResources().getString(R.string.failed));
                            // If meta has no error_message, getString throws and the catch below
                            // swallows it, so no alert appears.
                            b.putString(AlertDialogFragment.KEY_MESSAGE, meta.getString("error_message"));
                            b.putString(AlertDialogFragment.KEY_BTN_TEXT, getResources().getString(R.string.try_again));
                            alertDialogFragment.setArguments(b);
                            alertDialogFragment.setListener(LoginActivity.this);
                            alertDialogFragment.show(getSupportFragmentManager(), "alert");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Network or HTTP failures end up here and show a toast of the failed text plus the app's
        // message for the error.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mode == MODE_FACEBOOK) { facebookButton.setText(getResources().getString(R.string.connect_facebook)); }
                app.showToast(getResources().getString(R.string.failed) + ", " + app.getErrorMessage(error));
                setWaitingState(true);
            }
        };
        // Only MODE_PASSWORD uses the plain login URL; every other mode, including MODE_SIGN_UP,
        // goes to the Facebook login URL.
        String url = mode == MODE_PASSWORD ? app.getBaseUrl() + ApiEndpoints.loginUrl : app.getBaseUrl() + ApiEndpoints.loginFacebookUrl;
        JsonObjectRequest request = new JsonObjectRequest(url, obj, listener, errorListener);
        request.setTag("login");
        // Called with false just before queuing; it shows the waiting text only when isWaiting is
        // set.
        setWaitingState(false);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Asks the server to send the verification mail again for the address from the
     * unverified-account dialog. A reply shows the data object's message in a success dialog, and
     * a failed request is only logged.
     */
    @Override
    public void onResend(String email) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", email);
            obj.put("client_id", ApiEndpoints.clientId);
            obj.put("client_secret", ApiEndpoints.clientSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    // The message is read from ApiResponse's data object. If that object has no
                    // "message" key, the JSONException is caught and no dialog appears.
                    ApiResponse resp = new ApiResponse(LoginActivity.this, response);
                    SucceedDialogFragment dialogFragment = new SucceedDialogFragment();
                    Bundle b = new Bundle();
                    b.putString(SucceedDialogFragment.ARG_TITLE, getResources().getString(R.string.succes));
                    b.putString(SucceedDialogFragment.ARG_MESSAGE, resp.getDataObject().getString("message"));
                    dialogFragment.setArguments(b);
                    dialogFragment.show(getSupportFragmentManager(), "succeed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, error.toString());
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.resendVerificationUrl, obj, listener, errorListener);
        app.getRequestQueue().add(request);
        app.logDebug(this, request.getUrl());
    }

    /**
     * The email form found an account, so its email and password go straight to a password login.
     */
    @Override
    public void onAccountFound(String email, String password) {
        login(MODE_PASSWORD, email, password);
    }

    /**
     * Asks the server whether an account exists for the Facebook email. A "true" result links the
     * Facebook id to that account through syncFacebookAccount. Any other result opens
     * HaveNoAccountDialog in MODE_FACEBOOK_NEW_ACCOUNT with the name and id. A non-OK meta code or
     * a failed request leaves the button showing the waiting text.
     */
    void checkFacebookUser(final String name, final String facebookId, final String email) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        // The data is read as a string and compared without case, so a JSON
                        // boolean true and the text "True" both become a match, because getString
                        // turns non-strings into text.
                        String result = response.getString(ApiEndpoints.ResponseKeys.dataKey);
                        if (result.equalsIgnoreCase("true")) {
                            app.logDebug(this, "SYNC " + email + " / " +facebookId );
                            syncFacebookAccount(email, facebookId);
                        } else {
                            HaveNoAccountDialog d = new HaveNoAccountDialog();
                            Bundle b = new Bundle();
                            b.putString("email", email);
                            b.putInt("mode", MODE_FACEBOOK_NEW_ACCOUNT);
                            b.putString("name", name);
                            b.putString("facebookId", facebookId);
                            d.setArguments(b);
                            d.show(getSupportFragmentManager(), "no-account");
                            facebookButton.setText(getResources().getString(R.string.connect_facebook));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showLongToast(app.getErrorMessage(error));
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.hasMocoAccountUrl + "?client_id=" + ApiEndpoints.clientId +
                "&username=" + Uri.encode(email), null, listener, errorListener);
        app.getRequestQueue().add(request);
        app.logDebug(this, request.getUrl());
    }

    /**
     * Acts only when waiting is false and isWaiting is true, and then sets the waiting text; a
     * call with true changes nothing.
     */
    void setWaitingState(boolean waiting) {
        if (!waiting)
            if (isWaiting) {
                facebookButton.setText(getResources().getString(R.string.please_waiting2));
            }
    }

    @Override
    public void onForgotPassword() {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        dialog.show(getSupportFragmentManager(), "forgot-password");
    }

    @Override
    public void onAccountNotFound(String email) {
        HaveNoAccountDialog d = new HaveNoAccountDialog();
        Bundle b = new Bundle();
        b.putString("email", email);
        b.putInt("mode", MODE_SIGN_UP);
        d.setArguments(b);
        // The dialog is skipped once the activity is finishing.
        if (!isFinishing())
            d.show(getSupportFragmentManager(), "no-account");
    }

    /**
     * Links a Facebook id to an existing account, then logs in with it. On OK the data object is
     * saved and login(MODE_FACEBOOK, username, facebookId) posts the id to the Facebook login URL,
     * whose success saves config again and opens the landing page. On a refusal the first entry of
     * the error-message array is shown as a toast.
     */
    void syncFacebookAccount(final String username, final String facebookId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_id", ApiEndpoints.clientId);
            obj.put("username", username);
            obj.put("facebook_id", facebookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject data = response.getJSONObject("data");
                        app.saveConfig(data);
                        login(MODE_FACEBOOK, username, facebookId);
                    } else {
                        facebookButton.setText(getResources().getString(R.string.connect_facebook));
                        // Here the error message is read as a JSON array and only its first entry
                        // is shown.
                        app.showLongToast(meta.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey).getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a toast; the button keeps the waiting text set in
                // onSuccess.
                app.showLongToast(app.getErrorMessage(error));
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.syncFacebookUrl,
                obj, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    public void back(View view) {
        // Closes the screen without a result.
        finish();
    }

    /**
     * Views are looked up again on every call, because checkConnection also calls this. Visibility
     * of the Facebook container follows the isConnected flag.
     */
    void initViews() {
        logoView = (ImageView) findViewById(R.id.login_activity_new_ivLogo);
        facebookContainer = findViewById(R.id.login_activity_connectFB);
        facebookButton = (MocoButton) findViewById(R.id.login_activity_btnConnectFB);

        if(isConnected)
            facebookContainer.setVisibility(View.VISIBLE);
        else{
            facebookContainer.setVisibility(View.GONE);
            showNoConnectionDialog();
        }

        if(getResources().getString(R.string.language_param).equalsIgnoreCase("en")){ logoView.setImageResource(R.drawable.ilibrary_signin);  }
        else { logoView.setImageResource(R.drawable.ilibrary_signin); }
    }

    @Override
    public void onEmailConfirmed(String username) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_id", ApiEndpoints.clientId);
            obj.put("username", username);
        } catch (JSONException e) {
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        UsernameFoundDialogFragment d = new UsernameFoundDialogFragment();
                        d.show(getSupportFragmentManager(), "null");
                    } else {
                        ErrorDialog errorDialog = new ErrorDialog();
                        Bundle b = new Bundle();
                        b.putString("error", meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                        errorDialog.setArguments(b);
                        errorDialog.show(getSupportFragmentManager(), "forgot");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                app.showLongToast(app.getErrorMessage(error));
            }
        };
        // The body is not null, so Volley posts it.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.forgotPasswordUrl, obj, listener, errorListener);

        app.logDebug(this, request.getUrl());
        app.logDebug(this, obj.toString());
        app.getRequestQueue().add(request);
    }

    public void connectEmail(View v) {
        // Unlike the retry path in onCommentCountChanged, no arguments are set, so no email is
        // prefilled and "showPassword" is absent.
        ConnectWithEmailDialog d = new ConnectWithEmailDialog();
        d.show(getSupportFragmentManager(), "connect-email");
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the current task before the landing page starts,
     * so back cannot return to this login screen. The activity field is set in onCreate, before
     * any request can finish.
     */
    void startLandingPage() {
        Intent intent = new Intent(activity, LandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void goForgotPassword(View view) {
        // The result comes back in onActivityResult under REQUEST_FORGOT_PASSWORD.
        Intent intent = new Intent(this, ForgotPasswordAct.class);
        startActivityForResult(intent, REQUEST_FORGOT_PASSWORD);
    }

    /**
     * A new CallbackManager is created on each press and registered on the LoginManager singleton;
     * onActivityResult forwards results to it, which is how the SDK reports the login outcome.
     * Only the "email" read permission is requested. On success a Graph "me" request fetches id,
     * name and email and passes them to checkFacebookUser.
     */
    public void goSignInFacebook(View view) {
        ArrayList<String> permissionList = new ArrayList<String>();
        permissionList.add("email");
        LoginManager loginManager = LoginManager.getInstance();
        app.logDebug(this, "LOGIN FB");
        callbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                app.logDebug(this, "LOGIN FB SUCCEED");
                facebookButton.setText(getResources().getString(R.string.please_waiting2));
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A Graph error is only printed, and the button keeps the waiting
                                // text set above.
                                if (response.getError() != null) {
                                    // handle error
                                    System.out.println("ERROR");
                                } else {
                                    System.out.println("Success");
                                    try {
                                        String jsonresult = String.valueOf(object);
                                        System.out.println("JSON Result" + jsonresult);

                                        // If the profile has no email, getString throws, the catch
                                        // prints it, and the flow stops with the waiting text
                                        // still shown.
                                        String email = object.getString("email");
                                        String facebookId = object.getString("id");
                                        String fName = object.getString("name");
                                        checkFacebookUser(fName, facebookId, email);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                app.logDebug(this, "LOGIN FB CANCELED");
                // Cancelling restores the button label, since nothing else was changed.
                facebookButton.setText(getResources().getString(R.string.connect_facebook));
            }

            @Override
            public void onError(FacebookException e) {
                facebookButton.setText(getResources().getString(R.string.connect_facebook));
                app.logDebug(this, "LOGIN FB ERROR ");
                e.printStackTrace();
            }
        });
        loginManager.logInWithReadPermissions(this, permissionList);
    }

    public void goSignUp(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        // Tells SignUpActivity it was opened for a plain sign-up.
        intent.putExtra("mode", MODE_SIGN_UP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the screen name each time the screen returns to the foreground.
        app.onLogEvent("Login.Main");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // app and activity must be set before initViews().
        app = (AksaramayaApp) getApplication();
        activity = this;
        // Views are set up as online first; checkConnection() then applies the real state.
        isConnected = true;
        initViews();
        checkConnection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the callback manager only exists once the Facebook login was started
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        // ForgotPasswordAct reports through its "message" extra. RESULT_OK shows it in a success
        // dialog. RESULT_CANCELED shows it in an alert with action 1, which routes back through
        // onCommentCountChanged. With no data intent, for example after back is pressed, nothing
        // is shown.
        if (requestCode == REQUEST_FORGOT_PASSWORD) {
            if (resultCode == RESULT_OK) {
                if (data != null)
                    app.showSucceedDialog(activity, getResources().getString(R.string.succes), data.getStringExtra("message"));
            } else if (resultCode == RESULT_CANCELED) {
                if (data != null)
                    app.showAlertDialog(activity, this, 1, getResources().getString(R.string.failed), data.getStringExtra("message"), getResources().getString(R.string.try_again));
            }
        }
    }

}
