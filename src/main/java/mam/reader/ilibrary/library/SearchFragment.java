/*
 * Runs a paged remote search for books, users or libraries and shows the results in one list whose
 * adapter depends on the search type. The query and type come from the fragment arguments.
 * search() builds a request URL from getSearchPath(), the encoded query, the filter and the page
 * number, then queues it. The response listener appends parsed items to the active adapter. Each
 * adapter's getView requests the next page when its last row is bound, and the shared loading flag
 * keeps a second request from starting while one is pending. The host activity is told through
 * SearchListener whenever a request finishes or fails.
 */
package mam.reader.ilibrary.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.text.Collator;
import java.util.Comparator;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.LibrarySearchResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Callback to the host activity, fired after every request completes, whether it succeeded or
     * failed.
     */
    public interface SearchListener {
        public void onSearchFinished();
    }

    /**
     * Set in onAttach by casting the activity, so the host must implement SearchListener.
     */
    SearchListener searchListener;
    View rootView;
    AksaramayaApp app;
    String query;
    /**
     * Inserted into the URL exactly as stored, right after the encoded query, so it must carry its
     * own parameter separators; an empty string adds nothing.
     */
    String filter = "";
    /**
     * Chooses the endpoint, the adapter, the parsing path and the click action; TYPE_GENERAL is
     * handled exactly like TYPE_BOOK everywhere.
     */
    int searchType;
    /**
     * Number of the last page requested: 0 before any request, incremented just before each
     * request is sent and decremented again if it fails.
     */
    int page;
    /**
     * True from showLoading to hideLoading; the adapters check it so that binding the last row
     * does not queue another page while one is in flight.
     */
    boolean loading;
    /**
     * Kept so restartSearch can cancel a pending request before a new query resets the paging.
     */
    JsonObjectRequest currentRequest;

    public static int TYPE_GENERAL = 123;
    public static int TYPE_BOOK = 1;
    public static int TYPE_USER = 0;
    public static int TYPE_LIBRARY = 2;

    ListView listView;
    View progressView;
    View emptyView;
    BookAdapter bookAdapter;
    UserAdapter userAdapter;
    LibraryAdapter libraryAdapter;
    ImageButton filterButton;
    MocoTextView loadMoreView;

    public static String SORT_BY_TITLE = "TITLE";
    public static String SORT_BY_NEWEST = "NEWEST";

    /**
     * Picks the book, user or library endpoint from searchType, using the offline variant of each
     * when the app reports offline status. Any type other than general, book or user falls through
     * to the library endpoints.
     */
    String getSearchPath() {
        if (searchType == TYPE_GENERAL) {
            return app.isOfflineStatus() ? ApiEndpoints.dlsBooksSearchUrl : ApiEndpoints.booksSearchUrl;
        }
        return searchType == TYPE_BOOK ? app.isOfflineStatus() ? ApiEndpoints.dlsBooksSearchUrl : ApiEndpoints.booksSearchUrl : searchType == TYPE_USER ? app.isOfflineStatus() ? ApiEndpoints.dlsUsersSearchUrl : ApiEndpoints.usersSearchUrl : app.isOfflineStatus() ? ApiEndpoints.dlsLibrariesSearchUrl : ApiEndpoints.librariesSearchUrl;
    }

    /**
     * Replacing the query always restarts from page 1 with an empty list.
     */
    public void setQuery(String query) {
        this.query = query;
        restartSearch();
    }

    /**
     * Adds each entry of the response's data array to the adapter for the current type. Book
     * entries are parsed directly, while user and library entries are read from their nested
     * "data" object. An entry that throws JSONException is skipped and the loop continues; a null
     * array adds nothing.
     */
    void addResults(LibrarySearchResponse response) {
        if (response.getDataArray() != null) {
            for (int i = 0; i < response.getDataArray().length(); i++) {
                try {
                    if (searchType == TYPE_BOOK || searchType == TYPE_GENERAL)
                        bookAdapter.add(BookItem.fromJson(response.getDataArray().getJSONObject(i)));
                    else if (searchType == TYPE_USER)
                        userAdapter.add(User.fromJson(response.getDataArray().getJSONObject(i).getJSONObject("data")));
                    else libraryAdapter.add(Library.fromJson(response.getDataArray().getJSONObject(i).getJSONObject("data")));
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Sets page back to 0 so the next search requests page 1 and shows the full-screen progress.
     * Only the adapter for the current type is cleared; the null checks cover calls made before
     * onCreateView has created it.
     */
    void resetResults() {
        page = 0;
        if ((searchType == TYPE_BOOK || searchType == TYPE_GENERAL) && bookAdapter != null) bookAdapter.clear();
        if (searchType == TYPE_USER && userAdapter != null) userAdapter.clear();
        if (searchType == TYPE_LIBRARY && libraryAdapter != null) libraryAdapter.clear();
    }

    /**
     * Does not restart the search; the new filter is used by the next request that search() sends.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Cancels first so a late response from the old query cannot append to the cleared list. If
     * the view does not exist yet, no request is sent here, and onViewCreated starts the search
     * later.
     */
    void restartSearch() {
        if (currentRequest != null) currentRequest.cancel();
        resetResults();
        if (rootView != null) search();
    }

    /**
     * Sorts the already loaded book rows in place. It assumes bookAdapter exists, which holds only
     * for the book and general types. An unrecognised sort type makes every comparison return 0,
     * so the order does not change.
     */
    public void sortBooks(final String sortType) {
        final Collator collator = Collator.getInstance();
        bookAdapter.sort(new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBooks((BookItem) lhs, (BookItem) rhs);
            }

            public int compareBooks(BookItem item1, BookItem item2) {
                // The sort type is matched without regard to case, so "title" selects the same
                // branch as SORT_BY_TITLE.
                if (sortType.equalsIgnoreCase(SORT_BY_TITLE))
                    return collator.compare(item1.getBook().getTitle(), item2.getBook().getTitle());
                if (sortType.equalsIgnoreCase(SORT_BY_NEWEST))
                    return collator.compare(item1.getBook().getPublishedDate(), item2.getBook().getPublishedDate());
                return 0;
            }
        });
    }

    /**
     * Must run before page is incremented. On the first request page is still 0, so the
     * full-screen progress shows; for later pages page is at least 1, so the load-more footer
     * shows below the existing rows.
     */
    void showLoading() {
        loading = true;
        if (page > 0) loadMoreView.setVisibility(View.VISIBLE);
        else progressView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Hides both indicators whichever one was shown and clears the flag, so the adapters may
     * trigger paging again.
     */
    void hideLoading() {
        loading = false;
        loadMoreView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    void loadNextPage() {
        search();
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp) getActivity().getApplication();
        searchListener = (SearchListener) getActivity();
    }

    @Override
    public void onClick(View v) {
        // For the book and library types the click is ignored.
        if (v == filterButton) {
            if (searchType == TYPE_BOOK || searchType == TYPE_LIBRARY) return;
            int currentType = searchType;
            int userType = TYPE_USER;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString(SearchActivity.EXTRA_SEARCH_QUERY);
        searchType = getArguments().getInt(SearchActivity.EXTRA_SEARCH_WHAT);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Exactly one adapter is created, chosen by searchType; the other two stay null for the
        // life of the fragment.
        rootView = inflater.inflate(R.layout.search_fragment, null);
        listView = (ListView) rootView.findViewById(R.id.search_fragment_lv);
        progressView = rootView.findViewById(R.id.search_fragment_progress);
        emptyView = rootView.findViewById(R.id.search_fragment_vEmpty);
        if (searchType == TYPE_BOOK || searchType == TYPE_GENERAL) {
            bookAdapter = new BookAdapter(getActivity(), R.layout.search_book_adapter);
            listView.setAdapter(bookAdapter);
        } else if (searchType == TYPE_USER) {
            userAdapter = new UserAdapter(getActivity(), R.layout.search_user_adapter);
            listView.setAdapter(userAdapter);
        } else {
            libraryAdapter = new LibraryAdapter(getActivity(), R.layout.search_epustaka_adapter);
            listView.setAdapter(libraryAdapter);
        }
        listView.setOnItemClickListener(this);
        filterButton = (ImageButton) rootView.findViewById(R.id.search_fragment_ibFilter);
        filterButton.setOnClickListener(this);
        // The load-more footer is looked up but starts hidden or shown according to the layout
        // until showLoading changes it.
        loadMoreView = (MocoTextView)rootView.findViewById(R.id.search_fragment_tvLoadMore);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Intent intent;
        if (searchType == TYPE_BOOK || searchType == TYPE_GENERAL) {
            if (app.hasAccessToken()) {
                BookItem bookItem = bookAdapter.getItem(pos);
                intent = new Intent(getActivity(), BookDetail.class);
                intent.putExtra("bookId", bookItem.getBook().getId());
                intent.putExtra("extension", bookItem.getBook().getExtension());
                intent.putExtra(BookDetail.FROM_CURRENT_TAB, false);
                intent.putExtra(BookDetail.FROM_WHERE, BookDetail.FROM_STORE);
                // Started on the activity rather than the fragment, so the result is delivered to
                // the host activity's onActivityResult.
                getActivity().startActivityForResult(intent, LandingPageActivity.requestSearch);
                return;
            } else intent = new Intent(getActivity(), LoginActivity.class);
        } else if (searchType == TYPE_USER) {
            if (app.hasAccessToken()) {
                app.openUserDetail(getActivity(), userAdapter.getItem(pos));
                return;
            } else intent = new Intent(getActivity(), LoginActivity.class);
        } else {
            if (app.hasAccessToken()) {
                ELibrary eLibrary = new ELibrary();
                eLibrary.setLibrary(libraryAdapter.getItem(pos));
                app.openEpustaka(getActivity(), eLibrary);
                return;
            } else intent = new Intent(getActivity(), LoginActivity.class);
        }
        getActivity().startActivityForResult(intent, AksaramayaApp.loginRequestCode);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First request for the query supplied in the arguments; the view fields used by
        // showLoading exist by this point.
        search();
    }

    void search() {
        // A null or empty query sends nothing, leaving the indicators and page count unchanged.
        if (query != null && query.length() > 0) {
            // encode into a local copy so later pages do not encode the query again
            String encodedQuery = query;
            try {
                // The query is trimmed and UTF-8 encoded, so "war and peace " becomes
                // "war+and+peace". If encoding throws, the raw query is used instead.
                encodedQuery = URLEncoder.encode(query.trim(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            showLoading();
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideLoading();
                    app.logDebug(this, response.toString());
                    LibrarySearchResponse searchList = new LibrarySearchResponse(response);
                    // An empty result shows the empty view only on page 1. On later pages the rows
                    // already loaded stay visible and simply nothing is appended.
                    if (searchList.getTotalResult() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        addResults(searchList);
                    } else if (page == 1) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    searchListener.onSearchFinished();
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Rolls back the increment made before sending, so the next loadNextPage
                    // requests the same page again.
                    page--;
                    hideLoading();
                    searchListener.onSearchFinished();
                }
            };
            // Incremented before the URL is built, so the first request asks for page 1, the next
            // for page 2, and so on.
            page++;
            // Parameters are joined with "&" onto the endpoint path, so a request reads
            // path&q=...<filter>&per_pages=N&page=P.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(getSearchPath() + "&q=" + encodedQuery + filter + "&per_pages=" + app.perPage + "&page=" + page, null, success, error);
            if (app == null) app = (AksaramayaApp) getActivity().getApplication();
            app.logDebug(this, jsonRequest.getUrl());
            currentRequest = jsonRequest;
            app.getRequestQueue().add(jsonRequest);
        }
    }

    class BookAdapter extends android.widget.ArrayAdapter<BookItem> {
        /**
         * Holder of the row being bound, reassigned from the row's tag on every getView call.
         */
        BookViewHolder holder;

        class BookViewHolder {
            android.widget.ImageView cover;
            MocoTextView title;
            MocoTextView address;
            View addView;
            View removeView;
            MocoButton addButton;
            android.widget.ImageButton removeButton;
        }

        public BookAdapter(android.content.Context context, int resource) {
            super(context, resource);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            // A new row is inflated and its subviews cached in a holder stored as the tag; a
            // recycled row reuses the tag it already has.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_book_adapter, null);
                holder = new BookViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.search_book_adapter_ivCover);
                holder.title = (MocoTextView) convertView.findViewById(R.id.search_book_adapter_tvTitle);
                holder.address = (MocoTextView) convertView.findViewById(R.id.search_book_adapter_tvAddress);
                holder.addView = convertView.findViewById(R.id.search_book_adapter_vAdd);
                holder.removeView = convertView.findViewById(R.id.search_book_adapter_vRemove);
                holder.addButton = (MocoButton) convertView.findViewById(R.id.search_book_adapter_btnAdd);
                holder.removeButton = (ImageButton) convertView.findViewById(R.id.search_book_adapter_btnRemove);
                convertView.setTag(holder);
            }
            BookItem bookItem = getItem(position);
            holder = (BookViewHolder) convertView.getTag();

            holder.title.setText(bookItem.getBook().getTitle());
            // getString needs the fragment attached, so the author line is left unchanged while it
            // is detached.
            if (isAdded())
                holder.address.setText(getString(R.string.by)+" "+bookItem.getBook().getAuthors());
            app.getImageLoader().displayImage(bookItem.getBook().getCover(), holder.cover, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

            // The add and remove controls are hidden on every row in search results.
            holder.addView.setVisibility(View.GONE);
            holder.removeView.setVisibility(View.GONE);

            // Infinite scroll: binding the last row loads the next page, but only when at least
            // one full page is loaded. With perPage 10 and 10 rows, binding position 9 gives
            // lastInScreen 10 == getCount() and page 2 is requested; with 7 rows nothing more is
            // loaded.
            if (!loading) {
                int lastInScreen = position + 1;
                if (lastInScreen == getCount() && getCount() >= app.perPage) {
                    loadNextPage();
                }
            }
            return convertView;
        }
    }

    class UserAdapter extends android.widget.ArrayAdapter<User> {
        UserViewHolder holder;

        class UserViewHolder {
            android.widget.ImageView photo;
            android.widget.ImageView badgeIcon;
            MocoTextView name;
            MocoTextView badge;
            View addView;
            View removeView;
            MocoButton addButton;
            android.widget.ImageButton removeButton;
        }

        public UserAdapter(android.content.Context context, int resource) {
            super(context, resource);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_user_adapter, null);
                holder = new UserViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.search_user_adapter_ivPhoto);
                holder.badgeIcon = (ImageView) convertView.findViewById(R.id.search_user_adapter_ivBadgeIcon);
                holder.name = (MocoTextView) convertView.findViewById(R.id.search_user_adapter_tvName);
                holder.badge = (MocoTextView) convertView.findViewById(R.id.search_user_adapter_tvBadge);
                holder.addView = convertView.findViewById(R.id.search_user_adapter_vAdd);
                holder.removeView = convertView.findViewById(R.id.search_user_adapter_vRemove);
                holder.addButton = (MocoButton) convertView.findViewById(R.id.search_user_adapter_btnAdd);
                holder.removeButton = (ImageButton) convertView.findViewById(R.id.search_user_adapter_btnRemove);
                convertView.setTag(holder);
            }
            User user = getItem(position);
            holder = (UserViewHolder) convertView.getTag();

            // Leading whitespace is stripped from the name with a regex, so "  Ana" is shown as
            // "Ana".
            holder.name.setText(user.getName().replaceFirst("^\\s*", ""));
            holder.badge.setText(user.getBadgesName());
            // An avatar is loaded only when its URL is non-null, while the badge icon is always
            // passed to the loader.
            if (user.getAvatar() != null)
                app.getImageLoader().displayImage(user.getAvatar(), holder.photo, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
            app.getImageLoader().displayImage(user.getBadgesIcon(), holder.badgeIcon, app.getDefaultOptions(AksaramayaApp.badgesType), app.getImageDownloader());

            holder.addView.setVisibility(View.GONE);
            holder.removeView.setVisibility(View.GONE);

            // Same last-row paging rule as the book adapter, using the user row count against
            // app.perPage.
            if (!loading) {
                int lastInScreen = position + 1;
                if (lastInScreen == getCount() && getCount() >= app.perPage) {
                    loadNextPage();
                }
            }
            return convertView;
        }
    }

    class LibraryAdapter extends android.widget.ArrayAdapter<Library> {
        LibraryViewHolder holder;

        class LibraryViewHolder {
            android.widget.ImageView logo;
            MocoTextView name;
            MocoTextView address;
            View addView;
            View removeView;
            MocoButton addButton;
            android.widget.ImageButton removeButton;
        }

        public LibraryAdapter(android.content.Context context, int resource) {
            super(context, resource);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_epustaka_adapter, null);
                holder = new LibraryViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.search_epustaka_adapter_ivLogo);
                holder.name = (MocoTextView) convertView.findViewById(R.id.search_epustaka_adapter_tvName);
                holder.address = (MocoTextView) convertView.findViewById(R.id.search_epustaka_adapter_tvAddress);
                holder.addView = convertView.findViewById(R.id.search_epustaka_adapter_vAdd);
                holder.removeView = convertView.findViewById(R.id.search_epustaka_adapter_vRemove);
                holder.addButton = (MocoButton) convertView.findViewById(R.id.search_epustaka_adapter_btnAdd);
                holder.removeButton = (ImageButton) convertView.findViewById(R.id.search_epustaka_adapter_btnRemove);
                convertView.setTag(holder);
            }
            Library library = getItem(position);
            holder = (LibraryViewHolder) convertView.getTag();

            // Leading whitespace is removed from the library name the same way as user names; the
            // address is shown as received.
            holder.name.setText(library.getName().replaceFirst("^\\s*", ""));
            holder.address.setText(library.getAddress());
            // Logos use the rounded display options, while book covers use plain options and user
            // images use default options.
            app.getImageLoader().displayImage(library.getImage(), holder.logo, app.getRoundedOptions(AksaramayaApp.epustakaType), app.getImageDownloader());

            holder.addView.setVisibility(View.GONE);
            holder.removeView.setVisibility(View.GONE);

            // Same last-row paging rule as the other adapters, so a library search keeps loading
            // pages while the list fills full pages.
            if (!loading) {
                int lastInScreen = position + 1;
                if (lastInScreen == getCount() && getCount() >= app.perPage) {
                    loadNextPage();
                }
            }
            return convertView;
        }
    }

}
