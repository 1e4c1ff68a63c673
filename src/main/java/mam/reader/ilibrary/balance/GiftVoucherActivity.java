/*
 * Shows a grid of vouchers and returns the one the user picks to the calling activity. Gift mode
 * is the default when no mode extra is given. In gift mode the grid is filled locally with the
 * fixed point tiers that the sender's points exceed, and a pick opens a confirmation dialog whose
 * button returns the voucher price. In purchase mode the list is fetched from the server, and a
 * pick returns the Voucher itself with the payment method. onCreate reads the mode, points,
 * recipient and method from the launching intent into fields that onItemClick reads later.
 */
package mam.reader.ilibrary.balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.VoucherAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.model.Voucher;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftVoucherActivity extends Activity implements
		AdapterView.OnItemClickListener {
	AksaramayaApp app;

	GridView gridPoints;
	VoucherAdapter voucherAdapter;
	MocoTextView emptyView;

	public static String EXTRA_METHOD = "method";
	int method;
	public static String EXTRA_MODE = "mode";
	int mode;
	/**
	 * Values for EXTRA_MODE; any value other than MODE_GIFT is handled as purchase mode.
	 */
	public static int MODE_GIFT = 2;
	public static int MODE_PURCHASE = 1;

	int points;
	String recipientName;

	/**
	 * Ends with RESULT_CANCELED and no data, so the caller receives no voucher.
	 */
	public void back(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_point);

		app = (AksaramayaApp) getApplication();

		gridPoints = (GridView) findViewById(R.id.choose_points_gridPoints);
		gridPoints.setOnItemClickListener(this);
		voucherAdapter = new VoucherAdapter(this, R.layout.point_adapter);
		gridPoints.setAdapter(voucherAdapter);

		emptyView = (MocoTextView) findViewById(R.id.choose_point_tvEmpty);
		// The empty view shows whenever the adapter has no items, covering both an empty server
		// list and a sender with too few points.
		gridPoints.setEmptyView(emptyView);

		mode = getIntent().getIntExtra(EXTRA_MODE, MODE_GIFT);

		if (mode == MODE_GIFT) {
			points = getIntent().getIntExtra(SendThingToFriends.currentPointKey,
					0);
			recipientName = getIntent().getStringExtra(
					SendThingToFriends.usernameKey);

			loadVouchersByPoints();
		} else {
			method = getIntent().getIntExtra(EXTRA_METHOD, 0);
			fetchVouchers();
		}
	}

	private void loadVouchersByPoints() {
		// A tier is offered only when points is strictly greater than it: 50000 points yields
		// 10000 and 20000, and 10000 or fewer leaves the grid empty with the text below.
		int[] points_array = { 10000, 20000, 50000, 100000 };

		for (int i = 0; i < points_array.length; i++) {
			if (points > points_array[i]) {
				voucherAdapter.add(new Voucher(points_array[i]));
			}
		}

		if (voucherAdapter.getCount() == 0) {
			emptyView.setText("You have no enough point");
		}
	}

	/**
	 * Fetch vouchers list from server
	 */
	private void fetchVouchers() {
		// Adds each entry's nested "Voucher" object only when the meta code equals statusOk; other
		// codes leave the grid empty, and a JSON error stops at the failing entry while keeping
		// those already added.
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response
							.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);

					if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
						JSONArray coupons = response
								.getJSONArray(ApiEndpoints.ResponseKeys.dataKey);

						for (int i = 0; i < coupons.length(); i++) {
							voucherAdapter
									.add(Voucher.fromJson(coupons.getJSONObject(i)
											.getJSONObject("Voucher")));
						}
					}

				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast(app.getErrorMessage(error));
			}
		};

		JsonObjectRequest request = new JsonObjectRequest(
				app.getBaseUrl() + ApiEndpoints.vouchersIndexUrl
						+ "?client_id=" + ApiEndpoints.clientId, null,
				responseListener, errorListener);

		// The tag identifies this request on the shared Volley queue, which can cancel requests by
		// tag.
		request.setTag("get-vouchers");

		app.getRequestQueue().add(request);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if (mode == MODE_GIFT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = LayoutInflater.from(this);
			View confirmSendView = inflater.inflate(
					R.layout.confirm_send_gift, null);

			MocoTextView tvPoint = (MocoTextView) confirmSendView
					.findViewById(R.id.confirm_send_gift_tvPoint);
			MocoTextView tvName = (MocoTextView) confirmSendView
					.findViewById(R.id.confirm_send_gift_tvName);
			MocoButton btnConfirm = (MocoButton) confirmSendView
					.findViewById(R.id.confirm_send_gift_btnConfirm);

			// The dialog shows the price divided by 1000 with integer division, so the 20000 tier
			// reads 20.
			tvPoint.setText(String.valueOf(voucherAdapter.getItem(position)
					.getPrice() / 1000));
			tvName.setText(recipientName);

			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// Gift mode returns only the numeric price under "voucher", while purchase
					// mode below puts the Voucher object under the same key, so the caller must
					// read it according to the mode it requested.
					data.putExtra("voucher", voucherAdapter.getItem(position)
							.getPrice());
					setResult(RESULT_OK, data);
					finish();
				}
			});

			builder.setView(confirmSendView);
			builder.show();
		} else {
			Intent data = new Intent();
			data.putExtra("voucher", voucherAdapter.getItem(position));
			data.putExtra("method", method);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
