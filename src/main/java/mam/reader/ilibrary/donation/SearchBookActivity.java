/*
 * Lets the user browse books and search for one to donate. onCreate starts a paged browse list.
 * Typing or releasing a key schedules a search, and the search button runs one at once; both clear
 * the list first. SearchResultAdapter calls loadMore when its last row is drawn, and loadMore asks
 * for the next page in whichever mode, browse or search, ran last. page, pageCount, loading,
 * browseMode and query are shared by these paths. Tapping a donatable book opens DonationAct.
 */
package mam.reader.ilibrary.donation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.LibrarySearchResponse;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBookActivity extends FragmentActivity implements TextWatcher, View.OnClickListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener{
    ListView resultsList;
    MocoEditText searchEditText;
    ImageView searchButton;
    View emptyView;
    ProgressBar progressBar;
    ProgressBar loadMoreProgress;
    AksaramayaApp app;
    /**
     * Last page requested; 0 means none yet. Requests pre-increment it, so the first one asks for
     * page 1, and error handlers decrement it.
     */
    int page;
    /**
     * Total pages known for the current mode; loadMore stops once page reaches it.
     */
    int pageCount;
    int perPage;

    SearchResultAdapter adapter;
    Timer searchTimer;
    /**
     * True while a browse or search request is in flight, which keeps loadMore from sending
     * overlapping requests.
     */
    boolean loading;

    /**
     * Chooses which loader loadMore calls for the next page.
     */
    boolean browseMode;
    MocoTextView loadMoreView;

    /**
     * Raw last search text, reused by loadMore and URL-encoded again on each call.
     */
    String query;


    public void back(View v) {
        finish();
    }


    /**
     * For page 0 it shows the load-more progress bar; for later pages it shows the "load more"
     * text. On success, page and pageCount are overwritten with the server's values. For example,
     * page 0 sends page=1; a reply of current page 1 and 3 pages lets loadMore fetch pages 2 and
     * 3.
     */
    public void loadBrowseBooks() {
        loading = true;
        if (page > 0) loadMoreView.setVisibility(View.VISIBLE);
        else loadMoreProgress.setVisibility(View.VISIBLE);
        browseMode = true;
        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                loadMoreView.setVisibility(View.GONE);
                loadMoreProgress.setVisibility(View.GONE);
                try {
                    ApiResponse r = new ApiResponse(SearchBookActivity.this, response);
                    // Only a meta code equal to statusOk counts as success; any other code shows
                    // the empty view and leaves the list unchanged.
                    boolean responseSucceed = r.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;
                    if (responseSucceed) {
                        page = r.getCurrentPage();
                        pageCount = r.getNumPages();
                        if (r.getTotalResult() > 0) {
                            addBooks(r);
                        }
                    } else {
                        resultsList.setEmptyView(emptyView);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ex) {
                    loadMoreProgress.setVisibility(View.GONE);
                    ex.printStackTrace();
                }
            }

        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading = false;
                loadMoreProgress.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                // Undoes the pre-increment so the next loadMore asks for the same page again; for
                // example, page 2 sends page=3, fails and returns to 2.
                --page;
                if (volleyError instanceof TimeoutError || volleyError instanceof NetworkError) {

                } else if (volleyError instanceof NoConnectionError) {

                } else {

                }
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl() + ApiEndpoints.sortDonationUrl + "?client_id=" + ApiEndpoints.clientId + "&per_page=" +
                perPage + "&page=" + (++page),
                null, responseListener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Items whose JSON fails to parse are skipped silently, so a page may add fewer rows than it
     * returned.
     */
    void addBooks(ApiResponse r) {
        if (r.getDataArray() != null) {
            for (int i = 0; i < r.getDataArray().length(); i++) {
                try {
                    adapter.add(BookItem.fromJson(r.getDataArray().getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
        }
    }

    void addBooks(LibrarySearchResponse r) {
        if (r.getDataArray() != null) {
            for (int i = 0; i < r.getDataArray().length(); i++) {
                try {
                    adapter.add(BookItem.fromJson(r.getDataArray().getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is captured now, so the delayed task searches for what was typed at this
        // keystroke.
        final String text = s.toString();
        if (searchTimer != null) {
            // Cancelling the previous timer means only the most recent keystroke's task ever runs.
            searchTimer.cancel();
        }
        // Search only after typing has paused for two seconds
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Empty text schedules nothing visible: the current list stays as it is.
                if (text.length() > 0) {
                    // TimerTask runs on the timer's own thread, so the view changes and the
                    // request are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                            // The field stays disabled until the search response or error handler
                            // enables it again.
                            searchEditText.setEnabled(false);
                            clearResults();
                            search(text);
                        }
                    });

                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending delayed search so it cannot touch views after the activity is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
        // Only the search button is handled, and an empty field is ignored.
        if (v == searchButton) {
            if (searchEditText.getText().length() > 0) {
                progressBar.setVisibility(View.VISIBLE);
                searchEditText.setEnabled(false);
                clearResults();
                search(searchEditText.getText().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_book);
        app = (AksaramayaApp) getApplication();
        // Used for browse requests only; search requests use app.perPage instead.
        perPage = getResources().getInteger(R.integer.per_page);
        resultsList = (ListView) findViewById(R.id.search_book_lv);
        searchEditText = (MocoEditText) findViewById(R.id.search_book_eSearch);
        searchEditText.setOnKeyListener(this);
        // Both the key listener and the text watcher reschedule the same searchTimer, so whichever
        // fires last decides the search.
        searchEditText.addTextChangedListener(this);
        searchButton = (ImageView) findViewById(R.id.search_book_ivSearch);
        emptyView = findViewById(R.id.search_book_vEmpty);
        progressBar = (ProgressBar) findViewById(R.id.search_book_progress);
        loadMoreProgress = (ProgressBar) findViewById(R.id.search_book_progress2);
        loadMoreView = (MocoTextView) findViewById(R.id.search_book_tvLoadMore);
        searchButton.setOnClickListener(this);
        adapter = new SearchResultAdapter(this, R.layout.search_book_adapter);
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(this);
        // The browse list loads immediately, before any text is typed.
        loadBrowseBooks();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BookItem item = (BookItem) resultsList.getAdapter().getItem(position);
        // A donatable value of zero means the book cannot be donated; any other value opens the
        // donation screen with the item.
        if(item.getBook().getDonatable() != 0) {
            Intent i = new Intent(this, DonationAct.class);
            i.putExtra("bookItem", item);
            startActivity(i);
        }else{
            app.showToast(getResources().getString(R.string.this_book_cannot_donated));
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only to key-up events, and returns false so the EditText still handles the key
        // normally.
        if (event.getAction() == KeyEvent.ACTION_UP) {

            final String text = ((EditText) v).getText().toString();
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (text.length() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                searchEditText.setEnabled(false);
                                clearResults();
                                search(text);

                            }
                        });

                    }
                }
            }, 2000);
        }
        return false;
    }

    /**
     * Resetting page to 0 makes the next request ask for page 1; pageCount keeps its old value
     * until a response replaces it.
     */
    void clearResults() {
        page = 0;
        adapter.clear();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Switches to search mode so loadMore continues this query. A null or empty key sends no
     * request.
     */
    void search(String key) {
        loading = true;

        if (page > 0) loadMoreView.setVisibility(View.VISIBLE);
        browseMode = false;
        query = key;
        if (key != null && key.length() > 0) {
            Response.Listener responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    loading = false;
                    loadMoreView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    searchEditText.setEnabled(true);
                    resultsList.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                    app.logDebug(this, response.toString());
                    LibrarySearchResponse searchResponse = new LibrarySearchResponse(response);
                    // pageCount is computed locally from the result total; for example, 45 results
                    // with app.perPage 20 give ceil(2.25) = 3 pages. page keeps the locally
                    // incremented value.
                    pageCount = (int) Math.ceil(searchResponse.getTotalResult() / (double) app.perPage);
                    if (searchResponse.getTotalResult() > 0) {
                        addBooks(searchResponse);
                    }
                }

            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loading = false;
                    loadMoreView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    searchEditText.setEnabled(true);
                    --page;
                    resultsList.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                }
            };
            try {
                // Trims and URL-encodes the key, so "a b" becomes "a+b"; if encoding throws, the
                // untrimmed raw key is used.
                key = URLEncoder.encode(key.trim(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // booksSearchUrl is used without the base URL and extended with "&", so it must
            // already contain a query string.
            JsonObjectRequest request = new JsonObjectRequest(
                    ApiEndpoints.booksSearchUrl +
                    "&q=" + key + "&per_pages=" + app.perPage + "&page=" + (++page),
                    null, responseListener, errorListener);
            app.logDebug(this, request.getUrl());
            app.getRequestQueue().add(request);
        }
    }

    void loadMore() {
        // Does nothing when the last page is reached or a request is in flight; for example, page
        // 3 of pageCount 3 stops here.
        if (page < pageCount && !loading) {
            if (browseMode) loadBrowseBooks();
            else search(query);
        }
    }


    class SearchResultAdapter extends ArrayAdapter<BookItem> {

        /**
         * One holder field is shared by all rows and reassigned from the row's tag on every call.
         */
        ViewHolder holder;

        public SearchResultAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_book_adapter, null);
                holder = new ViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.search_book_adapter_ivCover);
                holder.title = (TextView) convertView.findViewById(R.id.search_book_adapter_tvTitle);
                holder.author = (TextView) convertView.findViewById(R.id.search_book_adapter_tvAddress);
                holder.addView = convertView.findViewById(R.id.search_book_adapter_vAdd);
                holder.removeView = convertView.findViewById(R.id.search_book_adapter_vRemove);
                holder.addButton = (Button) convertView.findViewById(R.id.search_book_adapter_btnAdd);
                holder.removeButton = (ImageButton) convertView.findViewById(R.id.search_book_adapter_btnRemove);
                convertView.setTag(holder);
            }
            final BookItem item = getItem(position);
            holder = (ViewHolder) convertView.getTag();
            holder.title.setText(item.getBook().getTitle());
            holder.author.setText("by " + item.getBook().getAuthors());
            app.getImageLoader().displayImage(item.getBook().getCover(), holder.cover, app.getPlainOptions(AksaramayaApp.coverType),
                    app.getImageDownloader());

            // The add and remove controls are always hidden in this list.
            holder.addView.setVisibility(View.GONE);
            holder.removeView.setVisibility(View.GONE);

            // Reaching the last row of a full page loads the next page
            if (getCount() >= app.perPage && position + 1 == getCount()) loadMore();
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            ImageView cover;
            TextView title;
            TextView author;
            View addView;
            View removeView;
            Button addButton;
            ImageButton removeButton;
        }
    }
}
