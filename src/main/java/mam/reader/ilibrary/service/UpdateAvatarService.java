/*
 * Uploads the user's avatar as a PNG data URI and broadcasts whether the server accepted it.
 * onHandleIntent stores the base64 image extra in a field and calls uploadAvatar. uploadAvatar
 * POSTs the image with the access token in the query, parses the JSON reply and compares the meta
 * code with statusOk. Results go out on the action formed from the package name plus
 * ".update_avatar", so receivers must register for that package-specific name.
 */
package mam.reader.ilibrary.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.api.ApiEndpoints.ResponseKeys;
import mam.reader.ilibrary.app.AksaramayaApp;

import org.json.JSONObject;

public class UpdateAvatarService extends IntentService {
	AksaramayaApp app;
	String base64Image;

	public UpdateAvatarService() {
		super("update-avatar");
	}

	public void uploadAvatar() {
		HttpURLConnection conn = null;
		try {
			URL endpoint = new URL(
				app.getBaseUrl() + ApiEndpoints.editAvatarUrl + "?access_token=" + app.getAccessToken());
			conn = (HttpURLConnection) endpoint.openConnection();
			conn.addRequestProperty("Content-type", "canvas/upload");
			conn.setDoOutput(true);
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(("data:image/png;base64," + base64Image).getBytes());
			outputStream.close();
			conn.connect();

			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer strBuffer = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				strBuffer.append(line);
			}
			rd.close();

			String jsonResponse = strBuffer.toString();
			JSONObject responseObj = new JSONObject(jsonResponse);

			JSONObject responseMeta = responseObj.getJSONObject(ResponseKeys.metaKey);
			int responseCode = responseMeta.getInt(ResponseKeys.codeKey);

			// A parsed reply with a non-ok code is a failure reported with the server's
			// error_message. A reply without that key throws and is reported by the catch below
			// instead.
			if (responseCode == ResponseKeys.statusOk) {
				broadcastSuccess("Update avatar berhasil");
			} else {
				broadcastFailure(responseMeta.getString("error_message"));
			}

		} catch (Exception e) {
			// Any exception, including an error HTTP status raised by getInputStream, becomes a
			// failure broadcast carrying its text, and finally still disconnects.
			broadcastFailure(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	void broadcastSuccess(String message) {
		Intent intent = new Intent(getPackageName() + ".update_avatar");
		intent.putExtra("succeed", true);
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	void broadcastFailure(String errMessage) {
		Intent intent = new Intent(getPackageName() + ".update_avatar");
		intent.putExtra("succeed", false);
		intent.putExtra("message", errMessage);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.app = (AksaramayaApp) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		base64Image = intent.getStringExtra("base64String");
		uploadAvatar();
	}
}
