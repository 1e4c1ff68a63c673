/*
 * Walks a password reset end to end against the stub server. The forgot-password screen asks for a
 * reset, and the reset code the server keeps is put into the intent NewPasswordAct would get from
 * the link. The new password is then proven by signing in through ConnectWithEmailAct, where the
 * old one must fail. The other tests cover an unknown address on that sign-in screen and
 * ConfirmationActivity's message and result.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import stubserver.AccountRoutes;
import stubserver.StubServer;

/** A new password from the reset link, signed in with through ConnectWithEmailAct; the confirmation screen. */
@RunWith(AppTestRunner.class)
public class NewPasswordActTest {

	@Before
	public void allowDeviceId() {
		// Granted to the app before each test, so the sign-in screens run as if the user had
		// allowed it.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Launches a new sign-in screen on each call, so each attempt gets its own dialogs and its own
	 * queue of started screens.
	 */
	private ConnectWithEmailAct signIn(String email, String password) {
		ConnectWithEmailAct connect = launch(ConnectWithEmailAct.class, new Intent(app(), ConnectWithEmailAct.class));
		connect.emailField.setText(email);
		connect.passwordField.setText(password);
		connect.goSignIn(null);
		return connect;
	}

	@Test
	public void resetLinkSetsANewPasswordThatSignsIn() throws Exception {
		final String email = newEmail("lina");
		addUser(email, "rahasia9", true);
		ConnectWithEmailAct connect = launch(ConnectWithEmailAct.class, new Intent(app(), ConnectWithEmailAct.class));
		connect.goForgotPassword(null);
		ShadowActivity.IntentForResult started = startedForResult(connect);
		ForgotPasswordAct forgot = launch(ForgotPasswordAct.class, started.intent);
		forgot.emailField.setText(email);
		forgot.sendRequest(null);
		waitFor(forgot::isFinishing);
		// RESULT_OK from the forgot-password screen shows the server accepted the address and now
		// holds a reset code for it.
		assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

		Intent link = new Intent(app(), NewPasswordAct.class);
		link.putExtra("username", email);
		// The reset code is read straight from the server and passed as the resetToken extra, the
		// way the link would carry it.
		link.putExtra("resetToken", AccountRoutes.resetCode(StubServer.shared(), email));
		NewPasswordAct newPassword = launch(NewPasswordAct.class, link);
		newPassword.passwordField.setText("baru12345");
		newPassword.confirmPasswordField.setText("baru12345");
		newPassword.savePassword(null);
		// Saving runs asynchronously, and the server drops the reset code once it is used, so its
		// absence marks the save as done.
		waitFor(() -> AccountRoutes.resetCode(StubServer.shared(), email) == null);
		// Saving again with the same, now used code must be refused with a toast.
		newPassword.savePassword(null);
		waitFor(() -> "This reset link is no longer valid".equals(ShadowToast.getTextOfLatestToast()));

		// The old password now gets the alert, and the new one signs in with a 32-character token.
		ConnectWithEmailAct old = signIn(email, "rahasia9");
		assertEquals("Wrong e-mail or password", text(dialog(old, "alert-dialog"), R.id.alert_dialog_tvMessage));
		ConnectWithEmailAct fresh = signIn(email, "baru12345");
		assertEquals(LandingPageActivity.class.getName(), nextStarted(fresh).getComponent().getClassName());
		assertEquals(32, app().getPrefs().getString("access_token", "").length());
	}

	@Test
	public void unknownEmailOffersAnEmailSignUp() throws Exception {
		String stranger = newEmail("nobody");
		ConnectWithEmailAct connect = signIn(stranger, "rahasia9");
		dialog(connect, "no-account").findViewById(R.id.have_no_account_btnSignUp).performClick();
		Intent signUp = nextStarted(connect);
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		assertEquals(LoginActivity.MODE_SIGN_UP, signUp.getIntExtra("mode", 0));
		assertEquals(stranger, signUp.getStringExtra("email"));
	}

	@Test
	public void confirmationShowsItsMessageAndGoesBackToSignIn() {
		Intent intent = new Intent(app(), ConfirmationActivity.class);
		intent.putExtra("message", "Your password has been changed");
		ConfirmationActivity confirmation = launch(ConfirmationActivity.class, intent);
		assertEquals("Your password has been changed",
				((android.widget.TextView) confirmation.findViewById(R.id.confirmation_tvMessage)).getText().toString());
		// The button must finish the screen with RESULT_OK for whichever screen started it.
		confirmation.goToLoginPage(null);
		assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
		assertTrue(confirmation.isFinishing());
	}
}
