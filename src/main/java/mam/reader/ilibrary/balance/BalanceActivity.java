/*
 * Hosts a two-page pager, top-up and purchase history, with its own tab icons and labels, and runs
 * the flows behind both pages. Picking a voucher on the top-up page opens a payment-method chooser
 * for result. onActivityResult then either posts for payment-gateway parameters and opens the
 * gateway screen, or opens a product-detail payment screen. For the history page it keeps
 * selectedMonth, steps it with prevMonth and nextMonth, and loadHistory fetches that month or the
 * overall totals for the history fragment. When ads are allowed, a coach-mark overlay is stacked
 * over the content.
 */
package mam.reader.ilibrary.balance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Calendar;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Voucher;
import mam.reader.ilibrary.model.order.OrderBundle;
import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TopUpFragment.OnVoucherSelectedListener, PurchaseHistoryFragment.HistoryCallback {
	/**
	 * Indexed by month number minus one, so MONTHS[selectedMonth - 1] maps 1 to January and 12 to
	 * December.
	 */
	static String MONTHS[] = {
		"January", "February", "March", "April", 
		"May", "June", "July", "August", 
		"September", "October", "November", "December"
	};

	/**
	 * Request code for the payment-method chooser; onActivityResult only acts on results that
	 * carry this code together with RESULT_OK.
	 */
	static int REQUEST_PAYMENT = 1;
	
	AksaramayaApp app;
	Context context;
	
	ImageView topUpIcon, purchaseIcon;
	MocoTextView topUpLabel, purchaseLabel;

	Bitmap topUpActiveIcon, topUpInactiveIcon, purchaseActiveIcon, purchaseInactiveIcon;
	
	ViewPager pager;
	TopUpFragment topUpFragment;
	PurchaseHistoryFragment purchaseHistoryFragment;
	
	/**
	 * Saved when a voucher is picked so that onActivityResult can read its id after the chooser
	 * returns; it stays null until onVoucherSelected runs.
	 */
	Voucher selectedVoucher;
	
	/**
	 * 1 to 12 for a calendar month, or currentMonth() + 1 for the all-time total; onCreate sets it
	 * to the current month.
	 */
	int selectedMonth;
	
	FrameLayout rootLayout;
	
	/**
	 * The top-up fragment is placed at index 0 and history at index 1; updateTabs, trackPage,
	 * topup and purchaseHistory all rely on this order.
	 */
	void setupPager() {
		pager = (ViewPager)findViewById(R.id.balance_pager);

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		topUpFragment = new TopUpFragment();
		purchaseHistoryFragment = new PurchaseHistoryFragment();

		fragments.add(topUpFragment);
		fragments.add(purchaseHistoryFragment);

		String[] titles = {"Top Up", "Purchase History"};

		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		topUpIcon = (ImageView)findViewById(R.id.balance_ivTopup);
		purchaseIcon = (ImageView)findViewById(R.id.balance_ivPurchaseHistory);
		
		topUpLabel = (MocoTextView)findViewById(R.id.balance_tvTopup);
		purchaseLabel = (MocoTextView)findViewById(R.id.balance_tvPurchaseHistory);
		
		// Both states of each tab icon are decoded once here, so updateTabs can swap bitmaps on
		// each page change without decoding again.
		topUpActiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_top_up_active_30);
		topUpInactiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_top_up_inactive_31);

		purchaseActiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_purchase_history_active_33);
		purchaseInactiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_purchase_history_inactive_32);
		
		// Marks the top-up tab active and logs its page view when the screen opens.
		updateTabs(0);
	}
	
	/**
	 * Both tabs are first reset to grey with their inactive icons, then only the selected one is
	 * highlighted; any position other than 0 highlights the history tab.
	 */
	void updateTabs(int position) {
		topUpIcon.setImageBitmap(topUpInactiveIcon);
		topUpLabel.setTextColor(getResources().getColor(R.color.grey));
		
		purchaseIcon.setImageBitmap(purchaseInactiveIcon);		
		purchaseLabel.setTextColor(getResources().getColor(R.color.grey));
		
		if (position == 0) {
			topUpIcon.setImageBitmap(topUpActiveIcon);
			topUpLabel.setTextColor(getResources().getColor(android.R.color.black));
		} else {
			purchaseIcon.setImageBitmap(purchaseActiveIcon);
			purchaseLabel.setTextColor(getResources().getColor(android.R.color.black));
		}

		// Each tab change also logs an analytics page event here.
		trackPage(position);		
	}
	
	/**
	 * Opens the product-detail payment screen with the product type and key as extras;
	 * onActivityResult uses it for the second payment choice.
	 */
	void openProductDetail(String type, int key) {
		Intent productDetailIntent = new Intent(context, MandiriPaymentActivity.class);
		productDetailIntent.putExtra("type", type);
		productDetailIntent.putExtra("key", key);
		startActivity(productDetailIntent);
	}

	@Override
	public void onVoucherSelected(Voucher voucher) {
		// The value tracked is the voucher value divided by 1000, so a 50000 voucher is tracked as
		// 50.
		app.trackEvent("Point", "Top Up", null, voucher.getValue() / 1000);
		
		selectedVoucher = voucher;
		Intent paymentIntent = new Intent(context, PaymentMethodActivity.class);
		paymentIntent.putExtra("voucher", voucher);
		startActivityForResult(paymentIntent, REQUEST_PAYMENT);
	}
	
	// months run from 1 to 12, currentMonth() + 1 stands for the overall total
	void loadHistory() {
		String monthName = "This Month";
		
		// For example, in March currentMonth() is 3, so selectedMonth 3 reads "This Month", 4
		// reads "Total" and 1 reads "January".
		if (selectedMonth == currentMonth()) {
			monthName = "This Month";
		} else if (selectedMonth == currentMonth() + 1) {
			monthName = "Total";			
		} else {
			monthName = MONTHS[selectedMonth - 1];
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				app.logDebug(this, json.toString());
				
				ArrayList<OrderBundle> bundles = new ArrayList<OrderBundle>();
				int totalTopUp = 0, totalPurchases = 0;
				
				try {
					JSONObject meta = json.getJSONObject("meta");
					// Totals and bundles are filled only when the meta code equals statusOk; any
					// other code shows zeros and an empty list.
					if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
						JSONObject data = json.getJSONObject("data");
						// these fields are required but not used
						data.getInt(ApiEndpoints.ResponseKeys.currentPageKey);
						int currentPageResult = data.getInt(ApiEndpoints.ResponseKeys.currentPageResultKey);
						int offset = data.getInt(ApiEndpoints.ResponseKeys.offsetKey);
						data.getInt(ApiEndpoints.ResponseKeys.limitKey);
						data.getInt(ApiEndpoints.ResponseKeys.totalResultKey);
						
						totalTopUp = data.getInt("total_topup");
						totalPurchases = data.getInt("total_purchase");
						
						data.getString("group_by");
						JSONObject ordersObject = data.getJSONObject("data");
						
						// Orders come as an object keyed by their absolute index as a string, so
						// this page sits under keys offset to offset + currentPageResult - 1;
						// offset 20 with 5 results reads keys "20" to "24".
						for (int i = offset; i < (offset + currentPageResult); i++) {
							OrderBundle bundle = OrderBundle.fromJson(ordersObject.getJSONObject(String.valueOf(i)));
							bundles.add(bundle);				
						}
					}
				} catch (JSONException e) {
					// A missing field or key stops parsing here, and the summary below still runs
					// with whatever was collected before that point.
					e.printStackTrace();
				}
				
				// This runs after both a successful parse and a parse error, so the fragment gets
				// a summary for every response that arrives.
				purchaseHistoryFragment.showSummary(totalTopUp, totalPurchases, bundles);
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
	
		// The total view sends only the access token, while a single month adds
		// group_by=month&month=N, for example month=3 for March.
		String url = "";
		if (selectedMonth == currentMonth() + 1) {
			url = app.getBaseUrl() + ApiEndpoints.purchaseHistoriesUrl + "?access_token=" + app.getPrefs().getString("access_token", "");
		} else {
			url = app.getBaseUrl() + ApiEndpoints.purchaseHistoriesUrl + "?access_token=" + app.getPrefs().getString("access_token", "") + "&group_by=month&month=" + selectedMonth;				
		}
		JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
		app.logDebug(this, request.getUrl());
		// The title and the cleared list are applied before the request is queued, so the previous
		// month's rows are gone while the new month loads.
		purchaseHistoryFragment.setTitle(monthName);
		purchaseHistoryFragment.clearHistory();
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Posts the access token with the product type and key; on an OK meta it copies the returned
	 * gateway fields into a Bundle that becomes the extras of the gateway activity.
	 */
	void requestPaymentParams(String productType, int productKey) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("access_token", app.getPrefs().getString("access_token", ""));
			parameters.put("product_type", productType);
			parameters.put("product_key", productKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				try {
					JSONObject meta = json.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
					int statusCode = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if (statusCode == ApiEndpoints.ResponseKeys.statusOk) {
						JSONObject data = json.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
						
						Bundle klikPayParams = new Bundle();
						klikPayParams.putString("klikPayCode", JsonUtils.getString(data, "klikPayCode"));
						klikPayParams.putString("transactionNo", JsonUtils.getString(data, "transactionNo"));
						klikPayParams.putString("totalAmount", JsonUtils.getString(data, "totalAmount"));
						// transactionDate is read with JSONObject.getString, which throws when the
						// key is absent, and the catch below then skips opening the screen.
						klikPayParams.putString("transactionDate", data.getString("transactionDate"));
						klikPayParams.putString("currency", JsonUtils.getString(data, "currency"));
						klikPayParams.putString("payType", JsonUtils.getString(data, "payType"));
						klikPayParams.putString("callback", JsonUtils.getString(data, "callback"));
						klikPayParams.putString("descp", JsonUtils.getString(data, "descp"));
						klikPayParams.putString("signature", JsonUtils.getString(data, "signature"));			
						klikPayParams.putString("klikPayUrl", JsonUtils.getString(data, "klikPayUrl"));

						// hand the payment parameters over to KlikPay
						Intent klikPayIntent = new Intent(context, KlikPayActivity.class);
						klikPayIntent.putExtras(klikPayParams);
						startActivity(klikPayIntent);
					}
				} catch (JSONException e) {

				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast("Problem adding voucher, " + app.getErrorMessage(error));
			}
		};		
		JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, app.getBaseUrl() + ApiEndpoints.klikpayParametersUrl, parameters, responseListener, errorListener);
		// The tag lets this request be found or cancelled in the request queue.
		request.setTag((Object) "get-klikpay-parameters");	
		
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Layout click handler that marks the fifth tab visited when ads are allowed and reports
	 * RESULT_OK to the caller before closing.
	 */
	public void back(View view) {
		if (app.canShowAds()) {
			app.markTabVisited(AksaramayaApp.tabFive);
		}
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Calendar.MONTH counts from zero, so adding 1 gives 1 for January through 12 for December,
	 * matching selectedMonth.
	 */
	int currentMonth() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * History-fragment callback that reloads the selected month without changing selectedMonth.
	 */
	@Override
	public void refresh() {
		loadHistory();
	}
	
	/**
	 * Picks the history navigation buttons from selectedMonth: month 1 and the total entry each
	 * get a one-button layout, and every other month gets both buttons.
	 */
	void updateHistoryView() {
		if (selectedMonth == 1) {
			purchaseHistoryFragment.showPrevButtonOnly();
		} else if (selectedMonth == currentMonth() + 1) {
			purchaseHistoryFragment.showNextButtonOnly();
		} else {
			purchaseHistoryFragment.showNavButtons();
		}
	}

	/**
	 * Layout click handler that stops at the total entry: from the current month one step forward
	 * reaches Total, and a further tap does nothing.
	 */
	public void nextMonth(View view) {
		if (selectedMonth == currentMonth() + 1)
			return;
			
		selectedMonth++;
		updateHistoryView();
		loadHistory();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_PAYMENT && resultCode == RESULT_OK) {
			// A RESULT_OK from PaymentMethodActivity must carry a "payment" extra.
			Bundle selectedPayment = data.getExtras();
			// Bundle.getInt returns 0 when the key is missing.
			int payment = selectedPayment.getInt("payment");
			
			if (payment == PaymentMethodActivity.PAYMENT_BCA) {
				// Both payment paths pass the id of the voucher saved in onVoucherSelected, under
				// the product type "Voucher".
				requestPaymentParams("Voucher", selectedVoucher.getId());
			} else if (payment == PaymentMethodActivity.PAYMENT_MANDIRI) {
				openProductDetail("Voucher", selectedVoucher.getId());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
		if (app.canShowAds()) {
			app.markTabVisited(AksaramayaApp.tabFive);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A FrameLayout root lets the coach mark sit on top of the inflated balance layout and
		// later be removed on its own.
		rootLayout = new FrameLayout(this);
		setContentView(rootLayout);
		
		app = (AksaramayaApp) getApplication();
		context = this;
		
		View rootView = LayoutInflater.from(context).inflate(R.layout.balance, null);
		rootLayout.addView(rootView);
		
		if (app.canShowAds()) {
			// coach mark
			final View coachMark = LayoutInflater.from(context).inflate(R.layout.coach_mark_topup, null);
			rootLayout.addView(coachMark);
			
			MocoButton okButton = (MocoButton)coachMark.findViewById(R.id.coach_mark_topup_btnOk);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dismissing the coach mark marks the fifth tab visited and removes only the
					// overlay, leaving the balance content underneath.
					app.markTabVisited(AksaramayaApp.tabFive);
					rootLayout.removeView(coachMark);
				}
			});
		}

		// Set before setupPager so the history page starts on the current calendar month.
		selectedMonth = currentMonth();
		
		setupPager();
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float offset, int pixels) { }

	@Override
	public void onPageSelected(int position) {
		updateTabs(position);
	}
	
	/**
	 * Layout click handler that stops at month 1; from the total entry one step back returns to
	 * the current month.
	 */
	public void prevMonth(View view) {
		if (selectedMonth == 1)
			return;
		
		selectedMonth--;
		updateHistoryView();
		loadHistory();
	}
	
	public void purchaseHistory(View view) {
		pager.setCurrentItem(1);
	}
	
	public void topup(View view) {
		pager.setCurrentItem(0);
	}
	
	/**
	 * Maps the pager position to an analytics page name; a position other than 0 or 1 leaves the
	 * name null.
	 */
	void trackPage(int position) {
		String pageName = null;
		
		switch (position) {
			case 0:
				pageName = "User.TopUpPage";
				break;
			case 1:
				pageName = "User.PurchaseHistory";
				break;
		}
		
		app.onLogEvent(pageName);
	}
}
