/*
 * Uploads a library logo image to the server as a PNG data URI and reports the outcome by
 * broadcast. onHandleIntent copies the base64 image and library id from the intent into fields.
 * uploadLogo then builds the request from those fields and the app's base URL and access token,
 * and parses the JSON reply. Each path through uploadLogo ends in a broadcast on the save_logo
 * action, carrying a boolean succeed and a message.
 */
package mam.reader.ilibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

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

public class SaveLogoService extends IntentService {
	AksaramayaApp app;
	String base64Image;
	int libraryId;

	public SaveLogoService() {
		super("save-logo");
	}

	public void uploadLogo() {
		HttpURLConnection conn = null;
		try {
			// For library id 7 the query ends in "&library_id=7"; the access token is appended
			// exactly as the app returns it.
			URL endpoint = new URL(
				app.getBaseUrl() + ApiEndpoints.editEpustakaLogoUrl
					+ "?access_token=" + app.getAccessToken()
					+ "&library_id=" + libraryId);
			conn = (HttpURLConnection) endpoint.openConnection();
			conn.addRequestProperty("Content-type", "canvas/upload");
			// Enabling output makes HttpURLConnection send a POST. getOutputStream already opens
			// the connection, so the later connect() adds nothing.
			conn.setDoOutput(true);
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(("data:image/png;base64," + base64Image).getBytes());
			outputStream.close();
			conn.connect();

			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer strBuffer = new StringBuffer();
			String line;
			// Lines are joined without separators, which is enough for the JSON parse below.
			while ((line = rd.readLine()) != null) {
				strBuffer.append(line);
			}
			rd.close();

			String jsonResponse = strBuffer.toString();
			JSONObject responseObj = new JSONObject(jsonResponse);

			JSONObject responseMeta = responseObj.getJSONObject(ResponseKeys.metaKey);
			Log.d("META SAVE LOGO", responseObj.toString());
			int responseCode = responseMeta.getInt(ResponseKeys.codeKey);
			// Success depends on the code inside the meta object, not on the HTTP status. A non-ok
			// code is reported with the server's error_message text.
			if (responseCode == ResponseKeys.statusOk) {
				broadcastSuccess("Save logo berhasil");
			} else {
				broadcastFailure(responseMeta.getString("error_message"));
			}

		} catch (Exception e) {
			// Network errors, an error HTTP status surfacing from getInputStream, and malformed
			// JSON or missing keys all land here and are reported with the exception text.
			broadcastFailure(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	void broadcastSuccess(String message) {
		Intent intent = new Intent("mam.reader.ijakarta.save_logo");
		intent.putExtra("succeed", true);
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	void broadcastFailure(String errMessage) {
		Intent intent = new Intent("mam.reader.ijakarta.save_logo");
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
		libraryId = intent.getExtras().getInt("library_id");
		app.logDebug(this,"Library ID : "+libraryId);
		app.logDebug(this,"Handle Intent");
		uploadLogo();
	}
}
