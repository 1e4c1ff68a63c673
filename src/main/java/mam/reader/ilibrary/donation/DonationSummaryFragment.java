/*
 * Shows the payment methods fetched from the server as an expandable list, where each method is a
 * group and its bank accounts are its children, and reports the user's choice to the host
 * activity. onCreateView reads the donation, subscription and load type from the arguments.
 * loadPaymentMethods then posts the access token and language, parses the reply into
 * DonationPaymentMethod objects with their bank lists, and installs a PaymentMethodAdapter along
 * with a matching expandedStates array. A group with no bank accounts is itself the choice; a
 * group with accounts toggles open, and a tapped account becomes the choice. loadType decides
 * whether the donation listener or the subscription listener gets the result.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Arrays;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.model.donation.DonationPaymentMethod;
import mam.reader.ilibrary.model.subscription.Subscription;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationSummaryFragment extends Fragment
{
    AksaramayaApp app;
    DonationPaymentListener donationListener;
    SubscriptionPaymentListener subscriptionListener;
    ProgressBar progress;
    ExpandableListView expandableList;

    PaymentMethodAdapter paymentAdapter;

    DonationPaymentMethod selectedMethod;
    Donation donation;
    Subscription subscription;
    /**
     * These are compared against loadType; any value other than TYPE_DONATION routes choices to
     * the subscription listener.
     */
    public static int TYPE_DONATION = 1;
    public static int TYPE_SUBSCRIPTION = 2;
    int loadType;

    /**
     * Indexed by group position, with one entry per method, all false; it is created only in the
     * load callback, after the adapter is set.
     */
    boolean[] expandedStates; // hold expand/collapse states of payment method list items


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Both casts run every time, so the host activity must implement DonationPaymentListener
        // and SubscriptionPaymentListener, even though only one of them is used for a given load
        // type.
        Activity activity = (Activity) context;
        app = (AksaramayaApp) activity.getApplication();
        donationListener = (DonationPaymentListener) activity;
        subscriptionListener  = (SubscriptionPaymentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.donation_summary, null);

        // The arguments must be set before the fragment is shown. "donation" and "subscribe" are
        // parcelables and only one of them is used; "load" picks which one. A missing "load" reads
        // as 0, which behaves as subscription.
        donation = getArguments().getParcelable("donation");
        subscription = getArguments().getParcelable("subscribe");
        loadType = getArguments().getInt("load");

        expandableList = (ExpandableListView) rootView.findViewById(R.id.donation_summary_eLv);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.donation_summary_header, null);
        // The header goes in before the load callback sets the adapter; ListView before API 19
        // accepts header views only before setAdapter.
        expandableList.addHeaderView(headerView);

        progress = (ProgressBar) rootView.findViewById(R.id.donation_summary_progress);

        // This must come after progress is assigned, since it shows the spinner at once; the
        // adapter arrives later, from the asynchronous reply.
        loadPaymentMethods();

        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
            {
                ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();

                // The group is the payment method and the child is one of its bank accounts, both
                // taken from the adapter installed by the load callback.
                DonationPaymentMethod method = (DonationPaymentMethod) adapter.getGroup(groupPosition);
                DonationBankAccount bankAccount = (DonationBankAccount) adapter.getChild(groupPosition, childPosition);

                app.logDebug(this, "ATM : " + bankAccount.getTutorial().getAtm());

                if (loadType == TYPE_DONATION)
                    donationListener.onDonationBankSelected(donation, method, bankAccount);
                else subscriptionListener.onSubscriptionBankSelected(subscription, method, bankAccount);

                // Returning false leaves the list's own child-click handling in place.
                return false;
            }
        });

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id)
            {
                ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                DonationPaymentMethod method = (DonationPaymentMethod) adapter.getGroup(groupPosition);
                // Bank accounts are null when the server's bank_list was empty, because the parser
                // sets them only for a non-empty list.
                if (method.getBankAccounts() == null)
                {
                    // it has no bank option to choose, so the method itself is selected
                    if (loadType == TYPE_DONATION)
                        donationListener.onDonationMethodSelected(donation, method);
                    else subscriptionListener.onSubscriptionMethodSelected(subscription, method);
                }
                else
                {
                    // This flips the tracked state and swaps the arrow on the tapped row at once;
                    // returning false below lets ExpandableListView do the actual expand or
                    // collapse, which keeps this flag in step while groups change only through
                    // taps.
                    expandedStates[groupPosition] = !expandedStates[groupPosition];
                    ImageView expandImg = (ImageView) view.findViewById(R.id.payment_methode_adapter_ivExpand);
                    expandImg.setImageResource(expandedStates[groupPosition] ? R.drawable.collapse : R.drawable.expand);
                }

                return false;
            }
        });

        return rootView;
    }



    /**
     * Groups are the fetched methods and children are each method's bank accounts; every id is 0
     * and hasStableIds is false, so the list does not track rows by id.
     */
    class PaymentMethodAdapter extends BaseExpandableListAdapter
    {
        private ArrayList<DonationPaymentMethod> methods;
        private Context context;

        public PaymentMethodAdapter(Context context, ArrayList<DonationPaymentMethod> methods)
        {
            this.context = context;
            this.methods = methods;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // This is only valid for groups that have bank accounts; getChildrenCount returns 0
            // for the others, so the list asks for no child there.
            return methods.get(groupPosition).getBankAccounts().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            DonationBankAccount bankAccount  = (DonationBankAccount) getChild(groupPosition, childPosition);

            if(convertView == null)
            {
                // The white background is applied only on first inflation, and recycled rows keep
                // it; child views are looked up again on every bind, with no holder.
                convertView = ((LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bank_vcc_adapter, null);
                convertView.setBackgroundResource(R.color.white);
            }

            ImageView bankIcon = (ImageView) convertView.findViewById(R.id.bank_vcc_adapter_ivBankIcon);
            MocoTextView bankName = (MocoTextView) convertView.findViewById(R.id.bank_vcc_adapter_tvBankName);
            MocoTextView bankNote = (MocoTextView) convertView.findViewById(R.id.bank_vcc_adapter_tvBankNote);

            bankName.setText(bankAccount.getBankName());
            bankNote.setText(bankAccount.getDescriptions());

            app.getImageLoader().displayImage(bankAccount.getLogo(), bankIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // count banks if any
            ArrayList<DonationBankAccount> bankAccounts = methods.get(groupPosition).getBankAccounts();
            if(bankAccounts != null)
                return bankAccounts.size();
            else
                return 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return methods.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return methods.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // This writes the fragment field with whichever group is being drawn, so it ends up
            // holding the last group bound.
            selectedMethod = (DonationPaymentMethod) getGroup(groupPosition);

            if(convertView == null)
            {
                convertView = ((LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.payment_methode_adapter, null);
                convertView.setBackgroundResource(R.color.white);
            }

            app.logDebug(this, "name : " + selectedMethod.getName());

            ImageView paymentIcon = (ImageView) convertView.findViewById(R.id.payment_methode_adapter_ivPaymentIcon);
            MocoTextView paymentName = (MocoTextView) convertView.findViewById(R.id.payment_methode_adapter_ivPaymentName);
            MocoTextView paymentNote = (MocoTextView) convertView.findViewById(R.id.payment_methode_adapter_ivPaymentNote);
            ImageView expandImg = (ImageView) convertView.findViewById(R.id.payment_methode_adapter_ivExpand);

            // Groups with bank accounts show expand or collapse according to expandedStates; the
            // others show next_acc, which marks a direct choice.
            if(selectedMethod.getBankAccounts() != null) // given expand arrow if it has bank options
                expandImg.setImageResource(expandedStates[groupPosition] ? R.drawable.collapse : R.drawable.expand);
            else
                expandImg.setImageResource(R.drawable.next_acc);

            paymentName.setText(selectedMethod.getName());
            paymentNote.setText("");

            app.getImageLoader().displayImage(selectedMethod.getIcon(), paymentIcon, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }


    private void loadPaymentMethods()
    {
        // The spinner stays up until the success or the error callback hides it.
        progress.setVisibility(View.VISIBLE);
        JSONObject jsonBody = new JSONObject();

        try
        {
            // A JSONException here is only printed, and the request is still sent with whatever
            // fields were added.
            jsonBody.put("access_token", app.getAccessToken());
            jsonBody.put("language", getResources().getString(R.string.language_param));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                progress.setVisibility(View.GONE);
                ApiResponse apiResponse = new ApiResponse(getActivity(), response);
                // Any other code leaves the list without an adapter, with the spinner already
                // hidden.
                if(apiResponse.getCode() == ApiEndpoints.ResponseKeys.statusOk)
                {
                    try
                    {
                        JSONObject dataObject = apiResponse.getDataObject();
                        JSONArray paymentArray = dataObject.getJSONArray("payment_methods"); // payment methods list
                        // An empty payment_methods array installs no adapter, so the list shows
                        // only its header.
                        if(paymentArray.length() > 0)
                        {
                            ArrayList<DonationPaymentMethod> methods = new ArrayList<DonationPaymentMethod>();

                            for(int i = 0; i < paymentArray.length(); i++)
                            {
                                app.logDebug(this, "paymentMethode : " + paymentArray.length());
                                JSONObject obj = paymentArray.getJSONObject(i);
                                DonationPaymentMethod method = DonationPaymentMethod.fromJson(obj);

                                ArrayList<DonationBankAccount> bankAccounts = new ArrayList<DonationBankAccount>();
                                // getJSONArray throws when a method has no bank_list, which jumps
                                // to the catch below and drops the whole list, not just that
                                // method.
                                JSONArray bankArray = paymentArray.getJSONObject(i).getJSONArray("bank_list");

                                // Worked case: a method with two bank_list entries gets a two-item
                                // list and expands to two children, while one with an empty
                                // bank_list keeps null accounts and is chosen directly on a group
                                // click.
                                if(bankArray.length() > 0 )
                                {
                                    for(int o = 0; o < bankArray.length(); o++)
                                    {
                                        JSONObject object = bankArray.getJSONObject(o);
                                        DonationBankAccount bank = DonationBankAccount.fromJson(object);
                                        bankAccounts.add(bank);
                                    }

                                    method.setBankAccounts(bankAccounts);
                                }

                                methods.add(method);
                            }

                            paymentAdapter = new PaymentMethodAdapter(getActivity(), methods);
                            expandableList.setAdapter(paymentAdapter);

                            // set default expand states
                            expandedStates = new boolean[paymentAdapter.getGroupCount()];
                            // A new boolean array already starts all false, so this fill keeps
                            // that same state.
                            Arrays.fill(expandedStates, false);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network or server error only hides the spinner and logs the message; no list
                // is shown.
                progress.setVisibility(View.GONE);
                app.logDebug(this, error.getMessage());
            }
        };

        // This is posted to the base URL plus the payment-methods path on the app's shared queue;
        // Volley delivers both callbacks on the main thread by default, so they may touch views.
        JsonObjectRequest paymentReq = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.donationPaymentMethodsUrl, jsonBody, onSuccess, onError);
        app.logDebug(this, paymentReq.getUrl());
        app.logDebug(this, jsonBody.toString());
        app.getRequestQueue().add(paymentReq);
    }


    /**
     * The host must implement this. The first call covers a method with no bank accounts, and the
     * second covers a chosen bank account; both are used only when loadType is TYPE_DONATION.
     */
    public interface DonationPaymentListener
    {
        void onDonationMethodSelected(Donation donation, DonationPaymentMethod method);
        void onDonationBankSelected(Donation donation, DonationPaymentMethod method, DonationBankAccount bankAccount);
    }

    /**
     * This is the same pair of choices for any load type other than TYPE_DONATION, carrying the
     * "subscribe" parcelable.
     */
    public interface SubscriptionPaymentListener
    {
        void onSubscriptionMethodSelected(Subscription subscription, DonationPaymentMethod method);
        void onSubscriptionBankSelected(Subscription subscription, DonationPaymentMethod method, DonationBankAccount bankAccount);
    }
}
