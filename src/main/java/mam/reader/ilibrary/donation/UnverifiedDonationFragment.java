/*
 * Shows one list of payment records in a pull-to-refresh list, and the string argument under
 * loadWhat picks what it shows: donation confirmations passed in with the arguments, one
 * subscription history entry passed in with the arguments, or donation confirmations fetched page
 * by page from the server. onCreateView builds whichever adapter the mode needs; fetchPage, reload
 * and the page counter serve only the server-backed donation mode. Tapping a row either opens a
 * detail activity chosen by the item's payment method code or hands the item to a
 * ConfirmationSelectListener. The AksaramayaApp captured in onAttach supplies the base URL, access
 * token, request queue and logging used throughout.
 */
package mam.reader.ilibrary.donation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import eu.erikw.PullToRefreshListView;

import java.net.HttpURLConnection;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.DonationConfirmation;
import mam.reader.ilibrary.model.subscription.SubscriptionHistory;
import mam.reader.ilibrary.subscribe.SubscribtionDetailConfirmationAuto;
import mam.reader.ilibrary.subscribe.SubscribtionDetailConfirmationCC;
import mam.reader.ilibrary.subscribe.SubscribtionDetailConfirmationManual;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one of donationAdapter and subscriptionAdapter is created per view, so code elsewhere tells
 * the modes apart by which one is non-null.
 */
public class UnverifiedDonationFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {

    /**
     * Caches the four row views found in unverified_donation_adapter so getView need not call
     * findViewById again on a recycled row; both adapters use it.
     */
    class ViewHolder {
        ImageView avatar;
        MocoTextView timeText;
        MocoTextView messageText;
        MocoTextView statusText;
    }

    /**
     * Receives the tapped confirmation in the fallback mode, which is neither history nor donation
     * box.
     */
    public interface ConfirmationSelectListener {
        public void onConfirmationSelected(DonationConfirmation confirmation);
    }

    /**
     * Read only in the last branch of onItemClick; it is not assigned anywhere in this class.
     */
    ConfirmationSelectListener listener;
    AksaramayaApp app;
    PullToRefreshListView listView;
    ProgressBar progressBar;
    DonationConfirmationAdapter donationAdapter;
    SubscriptionHistoryAdapter subscriptionAdapter;
    DonationConfirmation donationConfirmation;
    /**
     * Used both as the argument key that selects the mode and as an extra key passed on to the
     * subscription detail activities.
     */
    public static String loadWhat = "loadwhat";
    /**
     * Set by showLoading and cleared by hideLoading. The error callback clears it as well.
     */
    boolean loading;
    /**
     * Number of the last page requested; fetchPage increments it before sending, so 0 means
     * nothing has been fetched yet.
     */
    int page;
    SubscriptionHistory subscriptionHistory;

    private void hideLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The centered progress bar appears only while the list is empty; once rows exist it stays
     * hidden so the list is not covered during paging or a pull refresh.
     */
    private void showLoading() {
        loading = true;
        if (donationAdapter.getCount() == 0) progressBar.setVisibility(View.VISIBLE);
        else progressBar.setVisibility(View.GONE);
    }

