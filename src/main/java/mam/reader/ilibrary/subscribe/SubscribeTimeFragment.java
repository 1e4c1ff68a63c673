/*
 * Shows the subscription plans fetched from the server and reports the plan the user taps to the
 * host activity. onAttach keeps the application, the activity, and the activity cast as
 * OnSubscriptionSelectedListener. onCreateView builds the list with an empty adapter, then calls
 * loadSubscriptionTypes. That method posts the access token and language, and when the response's
 * meta code equals statusOk, addSubscriptions fills the adapter from the data object. onItemClick
 * reads the tapped plan back from the adapter and passes it to the listener.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.subscription.Subscription;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @overview
 * 			Fragment untuk memilih durasi subscription untuk step berlangganan
 *
 */
public class SubscribeTimeFragment extends Fragment implements OnItemClickListener{
	
	/**
	 * <p> @interface SubscribeTimeFragment.OnSubscriptionSelectedListener <br/>
	 * Listener yang akan dihandle oleh aktivitas yang menggunakan fragment. <br/>
	 * callback  ini untuk menerima event ketika user memilih item salah satu
	 * dari tarif langganan.
	 */
	public interface OnSubscriptionSelectedListener{
		/**
		 * @param subscription subscription pada daftar subscription yang ditampilkan di list
		 */
		void onSubscriptionSelected(Subscription subscription);
	}
	
	AksaramayaApp app;
	FragmentActivity activity;
	
	SubscribeTimeFragment.OnSubscriptionSelectedListener listener;
	
	ListView listView;
	SubscriptionAdapter adapter;
	
	ProgressBar progressBar;
	
	@Override
	public void onAttach(Activity a){
		super.onAttach(a);
		this.app = (AksaramayaApp)getActivity().getApplication();
		this.activity = (FragmentActivity)a;
		// The host activity must implement OnSubscriptionSelectedListener, or this cast throws
		// ClassCastException when the fragment attaches.
		listener = (OnSubscriptionSelectedListener)a;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.subscribe_time, null);
		
		listView = (ListView)view.findViewById(R.id.subscribe_time_lvSubscribeTime);
		// The adapter uses the activity stored in onAttach as its context, and it stays empty
		// until the request in loadSubscriptionTypes succeeds.
		adapter = new SubscriptionAdapter(activity, R.layout.subscribe_time_item);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		progressBar = (ProgressBar)view.findViewById(R.id.subscribe_time_progress);
		
		// This runs on every view creation, so a recreated view sends a fresh request that fills
		// its own new, empty adapter.
		loadSubscriptionTypes();
		
		return view;
	}
	
	class SubscriptionAdapter extends ArrayAdapter<Subscription>{

		ViewHolder holder;
		
		public SubscriptionAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new row is inflated and given a ViewHolder. A recycled row reuses the holder
			// stored in its tag, so findViewById runs once per row view.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.subscribe_time_item, null);
				
				holder.periodText = (MocoTextView)convertView.findViewById(R.id.subscribe_time_item_tvSubscribePeriod);
				holder.costText = (MocoTextView)convertView.findViewById(R.id.subscribe_time_item_tvCost);
				
				convertView.setTag(holder);
			}
			
			holder = (ViewHolder)convertView.getTag();
			
			Subscription subscription = getItem(position);
			
			// The period and the price go to two separate views. For example, a plan named "30
			// days" shows "30 days - ", followed by its price formatted by CurrencyFormatter.
			holder.periodText.setText(subscription.getName() +" - ");
			holder.costText.setText(CurrencyFormatter.format(subscription.getPrice()));
			
			return convertView;
		}
		
		class ViewHolder{
			MocoTextView periodText;
			MocoTextView costText;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Subscription subscription = (Subscription)parent.getAdapter().getItem(position);
		listener.onSubscriptionSelected(subscription);
	}
	
	private void loadSubscriptionTypes(){
		progressBar.setVisibility(View.VISIBLE);
		
		// If putting a value throws JSONException, the exception is only printed and the request
		// is still sent with whatever was put.
		JSONObject params = new JSONObject();
		try{
			params.put("access_token",app.getAccessToken());
			params.put("language", getResources().getString(R.string.language_param));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// Inside this method, this local listener hides the field of the same name. It handles the
		// Volley response, not item selection.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				progressBar.setVisibility(View.GONE);
				
				ApiResponse apiResponse = new ApiResponse(activity, response);
				
				try{
					// Items are added only when the meta code equals statusOk. Any other code, or
					// a JSONException while reading meta, leaves the list as it is. The progress
					// bar is hidden before the check, so it is hidden in every case.
					boolean success = (apiResponse.getMeta().getInt(ApiEndpoints.ResponseKeys.codeKey)
											== ApiEndpoints.ResponseKeys.statusOk);
					if(success){
						addSubscriptions(apiResponse);
					}
				}catch(JSONException e){
					
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network or server error, only the progress bar is hidden and the list stays
				// empty.
				progressBar.setVisibility(View.GONE);
			}
		};
		
		JsonObjectRequest productsRequest = new JsonObjectRequest(
				Request.Method.POST, app.getBaseUrl() + ApiEndpoints.subscriptionsIndexUrl,
				params,
				listener,
				errorListener);
		app.logDebug(this, productsRequest.getUrl());
		// access token tidak ditulis ke log
		app.logDebug(this, "language : " + params.optString("language"));
		app.getRequestQueue().add(productsRequest);
	}
	
	/**
	 * Tambahkan list subscriptions ke dalam adapter
	 * dari objek respon server
	 * @param apiResponse objek respon server
	 */
	void addSubscriptions(ApiResponse apiResponse){
		try{
			// Each element of the data object's "subscription_type" array becomes one
			// Subscription, appended in array order. If reading the array or an element throws
			// JSONException, the loop stops and the elements already added stay in the adapter.
			for(int i = 0 ; i < apiResponse.getDataObject().getJSONArray("subscription_type").length(); i++){
				adapter.add(Subscription.fromJson(apiResponse.getDataObject().getJSONArray("subscription_type").getJSONObject(i)));
			}
		}catch(JSONException e){}
	}

}
