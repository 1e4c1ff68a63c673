/*
 * Shows a paged, pull-to-refresh staggered grid of books that switches between listing modes,
 * category filters and search, and reports book picks, swipes and load events to the host
 * activity. setMode decides whether the grid adapter must be replaced, fetchBooks builds the page
 * URL through buildUrl and queues a Volley request, and handleBookResponse appends the parsed
 * items to the adapter. The paging counters currentPage, totalCount and pageCount are shared by
 * these methods and by the loading-state helpers. The first page of the all-books list is cached
 * in a private file and shown while a fresh copy loads. Categories are loaded when the view is
 * created and picked through list dialogs whose choices come back to onListItemSelected.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import it.sephiroth.android.library.widget.AbsHListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.adapter.CategoryAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, grid item clicks, pull-to-refresh, touch, vertical and
 * horizontal list scrolling, and list-dialog choices, so every callback below shares the fields of
 * this one instance.
 */
public class BookFragment extends Fragment implements View.OnClickListener,
        StaggeredGridView.OnItemClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener,
        AbsHListView.OnScrollListener,
        it.sephiroth.android.library.widget.AdapterView.OnItemClickListener,
        View.OnTouchListener,
        ListDialogFragment.ItemSelectListener {
    /**
     * Set in onAttach from the host activity's Application object; logging, the request queue, the
     * base URL, the access token and private file storage all go through it.
     */
    AksaramayaApp app;

    FragmentActivity activity;

    /**
     * The host activity cast in onAttach; it must implement BookActionListener or the cast throws.
     */
    BookActionListener listener;

    View rootView;
    MocoTextView groupNameView;
    /**
     * True between showLoadingState and hideLoadingState; isAtBottom checks it so a second page
     * request is not queued while one is still loading.
     */
    boolean loading;
    ProgressBar loadingBar;


    /**
     * Replaced by setMode whenever mode, category or query change, so other code must read the
     * current adapter from this field rather than keep its own reference.
     */
    BookItemAdapter bookAdapter;

    int perPage;
    /**
     * Number of the last page requested; buildUrl pre-increments it before a request, the response
     * overwrites it with the server's page, and the error listener steps it back by one.
     */
    int currentPage;

    int firstVisibleItem;
    int lastVisibleItem;

    /**
     * Total number of results reported by the server; isAtBottom compares it with the adapter
     * count to decide whether more pages exist.
     */
    int totalCount;
    int pageCount;


    PullToRefreshStaggeredGridView gridView;


    MocoTextView noResultsView;
    ProgressBar progressBar;
    MocoButton loadMoreButton;
    MocoButton refreshButton;
    /**
     * The active listing mode, compared by value against the TYPE_ constants in setMode,
     * updateTitle and buildUrl.
     */
    int mode = TYPE_ALL_BOOKS;
    // book fragment has several mode
    public static int TYPE_FIRST = 1;
    public static int TYPE_SECOND = 2;
    public static int TYPE_ALL_BOOKS = 352;
    public static int TYPE_FEATURED = 9;
    public static int TYPE_RECOMMENDED = 10;
    public static int TYPE_MOST_POPULAR = 11;
    public static int TYPE_MOST_RECENT = 12;
    public static int TYPE_CATEGORY = 13;
    public static int TYPE_SEARCH = 14;
    public static int TYPE_EXTRA = 15;
    int categoryId;

    /**
     * True from the moment a book request is queued until its response or error arrives;
     * onListItemSelected then updates the label but does not start another fetch.
     */
    boolean requestPending;
    /**
     * Set when cached all-books items are shown, so the first successful response clears them
     * before adding the fresh page.
     */
    boolean replaceOnLoad;
    /**
     * Position chosen in the category dialog; passed back to the dialog so it opens with the same
     * entry preselected.
     */
    int selectedCategoryIndex;
    /**
     * Kept in the same order as categoryAdapter, with the "All" entry at index 0, so one dialog
     * index can look up both lists.
     */
    ArrayList<Category> allCategories;
    /**
     * Children of the category whose sub-dialog is open; the sub-category choice is read from this
     * list by index.
     */
    ArrayList<Category> childCategories;
    boolean initialized;
    CategoryAdapter categoryAdapter;
    /**
     * True while a pull-to-refresh runs; showLoadingState then hides both the progress bar and the
     * load-more button, and hideLoadingState clears the flag.
     */
    boolean pullRefreshing;

    static int REQUEST_CATEGORY_PICK = 1;
    static int REQUEST_SUBCATEGORY_PICK = 2;
    String groupName;
    String searchText;     // if in search mode

    View categoryPanel;
    MocoTextView showWhatText;
    ImageButton showWhatButton;
    /**
     * Y position of the last ACTION_DOWN, compared with touchUpY on ACTION_UP to detect vertical
     * swipes.
     */
    float touchDownY;
    float touchUpY;

    /**
     * Callbacks the host activity must provide; the fragment calls them for book picks, swipes
     * past the toolbar threshold, reaching the bottom, nearing the end of a horizontal list and
     * network failures.
     */
    public interface BookActionListener {
        void onBookSelected(BookItem payload);
        void onSwipeUp();
        void onSwipeDown();
        void onReachedBottom();
        void onLoadMore();
        void onLoadFailed();
    }

    /**
     * Only zeroes the visible-item markers; page counters are reset by clearBooks.
     */
    public void resetPaging() {
        firstVisibleItem = lastVisibleItem = 0;
    }

    @Override
    public void onListItemSelected(int requestCode, int index) {
        // list dialog select category for showWhatText
        int type;
        int catId = 0;
        if (requestCode == REQUEST_CATEGORY_PICK) {
            selectedCategoryIndex = index;
            if (index == 0) {
                showWhatText.setText(getResources().getString(R.string.category_book));
            }
            else {
                showWhatText.setText(categoryAdapter.getItem(index).getName());
            }
           // The label has already changed, but while a book request is pending the new mode is
           // not applied and nothing is fetched.
           if (requestPending) {
                 return;
           }
           if (index == 0) {
                type = TYPE_ALL_BOOKS;
           }
           else {
               // Only an entry whose own children list is non-empty opens the sub-dialog;
               // loadCategories has already replaced top-level parents with their children.
               if (allCategories.get(index).getChildren() != null && allCategories.get(index).getChildren().size() > 0) {
                   // show further selection
                   Category category = categoryAdapter.getItem(index);
                   ArrayList<Category> subCategories = (allCategories.get(index).getChildren());
                   showSubCategories(category.getName(), subCategories);
                   return;
               }
               type = TYPE_CATEGORY;
               catId = allCategories.get(index).getId();
           }
        } else {
            showWhatText.setText(childCategories.get(index).getName());
            type = TYPE_CATEGORY;
            catId = childCategories.get(index).getId();
        }
        // setMode clears the grid when the selection differs, so fetchBooks then starts from page
        // 1.
        setMode(type, catId, null);
        fetchBooks();
    }

    public void setMode(int type, int catId, String query) {
        // Mode, category and query are compared before they are overwritten, so this check must
        // stay ahead of the assignments below.
        if (type != mode || categoryId != catId || !TextUtils.equals(query, searchText)) {
            // The adapter is built with TYPE_ALL_BOOKS and then given the real shelf type by
            // setShelfType below, which also runs when nothing has changed.
            bookAdapter = new BookItemAdapter(getActivity(), R.layout.book_item_xlarge_queue,
                    TYPE_ALL_BOOKS, gridView.getRefreshableView().getColumnCount());

            gridView.getRefreshableView().setAdapter(bookAdapter);
            // category or mode has changed, clear all books
            app.logDebug(this, "clear");
            clearBooks();
        }
        mode = type;
        bookAdapter.setShelfType(type);
        categoryId = catId;
        searchText = query;
    }

    @Override
    public void onItemClick(StaggeredGridView staggeredGridView, View view, int i, long l) {
        BookItem bookItem = (BookItem) gridView.getRefreshableView().getAdapter().getItem(i);
        listener.onBookSelected(bookItem);
        app.trackEvent("Book", "Choose Book", bookItem.getBook().getTitle(), 0L);
    }


    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        pullRefreshing = true;
        clearBooks();
        fetchBooks();
    }

    @Override
    public void onScrollStateChanged(AbsHListView absHListView, int newState) {

    }

    @Override
    public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && view.getLastVisiblePosition()+1 ==totalItemCount) {
            listener.onLoadMore();
        }
    }

    @Override
    public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> hListView, View view, int position, long id) {
        // HorizontalListView
    }

    /**
     * Shows the sub-categories of a category for selection
     */
    void showSubCategories(String catName, ArrayList<Category> cats) {

        childCategories = cats;
        ArrayList<String> categoryItems = new ArrayList<String>();

        for (int i=0; i<(childCategories.size());i++) {
            categoryItems.add(i, childCategories.get(i).getName());
        }

        ListDialogFragment dialog = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ListDialogFragment.KEY_ACTION, REQUEST_SUBCATEGORY_PICK);
        args.putString(ListDialogFragment.KEY_TITLE, catName);
        args.putStringArrayList(ListDialogFragment.KEY_ITEMS, categoryItems);

        dialog.setArguments(args);
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), "category-books");
    }

    /**
     * Handles book response after its request (either from server or loading from cache)
     */
    void handleBookResponse(ApiResponse response) {
        try {
            if (mode != TYPE_SEARCH) {
                // fetching all books, new or popular books
                this.currentPage = response.getCurrentPage();
                this.totalCount = response.getTotalResult();
                this.pageCount = response.getNumPages();

                // data.data holds this page alone (offset is its first item's place in the whole
                // list). A JSONException stops the loop, and items added before it stay in the adapter.
                for (int i = 0; i < response.getDataArray().length(); i++) {
                    bookAdapter.add(BookItem.fromJson(response.getDataArray().getJSONObject(i)));
                }
            } else {
                // search mode
                this.currentPage = response.getMeta().getInt("page");
                app.logDebug(this, "current page " + currentPage);

                this.totalCount = response.getMeta().getInt("result");

                for (int i = 0; i < response.getRootDataArray().length(); i++) {
                    bookAdapter.add(BookItem.fromJson(response.getRootDataArray().getJSONObject(i)));
                }
            }

        } catch (JSONException e) {

        }
    }

    /*
        Loads the next page if not all books are loaded yet,
        returns TRUE if scroll is at bottom of page
     */
    boolean isAtBottom(ScrollView scrollView) {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.book_fragment_linear);

        if (!loading && bookAdapter.getCount() < this.totalCount) {
            // load next page
            setMode(mode, categoryId, searchText);
            fetchBooks();
        }
        return layout.getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight();
    }

    /**
     * Clear all books in grid views
     */
    public void clearBooks() {
        // The adapter may still be null if this runs before onCreateView has built it.
        if (bookAdapter != null) bookAdapter.clear();
        // Zeroing currentPage makes the next buildUrl request page 1, since it pre-increments from
        // 0.
        this.currentPage = 0;
        this.totalCount = 0;
        this.pageCount = 0;
    }

    /**
     * Update Group Page Title Book Fragment
     */
    public void updateTitle() {
        app.logDebug(this, String.valueOf(mode));

        if (mode == TYPE_FEATURED) {
            groupNameView.setText("Featured Books");
        }
        else if (mode == TYPE_RECOMMENDED) {
            groupNameView.setText("Recommended Books");
        }
        else if (mode == TYPE_MOST_RECENT) {
            groupNameView.setText("Most Recent");
        }
        else if (mode == TYPE_MOST_POPULAR) {
            groupNameView.setText("Most Popular");
        }
        else if (groupName != null) {
            groupNameView.setText(groupName);
        }

    }

    /**
     * Load All Books from cache
     */
    void loadCachedBooks() {
        String cachedAllBooks = app.readPrivateFile("." + app.getPrefs().getString("email", "")
                +  "_all_books_" + app.appVersionCode + ".txt");
        if (cachedAllBooks != null) {
            try {
                handleBookResponse(new ApiResponse(getActivity(), new JSONObject(cachedAllBooks)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Make request to the server based on current mode and current page number
     */
    public void fetchBooks() {
        updateTitle();

        if (mode == TYPE_ALL_BOOKS && bookAdapter.isEmpty()) {
            // Load All Books from cache if its empty
            loadCachedBooks();

            replaceOnLoad = true;
            this.pageCount = 0;
            this.totalCount = 0;
            this.currentPage = 0;
        }

        showLoadingState();
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseObject) {
                requestPending = false;
                ApiResponse response = new ApiResponse(activity, responseObject);
                try {
                    if (response.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        if (replaceOnLoad) {
                            replaceOnLoad = false;
                            bookAdapter.clear();
                        }
                        if (mode == TYPE_ALL_BOOKS && response.getCurrentPage() == 1) {
                            app.saveToPrivateFile("." + app.getPrefs().getString("email", "")
                                    + "_all_books_" + app.appVersionCode + ".txt", responseObject.toString());
                        }
                        handleBookResponse(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                gridView.onRefreshComplete();
                hideLoadingState();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestPending = false;
                hideLoadingState();
                gridView.onRefreshComplete();
                currentPage--;
                if (error instanceof TimeoutError || error instanceof NetworkError || error instanceof NoConnectionError) {
                    refreshButton.setVisibility(View.VISIBLE);
                    listener.onLoadFailed();
                }
            }
        };

        // buildUrl must run here, after the cache reset above, because it advances currentPage as
        // it builds the URL.
        JsonObjectRequest request  = new JsonObjectRequest(buildUrl(), null,
                responseListener, errorListener);

        // the access token is kept out of the log
        String loggedUrl = String.valueOf(request.getUrl()).replaceAll("access_token=[^&]*", "access_token=***");
        if (currentPage <= pageCount) {
            app.logDebug(this, loggedUrl);
        }
        app.logDebug(this, loggedUrl);
        requestPending = true;
        app.getRequestQueue().add(request);

    }

    /*
        Return Request URL of APIRequest
     */
    String buildUrl() {
        StringBuilder stringBuilder = new StringBuilder();

        if (mode == TYPE_ALL_BOOKS) {
            stringBuilder.append(app.getBaseUrl())
                    .append(ApiEndpoints.sortIndexUrl)
                    .append("?client_id=").append(ApiEndpoints.clientId)
                    .append("&per_page=").append(perPage)
                    .append("&page=").append(++currentPage)
                    .append("&access_token=").append(app.getAccessToken());
        }
        else if (mode == TYPE_FEATURED) {
            stringBuilder.append(app.getBaseUrl())
                    .append(ApiEndpoints.sortFeaturedUrl)
                    .append("?access_token=").append(app.getAccessToken())
                    .append("&client_id=").append(ApiEndpoints.clientId)
                    .append("&page=").append(++currentPage);
        }
        else if (mode == TYPE_MOST_POPULAR) {
            stringBuilder.append(app.getBaseUrl())
                    .append(ApiEndpoints.sortPopularUrl)
                    .append("?access_token=").append(app.getAccessToken())
                    .append("&client_id=").append(ApiEndpoints.clientId)
                    .append("&per_page=").append(perPage)
                    .append("&page=").append(++currentPage);
        }
        else if (mode == TYPE_MOST_RECENT) {
            stringBuilder.append(app.getBaseUrl())
                    .append(ApiEndpoints.sortNewestUrl)
                    .append("?access_token=").append(app.getAccessToken())
                    .append("&client_id=").append(ApiEndpoints.clientId)
                    .append("&per_page=").append(perPage)
                    .append("&page=").append(++currentPage);
        }
        else if (mode == TYPE_RECOMMENDED) {
            stringBuilder.append(app.getBaseUrl())
                    .append(ApiEndpoints.sortRecommendedUrl)
                    .append("?access_token=").append(app.getAccessToken())
                    .append("&client_id=").append(ApiEndpoints.clientId)
                    .append("&per_page=").append(perPage)
                    .append("&page=").append(++currentPage);
        }
        else if (mode == TYPE_EXTRA) {
            stringBuilder.append(app.getBaseUrl()).append(ApiEndpoints.sortFreeUrl)
                    .append("?access_token=").append(app.getAccessToken())
                    .append("&client_id=").append(ApiEndpoints.clientId)
                    .append("&per_page=").append(perPage)
                    .append("&page=").append(++currentPage);
        }
        else if (mode == TYPE_CATEGORY)  {
            if (categoryId > 0) {
                stringBuilder.append(app.getBaseUrl())
                        .append(ApiEndpoints.sortCategoryUrl)
                        .append("?access_token=").append(app.getAccessToken())
                        .append("&client_id=").append(ApiEndpoints.clientId)
                        .append("&per_page=").append(perPage)
                        .append("&page=").append(++currentPage)
                        .append("&category_id=").append(categoryId);
            }
            else {
                stringBuilder.append(app.getBaseUrl()).append(ApiEndpoints.sortCategoryUrl)
                        .append("?access_token=").append(app.getAccessToken())
                        .append("&client_id=").append(ApiEndpoints.clientId)
                        .append("&per_page=").append(perPage)
                        .append("&page=").append(++currentPage);
            }
        } else if (mode == TYPE_SEARCH) {
            try {
                return app.getBaseUrl() + ApiEndpoints.searchUrl + "?access_token=" +
                        app.getAccessToken() + "&q=" + URLEncoder.encode(searchText, "UTF-8") +
                        getResources().getString(R.string.language);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        // The language resource string is appended directly after the last parameter for every
        // mode except search, which appends it inside its own branch.
        stringBuilder.append(getResources().getString(R.string.language));

        return stringBuilder.toString();

    }

    /**
     * Show book fragment loading state
     */
    void showLoadingState() {
        this.loading = true;

        if (!pullRefreshing) {
            if (currentPage >= 1) {
                progressBar.setVisibility(View.GONE);
                loadMoreButton.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                loadMoreButton.setVisibility(View.GONE);
            }
        }
        else {
            progressBar.setVisibility(View.GONE);
            loadMoreButton.setVisibility(View.GONE);
        }
        noResultsView.setVisibility(View.GONE);
    }

    /**
     * Hide book fragment loading state
     */
    void hideLoadingState() {
        this.loading = false;
        this.pullRefreshing = false;
        progressBar.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);

        // grid adapter
        app.logDebug(this, "GRID ADAPTER  " + bookAdapter.getCount());

        if (bookAdapter.getCount() == 0) {
            noResultsView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
        else {
            noResultsView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
        loadingBar.setVisibility(View.GONE);
    }


    // ====================== LOAD CATEGORIES


    public void loadCategories() {
        loadingBar.setVisibility(View.VISIBLE);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingBar.setVisibility(View.GONE);
                try {
                    JSONObject metaData = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (metaData.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        // success
                        allCategories = new ArrayList<Category>();

                        Category all = new Category();
                        // getResources needs the fragment to be attached, so the name of the "All"
                        // entry is only set when isAdded is true.
                        if (isAdded()) {
                            all.setName(getResources().getString(R.string.all));
                        }
                        all.setAll(true);
                        allCategories.add(all);
                        categoryAdapter.add(all);

                        // categories with sub-categories are replaced by their children
                        JSONArray categoryArray = response.getJSONObject("data")
                                .getJSONArray("Category");

                        for (int i = 0; i < categoryArray.length(); i++) {
                            Category category = Category.fromJson(categoryArray.getJSONObject(i));

                            if (category.getChildren() != null && category.getChildren().size() > 0) {
                                ArrayList<Category> subCategories = category.getChildren();
                                // iterate child
                                for (Category subCategory : subCategories) {
                                    allCategories.add(subCategory);
                                    categoryAdapter.add(subCategory);
                                }
                            } else {
                                allCategories.add(category);
                                categoryAdapter.add(category);
                            }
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
                loadingBar.setVisibility(View.GONE);

                app.showToast("Problem loading books categories, " + app.getErrorMessage(error));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() +
                ApiEndpoints.categoriesIndexUrl + "?client_id=" + ApiEndpoints.clientId + "&type_id=1",
                null, responseListener, errorListener);

        app.logDebug(this, request.getUrl());
        // The tag lets the request be cancelled from the Volley queue by that name.
        request.setTag("get-categories");
        app.getRequestQueue().add(request);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        app.logDebug(this, "RESULT : " + result);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (BookActionListener) activity;
        this.activity = (FragmentActivity) activity;
        this.app = (AksaramayaApp) this.activity.getApplication();

        perPage = 20;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.book_fragment_ibShowWhat:
                if (categoryAdapter != null && categoryAdapter.getCount() > 0) {
                    showCategories();
                }
                break;
            case R.id.book_fragment_btnRefresh:
                fetchBooks();
                refreshButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.book_fragment, null);


        groupNameView = (MocoTextView) rootView.findViewById(R.id.book_fragment_tvBooksGroupName);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.book_fragment_progressBarBooks);
        ArrayList<String> categoryStrings = new ArrayList<String>();
        categoryStrings.add("All");


        categoryAdapter = new CategoryAdapter(getActivity(), R.layout.simple_text_grey_2);

        progressBar = (ProgressBar) rootView.findViewById(R.id.books_fragment_progress);
        noResultsView = (MocoTextView) rootView.findViewById(R.id.books_fragment_tvNoResult);
        loadMoreButton = (MocoButton) rootView.findViewById(R.id.book_fragment_btnLoad);
        refreshButton = (MocoButton) rootView.findViewById(R.id.book_fragment_btnRefresh);
        refreshButton.setOnClickListener(this);

        gridView = (PullToRefreshStaggeredGridView) rootView.findViewById(R.id.books_fragment_gridBooks);
        bookAdapter = new BookItemAdapter(getActivity(), R.layout.book_item_xlarge_queue,
                TYPE_ALL_BOOKS, gridView.getRefreshableView().getColumnCount());

        gridView.getRefreshableView().setAdapter(bookAdapter);

        gridView.getRefreshableView().setOnItemClickListener(this);
        gridView.getRefreshableView().setOnTouchListener(this);
        gridView.setOnRefreshListener(this);

        categoryPanel = rootView.findViewById(R.id.book_fragment_panelShowWhat);
        showWhatText = (MocoTextView) rootView.findViewById(R.id.book_fragment_tvShowWhat);
        showWhatButton = (ImageButton) rootView.findViewById(R.id.book_fragment_ibShowWhat);
        showWhatButton.setOnClickListener(this);

        setMode(TYPE_ALL_BOOKS, 0, null);
        fetchBooks(); // initial
        loadCategories();

        initialized = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearBooks();
        resetPaging();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.books_fragment_gridBooks:
                BookItem bookItem = (BookItem) gridView.getRefreshableView()
                        .getAdapter().getItem(i);
                listener.onBookSelected(bookItem);
                app.trackEvent("Book", "Choose Book", bookItem.getBook().getTitle(), 0L);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }




    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        app.logDebug(this, "BOOK FRAGMENT " + firstVisibleItem + " : " + visibleItemCount + " : " + totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.logDebug(this, "DOWN");
                touchDownY = motionEvent.getY();

                break;
            case MotionEvent.ACTION_UP:
                app.logDebug(this, "UP");
                touchUpY = motionEvent.getY();
                if (touchUpY < touchDownY) {
                    if (touchDownY - touchUpY > app.toolbarHideInterval) {
                        listener.onSwipeUp();
                    }
                }
                else if (touchUpY > touchDownY) {
                    if (touchUpY - touchDownY > app.toolbarHideInterval) {
                        listener.onSwipeDown();
                    }
                }
                // The bottom check, and the next-page load inside it, run only when the touched
                // view is a ScrollView.
                if (view instanceof ScrollView) {
                    if (isAtBottom((ScrollView) view)) {
                        listener.onReachedBottom();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                app.logDebug(this, "CANCEL");
                break;
            case MotionEvent.ACTION_SCROLL:
                app.logDebug(this, "SCROLL");
                break;
        }
        return false;
    }

    // ====================== BOOK CATEGORIES VIEWS

    // Show Categories selection for Books
    public void showCategories() {
        ListDialogFragment dialog = new ListDialogFragment();
        ArrayList<String> categoryItems = new ArrayList<String>();

        for (int i=0; i<(categoryAdapter.getCount());i++) {
            categoryItems.add(i, categoryAdapter.getItem(i).getName());
        }

        Bundle args = new Bundle();
        args.putInt(ListDialogFragment.KEY_SELECTED_POSITION, selectedCategoryIndex);
        args.putInt(ListDialogFragment.KEY_ACTION, REQUEST_CATEGORY_PICK);
        args.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.category_book));
        args.putStringArrayList(ListDialogFragment.KEY_ITEMS, categoryItems);

        dialog.setArguments(args);
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), "category-books");
    }


}
