/*
 * Shows the details of one donation. onCreate reads the order ID and total from the launching
 * Intent, builds the book list with its header, and posts the order ID to the donation detail
 * endpoint. A 200 response marks the payment as verified and appends each donated book to the
 * list. Unlike DonationDetailActVirtual, this screen does not branch on the status code and offers
 * no upload.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationPaymentResult;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationDetailKartuKredit extends FragmentActivity implements View.OnClickListener, DonationBookAdapter.DonationBookActionListener {

	AksaramayaApp app;

	Activity activity;

	MocoTextView totalText;

	MocoTextView transactionIdText;

	MocoTextView instructionText;
	MocoTextView statusText;

	ListView booksListView;
	DonationBookAdapter booksAdapter;

	/**
	 * Needs activity assigned first, because it is passed to the adapter; the header is added
	 * before setAdapter.
	 */
	void initViews() {

		View headerView = LayoutInflater.from(this).inflate(R.layout.donation_detail_header_kartu_kredit, null);

		booksListView = (ListView) findViewById(R.id.donation_detail_kk_lvBooks);
		booksListView.addHeaderView(headerView);
		booksAdapter = new DonationBookAdapter(activity, R.layout.donation_book_adapter_4);
		booksListView.setAdapter(booksAdapter);

		transactionIdText = (MocoTextView) findViewById(R.id.donation_detail_header_kk_tvTransactionId);
		totalText = (MocoTextView) findViewById(R.id.donation_detail_header_kk_tvTotalBayar);
		instructionText = (MocoTextView) findViewById(R.id.donation_detail_header_kk_tvInstruksi);
		statusText = (MocoTextView) findViewById(R.id.donation_detail_header_kk_tvStatusPembayaran);

	}

	/**
	 * Posts the token, order ID and language with Volley's POST (method 1); orderId must be set
	 * first, as onCreate does.
	 */
	void checkPaymentStatus() {

		JSONObject data = new JSONObject();
		try {
			data.put("access_token", app.getAccessToken());
			data.put("order_id", this.orderId);
			data.put("language",getResources().getString(R.string.language_param));
			app.logDebug(this, "Order ID : " + this.orderId);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {
				app.logDebug(this, response.toString());

				ApiResponse apiReponse = new ApiResponse(activity, response);

				// Any code other than 200, and any request error, leaves the header unchanged; the
				// error listener only shows a message.
				if (apiReponse.getCode() == 200) {

					try {
						JSONObject paymentObject = apiReponse.getDataObject().getJSONObject("Payment_result");
						paymentResult = DonationPaymentResult.fromJson(paymentObject);

						app.logDebug(this, "Kode Status : " + paymentResult.getPaymentStatusCode());

						// Once Payment_result parses, the status is shown as verified whatever its
						// code; the parsed code is only logged.
						statusText.setText(getResources().getString(R.string.verified));
						statusText.setTextColor(getResources().getColor(R.color.dark_light_blue));

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// Books are parsed in a separate try block, so they still appear if
					// Payment_result is missing or malformed.
					try {

						JSONArray donationsList = apiReponse.getDataObject().getJSONArray("Donations_list");

						if (donationsList.length() > 0) {

							for (int i = 0; i < donationsList.length(); i++) {
								booksAdapter.add(DonationBook.fromJson(donationsList.getJSONObject(i)));
							}

						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError response) {
				app.showToast("Gagal memuat data donasi");
			}
		};

		JsonObjectRequest postRequest = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.detailDonationConfirmationUrl, data, responseListener, errorListener);

		app.logDebug(this, postRequest.getUrl());
		// The access token is masked before logging
		String loggedData = data.toString();
		if (data.has("access_token")) {
			loggedData = loggedData.replace(JSONObject.quote(data.optString("access_token")), "\"***\"");
		}
		app.logDebug(this, loggedData);

		app.getRequestQueue().add(postRequest);
	}

	@Override
	public void onDelete(DonationBook book) {

	}

	@Override
	public void onEdit(DonationBook book) {

	}

	public void back(View view) {
		finish();
	}

	int total;

	@Override
	public void onClick(View v) {

	}

	String orderId;
	DonationPaymentResult paymentResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.donation_detail_kartu_kredit);

		app = (AksaramayaApp) getApplication();

		activity = this;

		// Here the extras are read before initViews, and both steps must come before the texts
		// below; a missing total reads as 0.
		orderId = getIntent().getExtras().getString("Order_ID");
		total = getIntent().getExtras().getInt("total");

		initViews();

		transactionIdText.setText(getResources().getString(R.string.order_id) + " : " + orderId);
		totalText.setText(CurrencyFormatter.format(total));

		checkPaymentStatus();

	}

}
