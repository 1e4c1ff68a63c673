/*
 * Shows a thank-you dialog for a donated book. It has a header image chosen by the system
 * language, a list of donors fetched from the server, and a read button that hands the book back
 * to the host activity and closes the dialog. onAttach keeps the app and the ThanksListener;
 * onCreateDialog builds the views and starts loadDonators, and startLoading and finishLoading gate
 * the read button around that request. Donors can be followed or unfollowed from the list: follow
 * updates the user at once, sends the request, and restores the earlier state if the server
 * refuses or the request fails.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThankDonatorsDialog extends DialogFragment implements View.OnClickListener, UserAdapter.UserActionListener
{
    ImageView thanksImage;
    ProgressBar progress;

    AksaramayaApp app;
    UserAdapter adapter;
    BookItem bookItem;
    MocoButton readButton;
    ThanksListener listener;

    /**
     * loading is true from startLoading until finishLoading, which also clears pending.
     */
    boolean loading, pending;
    String language;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This requires a "bookItem" parcelable; its book id is sent with the donors request, and
        // the same object is passed to onBookThanked.
        bookItem = getArguments().getParcelable("bookItem");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View root = inflater.inflate(R.layout.thanks_donators, null);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.thanks_donators_header, null);
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.thanks_donators_footer, null);

        ListView donatorsLv = (ListView) root.findViewById(R.id.thanks_donators_lv);
        // Header and footer are added before setAdapter, the order that ListView before API 19
        // requires.
        donatorsLv.addHeaderView(header);
        donatorsLv.addFooterView(footer);
        // With this dialog as the listener, follow and unfollow taps in the rows come back to
        // follow().
        adapter = new UserAdapter(getActivity(), R.layout.user_adapter);
        adapter.setMode(UserAdapter.MODE_DEFAULT);
        adapter.setListener(this);
        donatorsLv.setAdapter(adapter);
        progress = (ProgressBar) root.findViewById(R.id.thanks_donators_progress);

        // The language comes from the system configuration rather than the app's own resources;
        // only "en", in any letter case, selects the English image.
        Resources systemRes = Resources.getSystem();
        Configuration config = systemRes.getConfiguration();
        language = config.locale.getLanguage();

        thanksImage = (ImageView) header.findViewById(R.id.thanks_donators_ivThanks);
        if(language.equalsIgnoreCase("en"))
            thanksImage.setImageResource(R.drawable.intro_donation_thanks_en);
        else thanksImage.setImageResource(R.drawable.intro_donation_thanks);

        readButton = (MocoButton) root.findViewById(R.id.thanks_donators_btnRead);
        readButton.setOnClickListener(this);

        builder.setView(root);

        // This runs after progress and readButton are assigned, because startLoading uses both.
        loadDonators();

        return builder.create();
    }

    @Override
    public void onClick(View v)
    {
        // listener is set in onAttach, so a tap hands the book to the host activity before the
        // dialog closes.
        listener.onBookThanked(bookItem);
        dismiss();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        app = (AksaramayaApp) activity.getApplication();
        // The cast throws ClassCastException if the activity does not implement ThanksListener.
        listener = (ThanksListener) activity;
    }

    public interface ThanksListener
    {
        void onBookThanked(BookItem bookItem);
    }


    void loadDonators()
    {
        // The adapter is empty on first load, so the spinner shows and the read button is disabled
        // and greyed until a reply comes.
        startLoading();
        JSONObject jsonBody = new JSONObject();

        try
        {
            jsonBody.put("access_token", app.getAccessToken());
            jsonBody.put("book_id", bookItem.getBook().getId());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                ApiResponse apiResponse = new ApiResponse(getActivity(), response);
                // Only statusOk adds donors; any other code adds nothing but still reaches
                // finishLoading below.
                if(apiResponse.getCode() == ApiEndpoints.ResponseKeys.statusOk)
                {
                    try
                    {
                        JSONObject dataObject = apiResponse.getDataObject();
                        JSONArray donators = dataObject.getJSONArray("Donator");
                        if (donators.length() > 0)
                        {
                            for (int i = 0; i < donators.length(); i++)
                            {
                                User item = User.fromJson(donators.getJSONObject(i));
                                // Copies the server's follow status into the following flag shown
                                // by the adapter.
                                item.setFollowing(item.isStatusFollow());
                                adapter.add(item);
                            }

                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // This runs for every success reply, including non-ok codes and JSON errors, so
                // the read button is re-enabled in each case.
                finishLoading();
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed request also re-enables the read button and leaves the donor list
                // empty.
                finishLoading();
            }
        };

        JsonObjectRequest donatorsReq = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.donatorsListUrl, jsonBody, onSuccess, onError);
        app.logDebug(this, donatorsReq.getUrl());
        app.logDebug(this, jsonBody.toString());
        app.getRequestQueue().add(donatorsReq);
    }

    private void startLoading()
    {
        loading = true;

        // When donors are already listed, the spinner stays hidden and the button stays usable;
        // the grey colour is applied only on the empty path.
        if(adapter.getCount() == 0)
        {
            progress.setVisibility(View.VISIBLE);
            readButton.setEnabled(false);
            readButton.setBackgroundColor(getResources().getColor(R.color.grey));

        }
        else
        {
            progress.setVisibility(View.GONE);
            readButton.setEnabled(true);
        }
    }

    private void finishLoading()
    {
        loading = false;
        pending = false;
        progress.setVisibility(View.GONE);
        readButton.setEnabled(true);
        // Restores base_color, undoing the grey set in startLoading.
        readButton.setBackgroundColor(readButton.getResources().getColor(R.color.base_color));
    }

    /**
     * Both follow and unfollow taps land in follow, which picks the direction from the user's
     * current status, not from which tap it was.
     */
    @Override
    public void onFollowClick(int position) {
     follow(position);
    }

    @Override
    public void onUnfollowClick(int position) {
     follow(position);
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * This toggle is optimistic: the local state flips and the list refreshes before the request
     * goes out. For example, a user with statusFollow true gets the unfollow URL and has both
     * flags set false at once.
     */
    public void follow(int position)
    {
        final User user = adapter.getItem(position);

        String url;
        if(user.isStatusFollow())
        {
            url = app.getBaseUrl() + ApiEndpoints.unfollowUrl;
            user.setFollowing(false);
            user.setStatusFollow(false);
        }
        else
        {

            url = app.getBaseUrl() + ApiEndpoints.followUrl;
            user.setFollowing(true);
            user.setStatusFollow(true);

        }
        adapter.notifyDataSetChanged();

        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("access_token", app.getAccessToken());
            jsonBody.put("recipient_type", "User");
            jsonBody.put("recipient_key", user.getId());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                ApiResponse apiResponse = new ApiResponse(getActivity(), response);

                // This checks isSuccess, unlike the statusOk check in loadDonators. A refused
                // reply flips both flags back, e.g. a user just set to following returns to not
                // following.
                if(!apiResponse.isSuccess())
                {
                    // request failed, revert the follow state
                    if(user.isStatusFollow())
                    {
                        user.setFollowing(false);
                        user.setStatusFollow(false);
                    }
                    else
                    {
                        user.setFollowing(true);
                        user.setStatusFollow(true);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Both flags are inverted here, back to their values before the tap.
                boolean before = !user.isStatusFollow();
                user.setStatusFollow(before);
                user.setFollowing(before);
                adapter.notifyDataSetChanged();
            }
        };

        // This Volley constructor takes no method argument; with a non-null body it sends a POST.
        JsonObjectRequest followReq = new JsonObjectRequest(url, jsonBody, onSuccess, onError);
        app.logDebug(this, followReq.getUrl());
        app.logDebug(this, jsonBody.toString());
        app.getRequestQueue().add(followReq);
    }
}
