/*
 * Shows a paged list of a user's followers, the accounts they follow, or the users who liked a
 * feed item, chosen by the load_what extra. fetchPage builds a GET request for the next page, and
 * its listener hands the response to appendUsers, which turns each entry into an MObject row in
 * MObjectAdapter. currentPage, totalCount, loading and resetList are shared between the request,
 * its listeners and loadMoreIfNeeded, which the adapter triggers through onLoadMore. For followers
 * and following, the first page is cached in a private file and shown before the network answers.
 */
package mam.reader.ilibrary.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.TimeoutError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListActivity extends AppCompatActivity implements MObjectAdapter.LoadMoreListener {

    /**
     * Values of the EXTRA_LOAD_WHAT extra; they pick the title, the endpoint, the cache file name
     * and how rows are parsed.
     */
    public static int FOLLOWERS_TYPE = 1;
    public static int FOLLOWING_TYPE = 2;
    public static int LIKES_TYPE = 3;

    /**
     * EXTRA_KEY carries the feed item key, used only by the likes request.
     */
    public static String EXTRA_LOAD_WHAT = "load_what";
    public static String EXTRA_KEY ="key";

    AksaramayaApp app;
    Activity activity;
    int loadType;
    int feedKey;

    ProgressBar loadingBar;
    ListView listView;
    MObjectAdapter adapter;
    MocoTextView loadMoreView;

    /**
     * True while a request is in flight; loadMoreIfNeeded checks it so onLoadMore does not start a
     * second request while one is running.
     */
    boolean loading;

    /**
     * currentPage is the last page requested, not the last received, because fetchPage
     * pre-increments it when building the URL. totalCount is the server's total, against which the
     * adapter count is compared.
     */
    int currentPage;
    int totalCount;
    /**
     * Set when the cached page is on screen, so the first successful response clears those rows
     * before adding fresh ones.
     */
    boolean resetList;

    @Override
    public void onLoadMore() {
        loadMoreIfNeeded();
    }

    /**
     * Reads the file saved after a page-1 response, named from the stored email, the list type and
     * the app version code, so another account's or an older build's cache is not picked up. A
     * missing file gives null and nothing is shown; unparsable content is logged and skipped.
     */
    void loadCachedPage(int type) {
        String userFollowingContent = app.readPrivateFile("." +
                app.getPrefs().getString("email", "") +
                "_user_following_" + type + "_" + app.appVersionCode +".txt");
        if (userFollowingContent != null) {
            JSONObject userFollowingJson = null;
            try {
                userFollowingJson = new JSONObject(userFollowingContent);
                ApiResponse userFollowingData = new ApiResponse(activity, userFollowingJson);
                appendUsers(userFollowingData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds rows without clearing, so callers decide when to clear; it also overwrites currentPage
     * and totalCount from the response. A JSON error ends the loop, leaving rows added before it
     * in place.
     */
    void appendUsers(ApiResponse userFollowingData) {
        try {
            currentPage = userFollowingData.getCurrentPage();
            totalCount = userFollowingData.getTotalResult();
            // Likes responses hold users under a users array in the data object; follow status
            // comes from each user's own flag.
            if (loadType == LIKES_TYPE) {
                try {
                    JSONArray likesJsonArray = userFollowingData.getDataObject().getJSONArray("users");
                    if (likesJsonArray != null) {
                        if (likesJsonArray.length() > 0) {
                            for (int likesIndex = 0; likesIndex < likesJsonArray.length(); likesIndex++) {
                                MObject mObject = new MObject();
                                User userObject = User.fromJson(likesJsonArray.getJSONObject(likesIndex));
                                if (loadType == FOLLOWING_TYPE) {
                                    mObject.setFollowed(true);
                                } else {
                                    mObject.setFollowed(userObject.isStatusFollow());
                                }
                                mObject.setDescription(userObject.getAddress());
                                mObject.setName(userObject.getName());
                                mObject.setImageUrl(userObject.getAvatar());
                                mObject.setKey(userObject.getId());
                                mObject.setType("User");

                                adapter.add(mObject);
                            }
                        }
                    }
                } catch (JSONException e) {
                }

            } else {
                // Followers entries are always treated as users; following entries name their own
                // type, and being in the following list marks them as followed. An entry whose
                // type is none of User, Library or Author is still added, with only its type set.
                for (int index = 0; index < userFollowingData.getDataArray().length(); index++) {
                    app.logDebug(this, userFollowingData.getDataArray().getJSONObject(index).toString());
                    JSONArray userJsonArray = userFollowingData.getDataArray();
                    String userType = "User";
                    if (loadType == FOLLOWING_TYPE) {
                        userType = userJsonArray.getJSONObject(index).getString("type");
                    }
                    MObject mObject = new MObject();
                    mObject.setType(userType);
                    if (userType.equals("User")) {
                        User userObject = User.fromJson(userJsonArray.getJSONObject(index));
                        if (loadType == FOLLOWING_TYPE) {
                            mObject.setFollowed(true);
                        } else {
                            mObject.setFollowed(userObject.isStatusFollow());
                        }
                        mObject.setDescription(userObject.getAddress());
                        mObject.setName(userObject.getName());
                        mObject.setImageUrl(userObject.getAvatar());
                        mObject.setKey(userObject.getId());
                    } else if (userType.equals("Library")) {
                        Library library = Library.fromJson(userJsonArray.getJSONObject(index));
                        if (loadType == FOLLOWING_TYPE) {
                            mObject.setFollowed(true);
                        } else {
                            mObject.setFollowed(library.getStatusFollow());
                        }
                        mObject.setName(library.getName());
                        mObject.setDescription(library.getAddress());
                        mObject.setImageUrl(library.getImage());
                        mObject.setKey(library.getId());
                        // Library rows also carry an ELibrary wrapper built from the parsed
                        // library.
                        mObject.setEpustaka(new ELibrary(library, 0, null));
                    } else if (userType.equals("Author")) {
                        Author author = Author.fromJson(userJsonArray.getJSONObject(index));
                        if (loadType == FOLLOWING_TYPE) {
                            mObject.setFollowed(true);
                        } else {
                            mObject.setFollowed(author.isStatusFollow());
                        }
                        mObject.setName(author.getName());
                        mObject.setDescription(author.getDescription());
                        mObject.setImageUrl(author.getAvatar());
                        mObject.setKey(author.getId());
                    }
                    adapter.add(mObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void bindViews() {
        MocoTextView userFollowingTitleText = (MocoTextView) findViewById(R.id.user_following_title);
        if (loadType == FOLLOWERS_TYPE) {
            userFollowingTitleText.setText("Followers");
        } else if (loadType == FOLLOWING_TYPE) {
            userFollowingTitleText.setText("Following");
        } else if (loadType == LIKES_TYPE) {
            userFollowingTitleText.setText(getResources().getString(R.string.like_this_activity));
        }

        loadingBar = (ProgressBar) findViewById(R.id.user_following_progress);
        listView = (ListView) findViewById(R.id.user_following_list);
        adapter = new MObjectAdapter(activity, R.layout.mobject_adapter);
        adapter.setLoadMoreListener(this);
        // Following lists call markEndReached on the adapter at once, unlike followers and likes.
        if (loadType==FOLLOWING_TYPE) {
            adapter.markEndReached();
        }
        listView.setAdapter(adapter);
        loadMoreView = (MocoTextView) findViewById(R.id.user_following_tvLoadMore);
    }

    void fetchPage(final int type) {
        // Show the cached first page while the first request is running
        if (adapter.isEmpty() && type!=LIKES_TYPE) {
            loadCachedPage(type);
            resetList = true;
            // The counters are reset after the cached page is appended, because appendUsers copied
            // the cached page number; without this the request would ask for page 2 instead of
            // page 1.
            totalCount = 0;
            currentPage = 0;
        }

        loading = true;

        // The footer loader is used when appending a later page to a filled list; the full
        // progress bar is used for the first page.
        if (currentPage > 0 && adapter.getCount() > 0) {
            loadMoreView.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.VISIBLE);
        }

        String urlString;
        // Likes use their own endpoint and are keyed by the feed item; followers and following use
        // the profile endpoints keyed by the stored user_id.
        if (type == LIKES_TYPE) {
            urlString = app.getBaseUrl() + ApiEndpoints.likeUsersUrl;
        } else{
            if (type==FOLLOWERS_TYPE)
                urlString = app.getBaseUrl() + ApiEndpoints.followerProfileUrl;
            else
                urlString = app.getBaseUrl() + ApiEndpoints.followingProfileUrl;
        }

        Response.Listener<JSONObject> feedSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());

                loading = false;
                loadingBar.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                ApiResponse userFollowingData = new ApiResponse(activity, response);
                try {
                    if (userFollowingData.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        // Clearing happens here, not when the cache was shown, so cached rows stay
                        // visible until fresh data replaces them.
                        if (resetList) {
                            adapter.clear();
                            resetList = false;
                        }

                        // Only page 1 of followers or following is cached, matching what
                        // loadCachedPage reads back.
                        if (userFollowingData.getCurrentPage() == 1 && type!=LIKES_TYPE) {
                            app.saveToPrivateFile("." +
                                    app.getPrefs().getString("email", "") +
                                    "_user_following_" + type + "_" + app.appVersionCode + ".txt",
                                    response.toString());
                        }
                        appendUsers(userFollowingData);
                    } else {
                        // A non-OK code resets paging and empties the list, so loadMoreIfNeeded
                        // asks for nothing more, since a count of 0 is not below a total of 0.
                        currentPage = totalCount = 0;
                        adapter.clear();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener feedErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                loadingBar.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                // For timeout errors, the counter is stepped back and the same page is requested
                // again. Other errors only show a toast.
                if (error instanceof TimeoutError) {
                    // Example: page 3 times out; currentPage drops from 3 to 2 and the retry's
                    // pre-increment asks for page 3 again.
                    currentPage--;
                    fetchPage(type);
                } else {
                    app.showToast(app.getErrorMessage(error));
                }
            }
        };

        JsonObjectRequest feedRequest;
        if (type==LIKES_TYPE) {
            // The pre-increment both advances the counter and puts the new value in the URL:
            // starting from 0, the first request asks for page=1.
            feedRequest = new JsonObjectRequest(urlString +
                    "?access_token=" + app.getAccessToken() +
                    "&client_id=" + ApiEndpoints.clientId +
                    "&type=Feed" +
                    "&key=" + feedKey +
                    "&page=" + (++currentPage) +
                    "&per_page=" + app.perPage,
                    null, feedSuccessListener, feedErrorListener);
        } else {
            feedRequest = new JsonObjectRequest(urlString +
                    "?access_token=" + app.getAccessToken() +
                    "&client_id=" + ApiEndpoints.clientId +
                    "&user_id=" + app.getPrefs().getInt("user_id", 0) +
                    "&page=" + (++currentPage) +
                    "&per_page=" + app.perPage,
                    null, feedSuccessListener, feedErrorListener);
        }
        app.logDebug(this, feedRequest.getUrl());
        app.getRequestQueue().add(feedRequest);
    }

    public void back(View v){
        finish();
    }

    void loadMoreIfNeeded() {
        // With 20 rows shown of a total of 45 and no request running, the next page is fetched; at
        // 45 of 45 nothing happens.
        if (!loading && adapter.getCount() < totalCount) {
            fetchPage(loadType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_following);
        app = (AksaramayaApp) getApplication();
        activity = this;
        if (!getIntent().hasExtra(EXTRA_LOAD_WHAT) && !getIntent().hasExtra("userId")) {
            finish();
        }
        // A missing extra makes getInt return 0, which matches none of the type constants; the key
        // only matters for likes.
        loadType = getIntent().getExtras().getInt(EXTRA_LOAD_WHAT);
        feedKey = getIntent().getExtras().getInt(EXTRA_KEY);
        bindViews();
        fetchPage(loadType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.onLogEvent("User.FriendList");
    }
}
