/*
 * Collects a phone number and posts it to the Mandiri endpoint, together with the access token and
 * the product type and key from the launching intent. A success response shows a dialog with the
 * meta "confirm" text. Error responses are only logged, and the activity stays open in both cases.
 */
package mam.reader.ilibrary.balance;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class MandiriPaymentActivity extends FragmentActivity {
	AksaramayaApp app;
	FragmentActivity activity;

	MocoEditText phoneNumberField;

	String productType;
	int productKey;

	void initViews() {
		phoneNumberField = (MocoEditText) findViewById(R.id.mandiri_payment_etPhoneNumber);
	}

	public void back(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mandiri_pay);

		initViews();

		productType = getIntent().getStringExtra("type");
		// A missing key extra becomes 0. org.json's put removes a key given a null value, so a
		// missing type leaves product_type out of the body.
		productKey = getIntent().getIntExtra("key", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.onLogEvent("User.PhoneNumber");
	}

	public void send(View v) {
		String number = phoneNumberField.getText().toString();

		// An empty field sends nothing and gives no feedback.
		if (number.length() > 0) {
			JSONObject params = new JSONObject();

			try {
				params.put("access_token", app.getAccessToken());
				params.put("product_type", productType);
				params.put("product_key", productKey);
				params.put("phone", number);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					app.logDebug(this, response.toString());

					try {
						ApiResponse r = new ApiResponse(activity, response);
						if (r.isSuccess()) {
							app.showSucceedDialog(
									activity,
									"Success",
									r.getMeta()
											.getString("confirm"));
						}
					} catch (JSONException jse) {
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					app.logDebug(this, error.toString());
					error.printStackTrace();
				}
			};

			// Because a body is supplied, Volley sends this as a POST with the JSON as the request
			// body.
			JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl()
					+ ApiEndpoints.mandiriMatmUrl, params, successListener,
					errorListener);

			app.logDebug(this, request.getUrl());

			app.getRequestQueue().add(request);
		}
	}
}