    /**
     * Re-attaches whichever adapter this mode created, preferring the donation adapter when both
     * could be set.
     */
    private void refreshList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs on a background thread, so this 500 ms pause delays only onPostExecute
                    // and not the UI thread.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressBar.setVisibility(View.GONE);
                if (donationAdapter != null) listView.setAdapter(donationAdapter);
                else listView.setAdapter(subscriptionAdapter);
            }

        }.execute();
    }

    // called when PullToRefreshListView has been pulled
    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Triggered by a pull; starts paging again from page 1 by zeroing page before fetchPage
     * increments it.
     */
    public void reload() {
        page = 0;
        // In subscription mode there is nothing to fetch, so the pull indicator must still be
        // closed or it would stay spinning.
        if (donationAdapter == null) {
            listView.onRefreshComplete();
            return;
        }
        donationAdapter.clear();
        fetchPage();
    }

    /**
     * Shows SubscriptionHistory rows in the same row layout as donations, with the start time as
     * the age and an active/end date range as status.
     */
    class SubscriptionHistoryAdapter extends ArrayAdapter<SubscriptionHistory> {
        public SubscriptionHistoryAdapter(Context context, int resource) {
            super(context, resource);
        }

        ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the list has no recycled view to offer; a recycled
            // one already carries its ViewHolder as a tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.unverified_donation_adapter, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.unverified_donation_adapter_ivAvatar);
                holder.timeText = (MocoTextView) convertView.findViewById(R.id.unverified_donation_adapter_tvTime);
                holder.messageText = (MocoTextView) convertView.findViewById(R.id.unverified_donation_adapter_tvMessage);
                holder.statusText = (MocoTextView) convertView.findViewById(R.id.unverified_donation_adapter_tvStatus);
                convertView.setTag(holder);
            }
            SubscriptionHistory message = getItem(position);
            // Reloads the holder from the row's tag because the holder field may still point at
            // another row's views.
            holder = (ViewHolder) convertView.getTag();
            holder.messageText.setTextColor(getResources().getColor(R.color.dark_light_blue));
            holder.timeText.setText(app.timeAgo(message.getStart()));
            holder.messageText.setText(message.getMessage());
            // getResources needs the fragment to be attached to an activity, so the status line is
            // skipped if the row is drawn after detaching. It reads as the active label, a space,
            // the start date, a comma, the end label, a space and the end date.
            if (isAdded()) {
                String activeText = getResources().getString(R.string.active);
                String endText = getResources().getString(R.string.end);
                String statusText = activeText + " " + message.getFormattedStartDate() +  "," + endText + " "
                        + message.getFormattedEndDate();
                holder.statusText.setText(statusText);
            }
            return convertView;
        }
    }


    /**
     * Shows DonationConfirmation rows; text color is picked from the item's status code.
     */
    class DonationConfirmationAdapter extends ArrayAdapter<DonationConfirmation> {

        public DonationConfirmationAdapter(Context context, int resource) {
            super(context, resource);
        }

        ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.unverified_donation_adapter, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.unverified_donation_adapter_ivAvatar);
                holder.timeText = (MocoTextView) convertView.findViewById(R.id.unverified_donation_adapter_tvTime);
                holder.messageText = (MocoTextView) convertView.findViewById(R.id.unverified_donation_adapter_tvMessage);
                holder.statusText = (MocoTextView) convertView.findViewById(R.id.unverified_donation_adapter_tvStatus);
                convertView.setTag(holder);
            }
            DonationConfirmation message = getItem(position);
            holder = (ViewHolder) convertView.getTag();
            app.logDebug(this, "Status Code : " + message.getStatusCode());
            // Status equal to AksaramayaApp.tabCount gives the dark light blue text, equal to
            // defaultTab gives the base color; any other code leaves the text color untouched.
            if (message.getStatusCode() == AksaramayaApp.tabCount) {
                holder.messageText.setTextColor(getResources().getColor(R.color.dark_light_blue));
            }
            if(message.getStatusCode() == AksaramayaApp.defaultTab) {
                holder.messageText.setTextColor(getResources().getColor(R.color.base_color));
            }
            holder.timeText.setText(app.timeAgo(message.getCreated()));
            holder.messageText.setText(message.getMessage());
            return convertView;
        }
    }

    /**
     * Maps the mode to an endpoint: HISTORY_TAG uses the verified list, donationBoxKey the
     * verifying list, and anything else the unverified list; the mode match ignores case.
     */
    String buildUrl() {
        String URL;
        if (getArguments().getString(loadWhat).equalsIgnoreCase(RiwayatBayar.HISTORY_TAG))
            URL = app.getBaseUrl() + ApiEndpoints.donationsVerifiedNotifUrl;
        else if (getArguments().getString(loadWhat).equalsIgnoreCase(DonationBoxAct.donationBoxKey))
            URL = app.getBaseUrl() + ApiEndpoints.donationsVerifyingNotifUrl;
        else
            URL = app.getBaseUrl() + ApiEndpoints.unverifiedDonationsNotifUrl;
        return URL;
    }

    /**
     * Requests the next page and appends its confirmations to donationAdapter, so it must only run
     * when that adapter exists.
     */
    void fetchPage() {
        showLoading();
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getAccessToken());
            // Pre-increment sends the new number: starting from page 0 the first request asks for
            // page 1, the next for page 2.
            params.put("page", ++page);
            params.put("per_page", app.perPage);
            params.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the endpoint is chosen by buildUrl()
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildUrl(), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Closes the pull indicator on every response, even one whose code is not
                        // OK.
                        listView.onRefreshComplete();
                        ApiResponse res = new ApiResponse(getActivity(), response);
                        // The HTTP status checked here is the code read from the response body by
                        // ApiResponse; a non-OK code adds no rows but keeps the incremented page.
                        if (res.getCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject data = res.getDataObject();
                                // Rows are appended, not replaced, so earlier pages stay in the
                                // list; reload clears the adapter first to start over.
                                JSONArray array = data.getJSONArray("Confirmations");
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++)
                                        donationAdapter.add(DonationConfirmation.fromJson(array.getJSONObject(i)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        hideLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Undoes the increment so retrying asks for the same page; for example
                        // after page 2 fails, page returns to 1 and the next fetch requests 2
                        // again.
                        page--;
                        listView.onRefreshComplete();
                        hideLoading();
                    }
                });
        app.logDebug(this, request.getUrl());
        app.logDebug(this, params.toString());
        // Volley delivers both callbacks later on the main thread, so the list and progress bar
        // are touched there and not here.
        app.getRequestQueue().add(request);
    }

    void resetPage(){
        page = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The app reference must be set before onCreateView, since fetchPage and the adapters use
        // it.
        app = (AksaramayaApp) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.unverified_donation, null);
        listView = (PullToRefreshListView) v.findViewById(R.id.unverified_donation_lvDonation);
        progressBar = (ProgressBar) v.findViewById(R.id.unverified_donation_progress);
        // Donation box mode shows the confirmations nested in the parcelable under "unverified"
        // and does not call the server on creation.
        if(getArguments().getString(loadWhat).equalsIgnoreCase(DonationBoxAct.donationBoxKey)) {
            donationAdapter = new DonationConfirmationAdapter(getActivity(), R.layout.unverified_donation_adapter);
            listView.setAdapter(donationAdapter);
            donationConfirmation = getArguments().getParcelable("unverified");
            if (donationConfirmation != null) {
                for (DonationConfirmation donationConfirmation1 : donationConfirmation.getConfirmations())
                    donationAdapter.add(donationConfirmation1);
            }
        } else if (getArguments().getString(loadWhat).equalsIgnoreCase(mam.reader.ilibrary.subscribe.SubscriptionHistory.historyKey)) {
            subscriptionAdapter = new SubscriptionHistoryAdapter(getActivity(), R.layout.unverified_donation_adapter);
            listView.setAdapter(subscriptionAdapter);
            // Subscription mode lists exactly one entry, the parcelable under
            // "subscription_history"; a missing entry leaves the list empty.
            subscriptionHistory = getArguments().getParcelable("subscription_history");
            if (subscriptionHistory != null) {
                subscriptionAdapter.add(subscriptionHistory);
            }
        } else {
            donationAdapter = new DonationConfirmationAdapter(getActivity(), R.layout.unverified_donation_adapter);
            listView.setAdapter(donationAdapter);
            // Only this fallback mode loads from the server when the view is created.
            fetchPage();
        }
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting here means a rebuilt view asks for page 1 again rather than continuing the old
        // count.
        resetPage();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // This runs before the detail activity is started. It shows the spinner for about 500 ms
        // and then re-attaches the list's adapter, which redraws the rows.
        refreshList();
        if (getArguments().getString(loadWhat).equalsIgnoreCase(RiwayatBayar.HISTORY_TAG)
                || getArguments().getString(loadWhat).equalsIgnoreCase(DonationBoxAct.donationBoxKey)) {
            // PullToRefreshListView wraps the adapter in a HeaderViewListAdapter, so the donation
            // adapter is unwrapped before reading the tapped item.
            HeaderViewListAdapter header = (HeaderViewListAdapter) adapterView.getAdapter();
            DonationConfirmationAdapter adapter = (DonationConfirmationAdapter) header.getWrappedAdapter();
            donationConfirmation = adapter.getItem(position);
            // The payment method code picks the detail screen: mp4TypeCode opens
            // DonationDetailAct, epubTypeCode opens DonationDetailActVirtual, and any other code
            // opens DonationDetailKartuKredit.
            if (donationAdapter.getItem(position).getPaymentMethodCode().equals(app.mp4TypeCode)) {
                app.logDebug(this, "Payment Code : " + donationAdapter.getItem(position).getPaymentMethodCode());
                Intent intent = new Intent(getActivity(), DonationDetailAct.class);
                intent.putExtra("Order_ID", donationAdapter.getItem(position).getOrderId());
                intent.putExtra("total", donationAdapter.getItem(position).getTotalPayment());
                intent.putExtra("donationId", donationAdapter.getItem(position).getId());
                intent.putExtra("confirm", "notif");
                startActivity(intent);
            } else if (donationAdapter.getItem(position).getPaymentMethodCode().equals(app.epubTypeCode)) {
                app.logDebug(this, "Payment Code : " + donationAdapter.getItem(position).getPaymentMethodCode());
                Intent intent = new Intent(getActivity(), DonationDetailActVirtual.class);
                intent.putExtra("Order_ID", donationAdapter.getItem(position).getOrderId());
                intent.putExtra("total", donationAdapter.getItem(position).getTotalPayment());
                intent.putExtra("donationId", donationAdapter.getItem(position).getId());
                intent.putExtra("confirm", "notif");
                startActivity(intent);
            }else {
                app.logDebug(this, "Payment Code : " + donationAdapter.getItem(position).getPaymentMethodCode());
                // This screen receives only the order id and total, without the donation id and
                // "confirm" extras the other two get.
                Intent intent = new Intent(getActivity(), DonationDetailKartuKredit.class);
                intent.putExtra("Order_ID", donationAdapter.getItem(position).getOrderId());
                intent.putExtra("total", donationAdapter.getItem(position).getTotalPayment());
                startActivity(intent);
            }
        } else if (getArguments().getString(loadWhat).equalsIgnoreCase(mam.reader.ilibrary.subscribe.SubscriptionHistory.historyKey)) {
            // The payment code of the tapped row picks the screen, but the extras come from the
            // subscriptionHistory field passed in with the arguments, which is also the single row
            // the list holds.
            if (subscriptionAdapter.getItem(position).getPaymentMethodCode().equals(app.mp4TypeCode)) {
                app.logDebug(this, "Payment Code : " + subscriptionAdapter.getItem(position).getPaymentMethodCode());
                Intent intent = new Intent(getActivity(), SubscribtionDetailConfirmationManual.class);
                intent.putExtra("confirm", "notif");
                // Only the manual screen gets the order id, total and "confirm" extras; all three
                // screens get the parcelable and the history mode key.
                intent.putExtra("subscription_code", subscriptionHistory.getOrderId());
                intent.putExtra("total", subscriptionHistory.getTotalPayment());
                Bundle bundle = new Bundle();
                bundle.putParcelable("subscription_history", subscriptionHistory);
                intent.putExtra(loadWhat, mam.reader.ilibrary.subscribe.SubscriptionHistory.historyKey);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (subscriptionAdapter.getItem(position).getPaymentMethodCode().equals(app.epubTypeCode)) {
                app.logDebug(this, "Payment Code : " + subscriptionAdapter.getItem(position).getPaymentMethodCode());
                Intent intent = new Intent(getActivity(), SubscribtionDetailConfirmationAuto.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("subscription_history", subscriptionHistory);
                intent.putExtra(loadWhat, mam.reader.ilibrary.subscribe.SubscriptionHistory.historyKey);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                app.logDebug(this, "Payment Code : " + subscriptionAdapter.getItem(position).getPaymentMethodCode());
                Intent intent = new Intent(getActivity(), SubscribtionDetailConfirmationCC.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("subscription_history", subscriptionHistory);
                intent.putExtra(loadWhat, mam.reader.ilibrary.subscribe.SubscriptionHistory.historyKey);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else {
            // The fallback mode does not start an activity itself; the host reacts through the
            // listener instead.
            listener.onConfirmationSelected(donationAdapter.getItem(position));
        }
    }
}
