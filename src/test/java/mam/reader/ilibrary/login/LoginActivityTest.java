/*
 * Drives the sign-in screen under Robolectric against the shared stub server. Each test creates
 * its own account through LoginTesting and opens the e-mail, Facebook or forgotten-password paths
 * by calling the activity's handlers directly. It then checks which dialog shows, which screen
 * starts next and what is stored under access_token in the app's preferences. Dialogs are found by
 * fragment tag with a wait, because server replies arrive asynchronously. Started screens are
 * taken off Robolectric's queue in order, so each check must remove a screen before the next step
 * starts another.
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
import static mam.reader.ilibrary.login.LoginTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import stubserver.AccountRoutes;
import stubserver.StubServer;

/** The sign-in screen that a book opens for a guest (e-mail, Facebook, forgotten password). */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

	/**
	 * The screen under test, launched fresh before each test; every step in a test works on this
	 * one instance.
	 */
	private LoginActivity login;

	@Before
	public void openLogin() {
		// The logged-in flag is set before the launch, so the activity is created with it already
		// in place.
		app().setLoggedIn(true);
		// Launched with an explicit intent naming LoginActivity and no extras.
		login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
	}

	/**
	 * Opens the e-mail dialog through the same handler the button uses, passing null for the view.
	 * It fills both fields and presses Next. By the time the caller looks, the returned dialog may
	 * already sit behind whatever the server's answer brought up.
	 */
	private Dialog connectWithEmail(String email, String password) throws Exception {
		login.connectEmail(null);
		// Waits until the fragment tagged connect-email is showing, so typing never happens before
		// its views exist.
		Dialog d = dialog(login, "connect-email");
		type(d, R.id.connect_with_email_dialog_etEmail, email);
		type(d, R.id.connect_with_email_dialog_etPassword, password);
		d.findViewById(R.id.connect_with_email_dialog_btnNext).performClick();
		return d;
	}

	/**
	 * A verified account with the right password must sign in and replace the token.
	 */
	@Test
	public void emailSignInSavesANewTokenAndOpensTheMainScreen() throws Exception {
		// newEmail appends nanoTime and a counter, so no other test on the shared server has this
		// account.
		String email = newEmail("eka");
		String token = addUser(email, "rahasia9", true);
		connectWithEmail(email, "rahasia9");
		assertEquals(LandingPageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		String saved = app().getPrefs().getString("access_token", "");
		// The saved token must be 32 characters long and differ from the one addUser returned, so
		// the sign-in issued a fresh token instead of keeping the creation token.
		assertEquals(32, saved.length());
		assertNotEquals(token, saved);
	}

	@Test
	public void wrongPasswordAndUnknownEmail() throws Exception {
		String email = newEmail("eka");
		addUser(email, "rahasia9", true);
		// A wrong password for an existing, verified account must bring up the alert and save
		// nothing.
		connectWithEmail(email, "salah");
		Dialog alert = dialog(login, "alert");
		assertEquals("Wrong e-mail or password", text(alert, R.id.alert_dialog_tvMessage));
		// The alert's action returns to the e-mail dialog with the typed address still in it.
		alert.findViewById(R.id.alert_dialog_btnAction).performClick();
		assertEquals(email, text(dialog(login, "connect-email"), R.id.connect_with_email_dialog_etEmail));
		// An empty string, the getString default here, means no token was written.
		assertEquals("", app().getPrefs().getString("access_token", ""));

		String stranger = newEmail("nobody");
		// Reuses the still-open e-mail dialog with an address that has no account; the password
		// field still holds salah.
		type(dialog(login, "connect-email"), R.id.connect_with_email_dialog_etEmail, stranger);
		dialog(login, "connect-email").findViewById(R.id.connect_with_email_dialog_btnNext).performClick();
		// The no-account dialog's sign-up button must start SignUpActivity in MODE_SIGN_UP and
		// pass the typed address as the email extra.
		dialog(login, "no-account").findViewById(R.id.have_no_account_btnSignUp).performClick();
		Intent signUp = nextStarted(login);
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		assertEquals(LoginActivity.MODE_SIGN_UP, signUp.getIntExtra("mode", 0));
		assertEquals(stranger, signUp.getStringExtra("email"));
	}

	@Test
	public void unverifiedAccountCanResendItsVerification() throws Exception {
		String email = newEmail("budi");
		addUser(email, "rahasia9", false);
		// Read before signing in so a later resend can be shown to have replaced the code.
		String firstCode = AccountRoutes.verificationCode(StubServer.shared(), email);
		connectWithEmail(email, "rahasia9");
		// An unverified account gets the unverified dialog instead of a sign-in, and its resend
		// button must lead to the succeed dialog naming the address.
		dialog(login, "unverified").findViewById(R.id.unverification_dialog_btnResentEmail).performClick();
		assertEquals("We sent a new verification e-mail to " + email, text(dialog(login, "succeed"), R.id.succeed_dialog_tvMessage));
		assertNotEquals(firstCode, AccountRoutes.verificationCode(StubServer.shared(), email));
		// No token is saved for an unverified account, even with the right password.
		assertEquals("", app().getPrefs().getString("access_token", ""));
	}

	@Test
	public void facebookSignInReachesTheSdkAndALoginResultLinksAndSignsIn() throws Exception {
		// Only the hand-off is checked here: the screen must start com.facebook.FacebookActivity
		// for a result. The SDK's answer is then simulated by calling checkFacebookUser directly.
		login.goSignInFacebook(null);
		ShadowActivity.IntentForResult sdk = startedForResult(login);
		assertNotNull(sdk);
		assertEquals("com.facebook.FacebookActivity", sdk.intent.getComponent().getClassName());

		String email = newEmail("fika");
		addUser(email, "rahasia9", true);
		// The Facebook id is new on each run; an e-mail the server already has is enough to link
		// the account and sign in.
		login.checkFacebookUser("Fika", "fb-" + System.nanoTime(), email);
		assertEquals(LandingPageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(32, app().getPrefs().getString("access_token", "").length());
	}

	@Test
	public void facebookResultWithoutAccountSignsUpInFacebookMode() throws Exception {
		String email = newEmail("gita");
		String facebookId = "fb-" + System.nanoTime();
		// With no account for this e-mail, the no-account dialog leads to SignUpActivity, launched
		// from the very intent LoginActivity started.
		login.checkFacebookUser("Gita Lestari", facebookId, email);
		dialog(login, "no-account").findViewById(R.id.have_no_account_btnSignUp).performClick();
		SignUpActivity signUp = launch(SignUpActivity.class, nextStarted(login));
		assertEquals("Gita Lestari", signUp.nameInput.getText().toString());
		// In this mode the name arrives filled and the e-mail field is locked, so only the two
		// password fields are typed.
		assertFalse(signUp.emailInput.isEnabled());
		signUp.passwordInput.setText("rahasia9");
		signUp.confirmPasswordInput.setText("rahasia9");
		signUp.goSignUp(null);
		// goSignUp starts the terms screen for a result. RESULT_OK is handed back straight away
		// instead of running that screen.
		ShadowActivity.IntentForResult license = startedForResult(signUp);
		shadowOf(signUp).receiveResult(license.intent, Activity.RESULT_OK, null);
		Intent landing = nextStarted(signUp);
		assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());
		// The landing page is told it follows a sign-up, the account exists on the server and the
		// address is kept in preferences.
		assertTrue(landing.getBooleanExtra("isAfterSignUp", false));
		assertTrue(AccountRoutes.userId(StubServer.shared(), email) > 0);
		assertEquals(email, app().getPrefs().getString("email", ""));
	}

	@Test
	public void forgotPasswordDialogSendsTheResetOrShowsTheError() throws Exception {
		String email = newEmail("hana");
		addUser(email, "rahasia9", true);
		login.connectEmail(null);
		// The forgotten-password dialog is reached from the e-mail dialog's own button.
		dialog(login, "connect-email").findViewById(R.id.connect_with_email_dialog_btnForgotPassword).performClick();
		Dialog forgot = dialog(login, "forgot-password");
		type(forgot, R.id.forgot_password_dialog_etEmail, email);
		forgot.findViewById(R.id.forgot_password_dialog_btnonfirm).performClick();
		// Waits for the dialog tagged null to show before asking the server for the reset code,
		// which orders the check after the request's reply.
		dialog(login, "null");
		assertNotNull(AccountRoutes.resetCode(StubServer.shared(), email));

		// The second half reopens the dialog through onForgotPassword with an unknown address. The
		// error text must appear in the dialog tagged forgot.
		login.onForgotPassword();
		type(dialog(login, "forgot-password"), R.id.forgot_password_dialog_etEmail, newEmail("nobody"));
		dialog(login, "forgot-password").findViewById(R.id.forgot_password_dialog_btnonfirm).performClick();
		assertEquals("No account uses this e-mail", text(dialog(login, "forgot"), R.id.sign_in_error_txt));
	}

	@Test
	public void forgotPasswordScreenReportsBackToTheLoginScreen() throws Exception {
		String email = newEmail("intan");
		addUser(email, "rahasia9", true);
		// Round 0 uses a known address and expects the succeed dialog; round 1 uses an unknown one
		// and expects the alert dialog.
		String[] typed = {email, newEmail("nobody")};
		String[] tags = {"succeed-dialog", "alert-dialog"};
		String[] shown = {"We sent the steps to reset your password to " + email, "No account uses this e-mail"};
		for (int i = 0; i < 2; i++) {
			login.goForgotPassword(null);
			ShadowActivity.IntentForResult started = startedForResult(login);
			// Launched from the intent LoginActivity started for a result, so the result can be
			// handed back under that same intent.
			final ForgotPasswordAct forgot = launch(ForgotPasswordAct.class, started.intent);
			forgot.emailField.setText(typed[i]);
			forgot.sendRequest(null);
			// sendRequest replies asynchronously, so the result code and intent are read only
			// after the screen has called finish.
			waitFor(forgot::isFinishing);
			shadowOf(login).receiveResult(started.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
			Dialog d = dialog(login, tags[i]);
			assertEquals(shown[i], text(d, i == 0 ? R.id.succeed_dialog_tvMessage : R.id.alert_dialog_tvMessage));
			// Dismissing the dialog and running pending transactions keeps the next round's lookup
			// by tag from finding this round's dialog.
			d.dismiss();
			login.getSupportFragmentManager().executePendingTransactions();
		}
	}
}
