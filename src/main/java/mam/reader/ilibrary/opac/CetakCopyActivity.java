/*
 * Two-step flow for ordering a print copy of a book. onCreate reads the book and library ids and
 * shows a page-selection fragment. Its onPagesSelected callback stores the pages and totals and
 * swaps in a date-selection fragment. onDatesSelected then stores the dates and calls printCopy,
 * which posts every collected field, together with the stored access token, through the app's
 * Volley queue. A success code in the response meta shows the server's message in a dialog, and a
 * network error shows a toast.
 */
package mam.reader.ilibrary.opac;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.opac.PilihHalaman.PageSelectionListener;
import mam.reader.ilibrary.opac.WaktuPemesanan2.DatesSelectedListener;
import mam.reader.ilibrary.util.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakCopyActivity extends FragmentActivity implements
		PageSelectionListener, DatesSelectedListener {

	PilihHalaman pageSelectFragment;
	WaktuPemesanan2 timeFragment;

	/**
	 * Starts as an empty list so it is non-null before the page step; onPagesSelected replaces it
	 * with whatever list the fragment passes.
	 */
	ArrayList<Integer> selectedPages = new ArrayList<Integer>();
	int totalPages, totalPrice;
	String takenDate, requestDate;

	AksaramayaApp app;

	long bookId, libraryId;

	/**
	 * replace swaps out whatever fragment is in the container, and no back stack entry is added,
	 * so Back leaves the activity rather than returning to an earlier step.
	 */
	private void showPageSelection() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		pageSelectFragment = new PilihHalaman();
		fragmentTransaction.replace(R.id.cetak_kopi_conatiner,
				pageSelectFragment);
		fragmentTransaction.commit();
	}

	private void showCopyDialog(String message) {
		OrderCompleteDialog dialog = new OrderCompleteDialog();

		Bundle args = new Bundle();
		args.putString(OrderCompleteDialog.MESSAGE_KEY, message);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "cetak-copy");
	}

	private void showTimeSelection() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		timeFragment = new WaktuPemesanan2();
		fragmentTransaction.replace(R.id.cetak_kopi_conatiner,
				timeFragment);
		fragmentTransaction.commit();
	}

	private void printCopy() {

		JSONObject requestBody = new JSONObject();

		// If a JSONException is thrown, filling stops at that key, but the request below is still
		// sent with the keys added so far.
		try {
			requestBody.put(AppConstants.ACCESS_TOKEN_KEY,
					app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
			requestBody.put("book_id", bookId);
			requestBody.put("library_id", libraryId);
			requestBody.put("confirm", 1);
			requestBody.put("request_date", requestDate);
			requestBody.put("taken_date", takenDate);
			requestBody.put("taken_time", takenDate);
			requestBody.put("order_type", "copy");
			requestBody.put("pages", new JSONArray(selectedPages));
			requestBody.put("total_pages", totalPages);
			requestBody.put("total_price", totalPrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				app.getBaseUrl() + ApiEndpoints.borrowBookAltUrl, requestBody,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response
									.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
							// Only a meta code equal to statusOk reaches the dialog. Any other
							// code is only logged, so the user sees nothing for it.
							if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {

								JSONObject data = response
										.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);

								showCopyDialog(data.getString("message"));

							} else {
								app.logDebug(this,
										"Code : "
												+ meta.getInt(ApiEndpoints.ResponseKeys.codeKey));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// This fires on transport or HTTP errors reported by Volley, not on a
						// failing meta code.
						Toast.makeText(CetakCopyActivity.this,
								"Order failed. Please try again.",
								Toast.LENGTH_LONG).show();
					}
				});

		app.logDebug(this, request.getUrl());
		app.logDebug(this, requestBody.toString());

		app.getRequestQueue().add(request);
	}

	@Override
	public void onDatesSelected(String requestDate, String takenDate) {

		this.requestDate = requestDate;
		this.takenDate = takenDate;

		printCopy();

	}

	@Override
	public void onPagesSelected(ArrayList<Integer> selectedPages,
			int totalPages, int totalPrice) {
		this.selectedPages = selectedPages;
		this.totalPages = totalPages;
		this.totalPrice = totalPrice;

		if (selectedPages != null) {
			app.logDebug(this, "totalPage : " + totalPages + " / totalBiaya : "
					+ totalPrice);
			for (int i = 0; i < selectedPages.size(); i++) {
				app.logDebug(this, selectedPages.get(i).toString());
			}
		}

		showTimeSelection();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cetak_copy);

		app = (AksaramayaApp) getApplication();
		bookId = getIntent().getExtras().getLong("book_id");
		// library_id is read as an int extra and widened to long, and a missing key yields 0. The
		// intent must carry extras.
		libraryId = getIntent().getExtras().getInt("library_id");
		app.logDebug(this, "bookId : " + bookId);
		showPageSelection();
	}
}
