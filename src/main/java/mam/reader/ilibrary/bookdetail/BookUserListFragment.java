/*
 * Shows a paged list of users tied to one book, choosing the server endpoint by a load type passed
 * in the arguments. When the view is created it fetches the first page. Later pages come when the
 * adapter reports it needs more, through onLoadMore and loadNextPage. Each successful response is
 * turned into MObject rows appended to the adapter, and the host activity is told the total count.
 * currentPage, totalPages and loading are shared between the request code and its callbacks, and
 * they decide when the next page may be requested.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookUserListFragment extends Fragment implements View.OnTouchListener, MObjectAdapter.LoadMoreListener {
    AksaramayaApp app;
    Activity activity;
    UserAdapter.UserActionListener adapterListener;
    UsersLoadedListener listener;
    View rootView;
    ProgressBar progressBar;
    ListView userList;
    MObjectAdapter adapter;
    /**
     * True from the moment a request is built until its success or error callback runs;
     * loadNextPage will not start another request while it is set.
     */
    boolean loading;
    /**
     * Page last requested or confirmed by the server; 0 means nothing is loaded yet, which is also
     * the case that makes the progress bar show.
     */
    int currentPage;
    int totalItems;
    int totalPages;
    int loadType;
    long bookId;

    public static String LOAD_TYPE_KEY = "loadWhat";
    public static int TYPE_READ = 1;
    public static int TYPE_OTHER = 2;
    public static int TYPE_WANTED = 3;
    public static int TYPE_BORROWERS = 4;
    public static int TYPE_QUEUE = 5;
    public static int TYPE_DONATORS = 6;

    public interface UsersLoadedListener{
        public void onUsersLoaded(int totalUser,int loadType);
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }
 
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp)activity.getApplication();
        this.activity = activity;
        // Both casts throw ClassCastException unless the host activity implements
        // UsersLoadedListener and UserAdapter.UserActionListener.
        this.listener = (UsersLoadedListener)activity;
        this.adapterListener = (UserAdapter.UserActionListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required: LOAD_TYPE_KEY picks the endpoint and "key" holds the book id;
        // without a bundle getArguments() returns null here.
        loadType = getArguments().getInt(LOAD_TYPE_KEY);
        bookId = getArguments().getLong("key");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the page counter along with the rows means a re-created view starts again from
        // page 1 instead of continuing from the old count.
        clearList();
    }

    void clearList(){
        if (adapter != null){
            adapter.clear();
            currentPage = 0;
            totalItems = 0;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_action_of_book, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.user_action_of_book_progress);
        userList = (ListView)rootView.findViewById(R.id.user_action_of_book_lvUsers);
        adapter = new MObjectAdapter(activity,R.layout.mobject_adapter);
        // The fragment, not the activity, receives the adapter's load-more callbacks, so paging
        // stays inside this class.
        adapter.setLoadMoreListener(this);
        userList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetchUsers();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    void fetchUsers(){
        loading = true;
        // Only the first page shows the progress bar; later pages load behind the rows already
        // shown.
        if (currentPage == 0 ){
            progressBar.setVisibility(View.VISIBLE);
        }
        String url = "";
        if(loadType == TYPE_WANTED){
            url = app.getBaseUrl() + ApiEndpoints.wantBookUrl;
        } else if(loadType == TYPE_READ){
            url = app.getBaseUrl() + ApiEndpoints.readingBookUrl;
        } else if (loadType == TYPE_OTHER){
            url = app.getBaseUrl() + ApiEndpoints.hasReadingBooksUrl;
        } else if (loadType == TYPE_BORROWERS){
            url = app.getBaseUrl() + ApiEndpoints.hasBorrowUrl;
        } else if (loadType == TYPE_QUEUE){
            url = app.getBaseUrl() + ApiEndpoints.userWantThisUrl;
        } else if (loadType == TYPE_DONATORS){
            url = app.getBaseUrl() + ApiEndpoints.donatorsListUrl;
        } else {
            // Any other load type makes no request.
            return;
        }

        // Non-donator types pass their parameters in the query string and advance currentPage
        // here; the queue endpoint names the book as type=Book&key= instead of book_id. For
        // example a first fetch with currentPage 0 asks for page=1 and leaves currentPage at 1.
        if(loadType != TYPE_DONATORS){
            url = loadType != TYPE_QUEUE
                    ?   url + "?client_id=" + ApiEndpoints.clientId + "&book_id=" + bookId + "&page=" + (++currentPage) + "&per_page=" +app.perPage + "&access_token=" + app.getAccessToken()
                    :   url + "?client_id=" + ApiEndpoints.clientId + "&type=Book&key=" + bookId + "&page=" + (++currentPage) + "&per_page=" +app.perPage + "&access_token=" + app.getAccessToken();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                ApiResponse apiRespons = new ApiResponse(activity, response);
                JSONObject tmp = null;
                try {
                    tmp = apiRespons.getMeta();
                    if(tmp.getInt("code") == ApiEndpoints.ResponseKeys.statusOk){

                        // The server's page number, when present, replaces the locally incremented
                        // one, so later requests follow it.
                        if(apiRespons.getDataObject().has("current_page")){
                            currentPage = apiRespons.getDataObject().getInt("current_page");
                        }

                        totalPages = apiRespons.getNumPages();
                        totalItems = apiRespons.getTotalResult();
                        app.logDebug(this,currentPage + "/" + totalPages + "/" + totalItems);

                        // Donator responses nest their rows in a Donator array inside the data
                        // object; every other type returns its rows as the data array.
                        JSONArray arr = loadType != TYPE_DONATORS ? apiRespons.getDataArray() : apiRespons.getDataObject().getJSONArray("Donator");

                        for (int x = 0; x < arr.length(); x++) {
                            JSONObject tmp2 = arr.getJSONObject(x);
                            // Queue entries wrap the user in a User object, so the row is
                            // unwrapped before parsing.
                            tmp2 = loadType != TYPE_QUEUE ? tmp2 : tmp2.getJSONObject("User");
                            User user = User.fromJson(tmp2);
                            MObject row = new MObject();
                            row.setFollowed(user.isStatusFollow());
                            row.setName(user.getName());
                            // Donator rows show how many copies the user gave, for example "3
                            // Copy", where other types show the address.
                            row.setDescription(loadType != TYPE_DONATORS ? user.getAddress() : user.getTotalCopy() + " Copy");
                            row.setImageUrl(user.getAvatar());
                            row.setKey(user.getId());
                            row.setType("User");
                            adapter.add(row);
                        }
                    }

                    // Runs whenever the response parses, even when the status code is not OK, in
                    // which case the last known totalItems is reported.
                    listener.onUsersLoaded(totalItems,loadType);


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                // Undoes the increment made when the URL or body was built, so a retry or the next
                // loadNextPage asks for the same page again.
                currentPage--;
                progressBar.setVisibility(View.GONE);
                // Only timeouts trigger an immediate refetch.
                if (error instanceof TimeoutError) {
                    fetchUsers();
                }
            }
        };

        JsonObjectRequest request = null;

        if(loadType != TYPE_DONATORS){
            request = new JsonObjectRequest(url, null, successListener, errorListener);
        } else {
            // the donator list takes its parameters in the request body
            JSONObject params = new JSONObject();
            try {
                params.put("access_token",app.getAccessToken());
                params.put("book_id",bookId);
                // The donator request advances currentPage inside the body rather than the URL,
                // for example page 1 on the first call.
                params.put("page",++currentPage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            app.logDebug(this,params.toString());
            request = new JsonObjectRequest(url,params,successListener,errorListener);
        }

        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    void loadNextPage(){
        // Fetches only when idle, when at least one row is already shown, and when pages remain:
        // with currentPage 2 and totalPages 3 it asks for page 3, and with 3 of 3 it does nothing.
        if(!loading && !adapter.isEmpty() && currentPage < totalPages){
            fetchUsers();
        }
    }
}
