/*
 * Shows the license text from a bundled HTML asset and reports the user's choice to the starting
 * activity: onAccept sets RESULT_OK, onDecline sets RESULT_CANCELED, and both finish. The
 * hideButtons extra removes the button panel so the page can only be read; back closes without
 * setting a result.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;

public class LicenseActivity extends Activity {

	AksaramayaApp app;
	Context context;

	String language;
	boolean hideButtons;

	public void back(View v) {
		finish();
	}

	public void onAccept(View v) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		context = this;

		// The extra is read before super.onCreate but only used once the layout is set.
		if (getIntent().getExtras().containsKey("hideButtons")) {
			hideButtons = getIntent().getExtras().getBoolean("hideButtons");
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_act);

		// An English device locale picks the English asset; any other language falls back to
		// license.html.
		language = Resources.getSystem().getConfiguration().locale.getLanguage();
		WebView webView = (WebView) findViewById(R.id.license_act_webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);

		String url = language.equalsIgnoreCase("en") ? "file:///android_asset/license_en.html" :
				"file:///android_asset/license.html";

		webView.loadUrl(url);

		if (hideButtons) {
			findViewById(R.id.license_act_panelButton).setVisibility(View.GONE);
		}

	}

	public void onDecline(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
