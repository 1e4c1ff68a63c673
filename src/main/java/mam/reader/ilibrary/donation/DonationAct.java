/*
 * Lets the user donate copies of one book to a library picked from a paged list, or edit a
 * donation saved earlier. onCreate reads the book (or, in edit mode, the saved donation) from the
 * intent extras, loadBookInfo copies it into fields, initViews shows it, and loadNextPage asks for
 * the first page of libraries. One adapter is fed by two paging streams: browsing, through
 * loadNextPage with currentPage and totalResults, and keyword search, through search with
 * searchPage and searchTotalResults. onEndReached picks the stream by which page counter is
 * positive, and the search button zeroes both. The copies field keeps quantity and the shown total
 * in step, and the donate button posts book, quantity and selected library to the save or edit
 * endpoint.
 */
package mam.reader.ilibrary.donation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.EPustakaAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.util.LibrarySearchResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, list and dialog listener; Volley delivers the network callbacks
 * below on the main thread, so they can touch views and fields directly.
 */
public class DonationAct extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, EPustakaAdapter.EndOfListListener,
        DonationSucceedDialog.DonationSucceedListener {
    ImageView coverView;
    MocoTextView titleView;
    MocoTextView authorView;
    MocoTextView priceView;
    EditText searchEdit;
    MocoTextView totalView;
    MocoEditText copiesEdit;
    ImageView searchButton;
    ListView listView;
    MocoTextView loadMoreView;
    ProgressBar progressBar;
    MocoButton donateButton;

    BookItem bookItem;
    Donation donation;
    DonationBook donationBook;
    AksaramayaApp app;
    String coverUrl;
    String bookTitle;
    String bookAuthors;
    int bookId;
    /**
     * Starts at 1 so the first total shown is the price of one copy; loadBookInfo overwrites it in
     * edit mode.
     */
    int quantity = 1;
    int price;
    /**
     * Last browse page requested. loadNextPage raises it before the reply arrives and its error
     * listener lowers it again; zero after a search means browse paging is off.
     */
    private int currentPage;
    private int totalResults;
    /**
     * Pre-incremented inside search when the online URL is built, then overwritten by the server's
     * page number in handleSearchResponse.
     */
    private int searchPage;
    private int searchTotalResults;
    /**
     * Guards browse paging only; search requests have no matching flag.
     */
    boolean loading;
    private boolean editMode;
    private EPustakaAdapter adapter;

    /**
     * Linear scan of the loaded rows. It returns 0 both for a match at row 0 and for no match, so
     * callers must recheck the id at the returned index, as addLibraries does.
     */
    int indexOfLibrary(int libraryId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getLibrary().getId() == libraryId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onEndReached() {
        // Browse paging wins whenever currentPage is positive; the search button sets it to 0, so
        // only then does scrolling drive search paging.
        if (currentPage > 0) {
            if (!loading && adapter.getCount() < totalResults) {
                loadNextPage();
            }
        } else if (searchPage > 0) {
            // searchTotalResults holds the search's total result count, set in handleSearchResponse.
            // Search paging stops once the adapter holds that many rows.
            if (adapter.getCount() < searchTotalResults) {
                // search raises searchPage itself, so each call asks for the page after the last
                // one received.
                search(searchEdit.getText().toString());
            }
        }
    }

    /**
     * Counters are stored before the rows are read, so they update even when the data array is
     * null. Each row's inner "data" object is wrapped in an ELibrary with 0 and null; a row that
     * fails to parse is skipped and the others are still added.
     */
    void handleSearchResponse(LibrarySearchResponse response) {
        searchPage = response.getCurrentPage();
        searchTotalResults = response.getTotalResult();

        if (response.getDataArray() != null) {

            List<ELibrary> results = new ArrayList<>();

            for (int i = 0; i < response.getDataArray().length(); i++) {
                try {
                    JSONObject dataObject = response.getDataArray().getJSONObject(i).getJSONObject("data");
                    ELibrary library = new ELibrary(Library.fromJson(dataObject), 0, null);

                    adapter.add(library);

                } catch (JSONException exc) {

                }
            }
        }
    }

    /**
     * Expects the page under data.data and appends it after the rows already in the adapter.
     */
    void addLibraries(JSONObject rs) {
        try {
            JSONObject dataObject = rs.getJSONObject("data");

            JSONArray libData = dataObject.getJSONArray("data");
            if (libData != null && libData.length() > 0) {
                // Marks where this page starts, so the edit-mode check below only matches rows
                // this call added.
                int firstNew = adapter.getCount();
                for (int i = 0; i < libData.length(); i++) {
                    adapter.add(ELibrary.fromJson(libData.getJSONObject(i)));
                }

                // This runs after every page is appended; the saved library is selected only on
                // the page where it first appears, and only while nothing is selected.
                if (editMode && adapter.getSelectedLibrary() == null) {
                    int index = indexOfLibrary(donationBook.getLibraryId());
                    // Example: 20 rows loaded, this page adds 20 more and the saved library is row
                    // 27; 27 >= 20 and the id matches, so it is selected and its name fills the
                    // search box. When it is absent, indexOfLibrary returns 0, which fails the
                    // index test on later pages and the id test on the first.
                    if (index >= firstNew && adapter.getItem(index).getLibrary().getId() == donationBook.getLibraryId()) {
                        searchEdit.setText(donationBook.getLibraryName());
                        adapter.toggleSelection(index);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before initViews, which reads these fields; outside edit mode bookItem must be set.
     */
    void loadBookInfo() {
        if (editMode) {
            bookId = donationBook.getBookId();
            coverUrl = donationBook.getCoverUrl();
            bookTitle = donationBook.getTitle();
            bookAuthors = donationBook.getAuthors();
            price = donationBook.getPrice();
            quantity = donationBook.getQuantity();
        } else {
            bookId = (int) bookItem.getBook().getId();
            coverUrl = bookItem.getBook().getCover();
            bookTitle = bookItem.getBook().getTitle();

            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
                String[] listName = new String[bookItem.getAuthors().size()];
                int x = 0;

                for (Author author : bookItem.getAuthors()) {
                    listName[x] = author.getName();
                    x++;
                }

                // Arrays.toString yields "[A, B]"; dropping the first and last characters leaves
                // "A, B".
                String arr = Arrays.toString(listName);
                bookAuthors = arr.substring(1, arr.length() - 1);
            } else {
                // With no author objects, the book's own author text is used, or "-" when that is
                // null.
                bookAuthors = bookItem.getBook().getAuthors() != null ? bookItem.getBook().getAuthors() : "-";
            }

            price = bookItem.getBook().getPrice();
        }
    }

    public void back(View view) {
        finish();
    }

    void initViews() {
        // Inflated without a parent, then added as the list's first row; added before setAdapter,
        // which older ListView versions require.
        View header = LayoutInflater.from(this).inflate(R.layout.add_donation_header, null);
        listView = (ListView) findViewById(R.id.donation_lvEpustaka);
        listView.addHeaderView(header);

        coverView = (ImageView) findViewById(R.id.donation_ivCover);
        titleView = (MocoTextView) findViewById(R.id.donation_tvBookTitle);
        authorView = (MocoTextView) findViewById(R.id.donation_tvBookAuthor);
        priceView = (MocoTextView) findViewById(R.id.donation_tvBookPrice);
        searchEdit = (EditText) findViewById(R.id.donation_etEpustaka);
        totalView = (MocoTextView) findViewById(R.id.donation_tvTotalDonation);
        donateButton = (MocoButton) findViewById(R.id.donation_btnDonate);
        searchButton = (ImageView) findViewById(R.id.donation_btnSearch);
        copiesEdit = (MocoEditText) findViewById(R.id.donation_jumlah_copy);
        loadMoreView = (MocoTextView) findViewById(R.id.donation_tvLoadMore);
        progressBar = (ProgressBar) findViewById(R.id.donation_progress);

        copiesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: price 15000 and text "3" give quantity 3 and total 45000; an empty
                // field sets quantity 0 and total 0. Text that fails to parse leaves the previous
                // quantity and total in place.
                boolean isEmpty = s.toString().isEmpty();
                try {
                    if (!isEmpty) {
                        quantity = Integer.parseInt(copiesEdit.getText().toString());
                        totalView.setText(CurrencyFormatter.format(quantity * price));
                    } else {
                        quantity = 0;
                        totalView.setText(CurrencyFormatter.format(quantity * price));
                    }
                } catch (ClassCastException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        if (editMode) {
            donateButton.setText(getResources().getString(R.string.edit_donation));
        } else {
            donateButton.setText(getResources().getString(R.string.donation_now));
        }

        adapter = new EPustakaAdapter(this, R.layout.epustaka_adapter_2);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        donateButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // The cover is loaded through the app's shared image loader.
        app.getImageLoader().displayImage(coverUrl, coverView, app.getPlainOptions(AksaramayaApp.coverType));

        titleView.setText(bookTitle);
        authorView.setText(bookAuthors);
        // An author list (see loadBookInfo) is shown in blue.
        if (!editMode && bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0)
            authorView.setTextColor(getResources().getColor(R.color.blue));
        priceView.setText(CurrencyFormatter.format(price));
        totalView.setText(CurrencyFormatter.format(quantity * price));
    }

    void showIntro() {
        DonationIntroDialog fragment = new DonationIntroDialog();
        fragment.show(getSupportFragmentManager(), "donation-intro");
        // onCreate shows the intro only while the offline-session flag is set, so clearing it
        // stops the intro reappearing while the flag stays false.
        app.setOfflineSession(false);
    }

    void showSelectLibraryToast() {
        // The message comes entirely from the custom layout; the toast has no text of its own.
        Context context = getApplicationContext();

        View layout = getLayoutInflater().inflate(R.layout.custom_toast, null);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Requests page currentPage + 1 and raises currentPage right after queueing, so it already
     * names the page in flight. The first load shows the full progress bar; later loads show the
     * load-more footer.
     */
    public void loadNextPage() {
        loading = true;
        if (currentPage > 0) {
            loadMoreView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                loadMoreView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject metaObj = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (metaObj.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        // Server values replace the local counters, and onEndReached compares the
                        // adapter size with totalResults.
                        totalResults = response.getJSONObject("data").getInt("total_result");
                        currentPage = response.getJSONObject("data").getInt("current_page");

                        // Rows are added only for an OK meta code; other codes still clear loading
                        // and hide the indicators.
                        addLibraries(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // After a failure, loading is cleared, so onEndReached can start another page
                // load.
                loading = false;
                loadMoreView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Undoes the early increment. Example: currentPage 2 requests page 3 and becomes
                // 3; on failure it returns to 2, so the next attempt asks for page 3 again.
                currentPage--;

                if (error instanceof TimeoutError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof NoConnectionError) {

                }
            }
        };

        String url = app.getBaseUrl() + ApiEndpoints.librariesIndexUrl + "?client_id=" + ApiEndpoints.clientId + "&page=" + (currentPage + 1) + "&access_token=" + app.getAccessToken() +
                        "&per_page=" + app.perPage;

        JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);

        ++currentPage;
    }

    /**
     * onClick only calls this once a library is selected, which the library_id line needs. The
     * button is disabled until either listener replies, so it cannot be pressed again mid-request.
     */
    void submitDonation() {
        donateButton.setText(getResources().getString(com.folioreader.R.string.please_wait));
        donateButton.setEnabled(false);

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getAccessToken());
            params.put("book_id", bookId);
            params.put("qty", quantity);
            params.put("library_id", adapter.getSelectedLibrary().getLibrary().getId());
            params.put("language", getResources().getString(R.string.language_param));
            if (editMode) {
                // Identifies the existing donation entry for the edit endpoint.
                params.put("donation_box_id", donationBook.getId());
            }
        } catch (JSONException e) {
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse aResp = new ApiResponse(DonationAct.this, response);
                // Both listeners restore the label matching the mode and re-enable the button.
                donateButton.setText(getResources().getString(editMode ? R.string.edit_donation : R.string.donation_now));
                donateButton.setEnabled(true);
                if (aResp.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
                    if (editMode) {
                        // An edit hands RESULT_OK back to the caller and closes; a new donation
                        // shows the success dialog, whose onFinished opens the donation box.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        DonationSucceedDialog fragment = new DonationSucceedDialog();
                        fragment.show(getSupportFragmentManager(), "succeed-donate");
                    }
                } else {
                    app.showToast(aResp.getErrorMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, error.toString());
                donateButton.setText(getResources().getString(editMode ? R.string.edit_donation : R.string.donation_now));
                donateButton.setEnabled(true);
            }
        };

        String url = editMode ? app.getBaseUrl() + ApiEndpoints.editDonationBoxUrl : app.getBaseUrl() + ApiEndpoints.saveDonationBoxUrl;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.logDebug(this, params.toString());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onFinished() {
        // Called by DonationSucceedDialog when it finishes.
        startActivity(new Intent(this, DonationBoxAct.class));
    }

    @Override
    public void onClick(View v) {
        if (v == donateButton) {
            if (adapter.getSelectedLibrary() == null) {
                showSelectLibraryToast();
            } else {
                submitDonation();
            }
        } else if (v == searchButton) {
            String query = searchEdit.getText().toString();
            // Clearing the list and zeroing both counters sends later scrolling to search paging
            // once search raises searchPage; an empty query clears the list and requests nothing.
            adapter.clear();
            currentPage = 0;
            searchPage = 0;
            search(query);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);

        app = (AksaramayaApp) getApplication();

        Bundle extras = getIntent().getExtras();
        // In edit mode the book comes from donationBook instead, so bookItem may stay null.
        if (extras.containsKey("bookItem")) {
            bookItem = extras.getParcelable("bookItem");
        }

        if (extras.containsKey("editMode")) {
            editMode = extras.getBoolean("editMode");
        }

        if (editMode) {
            donation = extras.getParcelable("donation");
            donationBook = extras.getParcelable("donationBook");
        }

        if (app.isOfflineSession()) {
            showIntro();
        }

        // Order matters: book fields first, then the views and adapter that show them, then the
        // first library page, which needs the adapter and indicators.
        loadBookInfo();
        initViews();
        loadNextPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has a header view, so data positions are shifted by one
        int dataPosition = position - 1;
        // Header row is position 0, so list position 1 is adapter row 0. The search box then
        // mirrors the selected library's name, or is cleared when the tap deselects.
        adapter.toggleSelection(dataPosition);
        searchEdit.setText(adapter.getSelectedLibrary() != null ? adapter.getSelectedLibrary().getLibrary().getName() : "");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
        try {
            // Reads the spinner's selected item as a number string; an item that is not a String
            // is caught and changes nothing.
            quantity = Integer.parseInt((String) ((Spinner) parent).getSelectedItem());
            totalView.setText(CurrencyFormatter.format(quantity * price));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    void search(String query) {
        if (query != null && query.length() > 0) {
            final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    app.logDebug(this, response.toString());
                    LibrarySearchResponse rs = new LibrarySearchResponse(response);
                    if (rs.getTotalResult() > 0) {
                        handleSearchResponse(rs);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            try {
                // Trimmed and URL-encoded for the query string; if encoding fails the raw text is
                // used.
                query = URLEncoder.encode(query.trim(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Offline status uses the fixed dls search URL with no query or page, and searchPage
            // is raised only on the online branch, since the increment sits inside that part of
            // the conditional.
            String url = app.isOfflineStatus() ? ApiEndpoints.dlsLibrariesSearchUrl
                    : ApiEndpoints.librariesSearchUrl + "&q=" + query + "&per_pages=" + app.perPage + "&page=" + ++searchPage;

            JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);

            app.logDebug(this, request.getUrl());
            app.getRequestQueue().add(request);
        }
    }
}
