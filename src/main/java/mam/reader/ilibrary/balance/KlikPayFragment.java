/*
 * Runs a KlikPay payment inside a WebView. onCreate reads the arguments into fields, then a
 * bundled HTML form is loaded. When the form finishes loading, those values are passed to its
 * setValue JavaScript function. Navigation is then watched, and the first URL that contains the
 * callback value ends the flow with RESULT_OK. onCreate must run before the page loads, because
 * the WebView client reads the fields it sets.
 */
package mam.reader.ilibrary.balance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoWebView;

public class KlikPayFragment extends Fragment {
	private String klikPayCode;
	private String transactionNo;
	private String totalAmount;
	private String transactionDate;
	private String currency;
	private String payType;
	private String callback;
	private String description;
	private String signature;
	private String klikPayUrl;
	String postData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readArgumentsAndBuildPostData();
	}

	private void readArgumentsAndBuildPostData() {
		// Arguments must be set before the fragment is created; KlikPayActivity supplies its
		// intent extras, and any missing key leaves its field null.
		Bundle args = getArguments();
		klikPayCode = args.getString("klikPayCode");
		transactionNo = args.getString("transactionNo");
		totalAmount = args.getString("totalAmount");
		transactionDate = args.getString("transactionDate");
		currency = args.getString("currency");
		payType = args.getString("payType");
		callback = args.getString("callback");
		description = args.getString("descp");
		signature = args.getString("signature");
		klikPayUrl = args.getString("klikPayUrl");

		// Joins all ten values into one ampersand-separated string that starts with a leading '&'.
		postData = "&klikPayCode=" + klikPayCode + "&transactionNo="
				+ transactionNo + "&totalAmount=" + totalAmount
				+ "&transactionDate=" + transactionDate + "&currency="
				+ currency + "&payType=" + payType + "&callback=" + callback
				+ "&descp=" + description + "&signature=" + signature
				+ "&klikPayUrl=" + klikPayUrl;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.klikpay_frag, null);

		MocoWebView webView = (MocoWebView) rootView
				.findViewById(R.id.klikpay_frag_webview);
		webView.setWebChromeClient(new KlikPayChromeClient());
		webView.setWebViewClient(new KlikPayWebViewClient());
		webView.loadUrl("file:///android_asset/form_klik_pay.html");

		return rootView;
	}

	class KlikPayChromeClient extends WebChromeClient {

	}

	class KlikPayWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the asset form receives the values, so later pages in the same WebView are not
			// filled again. The order is code, transaction number, amount, currency, pay type,
			// callback, date, signature, URL; the description is not passed.
			if (url.equals("file:///android_asset/form_klik_pay.html")) {
				String script = "javascript:setValue(" + "'" + klikPayCode
						+ "'" + "," + "'" + transactionNo + "'" + ", " + "'"
						+ totalAmount + "'" + "," + "'" + currency + "'" + ","
						+ "'" + payType + "'" + ", " + "'" + callback + "'"
						+ "," + "'" + transactionDate + "'" + ", " + "'"
						+ signature + "'" + "," + "'" + klikPayUrl + "'" + ")";
				view.loadUrl(script);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default handling cancels loads that fail certificate checks
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The callback is matched as a substring of the URL. On a match, the success intent is
			// started with the URL as its data, the host's result is set and the host finishes.
			// Returning true stops the WebView from loading that URL, while false lets every other
			// URL load normally.
			if (url.contains(callback)) {
				Intent klikPayCallbackIntent = new Intent(
						KlikPayActivity.ACTION_KLIKPAY_SUCCEED,
						Uri.parse(url));
				getActivity().startActivity(klikPayCallbackIntent);
				getActivity().setResult(Activity.RESULT_OK, klikPayCallbackIntent);
				getActivity().finish();
				return true;
			}
			return false;
		}
	}
}
