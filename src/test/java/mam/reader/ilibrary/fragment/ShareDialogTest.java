package mam.reader.ilibrary.fragment;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;
import stubserver.AccountRoutes;
import stubserver.BookRoutes;
import stubserver.StubServer;

/** J60: sharing: the share dialog, the share record the server keeps, and the system's share chooser. */
@RunWith(AppTestRunner.class)
public class ShareDialogTest {

	/** A screen that offers sharing (no screen of the app hosts the dialog yet). */
	public static class Host extends FragmentActivity implements ShareDialog.ShareListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onShareDismissed() {
			calls.add("dismissed");
		}

		@Override
		public void onTwitterShare(boolean isTwitterLinked) {
			calls.add("twitter " + isTwitterLinked);
		}

		@Override
		public void onFacebookShare(boolean isFacebookLinked) {
			calls.add("facebook " + isFacebookLinked);
		}
	}

	private static Dialog open(Host host) {
		new ShareDialog().show(host.getSupportFragmentManager(), "share");
		shadowOf(Looper.getMainLooper()).idle();
		return ((ShareDialog) host.getSupportFragmentManager().findFragmentByTag("share")).getDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void dialogNamesTheLinkedAccountsAndReportsTheChoice() {
		app().getPrefs().edit().putString(AppConstants.TWITTER_USERNAME_KEY, "rina_reads").commit();
		Host host = launch(Host.class, new Intent());
		Dialog dialog = open(host);
		assertEquals("rina_reads", text(dialog, R.id.share_textviewTwitter));
		assertEquals("Facebook", text(dialog, R.id.share_textviewFB));
		dialog.findViewById(R.id.share_ibTwitter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[twitter true, dismissed]", host.calls.toString());

		host.calls.clear();
		open(host).findViewById(R.id.share_textviewFB).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[facebook false, dismissed]", host.calls.toString());
		assertNull(host.getSupportFragmentManager().findFragmentByTag("share"));
	}

	@Test
	public void shareIsRecordedAndTheChooserCarriesTheContent() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Share Reader");
		// signed out the server keeps nothing
		app().share("Book", "2", AksaramayaApp.twitterName, null);
		signIn("token-reader-" + reader);
		app().share("Book", "1", AksaramayaApp.twitterName, null);
		waitFor(() -> AccountRoutes.lastShare(s, reader) != null);
		assertEquals("Book 1 twitter ", AccountRoutes.lastShare(s, reader));

		Host host = launch(Host.class, new Intent());
		app().shareText(host, "http://books.example/1", "Senja di Kota Tua");
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Bagikan", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("http://books.example/1", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Senja di Kota Tua", send.getStringExtra(Intent.EXTRA_SUBJECT));

		app().shareImage(host, "http://images.example/p.jpg", "Share");
		send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals("http://images.example/p.jpg", send.getStringExtra(Intent.EXTRA_STREAM));
	}
}
