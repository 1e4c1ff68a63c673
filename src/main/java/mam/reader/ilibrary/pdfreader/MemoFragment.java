/*
 * Lists the server's memos for one book and lets the user delete them. onCreate reads "book_id"
 * and onCreateView builds an empty MemoAdapter. onViewCreated then calls loadMemos, which sends a
 * Volley GET and appends each returned memo to the adapter when the meta code equals statusOk.
 * Each row's delete button calls deleteMemo, which sends the memo id with the access token and
 * removes that memo from the adapter only when the server reports success. Both requests reach the
 * adapter only through their callbacks, so the adapter must exist before loadMemos runs.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Memo;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoFragment extends Fragment {

    View rootView;
    ListView listView;
    AksaramayaApp app;
    MemoAdapter adapter;
    /**
     * Read from the arguments in onCreate and sent as the book_id query parameter.
     */
    long bookId;
    /**
     * Cached in onAttach and passed to ApiResponse when responses are parsed.
     */
    FragmentActivity activity;

    /**
     * The URL is the base URL, then memosIndexUrl, then the access token and book id as query
     * parameters, e.g. base + memosIndexUrl + "?access_token=T&book_id=42". Rows are appended
     * without clearing the adapter first.
     */
    void loadMemos() {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(activity, response);
                try {
                    // Only a meta code equal to statusOk adds rows; any other code leaves the list
                    // as it is. A JSONException stops the loop at the failing item, and rows
                    // already added stay.
                    switch (apiResponse.getMeta().getInt("code")) {
                        case ApiEndpoints.ResponseKeys.statusOk:
                            for (int i = 0; i < apiResponse.getDataArray().length(); i++) {
                                // Each data element holds the memo fields under a "Memo" key,
                                // which Memo.fromJson parses.
                                adapter.add(Memo.fromJson(apiResponse.getDataArray().getJSONObject(i).getJSONObject("Memo")));
                            }

                            break;

                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        // A null body is sent, since every parameter travels in the query string.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                app.getBaseUrl() + ApiEndpoints.memosIndexUrl + "?access_token=" + app.getAccessToken() + "&book_id=" + bookId,
                null,
                successListener,
                errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * position is the row index captured when the delete button was bound; the memo at that row
     * is removed only when the server reports success.
     */
    void deleteMemo(long memoId, final int position) {
        // The Memo object is captured before the request, so the later removal targets this memo
        // rather than whatever sits at position when the response arrives.
        final Memo memo = adapter.getItem(position);
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getAccessToken());
            params.put("memo_id", memoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiResponse apiResponse = new ApiResponse(activity, response);
                if (apiResponse.isSuccess()){
                    // delete memo
                    adapter.remove(memo);
                }
            }
        };
        // With no method argument and a non-null body, Volley's JsonObjectRequest sends a POST
        // carrying params as JSON.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.deleteMemoUrl, params, successListener, errorListener);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() already returns the attached activity once super.onAttach has run.
        app = (AksaramayaApp) getActivity().getApplication();
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply "book_id"; Bundle.getLong returns 0 when the key is absent.
        bookId = getArguments().getLong("book_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.memo_fragment, null);
        listView = (ListView) rootView.findViewById(R.id.memo_fragment_list);
        // Created empty; rows arrive later from loadMemos.
        adapter = new MemoAdapter(getActivity(), R.layout.memo_adapter);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the adapter exists before any response adds to it.
        loadMemos();
    }

    /**
     * Binds each memo to a row with title, date, description and a delete button. The rows come
     * from the adapter's own list, which loadMemos fills and deleteMemo shrinks.
     */
    class MemoAdapter extends ArrayAdapter<Memo> {

        MemoViewHolder holder;
        View.OnClickListener deleteListener;

        public MemoAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new MemoViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.memo_adapter, null);
                holder.title = (MocoTextView) convertView.findViewById(R.id.memo_tvTitle);
                holder.description = (MocoTextView) convertView.findViewById(R.id.memo_tvDescription);
                holder.date = (MocoTextView) convertView.findViewById(R.id.memo_tvDate);
                holder.deleteButton = (MocoTextView) convertView.findViewById(R.id.memo_tvDelete);
                convertView.setTag(holder);
            }

            // Newly inflated rows have just stored their holder in the tag, so both paths read it
            // back here.
            holder = (MemoViewHolder) convertView.getTag();
            final Memo memo = getItem(position);
            holder.title.setText(memo.getTitle());
            holder.date.setText(memo.getDate());

            // Both branches set the text, so a recycled row never keeps the previous memo's
            // description; null or empty shows "No description".
            if (memo.getDescription() != null && memo.getDescription().length()>0) {
                holder.description.setText(memo.getDescription());
            }else {
                holder.description.setText("No description");
            }

            // A new listener is bound on every bind, so a recycled row's button targets its
            // current memo and position, not the ones it showed before.
            deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMemo(memo.getId(), position);
                }
            };
            holder.deleteButton.setOnClickListener(deleteListener);

            return convertView;
        }

    }

    class MemoViewHolder {
        MocoTextView title;
        MocoTextView description;
        MocoTextView date;
        MocoTextView deleteButton;
    }

}
