/*
 * Opens a reader's own profile through the main menu, then fakes a completed Wi-Fi connection. The
 * fake sets the WifiManager shadow's connection info and calls each registered receiver whose
 * filter has the supplicant-state action, passing the profile as context. The tests check that a
 * network named by the local_server_ssid string brings up the welcome dialog and that closing it
 * starts the landing screen. They also check that other networks, or a close-dialog flag already
 * set, show nothing.
 */
package mam.reader.ilibrary.olcm;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.user.UserDetail;
import stubserver.BookRoutes;

/** Joining the library's local-server Wi-Fi while a profile is open shows the local-server welcome. */
@RunWith(AppTestRunner.class)
public class WifiBroadcastReceiverTest {

	/** A reader's own profile, opened from the main menu as the app opens it. */
	private static UserDetail openProfile() throws Exception {
		int reader = BookRoutes.addReader("Wifi Reader");
		signIn("token-reader-" + reader);
		// The user id and name are committed before the landing screen opens, so the profile
		// reached from the menu is this reader's own.
		app().getPrefs().edit().putInt("user_id", reader).putString("name", "Wifi Reader").commit();
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		shadowOf(landing).clickMenuItem(R.id.landing_page_menu_profile);
		return launch(UserDetail.class, nextStarted(landing));
	}

	/**
	 * The phone completes joining a network with this name. The screen's receiver hears it with the
	 * screen as its context, as on a device (Robolectric would hand it the screen's base context).
	 */
	private static void join(UserDetail screen, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The receiver reads the network name from this connection info, so it is set before the
		// broadcast is delivered.
		shadowOf((WifiManager) screen.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Intent joined = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED);
		int heard = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
			if (registered.getIntentFilter().hasAction(joined.getAction())) {
				registered.getBroadcastReceiver().onReceive(screen, joined);
				heard++;
			}
		}
		// Exactly one receiver must handle the action; none, or one registered twice, fails the
		// test.
		assertEquals(1, heard);
		// Idling the main looper runs any dialog fragment commit the receiver started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localServerNetworkShowsTheWelcomeAndCloseGoesToTheMainScreen() throws Exception {
		UserDetail profile = openProfile();
		// The profile has made itself the receiver's static stateListener, which is how the
		// receiver reaches the open screen.
		assertSame(profile, WifiBroadcastReceiver.stateListener);
		// The name is wrapped in double quotes, the form WifiInfo reports for a network name that
		// decodes as text.
		join(profile, "\"" + profile.getString(R.string.local_server_ssid) + "\"");

		WifiDetectDialog welcome = (WifiDetectDialog) profile.getSupportFragmentManager().findFragmentByTag("succeed-dialog");
		assertEquals(profile.getString(R.string.welcome),
				((TextView) welcome.getDialog().findViewById(R.id.wifi_detect_tvTitle)).getText().toString());
		assertTrue(((TextView) welcome.getDialog().findViewById(R.id.wifi_detect_tvMessage)).getText().toString()
				.endsWith("Lokal Server."));
		welcome.getDialog().findViewById(R.id.wifi_detect_btnClose).performClick();
		// Closing the welcome starts the landing screen.
		assertEquals(LandingPageActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
	}

	@Test
	public void otherNetworksAndAShownNoticeBringNoDialog() throws Exception {
		UserDetail profile = openProfile();
		// A network with any other name brings no dialog.
		join(profile, "\"Kafe Gratis\"");
		assertNull(profile.getSupportFragmentManager().findFragmentByTag("succeed-dialog"));

		// in offline mode the start marks the notice as seen
		app().setCloseDialogShown(true);
		// With the close-dialog flag set beforehand, even the local-server network brings no
		// dialog.
		join(profile, "\"" + profile.getString(R.string.local_server_ssid) + "\"");
		assertNull(profile.getSupportFragmentManager().findFragmentByTag("succeed-dialog"));

	}
}
