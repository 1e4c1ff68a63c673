/*
 * Reacts to Wi-Fi supplicant state broadcasts. When a connection completes, it checks whether the
 * joined network's SSID equals the local server SSID string resource. On a match, and unless the
 * app reports its close dialog as already shown, it shows a welcome WifiDetectDialog on the
 * receiving context. Every completed connection is reported to the static stateListener, if one is
 * set. hasWifiSsid reads the static appContext, so onReceive must set that field before calling
 * it.
 */
package mam.reader.ilibrary.olcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;

public class WifiBroadcastReceiver extends BroadcastReceiver {

	AksaramayaApp app;
	static Context appContext;
	public static WifiStateListener stateListener;

	private boolean hasWifiSsid() {
		WifiManager wifiManager = (WifiManager) appContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		boolean isConnect = false;

		if (wifiInfo != null) {
			// Android wraps UTF-8 SSIDs in double quotes, so the quotes are stripped before the
			// name is compared with the resource string.
			String ssid = wifiInfo.getSSID().replace("\"", "");
			Log.d(getClass().getCanonicalName(), "SSID : " + ssid);
			Log.d(getClass().getCanonicalName(), "Wifi Info : " + wifiInfo.getIpAddress());
			// true when the connected network is the local server's
			isConnect = ssid.equals(appContext.getResources().getString(R.string.local_server_ssid));
			Log.d(getClass().getCanonicalName(), "Status Connect : " + isConnect);
		}
		return isConnect;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		appContext = context;
		app = (AksaramayaApp) context.getApplicationContext();
		
		String action = intent.getAction();
		if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {

			SupplicantState state = intent
					.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			// Only the COMPLETED state leads to any work; every other valid state is ignored.
			if (SupplicantState.isValidState(state)) {
				if (state == SupplicantState.COMPLETED) {
					boolean hasSsid = hasWifiSsid();
					if (hasSsid) {
						if(!app.isCloseDialogShown()) {
							// If the broadcast context is not a FragmentActivity, for example an
							// application context, the cast throws. The catch logs this and skips
							// the dialog, but the listener below still fires.
							try{
								WifiDetectDialog wifiFragment = new WifiDetectDialog();
								Bundle bundle = new Bundle();
								bundle.putString(SucceedDialogFragment.ARG_TITLE, context.getResources().getString(R.string.welcome));
								bundle.putString(SucceedDialogFragment.ARG_MESSAGE, "Anda berada di area ekslusif " + context.getResources().getString(com.folioreader.R.string.app_name) + " Lokal Server.");
								wifiFragment.setArguments(bundle);
								wifiFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "succeed-dialog");
							}
							catch(ClassCastException e) {
								Log.e(getClass().getCanonicalName(), "Can't get fragment manager");
							}
						}
					}
					// This sits outside the SSID check, so listeners also receive false when a
					// non-local network connects.
					if(stateListener != null) {
						stateListener.onWifiStateChanged(hasSsid);
					}
					
				}

			}
		}

	}

	public interface WifiStateListener {
		public void onWifiStateChanged(boolean hasWifi);
	}

}
