/*
 * Verifies a stored Twitter access token in the background and refreshes the saved screen name.
 * onCreate captures the application object, then each queued intent runs onHandleIntent on a
 * worker thread, which skips everything when there is no active network. checkValidity builds a
 * twitter4j client from the app key and the stored token pair. Its listener writes back to the
 * shared preferences and broadcasts TWITTER_CHECK_DONE_ACTION, both on success and on any
 * exception. When no token is stored or no network is up, no broadcast is sent.
 */
package mam.reader.ilibrary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;

public class CheckAccountValidityService extends IntentService
{
	AksaramayaApp app;

	public CheckAccountValidityService() {
		super("check account validity");
	}

	/**
	 * Empty hook. It runs as soon as checkValidity returns, which with the asynchronous client is
	 * before the credential result arrives.
	 */
	void afterCheck() {
	}

	void checkValidity() {
		SharedPreferences prefs = app.getPrefs();
		// An empty stored token means no signed-in account, so no request is made and no listener
		// is registered.
		if (prefs.getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, "").length() > 0) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(AppConstants.clientKey);
			builder.setOAuthConsumerSecret(AppConstants.clientSecret);
			builder.setOAuthAccessToken(app.getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
			builder.setOAuthAccessTokenSecret(app.getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));
			twitter4j.conf.Configuration config = builder.build();
			twitter4j.AsyncTwitter req = new twitter4j.AsyncTwitterFactory(config).getInstance();
			req.addListener(new TwitterAdapter() {
				@Override
				public void verifiedCredentials(User authResult) {
					super.verifiedCredentials(authResult);
					SharedPreferences.Editor editor = app.getPrefs().edit();
					editor.putString(AppConstants.TWITTER_USERNAME_KEY, authResult.getScreenName());
					editor.commit();
					sendBroadcast(new Intent(AppConstants.TWITTER_CHECK_DONE_ACTION));
				}

				@Override
				public void onException(TwitterException e, TwitterMethod authResponse) {
					super.onException(e, authResponse);
					e.printStackTrace();
					// The stored token is cleared only when the server rejects it as unauthorized
					if (e.getStatusCode() == 401) {
						SharedPreferences.Editor editor = app.getPrefs().edit();
						editor.putString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, "");
						editor.commit();
					}
					sendBroadcast(new Intent(AppConstants.TWITTER_CHECK_DONE_ACTION));
				}
			});

			// Returns at once without waiting; the outcome arrives later on one of the two
			// listener methods above.
			req.verifyCredentials();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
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
		if (networkInfo != null) {
			checkValidity();
			afterCheck();
		}
	}
}
