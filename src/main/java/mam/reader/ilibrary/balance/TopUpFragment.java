/*
 * Top-up page fragment that shows the user's balance in thousands, a grid of vouchers to buy, and
 * buttons to redeem a code or send points. onViewCreated starts two separate GET requests: one
 * refreshes the profile and balance, and the other fills the voucher adapter. Tapping a grid item
 * passes the voucher to the host activity, which onAttach casts to OnVoucherSelectedListener, so
 * the host must implement it. Code redemption goes through AddVoucherDialog back into
 * onVoucherCodeEntered, and both a successful redemption and a returning gift screen reload the
 * account.
 */
package mam.reader.ilibrary.balance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.VoucherAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.Voucher;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUpFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AddVoucherDialog.OnVoucherCodeListener, AlertDialogFragment.ActionListener {
	/**
	 * Request code for the gift screen; onActivityResult reloads the account only for this code
	 * together with RESULT_OK.
	 */
	public static int REQUEST_CODE = 1;
	
	AksaramayaApp app;

	public interface OnVoucherSelectedListener {
		public void onVoucherSelected(Voucher voucher);
	}

	View rootView;

	MocoTextView balanceText;
	ProgressBar progressBar;
	GridView pointsGrid;

	VoucherAdapter pointsAdapter;

	/**
	 * Null until loadAccount gets its first OK response; the gift button handler reads it
	 * directly.
	 */
	UserResponse userAccount;

	MocoButton giftButton, addVoucherButton;

	OnVoucherSelectedListener listener;

	/**
	 * Each returned voucher is appended to the adapter without clearing it first, so every call
	 * adds to what is already shown.
	 */
	private void loadVouchers() {
		Response.Listener<JSONObject> succeedListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject serverResponse) {
				try {
					JSONObject meta = serverResponse.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
					int statusCode = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if (statusCode == ApiEndpoints.ResponseKeys.statusOk) {
						JSONArray array = serverResponse.getJSONArray(ApiEndpoints.ResponseKeys.dataKey);
						for (int i = 0; i < array.length(); i++) {
							// Each array entry wraps its fields in a "Voucher" object, which is
							// unwrapped before parsing.
							JSONObject jsonVoucher = array.getJSONObject(i).getJSONObject("Voucher");
							pointsAdapter.add(Voucher.fromJson(jsonVoucher));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast(app.getErrorMessage(error));
			}
		};

		// The voucher list is requested with the client id only, without an access token.
		String url = app.getBaseUrl() + ApiEndpoints.vouchersIndexUrl + "?client_id=" + ApiEndpoints.clientId;
		JsonObjectRequest request = new JsonObjectRequest(url, null, succeedListener, errorListener);
		request.setTag("get-vouchers");

		app.getRequestQueue().add(request);
	}
	
	public void loadAccount() {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject serverResponse) {
				try {
					JSONObject meta = serverResponse.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
					int statusCode = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);

					if (statusCode == ApiEndpoints.ResponseKeys.statusOk) {
						JSONObject data = serverResponse.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
						userAccount = UserResponse.fromJson(data);

						// The gift button is made clickable and enabled only once an account has
						// loaded.
						giftButton.setClickable(true);
						giftButton.setEnabled(true);

						// The balance is shown divided by 1000, so 25000 is displayed as 25; the
						// fresh account is then stored in the application.
						balanceText.setText(String.valueOf(userAccount.getUser().getBalance() / 1000));
						app.saveUser(userAccount);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// an auth failure is reported like everything else
				if (error instanceof AuthFailureError) {
					app.showToast(app.getErrorMessage(error));
				} else {
					app.showToast(app.getErrorMessage(error));
				}
			}	
		};
		
		String url = app.getBaseUrl() + ApiEndpoints.profileUrl + "?access_token=" + app.getPrefs().getString("access_token", "");
		JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
		app.getRequestQueue().add(request);
	}

	@Override
	public void onCommentCountChanged(int count) {}

	@Override
	public void onVoucherCodeEntered(String code) {
		// The progress dialog is shown before the POST and dismissed in both listeners, so it
		// closes after a reply and after a network error alike.
		final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Top up voucher");
		progressDialog.show(getChildFragmentManager(), "top-up");

		JSONObject parameters = new JSONObject();
		try {
			parameters.put("code", code);
			parameters.put("access_token", app.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Response.Listener<JSONObject> succeedListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				app.logDebug(this, json.toString());

				progressDialog.dismiss();
				try {
					ApiResponse response = new ApiResponse(getActivity(), json);
					// Meta code 200 reloads the account so the new balance appears, 400 shows the
					// response's error message, and any other code shows its first error message;
					// each failure alert uses action id 0.
					if (response.getMeta().getInt("code") == 200) {
						loadAccount();

						app.showSucceedDialog(getActivity(), "Success!", response.getDataString());
					} else if (response.getMeta().getInt("code") == 400) {
						app.showAlertDialog(getActivity(), TopUpFragment.this, 0, "Failed!", response.getErrorMessage(), "Try Again");
					} else {
						app.showAlertDialog(getActivity(), TopUpFragment.this, 0, "Failed!", response.getFirstErrorMessage(), "Try Again");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON problem while reading the response falls back to the application's
					// generic error string.
					app.showAlertDialog(getActivity(), TopUpFragment.this, 0, "Failed!", app.getString(R.string.error_occured), "Try Again");
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				app.showLongToast(app.getErrorMessage(error));
			}
		};

		// The code and the access token are posted in the JSON body.
		JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, app.getBaseUrl() + ApiEndpoints.topupByCodeUrl, parameters, succeedListener, errorListener);
		app.logDebug(this, request.getUrl());

		app.getRequestQueue().add(request);
	}

	public void setListener(OnVoucherSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			loadAccount();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) getActivity().getApplication();
		// The cast throws ClassCastException if the host activity does not implement
		// OnVoucherSelectedListener.
		setListener((OnVoucherSelectedListener)activity);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.topup_btnAddVoucher: {
				AddVoucherDialog addVoucherDialog = new AddVoucherDialog();
				addVoucherDialog.setListener(this);
				addVoucherDialog.show(getChildFragmentManager(), "add-voucher");
				break;
			}
			case R.id.topup_btnSendGift:
                // Sending needs a balance strictly above 15000, so exactly 15000 shows the
                // not-enough-points alert; userAccount is set only after loadAccount succeeds.
                if (userAccount.getUser().getBalance() > 15000) {
                    Intent intent = new Intent(getActivity(), SendThingToFriends.class);
                    intent.putExtra(SendThingToFriends.sendWhatKey, SendThingToFriends.modeTransfer);
                    intent.putExtra(SendThingToFriends.currentPointKey, userAccount.getUser().getBalance());
                    // Started for result so that a RESULT_OK return reloads the balance through
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE);
                }else{
                    app.showAlertDialog(getActivity(), this, 0, "Warning", "You do not have enough point", "Close");
                }
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout params from the root of the layout file are not
		// applied against the container.
		rootView = inflater.inflate(R.layout.topup, null);

		balanceText = (MocoTextView)rootView.findViewById(R.id.topup_tvCurrentBalance);
		progressBar = (ProgressBar)rootView.findViewById(R.id.topup_progress);

		giftButton = (MocoButton)rootView.findViewById(R.id.topup_btnSendGift);
		addVoucherButton = (MocoButton)rootView.findViewById(R.id.topup_btnAddVoucher);

		pointsGrid = (GridView)rootView.findViewById(R.id.topup_gridPoints);
		pointsGrid.setOnItemClickListener(this);

		// The adapter starts empty and is filled by loadVouchers.
		pointsAdapter = new VoucherAdapter(getActivity(), R.layout.point_adapter);
		pointsGrid.setAdapter(pointsAdapter);

		giftButton.setOnClickListener(this);
		addVoucherButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		VoucherAdapter adapter = (VoucherAdapter)adapterView.getAdapter();
		Voucher voucher = adapter.getItem(position);
		
		// The voucher is passed straight to the host, and this fragment keeps no selection of its
		// own.
		listener.onVoucherSelected(voucher);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both requests start only once the views exist, because their responses write into
		// balanceText, giftButton and pointsAdapter.
		loadAccount();
		loadVouchers();
	}
}
