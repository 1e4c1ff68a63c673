package mam.reader.ilibrary.login;

import static mam.reader.ilibrary.AppTesting.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;

import stubserver.AccountRoutes;
import stubserver.StubServer;

/** Accounts of their own for the sign-in tests, and the dialogs that the screens show. */
public class LoginTesting {

	private static int accounts;

	/** A unique e-mail address for a new account. */
	public static String newEmail(String name) {
		return name + "." + System.nanoTime() + "." + (++accounts) + "@mail.example";
	}

	/** Stores an account on the server (verified or not) and answers its access token. */
	public static String addUser(String email, String password, boolean verified) throws Exception {
		return AccountRoutes.addUser(StubServer.shared(), "Eka Saputra", email, password, verified);
	}

	/** Waits until the activity shows the dialog fragment with this tag, and answers its dialog. */
	public static Dialog dialog(final FragmentActivity activity, final String tag) throws Exception {
		waitFor(() -> {
			DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
		});
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The screen an activity started for a result (taken off both lists of started screens). */
	public static ShadowActivity.IntentForResult startedForResult(Activity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		return started;
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	public static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}
}
