/*
 * Robolectric shadows that replace twitter4j's OAuth and account calls with fixed answers, so no
 * network is used. Authorization hands out one fixed request token and, only for that token, an
 * access token. Account adds a user and a status update on top, while Refused makes the credential
 * check fail with 401. The static fields record what the app passed in, for tests to read
 * afterwards.
 */
package mam.reader.ilibrary.misc;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** Twitter's answers handed to twitter4j, whose service cannot be reached here (tests name these in @Config(shadows)). */
public class TwitterAnswers {

	/**
	 * Static, so each keeps the last value seen across tests until it is set again.
	 */
	public static String callback, verifier, tweet;

	@Implements(className = "twitter4j.TwitterBaseImpl", isInAndroidSdk = false)
	public static class Authorization {
		@Implementation
		public RequestToken getOAuthRequestToken(String callbackURL) {
			callback = callbackURL;
			return new RequestToken("request-token", "request-secret");
		}

		@Implementation
		public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier) throws TwitterException {
			// Any token other than the one getOAuthRequestToken returned is rejected, so the app
			// must pass back that same request token.
			if (requestToken == null || !"request-token".equals(requestToken.getToken())) throw new TwitterException("unknown request token");
			verifier = oauthVerifier;
			return new AccessToken("12-access-token", "access-secret");
		}
	}

	@Implements(className = "twitter4j.TwitterImpl", isInAndroidSdk = false)
	public static class Account extends Authorization {
		@Implementation
		public User verifyCredentials() throws TwitterException {
			// The parsed user has id 12 and screen name rina_reads.
			return TwitterObjectFactory.createUser("{\"id\":12,\"screen_name\":\"rina_reads\",\"name\":\"Rina\"}");
		}

		@Implementation
		public Status updateStatus(StatusUpdate update) throws Exception {
			tweet = update.getStatus();
			// Answers a status with id 7 carrying the same text that was sent.
			return TwitterObjectFactory.createStatus(new JSONObject().put("id", 7).put("text", tweet).toString());
		}
	}

	/**
	 * Shadows the same class as Account, so a test names one or the other in its Config.
	 */
	@Implements(className = "twitter4j.TwitterImpl", isInAndroidSdk = false)
	public static class Refused extends Authorization {
		@Implementation
		public User verifyCredentials() throws TwitterException {
			throw new TwitterException("Invalid or expired token", null, 401);
		}
	}
}
