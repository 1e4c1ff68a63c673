/*
 * Turns download broadcasts into short toasts. The start action shows a fixed text, and the
 * succeed and failed actions show the "message" extra that DownloadService puts on them. Every
 * other action, including progress and cannot-start, returns before any toast. The context from
 * onReceive is kept in a field so showToast can use it.
 */
package mam.reader.ilibrary.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mam.reader.ilibrary.app.AksaramayaApp;

public class DownloadReceiver extends BroadcastReceiver {
	
	private Context context;
	
	private void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();
		AksaramayaApp app = (AksaramayaApp) context.getApplicationContext();
		String message = "service started";
		if (action.equals(AksaramayaApp.downloadStartAction)) {
			message = "service started";
		}
		else if (intent.getAction().equals(AksaramayaApp.downloadSucceedAction) ||
			intent.getAction().equals(AksaramayaApp.downloadFailedAction)){
			message = intent.getExtras().getString("message");
		}
		else {
			return;
		}
		showToast(message);
	}

	
}
