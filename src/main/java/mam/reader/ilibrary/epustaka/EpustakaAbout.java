/*
 * Shows the about page of one library inside a host activity and drives the user's membership
 * button on it. onAttach casts the host activity to MembershipListener, SettingsListener and
 * AlertDialogFragment.ActionListener and reads the "elibrary" parcelable, and onCreateView relies
 * on both. Membership state is fetched with Volley GET requests: checkMembership can lead on to
 * checkExpired, and each result updates isMember or isExpired, the join button and the host.
 * Tapping the button opens a PasswordDialog whose action code comes back through onPasswordEntered
 * to joinLibrary or extendMembership, which POST to the server. Vertical swipes on the scroll view
 * are passed on to the host.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.TimeoutError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.PasswordDialog;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.LibraryConfig;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.HtmlTagHandler;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EpustakaAbout extends Fragment implements View.OnClickListener, View.OnTouchListener, PasswordDialog.PasswordListener {

    /**
     * Action code put into the PasswordDialog arguments when extending; onPasswordEntered compares
     * the returned action with it to choose extendMembership over joinLibrary.
     */
    static int extendRequestCode = 12;
    static int joinRequestCode = 1;
    /**
     * Set from checkExpired and cleared after a successful extend; onClick uses it together with
     * isMember to decide whether the extend dialog is offered.
     */
    boolean isExpired;
    View rootView;
    ELibrary library;

    MocoTextView nameText, descText;
    AksaramayaApp app;

    ScrollView scrollView;

    /**
     * Comes from the library object, checkMembership, or a successful join or extend; while false,
     * a click on the join button opens the join dialog.
     */
    boolean isMember;

    /**
     * Y of the last ACTION_DOWN on the scroll view, kept so the following ACTION_UP can measure
     * how far the finger moved.
     */
    float downY;
    float upY;

    ImageView joinIcon;
    MocoTextView joinText;
    View joinView;

    /**
     * All three listeners are the host activity itself, assigned in onAttach.
     */
    MembershipListener membershipListener;
    SettingsListener settingsListener;
    AlertDialogFragment.ActionListener alertListener;

    WebView descWebView;

    /**
     * Lets the host learn the membership and expiry results found here, and the vertical swipes
     * made on the about text.
     */
    public interface MembershipListener {
        public void setMembership(boolean membership);
        public void setExpired(boolean expired);
        public void onAboutSwipeUp();
        public void onAboutSwipeDown();
    }

    /**
     * The arguments carry the title and extendRequestCode, and this fragment is set as listener,
     * so the entered password returns through onPasswordEntered with that code.
     */
    void showExtendDialog() {

        PasswordDialog passwordDialog = new PasswordDialog();
        passwordDialog.setListener(this);
        Bundle data = new Bundle();
        data.putString(PasswordDialog.titleKey, getResources().getString(R.string.extend_your_membership));
        data.putInt(PasswordDialog.actionKey, extendRequestCode);
        passwordDialog.setArguments(data);
        passwordDialog.show(getChildFragmentManager(), "signup");
    }

    /**
     * The password goes to the request that matches the code the dialog was opened with; any other
     * code is ignored. A join from here always passes a null unique code, so the password and
     * library id are sent.
     */
    @Override
    public void onPasswordEntered(int action, String password) {

        if (action == extendRequestCode) {
            extendMembership(password);
        } else if (action == joinRequestCode) {
            joinLibrary(null, password);
        }

    }

    void extendMembership(final String password) {

        JSONObject params = new JSONObject();

        // A JSONException while filling the body is only printed, so the request is still sent
        // with the fields put before the failure.
        try {
            params.put("access_token", app.getAccessToken());
            params.put("password", password);
            params.put("library_id", library.getLibrary().getId());
            params.put("language", getString(R.string.language_param));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());

                // On the ok status the user becomes a member who is not expired, the button is
                // greyed and made unclickable, and the host receives both flags.
                ApiResponse apiResponse = new ApiResponse(getActivity(), response);
                if (apiResponse.getCode() == ApiEndpoints.ResponseKeys.statusOk) {

                    // getResources needs the fragment to be attached, hence the guard; the button,
                    // flag and listener updates after it run whether or not it is attached.
                    if (isAdded())
                        joinText.setText(getResources().getString(R.string.you_are_member));

                    joinView.setClickable(false);
                    joinView.setBackgroundResource(R.drawable.grey_button);

                    isMember = true;
                    isExpired = false;

                    membershipListener.setMembership(isMember);
                    membershipListener.setExpired(isExpired);

                    SucceedDialogFragment dialogFragment = new SucceedDialogFragment();
                    Bundle data = new Bundle();
                    // The success dialog shows the message text that ApiResponse read from the
                    // response.
                    data.putString(SucceedDialogFragment.ARG_MESSAGE, apiResponse.getErrorMessage());

                    dialogFragment.setArguments(data);
                    if (isAdded())
                        dialogFragment.show(getChildFragmentManager(), "extends");

                } else {

                    if (isAdded())
                        app.showAlertDialog(getActivity(), alertListener, 0, getResources().getString(R.string.failed), apiResponse.getErrorMessage(), getResources().getString(R.string.try_again));
                }
            }
        };

        // Network errors are only printed; no dialog, toast or retry follows.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        };

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.extendMembershipUrl, params, responseListener, errorListener);

        app.getRequestQueue().add(postRequest);

        app.logDebug(this, postRequest.toString());
        app.logDebug(this, params.toString());

    }

    void joinLibrary(final String uniqueCode, final String password) {

        // The progress dialog is dismissed in both the response and the error listener.
        final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(getResources().getString(R.string.register_epustaka));
        progressDialogFragment.show(getChildFragmentManager(), "sign-up");

        // The token is read from the preferences, with an empty string when none is stored.
        String accessToken = app.getPrefs().getString("access_token", "");

        JSONObject params = new JSONObject();

        try {
            params.put("access_token", accessToken);

            // A unique code, when given, takes the place of the password and library id in the
            // body; the two forms are never sent together.
            if (uniqueCode != null) {
                params.put("unique_code", uniqueCode);

            } else {
                params.put("password", password);
                params.put("library_id", library.getLibrary().getId());
            }

            params.put("language", getString(R.string.language_param));

        } catch (JSONException e) {
            // If the body cannot be built, no request is sent.
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                progressDialogFragment.dismiss();

                try {
                    // The status is read from meta.code directly; a missing meta or code throws a
                    // JSONException that is only printed.
                    JSONObject meta = response.getJSONObject("meta");
                    int code = meta.getInt("code");

                    if (code == ApiEndpoints.ResponseKeys.statusOk) {

                        // The tracked value is 0 for a password join and the membership fee for a
                        // join by unique code.
                        if (uniqueCode == null) {
                            app.trackEvent("Library", "Joined", library.getLibrary().getName(), 0);
                        } else {
                            app.trackEvent("Library", "Joined", library.getLibrary().getName(), library.getMembership().getFee());
                        }

                        // Every update here needs the fragment attached, so a success that arrives
                        // after detach leaves isMember and the host unchanged.
                        if (isAdded()) {
                            joinText.setText(getResources().getString(R.string.you_are_member));
                            joinView.setClickable(false);
                            joinView.setBackgroundResource(R.drawable.grey_button);
                            isMember = true;
                            membershipListener.setMembership(isMember);

                            app.showSucceedDialog(getActivity(), getResources().getString(R.string.succes)
                                    , getResources().getString(R.string.you_success_join_member));
                        }
                    } else {
                        if (isAdded())
                            app.showAlertDialog(getActivity(), alertListener, 0, getResources().getString(R.string.failed), meta.getString("error_message"), getResources().getString(R.string.try_again));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialogFragment.dismiss();
                // For a TimeoutError the same join is sent again with the same arguments while
                // the fragment is attached, showing a new progress dialog each time. There is no retry count.
                if (error instanceof TimeoutError && isAdded()) {
                    joinLibrary(uniqueCode, password);
                } else {
                    app.showToast(app.getErrorMessage(error));
                }

            }
        };

        String url = app.getBaseUrl() + ApiEndpoints.signupMemberUrl;

        // With a non-null body and no method given, Volley's JsonObjectRequest sends a POST.
        JsonObjectRequest postRequest = new JsonObjectRequest(url, params, responseListener, errorListener);

        app.logDebug(this, postRequest.getUrl());
        app.logDebug(this, params.toString());

        app.getRequestQueue().add(postRequest);
    }

    /**
     * Replaces only the config held in the library object; it does nothing while library is still
     * null before onAttach, and the shown views are not refreshed.
     */
    public void updateLibraryConfig(LibraryConfig libraryConfig) {
        if (library != null) {
            library.setConfig(libraryConfig);
        }
    }

    /**
     * Sends a GET to isMemberUrl with the stored token and library id in the query, followed by
     * the language string resource appended unchanged.
     */
    void checkMembership() {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Reset first, so a parse failure or a non-ok status leaves the user counted as a
                // non-member.
                isMember = false;
                try {

                    JSONObject meta = response.getJSONObject("meta");
                    int code = meta.getInt("code");

                    if (code == ApiEndpoints.ResponseKeys.statusOk) {
                        app.logDebug(this, "Execute Member");
                        isMember = response.getBoolean("data");
                        membershipListener.setMembership(isMember);

                        // For a "self" library the button is a settings entry, so it is left as it
                        // is. Otherwise a member goes on to checkExpired, which sets the final
                        // button state, and a non-member gets a clickable join button.
                        if (!library.getLibrary().getType().equalsIgnoreCase("self")) {
                            if (isMember) {
                                checkExpired();
                            } else {

                                if (isAdded()) {
                                    joinText.setText(getResources().getString(R.string.join_epustaka));
                                    joinView.setClickable(true);
                                    joinView.setBackgroundResource(R.drawable.selector_base_button);
                                }
                            }
                        }
                    } else {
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
                // A timeout sends the same check again; any other error shows a toast with the
                // app's message for that error.
                if (error instanceof TimeoutError) {
                    checkMembership();
                } else {
                    app.showToast(app.getErrorMessage(error));
                }
            }
        };

        String url = app.getBaseUrl() + ApiEndpoints.isMemberUrl + "?access_token="
                + app.getPrefs().getString("access_token", "") + "&library_id="
                + library.getLibrary().getId() + getString(R.string.language);

        JsonObjectRequest getRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

        app.getRequestQueue().add(getRequest);
        app.logDebug(this, getRequest.getUrl());
    }

    /**
     * Called only for a user already known to be a member; its query carries the token and library
     * id with no language suffix.
     */
    void checkExpired() {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Reset first, so a parse failure or a non-ok status leaves the user treated as
                // not expired.
                isExpired = false;

                try {

                    JSONObject meta = response.getJSONObject("meta");
                    int code = meta.getInt("code");
                    if (code == ApiEndpoints.ResponseKeys.statusOk) {
                        isExpired = response.getBoolean("data");
                        membershipListener.setExpired(isExpired);


                        // An expired member gets a clickable button reading expired, and a click
                        // then meets isMember and isExpired both true in onClick, which opens the
                        // extend dialog.
                        if (isAdded()) {
                            if (!isExpired) {
                                joinText.setText(getResources().getString(R.string.you_are_member));
                                joinView.setClickable(false);
                                joinView.setBackgroundResource(R.drawable.grey_button);
                            }
                            else {
                                joinText.setText(getResources().getString(R.string.status_member_expired));
                                joinView.setClickable(true);
                                joinView.setBackgroundResource(R.drawable.selector_base_button);
                            }
                        }
                    } else {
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

            }
        };

        String url = app.getBaseUrl() + ApiEndpoints.isMembershipExpiredUrl + "?access_token="
                + app.getPrefs().getString("access_token", "") + "&library_id=" + library.getLibrary().getId();

        JsonObjectRequest getRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

        app.getRequestQueue().add(getRequest);
        app.logDebug(this, getRequest.getUrl());
    }

    /**
     * Builds the same PasswordDialog as showExtendDialog but with the join title and
     * joinRequestCode, so the password is routed to joinLibrary.
     */
    public void showJoinDialog() {
        PasswordDialog passwordDialog = new PasswordDialog();
        passwordDialog.setListener(this);
        Bundle data = new Bundle();
        data.putString(PasswordDialog.titleKey, getResources().getString(R.string.join_epustaka));
        data.putInt(PasswordDialog.actionKey, joinRequestCode);
        passwordDialog.setArguments(data);
        passwordDialog.show(getChildFragmentManager(), "signup");


    }

    /**
     * Called on a button click only for a library whose type is "self".
     */
    public static interface SettingsListener {
        public void onSettingsClicked();
    }

    /**
     * Each cast throws ClassCastException if the activity lacks that interface, and the "elibrary"
     * argument must be present because onCreateView calls library methods without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        membershipListener = (MembershipListener) activity;
        settingsListener = (SettingsListener) activity;
        alertListener = (AlertDialogFragment.ActionListener) activity;

        app = (AksaramayaApp) activity.getApplication();
        library = getArguments().getParcelable("elibrary");
    }

    /**
     * Without a token, the login activity is started through the host activity with
     * loginRequestCode, so the result goes to the activity. A "self" library opens settings. A
     * non-member gets the join dialog and an expired member the extend dialog; a member who is not
     * expired gets nothing, and the button is unclickable then.
     */
    @Override
    public void onClick(View v) {

        if (app.hasAccessToken()) {

            if (library.getLibrary().getType().equalsIgnoreCase("self")) {
                settingsListener.onSettingsClicked();
            } else {

                app.logDebug(this, (isMember?"member":"not member") + " - " + (isExpired?"expired":"not expired"));

                if (!isMember) {
                    showJoinDialog();
                }

                if (isMember && isExpired) {
                    showExtendDialog();
                }
            }

        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);

            getActivity().startActivityForResult(intent, AksaramayaApp.loginRequestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.epustaka_about, null);

        scrollView = (ScrollView) rootView.findViewById(R.id.epustaka_about_Scroll);
        // The same listener is set again before each return below, replacing itself with no change
        // in behaviour.
        scrollView.setOnTouchListener(this);

        joinView = rootView.findViewById(R.id.epustaka_about_vJoin);
        joinView.setOnClickListener(this);

        joinText = (MocoTextView) rootView.findViewById(R.id.epustaka_about_tvJoin);

        joinIcon = (ImageView) rootView.findViewById(R.id.epustaka_about_ivJoin);

        // A membership held in the library object is used directly and skips the network check;
        // a member is still asked about expiry. Otherwise the server is asked only when logged in.
        if (library.getLibrary().getType().equalsIgnoreCase("self")) {
            // For a "self" library the join button becomes a settings entry, and checkMembership
            // later leaves its text alone for this type.
            joinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_24px));
            joinText.setText(getResources().getString(R.string.epustaka_setting));

            if (app.hasAccessToken()) {
                checkMembership();
            }

        } else if (library.getMembership() != null) {
            isMember = library.getMembership().isMember();
            membershipListener.setMembership(isMember);
            if (isMember) checkExpired();

        } else if (app.hasAccessToken()) {
            checkMembership();
        }

        app.logDebug(this, "EPustaka Name : " + library.getLibrary().getName());
        descWebView = (WebView) rootView.findViewById(R.id.epustaka_about_wvDesc);
        nameText = (MocoTextView) rootView.findViewById(R.id.epustaka_about_tvName);
        descText = (MocoTextView) rootView.findViewById(R.id.epustaka_about_tvDesc);
        // With no name both texts are blanked and control goes on to the web view load at the end.
        if (library.getLibrary().getName() == null) {
            nameText.setText("");
            descText.setText("");
        } else {
            app.logDebug(this, "About : " + library.getLibrary().getAbout());
            if (library.getLibrary().getType().equalsIgnoreCase("self")) {
                nameText.setText(getResources().getString(R.string.about_us));

                // With no about text the plain description is shown and the method returns early,
                // so the web view is never loaded.
                if (library.getLibrary().getAbout() == null) {
                    descText.setText(library.getLibrary().getDescription());
                    scrollView.setOnTouchListener(this);
                    return rootView;
                }

                // The about HTML is rendered into the text view with HtmlTagHandler and, further
                // down, also loaded into the web view.
                descText.setText(Html.fromHtml(library.getLibrary().getAbout(), null, new HtmlTagHandler()));


            } else {
                nameText.setText(getResources().getString(R.string.about) + " " + library.getLibrary().getName());

                if (library.getLibrary().getAbout() == null) {
                    descText.setText(library.getLibrary().getDescription());
                    scrollView.setOnTouchListener(this);
                    return rootView;
                }

                descText.setText(Html.fromHtml(library.getLibrary().getAbout(), null, new HtmlTagHandler()));

            }
        }

        // The web view gets a fixed background colour and the same about HTML, with no base URL
        // and no history URL.
        descWebView.setBackgroundColor(Color.parseColor("#f4f1f1"));
        descWebView.loadDataWithBaseURL(null, library.getLibrary().getAbout(), "text/html", "utf-8", null);


        scrollView.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only down and up are handled; moves in between are ignored, so a gesture is judged by
        // its start and end points alone.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.logDebug(this, "DOWN");
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                app.logDebug(this, "UP");
                upY = event.getY();
                // A smaller Y on release means the finger moved up. For example, down at 600 and
                // up at 400 gives 200, which is over 150 and reports a swipe up; down at 400 and
                // up at 550 gives 150, which is not over 200, so no swipe down is reported.
                if (upY < downY) {
                    if (downY - upY > 150) {
                        membershipListener.onAboutSwipeUp();
                    }

                }
                else if (upY > downY) {
                    if (upY - downY > 200) {
                        membershipListener.onAboutSwipeDown();
                    }
                }

                break;
        }
        // Returning false leaves the events to the scroll view, so it still scrolls while swipes
        // are reported.
        return false;
    }
}
