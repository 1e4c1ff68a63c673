package mam.reader.ilibrary.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.RequestToken;

import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;

/**
 * Twitter share activity.
 */
public class TwitterActivity extends Activity {

	Twitter oauthService;
	RequestToken requestToken;
	boolean paused;
	String oauthToken;

	private Context context;

	private AksaramayaApp app;

	/**
	 * Start the task that fetches a request token and opens the authorization page.
	 */
	private void beginAuthorization() {
		new RequestTokenTask().execute();
	}

	class RequestTokenTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Fetch a request token and open its authorization URL.
		 * @param voids
		 * @return null.
		 */
		protected Void fetchRequestToken(Void... voids) {
			oauthService = app.getTwitter();
			try {
				// This callback prefix must match the one checked in onNewIntent, or the returning
				// redirect is never handled.
				requestToken = oauthService.getOAuthRequestToken("oauth://moco1");
				// requestToken stays in a field because AccessTokenTask needs it together with the
				// verifier; if the call above throws, it is not reassigned and no page opens.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * On Result.
		 * @param result
		 */
		protected void onResult(Void result) {
			super.onPostExecute(result);
			if (requestToken == null) {
				finish();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return fetchRequestToken(voids);
		}

		@Override
		protected void onPostExecute(Void result) {
			onResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	class AccessTokenTask extends AsyncTask<Uri, Void, Void> {

		/**
		 * Exchange the verifier for an access token and store it together with the user name.
		 * @param uris
		 * @return null.
		 */
		protected Void fetchAccessToken(Uri... uris) {
			// Only the first Uri is used; executing with no argument throws
			// ArrayIndexOutOfBoundsException.
			Uri uri = uris[0];
			uri.getQueryParameter("oauth_token");
			String verifier = uri.getQueryParameter("oauth_verifier");
			try {
				twitter4j.auth.AccessToken accessToken = oauthService.getOAuthAccessToken(requestToken, verifier);
				// Save to Preference
				SharedPreferences.Editor editor = app.getPrefs().edit();
				editor.putString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, accessToken.getToken());
				editor.putString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, accessToken.getTokenSecret());
				// Token and secret are committed before the user lookup, so they stay saved even
				// if that lookup throws.
				editor.commit();

				User user = app.getTwitter().verifyCredentials();

				//Save to Preference
				editor = app.getPrefs().edit();
				editor.putString(AppConstants.TWITTER_USERNAME_KEY, user.getScreenName());
				editor.commit();
				// linked: the caller (VideoDetail's shareRequestCode) goes on to the share
				setResult(RESULT_OK);
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected Void doInBackground(Uri... uris) {
			return fetchAccessToken(uris);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finish();
		}
	}

	/** When the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AksaramayaApp) getApplication();
		if (this.getIntent().hasExtra("oauth_token")) {
			oauthToken = this.getIntent().getStringExtra("oauth_token");
		}
		context = this;
		beginAuthorization();
	}

	/**
	 * Handle the OAuth callback.
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		app.logDebug(this, intent.getAction());
		app.logDebug(this, intent.getDataString());

		// Only a VIEW intent whose data starts with the same callback prefix given at request time
		// completes authorization; other intents are logged and ignored.
		if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getDataString().startsWith("oauth://moco1")) {
			completeAuthorization(intent.getData());
		}
	}

	/**
	 * Complete the authorization procedure with the callback uri.
	 * @param uri
	 * 		The uri.
	 */
	public void completeAuthorization(Uri uri) {
		paused = false;
		new AccessTokenTask().execute(uri);
	}

	/**
	 * On Pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Close the activity when it regains focus after having been paused.
	 * @param hasFocus
	 * 		The has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// paused is set on pause and cleared when the callback arrives, so a focus gain after a
		// pause closes the activity unless authorization is being completed.
		if (hasFocus && paused) {
			finish();
		}
	}
}
