/*
 * Picks where the app goes after the splash screen through a chain of Volley requests, each
 * started from the previous request's callback. A connection probe sets the app's logged-in flag.
 * Then either a DLS info load or a version check runs, depending on app.showSplash. Next comes a
 * token refresh, and a splash-cover fetch if that fails, ending in LandingPageActivity or
 * IntroActivity. The steps share state on AksaramayaApp: the logged-in flag, the current base URL
 * and dlsLink, which later steps read to choose their URLs and branches. refreshFailed keeps the
 * refresh and info-reload pair from repeating.
 */
package mam.reader.ilibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.TimeoutError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.IntroActivity;
import mam.reader.ilibrary.model.Splash;
import mam.reader.ilibrary.model.link.AppLink;
import mam.reader.ilibrary.util.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity implements AlertDialogFragment.ActionListener {

    ImageView iconImage, textImage;
    String language;
    Splash splash;
    boolean started;
    /**
     * Starts false and is set true after the first refresh failure when showSplash is on.
     */
    boolean refreshFailed;
    Context context;
    AksaramayaApp app;

    void checkConnection() {

        app.logDebug(this, "connection reachable");

        // Only success or failure of this GET matters, because the body is never read. Success
        // sets the logged-in flag and failure clears it. showSplash then picks the dls base URL
        // and the DLS info load over the default path.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiEndpoints.baseUrl + ApiEndpoints.sortIndexUrl + "?client_id=" + ApiEndpoints.clientId, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        app.setLoggedIn(true);

                        if (app.showSplash) {
                            app.setBaseUrl(ApiEndpoints.dlsBaseUrl);
                            loadDlsInfo();
                        } else {
                            app.setBaseUrl(ApiEndpoints.baseUrl);
                            checkForUpdate();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app.setLoggedIn(false);

                        if (app.showSplash) {
                            app.setBaseUrl(ApiEndpoints.dlsBaseUrl);
                            loadDlsInfo();
                        } else {
                            app.setBaseUrl(ApiEndpoints.baseUrl);
                            routeAfterSplash();
                        }
                    }
                });
            // A 20000 ms timeout with zero retries, so the probe makes one attempt and its error
            // fires after at most about 20 seconds.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0F));
        app.getRequestQueue().add(jsonRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        app = (AksaramayaApp) getApplication();
        app.logDebug(this, "onCreate SPLASH");

        context = this;
        // This reads the device's system locale, not the app's resource configuration, so only a
        // system language of "en" picks the English caption image.
        language = Resources.getSystem().getConfiguration().locale.getLanguage();
        started = false;

        iconImage = (ImageView) findViewById(R.id.splash_image_icon);
        textImage = (ImageView) findViewById(R.id.splash_image_text);

        // The close-dialog flag simply mirrors the app's offline status at splash start.
        if (app.isOfflineStatus()) {
            app.setCloseDialogShown(true);
        } else {
            app.setCloseDialogShown(false);
        }
        app.setCloseTopbar(false);

        if (language.equalsIgnoreCase("en")) {
            textImage.setImageResource(R.drawable.persembahan_dari_en);
        } else {
            textImage.setImageResource(R.drawable.persembahan_dari);
        }

        // Everything after this point runs asynchronously in request callbacks, and onCreate
        // returns before any routing happens.
        checkConnection();

    }

    @Override
    public void onCommentCountChanged(int requestCode) {
        // 123 is the request code passed to showAlertDialog in loadDlsInfo's error path. It
        // ends the whole process, not just this activity.
        if (requestCode == 123) {
            finish();
            System.exit(0);
        }
    }

    /**
     * With a stored token the flow refreshes it first; without one it goes straight to the intro.
     */
    void routeAfterSplash() {
        if (app.hasAccessToken()) {
            refreshToken();
        } else {
            openIntro();
        }
    }

    void openLandingPage() {
        app.logDebug(this, "showIntro After login");
        // The task runs on the Timer's own background thread after 1000 ms, so the splash stays
        // visible for about a second before the next screen starts and this activity finishes.
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(context, LandingPageActivity.class);
                // CLEAR_TOP clears any activities that sit above an existing instance of the
                // target in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    void openIntro() {
        app.logDebug(this, "before login");
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(context, IntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    void refreshToken() {

        app.logDebug(this, "refresh token");

        JSONObject requestData = new JSONObject();

        try {
            // A missing stored token is sent as an empty string.
            requestData.put("access_token", app.getPrefs().getString("access_token", ""));
        } catch (JSONException e) {
            return;
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    // On an OK meta code the "data" object is handed to saveConfig before the
                    // landing page opens. A missing "meta" or "data" key throws and falls to the
                    // cover path below.
                    if (response.getJSONObject("meta").getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {

                        JSONObject jsonData = response.getJSONObject("data");

                        app.saveConfig(jsonData);
                        openLandingPage();

                    } else {
                        // A rejected refresh wipes every stored preference with a synchronous
                        // commit before the cover flow runs.
                        app.getPrefs().edit().clear().commit();
                        verifyAccessToken();
                    }

                } catch (JSONException e) {
                    verifyAccessToken();
                }
            }
        };

        // Network failure clears the logged-in flag and dlsLink, then chooses the base URL by
        // showSplash, as checkConnection does.
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.setLoggedIn(false);
                app.dlsLink = null;
                if (app.showSplash) {
                    app.setBaseUrl(ApiEndpoints.dlsBaseUrl);
                    // The info reload routes back here, so a second failure goes on to the cover
                    // with the stored token instead of refreshing again.
                    if (refreshFailed) {
                        verifyAccessToken();
                    } else {
                        refreshFailed = true;
                        loadDlsInfo();
                    }
                } else {
                    app.setBaseUrl(ApiEndpoints.baseUrl);
                    if (app.getAccessToken().length() > 0) {
                        verifyAccessToken();
                    }
                }
            }
        };

        // Because the body object is non-null, Volley sends this as a POST, to whichever base URL
        // the earlier steps set.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.refreshTokenUrl, requestData, onSuccess, onError);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);

    }

    /**
     * This only forwards to the cover fetch, which does the navigation itself.
     */
    void verifyAccessToken() {
        app.logDebug(this, "Access_token");

        fetchSplashCover();
    }

    void fetchSplashCover() {

        // Each branch that navigates calls the token check again, and a stored token always leads
        // to LandingPageActivity, otherwise to IntroActivity.
        Response.Listener<JSONObject> onLoad = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                app.logDebug(this, response.toString());

                try {

                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);

                    // A non-OK meta code routes by token presence with no cover. If the code is OK but "status" is false,
                    // navigation happens at once with no cover and no delay.
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        if (meta.getBoolean("status")) {

                            JSONObject dataObj = response
                                .getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                            splash = Splash.fromJson(dataObj);

                            try {

                                // The cover image is handed to the app's image loader for
                                // iconImage, and the caption image is hidden so only the cover
                                // shows during the one-second delay.
                                app.getImageLoader()
                                    .displayImage(splash
                                                .getImage(),
                                            iconImage,
                                            app.getPlainOptions(AksaramayaApp.coverType),
                                            app.getImageDownloader());

                                textImage.setVisibility(View.GONE);

                                if (app.hasAccessToken()) {
                                    openLandingPage();
                                } else {
                                    openIntro();
                                }

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        } else {

                            if (app.hasAccessToken()) {
                                // This branch starts the next activity at once, with no Timer
                                // delay.
                                Intent intent = new Intent(context, LandingPageActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                finish();
                            } else {
                                Intent intent = new Intent(context, IntroActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                finish();
                            }
                        }
                    } else if (app.hasAccessToken()) {
                        openLandingPage();
                    } else {
                        openIntro();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (app.hasAccessToken()) {
                        openLandingPage();
                    } else {
                        openIntro();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        // Failure of the cover request does not block navigation; it routes the same way as a
        // successful response without a cover.
        Response.ErrorListener onError = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only timeout errors show a toast. Every error still routes by token presence.
                if (error instanceof TimeoutError) {
                    app.showLongToast("Terjadi kesalahan, " + app.getErrorMessage(error));
                }

                Intent intent;

                if (app.hasAccessToken()) {
                    intent = new Intent(context, LandingPageActivity.class);
                } else {
                    intent = new Intent(context, IntroActivity.class);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        };

        // This URL is used as is, not prefixed with the current base URL. The tag lets the queue
        // cancel this request by name.
        JsonObjectRequest req = new JsonObjectRequest(ApiEndpoints.appIntroJsonUrl, null, onLoad, onError);
        req.setTag("cover_splash");
        app.logDebug(this, req.getUrl());
        app.getRequestQueue().add(req);

    }

    /**
     * The server returns the latest version code as the integer "data". With an app at 10 and a
     * server value of 12, 10 < 12 shows the update dialog. With a server value of 10 or lower, the
     * flow continues without it.
     */
    void checkForUpdate() {

        app.logDebug(this, "check update");

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiResponse apiResponse = new ApiResponse(
                        SplashActivity.this, response);
                try {
                    JSONObject meta = apiResponse.getMeta();

                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        int versionCode = response.getInt("data");

                        if (app.appVersionCode < versionCode) {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setMessage(getResources().getString(R.string.new_version) + " " + getResources().getString(com.folioreader.R.string.app_name) + " " + getResources().getString(R.string.update_version));
                            // Update only opens the store page. The dialog's positive button
                            // leaves this activity in place and starts no further step.
                            alertDialog.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                    webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                    startActivity(webIntent);
                                }
                            });
                            // Ignore follows the same rules as the up-to-date branch below.
                            alertDialog.setNegativeButton(getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (app.hasAccessToken()) {
                                        // All five permissions must already be granted for the
                                        // refresh to start; if any one is missing, the whole set
                                        // is requested instead.
                                        if (app.hasPermission(android.Manifest.permission.CAMERA) &&
                                                app.hasPermission(android.Manifest.permission.READ_PHONE_STATE) &&
                                                app.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                                app.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                                app.hasPermission(android.Manifest.permission.WRITE_SETTINGS)) {
                                            refreshToken();
                                        } else {
                                            // Request code 1 marks this permission request in the
                                            // activity's permission-result callback.
                                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS}, 1);
                                        }
                                    } else {
                                        verifyAccessToken();
                                    }
                                }
                            });

                            alertDialog.show();
                        } else {
                            app.logDebug(this, "check update : version latest");
                            if (app.hasAccessToken()) {
                                if (app.hasPermission(android.Manifest.permission.CAMERA) &&
                                        app.hasPermission(android.Manifest.permission.READ_PHONE_STATE) &&
                                        app.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                        app.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                        app.hasPermission(android.Manifest.permission.WRITE_SETTINGS)) {
                                    refreshToken();
                                } else {
                                    app.logDebug(this, "check update > refresh token");
                                    ActivityCompat.requestPermissions(SplashActivity.this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS}, 1);
                                }
                            } else {
                                verifyAccessToken();
                            }
                        }
                    } else if (app.hasAccessToken()) {
                        // A non-OK code or an unparseable response skips the version prompt and
                        // continues by token presence.
                        refreshToken();
                    } else {
                        verifyAccessToken();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (app.hasAccessToken()) {
                        refreshToken();
                    } else {
                        verifyAccessToken();
                    }
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error with the version check goes straight to the cover flow.
                verifyAccessToken();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(ApiEndpoints.versionConfigUrl, null, onSuccess, onError);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);

    }

    /**
     * Loads the DLS info record and stores it as app.dlsLink. It then decides, from the logged-in
     * flag and the "last_login_offline" preference, which base URL and which next step to use.
     */
    void loadDlsInfo() {

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    JSONObject meta = response.getJSONObject("meta");
                    int code = meta.getInt("code");
                    // "confirm" and the data fields id, name and link must all be present. Any
                    // missing key throws, and the flow falls back to the token route.
                    String message = meta.getString("confirm");

                    int id = response.getJSONObject("data").getInt("id");
                    String title = response.getJSONObject("data").getString("name");
                    String link = response.getJSONObject("data").getString("link");
                    // dlsLink is set only here and is reset to null on this request's
                    // failure and on a failed token refresh.
                    app.dlsLink = new AppLink(id, title, link);

                    // isLoggedIn reflects whether the connection probe succeeded. When it did, a
                    // previous offline login keeps the DLS base URL and runs the version check,
                    // otherwise the default base URL is used and routing goes by token.
                    if (app.isLoggedIn()) {
                        if (app.getPrefs().getBoolean("last_login_offline", false)) {
                            app.setBaseUrl(ApiEndpoints.dlsBaseUrl);
                            checkForUpdate();
                        } else {
                            app.setBaseUrl(ApiEndpoints.baseUrl);
                            routeAfterSplash();
                        }
                    } else {
                        routeAfterSplash();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    routeAfterSplash();
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the default base URL is restored before any further request is built.
                app.dlsLink = null;
                app.setBaseUrl(ApiEndpoints.baseUrl);
                if (app.isLoggedIn()) {
                    checkForUpdate();
                } else {
                    if (app.showSplash) {
                        if (app.hasAccessToken()) {
                            openLandingPage();
                        } else {
                            // With no connection, no DLS info and no stored token, the dialog's OK
                            // uses request code 123, which onCommentCountChanged turns into a
                            // process exit.
                            app.showAlertDialog(SplashActivity.this, SplashActivity.this, 123,
                                    getString(R.string.error_occured),
                                    getString(R.string.no_conn_no_dls),
                                    getString(R.string.ok));
                        }
                    } else {
                        routeAfterSplash();
                    }
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(ApiEndpoints.infoJsonUrl, null, onSuccess, onError);
        // A 5000 ms timeout with zero retries, so the info error fires after one attempt of at
        // most about 5 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                0,
                1.0F));
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);

    }
}
