/*
 * Checks sign-up from LoginActivity through the terms screen to the main screen against the stub
 * server. A valid form starts LicenseActivity for a result. Only a RESULT_OK handed back to
 * SignUpActivity makes it register the account, save it in preferences and start
 * LandingPageActivity. The main screen first starts a list of suggested friends that can be
 * followed. The second test covers the form's own checks, declined terms and an e-mail the server
 * already has.
 */
package mam.reader.ilibrary.login;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.login.LoginTesting.addUser;
import static mam.reader.ilibrary.login.LoginTesting.dialog;
import static mam.reader.ilibrary.login.LoginTesting.newEmail;
import static mam.reader.ilibrary.login.LoginTesting.startedForResult;
import static mam.reader.ilibrary.login.LoginTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import stubserver.AccountRoutes;
import stubserver.LibraryRoutes;
import stubserver.StubServer;

/** Sign-up with the terms, then the main screen and the suggested friends. */
@RunWith(AppTestRunner.class)
public class SignUpActivityTest {

	private SignUpActivity openSignUp() throws Exception {
		// Reaches sign-up the way a user would, through LoginActivity's sign-up handler, so
		// SignUpActivity gets the intent LoginActivity builds.
		app().setLoggedIn(true);
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		login.goSignUp(null);
		return launch(SignUpActivity.class, nextStarted(login));
	}

	/**
	 * Sets every field; the phone number is fixed because no test checks it.
	 */
	private void fill(SignUpActivity signUp, String name, String email, String password, String confirm) {
		signUp.nameInput.setText(name);
		signUp.emailInput.setText(email);
		signUp.phoneInput.setText("08123456789");
		signUp.passwordInput.setText(password);
		signUp.confirmPasswordInput.setText(confirm);
	}

	@Test
	public void signUpAcceptsTheTermsStoresTheAccountAndSuggestsFriends() throws Exception {
		SignUpActivity signUp = openSignUp();
		// On the plain sign-up path the e-mail field is editable, unlike the Facebook path.
		assertTrue(signUp.emailInput.isEnabled());
		String email = newEmail("joko");
		fill(signUp, "Joko Widodo", email, "rahasia9", "rahasia9");
		signUp.goSignUp(null);
		ShadowActivity.IntentForResult terms = startedForResult(signUp);
		LicenseActivity license = launch(LicenseActivity.class, terms.intent);
		// The terms page is loaded from the app's bundled assets.
		assertTrue(shadowOf((android.webkit.WebView) license.findViewById(R.id.license_act_webview)).getLastLoadedUrl().startsWith("file:///android_asset/license"));
		license.onAccept(null);
		assertEquals(Activity.RESULT_OK, shadowOf(license).getResultCode());
		// Accepting sets RESULT_OK on LicenseActivity. That result is handed to SignUpActivity by
		// hand, and this triggers the registration.
		shadowOf(signUp).receiveResult(terms.intent, Activity.RESULT_OK, null);

		Intent landing = nextStarted(signUp);
		int id = AccountRoutes.userId(StubServer.shared(), email);
		assertTrue(id > 0);
		// The id the server gave the new account must be the one saved as user_id.
		assertEquals(id, app().getPrefs().getInt("user_id", 0));
		assertEquals("Joko Widodo", app().getPrefs().getString("name", ""));

		LandingPageActivity main = launch(LandingPageActivity.class, landing);
		// Right after sign-up, the main screen starts the suggested friends screen first.
		SuggestedFriends friends = launch(SuggestedFriends.class, nextStarted(main));
		ListView list = (ListView) friends.findViewById(R.id.suggested_friends_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		View row = list.getAdapter().getView(0, null, list);
		String name = ((android.widget.TextView) row.findViewById(R.id.mobject_adapter_tvName)).getText().toString();
		// The first suggestion's key is a user id. The follow must not exist before its add button
		// is pressed and must appear on the server after.
		int friendId = (int) ((mam.reader.ilibrary.model.MObject) list.getAdapter().getItem(0)).getKey();
		assertFalse(LibraryRoutes.follows(id, "User", friendId));
		row.findViewById(R.id.mobject_adapter_ivAdd).performClick();
		waitFor(() -> LibraryRoutes.follows(id, "User", friendId));
		assertFalse(name.isEmpty());
	}

	@Test
	public void formChecksAndServerRefusals() throws Exception {
		SignUpActivity signUp = openSignUp();
		// Name and e-mail are empty and the passwords differ. The mismatch note shows as soon as
		// the fields are set, and goSignUp starts nothing and marks the name as required.
		fill(signUp, "", "", "rahasia9", "rahasia");
		assertEquals(View.VISIBLE, signUp.passwordNoMatchView.getVisibility());
		signUp.goSignUp(null);
		assertNull(shadowOf(signUp).getNextStartedActivity());
		assertEquals("Required !", signUp.nameInput.getHint().toString());

		String taken = newEmail("kiki");
		addUser(taken, "rahasia9", true);
		fill(signUp, "Kiki", taken, "rahasia9", "rahasia9");
		// Matching passwords hide the note again.
		assertEquals(View.INVISIBLE, signUp.passwordNoMatchView.getVisibility());
		signUp.goSignUp(null);
		ShadowActivity.IntentForResult terms = startedForResult(signUp);
		// Declined terms start nothing, so no account is sent.
		shadowOf(signUp).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(signUp).getNextStartedActivity());
		signUp.goSignUp(null);
		// Accepted terms send the sign-up, and the address registered above is refused with an
		// alert.
		shadowOf(signUp).receiveResult(startedForResult(signUp).intent, Activity.RESULT_OK, null);
		assertEquals("This e-mail is already registered", text(dialog(signUp, "alert-dialog"), R.id.alert_dialog_tvMessage));
	}
}
