package mam.reader.ilibrary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import d.aq;
import d.as;
import d.av;
import d.ax;
import d.c.c_2;

import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;

/**
 * Runs on the IntentService worker thread. It only re-checks a stored Twitter token, and it
 * reports back through TWITTER_CHECK_DONE_ACTION.
 */
public class CheckAccountValidityService extends IntentService
{
	AksaramayaApp app;

	public CheckAccountValidityService() {
		super("check account validity");
	}

	void afterCheck() {
	}

	void checkValidity() {
		SharedPreferences prefs = app.getPrefs();
		// With no stored token nothing is sent and no done broadcast goes out.
		if (prefs.getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, "").length() > 0) {
			c_2 builder = new c_2();
			builder.a(AppConstants.clientKey);
			builder.b(AppConstants.clientSecret);
			builder.c(app.getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
			builder.d(app.getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));
			d.c.a_2 config = builder.a();
			d.a_2 req = new d.b_2(config).a();
			req.a(new aq() {
				@Override
				public void a(ax authResult) {
					super.a(authResult);
					SharedPreferences.Editor editor = app.getPrefs().edit();
					// Success overwrites the saved username with the one in the result.
					editor.putString(AppConstants.TWITTER_USERNAME_KEY, authResult.a());
					editor.commit();
					// Both outcomes broadcast the same action, so receivers must read the prefs to
					// learn which outcome it was.
					sendBroadcast(new Intent(AppConstants.TWITTER_CHECK_DONE_ACTION));
				}

				@Override
				public void a(as e, av authResponse) {
					super.a(e, authResponse);
					e.printStackTrace();
					// The stored token is no longer valid, so it is cleared
					SharedPreferences.Editor editor = app.getPrefs().edit();
					editor.putString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, "");
					editor.commit();
					sendBroadcast(new Intent(AppConstants.TWITTER_CHECK_DONE_ACTION));
				}
			});

			req.a();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; work arrives only through started intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.app = (AksaramayaApp) getApplication();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		// Without an active network the check is skipped and no broadcast is sent.
		if (networkInfo != null) {
			checkValidity();
			afterCheck();
		}
	}
}
