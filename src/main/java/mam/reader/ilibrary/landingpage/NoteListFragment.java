/*
 * Lists the user's notes page by page from the server, and caches the first page in a private file
 * per stored email so it can be shown before the network answers. fetchPage increments currentPage
 * while building the request URL. A good response clears the list on a refresh and then appends
 * the page through appendPage, while a failed one rolls currentPage back. The adapter's getView
 * asks for the next page through loadMoreIfNeeded when the last row of a full page is drawn, and
 * isLoading blocks overlapping requests on that path. The host activity must implement
 * NoteSelectionListener, which receives tapped notes, and each row's menu offers delete and share.
 */
package mam.reader.ilibrary.landingpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.Note;
import mam.reader.ilibrary.note.NewNoteActivity;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * The request is started through the activity's startActivityForResult, so its result is
     * delivered to the host activity rather than to this fragment.
     */
    public static int REQUEST_NEW_NOTE = 23423;
    public static int REQUEST_CODE_LIST = 3333;
    public static int DEFAULT_PAGE_SIZE = 89;
    private AksaramayaApp app;
    private Activity activity;
    private View rootView;
    private ListView listView;
    private MocoTextView emptyView;
    private MocoTextView loadMoreView;

    private NoteAdapter adapter;
    /**
     * currentPage holds the last page requested or loaded, with 0 meaning none; fetchPage
     * pre-increments it into the page parameter. totalCount is the server's total, and
     * loadMoreIfNeeded stops once the adapter holds that many notes.
     */
    private int currentPage;
    private int totalCount;

    private NoteSelectionListener selectionListener;
    /**
     * isLoading is true between showLoading and hideLoading. isRefreshing is set when fetchPage
     * starts with an empty list, so that the first good response clears the cached rows before
     * appending.
     */
    boolean isLoading;
    boolean isRefreshing;

    private View.OnClickListener addNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, NewNoteActivity.class);
            activity.startActivityForResult(intent, REQUEST_NEW_NOTE);
        }
    };

    // Shows the cached first page of notes
    public void loadNotes() {
        // The cache file name is the stored email followed by "_notes_.txt", so an email of x
        // gives x_notes_.txt. A null read means nothing is cached and nothing is shown.
        String file = app.getPrefs().getString("email", "") + "_notes_.txt";
        String json = app.readPrivateFile(file);

        if (json != null) {
            try {
                // appendPage also copies the page number and total from the cached page. fetchPage
                // resets both to 0 right after calling this method.
                appendPage(new ApiResponse(getActivity(), new JSONObject(json)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteNote(Note note) {
        // The progress dialog is dismissed on both success and error. On an OK status the whole
        // list is reloaded from page 1 rather than only the deleted row being removed.
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Deleting note");
        progressDialog.show(getChildFragmentManager(), "delete-note");

        JSONObject params = new JSONObject();

        try {
            // A JSONException here is only logged, and the request is still sent with whatever
            // params were put.
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("note_id", note.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                JSONObject meta;

                try {
                    meta = response.getJSONObject("meta");

                    int code = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);

                    if (code == ApiEndpoints.ResponseKeys.statusOk)
                        reload();
                    else
                        app.showLongToast(meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
            }
        };

        // The note is deleted by a POST with a JSON body to the base URL plus the delete path.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.deleteNoteUrl, params, success, error);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = act;
        app = (AksaramayaApp) activity.getApplication();
        // The host activity must implement NoteSelectionListener, or this cast throws.
        selectionListener = (NoteSelectionListener) act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.note_frag, null);
        listView = (ListView) rootView.findViewById(R.id.note_frag_lvNotes);
        emptyView = (MocoTextView) rootView.findViewById(R.id.note_frag_tvEmptyNote);
        listView.setEmptyView(emptyView);
        loadMoreView = (MocoTextView) rootView.findViewById(R.id.note_frag_tvLoadMore);
        listView.setOnItemClickListener(this);


        adapter = new NoteAdapter(activity, R.layout.note_adapter);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);


        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectionListener.onNoteSelected(adapter.getItem(position));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first fetch starts only once the view exists, because fetchPage and showLoading use
        // the adapter and loadMoreView that onCreateView sets up.
        fetchPage();
    }

    /**
     * The page number and total are taken even from an empty page, and the method then returns
     * before adding rows. Each data element wraps its note under the "Note" key.
     */
    void appendPage(ApiResponse response) {
        try {
            currentPage = response.getCurrentPage();
            totalCount = response.getTotalResult();
            if (response.getCurrentPageResult() <= 0) return;

            for (int i = 0; i < response.getDataArray().length(); i++) {
                JSONObject obj = response.getDataArray().getJSONObject(i);
                adapter.add(Note.fromJson(obj.getJSONObject("Note")));
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fetchPage() {

        // An empty adapter means a fresh start. The cached page is shown first, then the counters
        // reset so that the request asks for page 1, and isRefreshing makes the response replace
        // the cached rows.
        if (adapter.isEmpty()) {
            loadNotes();

            isRefreshing = true;
            currentPage = 0;
            totalCount = 0;
        }

        showLoading();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoading();
                try {
                    ApiResponse apiResponse = new ApiResponse(activity, response);
                    if (apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        if (isRefreshing) {
                            isRefreshing = false;
                            adapter.clear();
                        }
                        // Only page 1 is written, so the cache file holds the latest first page.
                        if (apiResponse.getCurrentPage() == 1) {
                            app.saveToPrivateFile(app.getPrefs().getString("email", "") + "_notes_.txt", response.toString());
                        }
                        appendPage(apiResponse);
                    } else {
                        // On a non-OK status for page 1, the list is emptied and the counters are
                        // reset. For a later page, currentPage drops by one; for example, a
                        // refused request for page 3 leaves currentPage at 2, so the next call
                        // asks for page 3 again.
                        if (currentPage == 1) {
                            currentPage = 0;
                            totalCount = 0;
                            adapter.clear();
                        } else {
                            --currentPage;
                        }
                    }

                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    int code = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                // This undoes the pre-increment in the URL. After requesting page 3,
                // currentPage is 3; it drops to 2 and the next fetchPage asks for page 3 again.
                --currentPage;
                // Request the same page again
                if (error instanceof TimeoutError) {
                    // Only TimeoutErrors retry.
                    fetchPage();
                }
            }
        };
        // ++currentPage is evaluated while the URL is built, so the field already holds the
        // requested page before any response arrives. Starting from 0, the URL ends in "&page=1".
        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl() + ApiEndpoints.notesIndexUrl + "?access_token=" + app.getAccessToken() + "&page=" + ++currentPage, null, listener, errorListener);
        // The "get-notes" tag lets these requests be matched in the request queue, for example to
        // cancel them by tag.
        request.setTag("get-notes");

        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Clearing the adapter makes fetchPage treat this as a fresh start: it reloads the cached file
     * and sets isRefreshing. Before onCreateView has created the adapter, this method does
     * nothing.
     */
    public void reload() {
        if (adapter != null) {
            adapter.clear();
            currentPage = 0;
            totalCount = 0;
            fetchPage();
        }
    }

    void loadMoreIfNeeded() {
        // No second fetch starts while one is in flight, and none starts once the rows reach the
        // server total. For example, with 20 rows and totalCount 20, it returns here.
        if (isLoading) return;
        if (adapter.getCount() >= totalCount) return;


        fetchPage();
    }

    void showLoading() {
        isLoading = true;
        // showLoading runs before the URL's pre-increment, so currentPage still holds the previous
        // page. A first fetch at 0 therefore hides the load-more text, and a fetch of page 2
        // (currentPage 1) shows it.
        loadMoreView.setVisibility(currentPage < 1 ? View.GONE : View.VISIBLE);

        emptyView.setVisibility(View.GONE);
    }

    void hideLoading() {
        isLoading = false;
        loadMoreView.setVisibility(View.GONE);

        // After each response, the list or the empty view is shown depending on whether any rows
        // exist.
        listView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public interface NoteSelectionListener {
        void onNoteSelected(Note note);
    }

    /**
     * Row adapter using a view holder. The holder field is reassigned from the row's tag on each
     * getView call, so it always refers to the row being bound.
     */
    class NoteAdapter extends ArrayAdapter<Note> {
        private Context context;
        private NoteViewHolder holder;
        private View.OnClickListener menuClickListener;
        AksaramayaApp app;

        class NoteViewHolder {
            MocoTextView titleView;
            MocoTextView dateView;
            MocoTextView contentView;
            ImageButton moreButton;
        }

        public NoteAdapter(Activity activity, int resource) {
            super(activity, resource);

            context = activity;
            app = (AksaramayaApp) activity.getApplication();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.note_adapter, null);
                holder = new NoteViewHolder();
                holder.titleView = (MocoTextView) convertView.findViewById(R.id.note_adapter_title);
                holder.dateView = (MocoTextView) convertView.findViewById(R.id.note_adapter_tvDate);
                holder.contentView = (MocoTextView) convertView.findViewById(R.id.note_adapter_tvContent);
                holder.moreButton = (ImageButton) convertView.findViewById(R.id.note_adapter_ibMore);
                // Keeping the button out of focus lets the ListView still deliver row clicks to
                // onItemClick.
                holder.moreButton.setFocusable(false);
                holder.moreButton.setFocusableInTouchMode(false);
                convertView.setTag(holder);
            }
            holder = (NoteViewHolder) convertView.getTag();
            Note note = getItem(position);
            holder.titleView.setText(note.getTitle().toUpperCase());
            holder.dateView.setText(note.getDate());

            holder.contentView.setText(note.getContent());

            // A new listener is created on each bind and captures this row's position, so menu
            // actions use getItem(position) at the time they are clicked.
            menuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.note_adapter_ibMore) {
                        final PopupMenu menu = new PopupMenu(getActivity(), v);
                        // Logged-in users get note_menu and others get note_menu_no_conn. Only the
                        // delete and share item ids are handled below.
                        if (app.isLoggedIn())
                            menu.getMenuInflater().inflate(R.menu.note_menu, menu.getMenu());
                        else
                            menu.getMenuInflater().inflate(R.menu.note_menu_no_conn, menu.getMenu());
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.note_menu_delete:
                                        // The delete is sent to the server, and the list changes
                                        // only when deleteNote's success path calls reload.
                                        deleteNote(getItem(position));
                                        break;
                                    case R.id.note_menu_share:
                                        app.shareText((Activity) getContext(), getItem(position).getContent(), getItem(position).getTitle());
                                        break;
                                }
                                // Returning true marks every clicked item as handled, including
                                // items the switch does not match.
                                return true;
                            }
                        });
                        menu.show();
                    }
                }
            };

            holder.moreButton.setOnClickListener(menuClickListener);

            // Reaching the last row of a full page loads the next page
            if (position == getCount() - 1 && getCount() >= app.perPage)
                loadMoreIfNeeded();
            // As an example of the check above, with perPage at 20 and 20 rows, drawing position
            // 19 calls loadMoreIfNeeded. With 15 rows, no call is made.
            return convertView;
        }
    }
}
