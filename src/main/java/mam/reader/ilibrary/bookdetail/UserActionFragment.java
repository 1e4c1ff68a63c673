/*
 * Shows a paged list of followers or followed profiles for one item, fetched with Volley and
 * appended to an MObjectAdapter. onCreate reads the load type and item id from the arguments, and
 * onViewCreated requests the first page. After that, the adapter's load-more callback goes through
 * loadMoreIfNeeded, which fetches only when no request is in flight and fewer rows are shown than
 * the server's total. currentPage, totalCount and loading are shared between fetchPage and its
 * response callbacks. Each successful response reports a count to the host through
 * PageLoadListener, and tapping a row opens a user, author or library screen.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionFragment extends Fragment implements AdapterView.OnItemClickListener,
        MObjectAdapter.LoadMoreListener {
    /**
     * The hosting activity must implement this: onAttach casts the activity to it, so any other
     * host throws ClassCastException. It receives the server's total, or 0 when the response code
     * is not OK, together with the load type.
     */
    public interface PageLoadListener {
        void onPageLoaded(int userCount, int type);
    }

    PageLoadListener pageListener;
    AksaramayaApp app;
    Activity activity;

    View rootView;
    ListView userListView;
    ProgressBar progressBar;
    MocoTextView loadMoreText;

    /**
     * Last page number known to this fragment: 0 before any load. fetchPage pre-increments it into
     * the URL, a good response overwrites it with the server's value, and an error decrements it
     * again.
     */
    int currentPage;
    /**
     * Server total that loadMoreIfNeeded compares against; it stays 0 until the first good
     * response, so no load-more fires before then.
     */
    int totalCount;
    int loadType;
    /**
     * True while a request is in flight; loadMoreIfNeeded checks it so scrolling does not queue
     * duplicate requests.
     */
    boolean loading;

    MObjectAdapter adapter;

    /**
     * Filled with getInt in onCreate, so it only ever holds int-range values although the field is
     * a long.
     */
    long itemId;

    public static String EXTRA_TYPE = "type";
    /**
     * Argument keys; onCreate reads EXTRA_LOAD_WHAT and EXTRA_KEY.
     */
    public static String EXTRA_LOAD_WHAT = "loadWhat";
    public static String EXTRA_KEY = "key";
    /**
     * Load types that choose the endpoint in fetchPage; with any other value fetchPage returns
     * before building a request.
     */
    public static int TYPE_LIBRARY = 3;
    public static int TYPE_AUTHOR = 4;
    public static int TYPE_USER = 5;
    public static int TYPE_MIXED = 6;
    
    @Override
    public void onLoadMore() {
        loadMoreIfNeeded();
    }

    /**
     * Clears rows and both counters so the next fetch starts again at page 1; loading is left as
     * it is.
     */
    void resetList() {
        adapter.clear();
        currentPage = 0;
        totalCount = 0;
    }

    void fetchPage() {
        loading = true;
        // First page shows the full progress bar; later pages show only the footer text, and only
        // when rows already exist.
        if (currentPage == 0) progressBar.setVisibility(View.VISIBLE);
        if (currentPage > 0 && adapter.getCount()>0) loadMoreText.setVisibility(View.VISIBLE);
        String url = "";

        // TYPE_AUTHOR and TYPE_USER hit the same follower endpoint and differ only in the id
        // parameter name; TYPE_MIXED asks for followed profiles instead.
        if (loadType == TYPE_AUTHOR) {
            url = app.getBaseUrl()+ ApiEndpoints.followerProfileUrl + "?client_id=" + ApiEndpoints.clientId+ "&author_id=";
        } else if (loadType == TYPE_USER) {
            url = app.getBaseUrl()+ ApiEndpoints.followerProfileUrl + "?client_id=" + ApiEndpoints.clientId+ "&user_id=";
        } else if (loadType == TYPE_MIXED) {
            url = app.getBaseUrl()+ ApiEndpoints.followingProfileUrl + "?client_id=" + ApiEndpoints.clientId+ "&user_id=";
        } else if (loadType == TYPE_LIBRARY) {
            url = app.getBaseUrl()+ ApiEndpoints.libraryFollowerUrl + "?client_id=" + ApiEndpoints.clientId+ "&library_id=";
        } else return;

        // Pre-increment: from currentPage 0 this requests page=1 and leaves currentPage at 1 while
        // waiting. After page 2 has loaded, the next call requests page=3.
        url +=itemId + "&per_page="+app.perPage+"&page="+(++currentPage)+"&access_token="+app.getAccessToken();

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                loadMoreText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ApiResponse apiResponse = new ApiResponse(activity, response);
                try {
                    if (apiResponse.getMeta().getInt("code")==ApiEndpoints.ResponseKeys.statusOk) {

                        // The server's page and total replace the local values, so the next
                        // pre-increment continues from what the server actually returned.
                        currentPage = apiResponse.getCurrentPage();
                        totalCount = apiResponse.getTotalResult();
                        JSONArray results = apiResponse.getDataArray();

                        // Non-mixed lists hold only users; mixed entries carry a "type" field that
                        // picks the parser.
                        if (loadType!=TYPE_MIXED) {
                            for (int i=0;i<results.length();i++) {
                                User user = User.fromJson(results.getJSONObject(i));
                                MObject item = new MObject();
                                item.setFollowed(user.isStatusFollow());
                                item.setName(user.getName());
                                item.setDescription(user.getAddress());
                                item.setImageUrl(user.getAvatar());
                                item.setKey(user.getId());
                                item.setType("User");
                                adapter.add(item);
                            }
                        } else {
                            for (int i=0;i<results.length();i++) {
                                MObject item = new MObject();
                                // A missing "type" throws JSONException, which ends this loop;
                                // rows already added for the page stay in the adapter.
                                String type = results.getJSONObject(i).getString("type");
                                item.setType(type);

                                // Entries whose type is not User, Library or Author are skipped
                                // without adding a row.
                                if (type.equals("User")) {
                                    User user = User.fromJson(results.getJSONObject(i));
                                    item.setFollowed(user.isStatusFollow());
                                    item.setDescription(user.getAddress());
                                    item.setName(user.getName());
                                    item.setImageUrl(user.getAvatar());
                                    item.setKey(user.getId());
                                } else if (type.equals("Library")) {
                                    Library library = Library.fromJson(results.getJSONObject(i));
                                    item.setFollowed(library.getStatusFollow());
                                    item.setName(library.getName());
                                    item.setDescription(library.getAddress());
                                    item.setImageUrl(library.getImage());
                                    item.setKey(library.getId());
                                    // The library is wrapped so onItemClick can later build an
                                    // EpustakaActivity extra from this row.
                                    item.setEpustaka(new ELibrary(library, 0, null));
                                } else if (type.equals("Author")) {
                                    Author author = Author.fromJson(results.getJSONObject(i));
                                    item.setFollowed(author.isStatusFollow());
                                    item.setName(author.getName());
                                    item.setDescription(author.getDescription());
                                    item.setImageUrl(author.getAvatar());
                                    item.setKey(author.getId());
                                } else continue;

                                adapter.add(item);
                            }
                        }

                        // Reported after the rows are added, so the host sees the total once the
                        // list is already updated.
                        pageListener.onPageLoaded(totalCount, loadType);
                    } else {
                        // A non-OK code adds no rows and reports 0, but keeps the page and total
                        // values from before.
                        pageListener.onPageLoaded(0, loadType);
                    }
                } catch (JSONException e) {
                    // On a parse failure the listener is not told; loading has already been
                    // cleared above.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.GONE);
                // Undoes the increment made in fetchPage, so the next request asks for the same
                // page number.
                currentPage--;
                // retry the same page for this error type
                if (error instanceof TimeoutError) {
                    // There is no retry limit; every error of this type sends another
                    // request.
                    fetchPage();
                }
            }
        };
        // A null body makes this a GET request whose parameters are all in the URL.
        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * With 20 rows shown and a total of 45 this fetches; with 45 of 45, or while a request is
     * running, it does nothing.
     */
    public void loadMoreIfNeeded() {
        if (!loading) {
            if (adapter.getCount() < totalCount) fetchPage();
        }
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Caches the application, the activity and the listener cast; later callbacks use these
        // fields.
        app = (AksaramayaApp) act.getApplication();
        activity = act;
        pageListener = (PageLoadListener) act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getInt returns 0 for a missing key, which matches no load type, so fetchPage would then
        // send nothing.
        loadType = args.getInt(EXTRA_LOAD_WHAT);
        itemId = args.getInt(EXTRA_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_action_of_book, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.user_action_of_book_progress);
        userListView = (ListView) rootView.findViewById(R.id.user_action_of_book_lvUsers);
        loadMoreText = (MocoTextView) rootView.findViewById(R.id.user_action_of_book_tvLoadMore);
        // The adapter is recreated with every view and registers this fragment for its load-more
        // callbacks.
        adapter = new MObjectAdapter(getActivity(), R.layout.mobject_adapter);
        adapter.setLoadMoreListener(this);
        userListView.setAdapter(adapter);
        userListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the counters so a recreated view starts again from page 1 instead of continuing
        // the old paging.
        resetList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MObject data = ((MObjectAdapter) parent.getAdapter()).getItem(position);
        Intent intent = null;

        // Mixed rows dispatch on their stored type. The author case opens through an app helper
        // and leaves intent null, so startActivity is skipped.
        if (loadType == TYPE_MIXED) {
            String type = data.getType();
            if (type.equalsIgnoreCase("User")) {
                intent = new Intent(activity, UserDetail.class);
                intent.putExtra("loadwhat", UserDetail.TYPE_USER);
                intent.putExtra("user", rowUser(data));
            } else if (type.equalsIgnoreCase("Author")) {
                app.openAuthorDetail(activity, rowAuthor(data));
            } else if (type.equalsIgnoreCase("Library")) {
                intent = new Intent(activity, EpustakaActivity.class);
                // Rebuilds the ELibrary from the stored library with the same 0 and null arguments
                // used when the row was built.
                intent.putExtra("elibrary", new ELibrary(data.getEpustaka().getLibrary(), 0, null));
            }
        } else {
            intent = new Intent(activity, UserDetail.class);
            intent.putExtra("loadwhat", UserDetail.TYPE_USER);
            intent.putExtra("user", rowUser(data));
        }
        if (intent != null) startActivity(intent);
    }

    /**
     * Builds a minimal User from the row with only the id, name and avatar; the key is cast to int
     * for setId.
     */
    User rowUser(MObject data) {
        User user = new User();
        user.setId((int) data.getKey());
        user.setName(data.getName());
        user.setAvatar(data.getImageUrl());
        return user;
    }

    /**
     * Same as rowUser, but the key is passed on without a cast.
     */
    Author rowAuthor(MObject data) {
        Author author = new Author();
        author.setId(data.getKey());
        author.setName(data.getName());
        author.setAvatar(data.getImageUrl());
        return author;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is requested only here, since fetchPage touches the progress bar and the
        // adapter created in onCreateView.
        fetchPage();
    }
}
