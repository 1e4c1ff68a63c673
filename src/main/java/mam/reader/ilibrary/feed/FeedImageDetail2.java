/*
 * Shows one image feed post with its sender, description, like count and a paged list of comments,
 * and lets the user like the post and like, report, delete or add comments. onCreate reads the
 * post from the launching Intent, and initViews builds the list header, starts the first comment
 * page and sets up paging on scroll. Each comment action changes the CommentItem in the adapter at
 * once, sends a Volley request, and undoes the change from the saved-state maps if the server
 * refuses or the request fails. Post like state and the comment count are written into
 * resultIntent, which is handed back to the caller as the activity result.
 */
package mam.reader.ilibrary.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.api.ApiEndpoints.ResponseKeys;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.dashboard.UserListActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.comment.Comment;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.CommentVote;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedImageDetail2 extends FragmentActivity implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener, CommentFragment.CommentListener, AlertDialogFragment.ActionListener {

    MocoButton postButton;

    /**
     * Used only as the type and key of a comment built locally in postComment; requests use
     * feed.getId() and the literal "Feed" instead.
     */
    String imageUrl;
    String feedType;
    long feedId;

    AksaramayaApp app;

    /**
     * Its id is the key sent in every post-level request: the comment page, like, unlike and new
     * comment requests, and the likes list.
     */
    Feed feed;

    FragmentActivity activity;
    StatusItem statusItem;
    User sender;

    /**
     * The post's index as passed in by the caller, echoed back unchanged in resultIntent.
     */
    int position;
    /**
     * The post's like count, changed by one on each successful post like or unlike.
     */
    int totalLikes;
    /**
     * Last known total comment count, written to the result by updateCommentCount.
     */
    int totalComments;

    ListView commentList;
    CommentAdapter commentAdapter;

    EditText commentInput;
    CommentItem newComment;

    /**
     * True while a comment page request is in flight; loadMoreIfNeeded reads it to avoid starting
     * a second page request.
     */
    boolean isLoading;

    /**
     * Left unset, so it is 0, the action value that applyLikeChange and revertLikeChange handle in
     * their case 0 branches.
     */
    static int ACTION_NONE;

    static int ACTION_LIKE = 1;
    static int ACTION_REPORT = 2;
    /**
     * Per comment id, the value saved by applyLikeChange or saveLikeState before an optimistic
     * change: the like state for a like or unlike, but the report state for a report.
     */
    Map<Long, Integer> savedLikeStates = new HashMap<>();
    /**
     * Per comment id, the liked value from before a report withdrew it, read back if the report
     * fails.
     */
    Map<Long, Integer> savedReportLikeStates = new HashMap<>();
    /**
     * Per comment id, the text a comment had before deleteComment replaced it with the deleted
     * placeholder, read back if the delete fails.
     */
    Map<Long, String> savedCommentTexts = new HashMap<>();
    MocoTextView loadMoreText;

    /**
     * Y of the last finger-down on the comment list; onTouch compares it with upY to detect a
     * vertical swipe.
     */
    float downY;
    float upY;

    ImageView likeIcon;
    int lastLikeState;
    View likeButton;
    /**
     * 1 when the current user likes the post, any other value when not; onClick and refreshLikeUi
     * test only for 1.
     */
    int hasLike;
    ImageView feedImage;
    ImageView senderPhoto;
    MocoTextView senderName;
    MocoTextView dateText;
    MocoTextView likeCountText;
    MocoTextView descriptionText;
    /**
     * Last comment page requested or confirmed by the server; starts at 0, so the first
     * loadComments asks for page 1.
     */
    int page;
    ProgressBar progressBar;
    /**
     * Total comments reported by the server, plus or minus locally posted comments;
     * loadMoreIfNeeded stops paging once the adapter holds this many.
     */
    int commentsTotal;
    /**
     * The Intent passed to setResult in initViews; later calls keep putting fresh extras onto this
     * same object.
     */
    Intent resultIntent;
    View infoPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requires the "feed", "statusItem" and "sender" extras to be present, since initViews and
        // loadComments dereference them without null checks; the int extras default to 0.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_image_detail_2);
        app = (AksaramayaApp) getApplication();
        activity = this;
        feed = getIntent().getParcelableExtra("feed");
        statusItem = getIntent().getParcelableExtra("statusItem");
        sender = getIntent().getParcelableExtra("sender");
        imageUrl = getIntent().getStringExtra("imageUrl");
        hasLike = getIntent().getIntExtra("hasLike", 0);
        totalLikes = getIntent().getIntExtra("totalLikes", 0);
        totalComments = getIntent().getIntExtra("totalComments", 0);
        position = getIntent().getIntExtra("position", 0);
        initViews();
        // Runs after initViews because it writes to likeIcon and likeCountText, which initViews
        // looks up.
        refreshLikeUi();
    }

    /**
     * Builds the header from the sender and status, attaches it as a non-selectable list header,
     * and starts the first page load before the adapter exists. It then sets the scroll paging
     * listener and seeds resultIntent with the incoming like and comment values.
     */
    void initViews() {
        commentList = (ListView) findViewById(R.id.comment_fragment_list2);
        ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.feed_detail_header, commentList, false);
        infoPanel = headerView.findViewById(R.id.feed_image_detail_2_info);
        senderPhoto = (ImageView) headerView.findViewById(R.id.feed_image_detail_2_ivSenderPhoto);
        senderName = (MocoTextView) headerView.findViewById(R.id.feed_image_detail_2_tvSenderName);
        dateText = (MocoTextView) headerView.findViewById(R.id.feed_image_detail_2_tvDate);
        descriptionText = (MocoTextView) headerView.findViewById(R.id.feed_image_detail_2_tvDesc);
        feedImage = (ImageView) headerView.findViewById(R.id.feeds_image_detail_2_ivImage);
        likeButton = headerView.findViewById(R.id.feeds_image_detail_2_btnLike);
        likeIcon = (ImageView) headerView.findViewById(R.id.feeds_image_detail_2_ivLike);
        likeIcon.setOnClickListener(this);
        likeCountText = (MocoTextView) headerView.findViewById(R.id.feeds_image_detail_2_tvTotalLike);

        app.getImageLoader().displayImage(sender.getAvatar(), senderPhoto, app.getRoundedOptions(AksaramayaApp.avatarType), app.getImageDownloader());
        // The header is added before setAdapter; with isSelectable false it takes no clicks as a
        // list row, but its own child views still handle clicks.
        commentList.addHeaderView(headerView, null, false);
        senderName.setText(sender.getName());
        // A missing status or the literal text "none" (any case) shows a fixed placeholder;
        // otherwise the status text is rendered as HTML.
        if (statusItem.getStatus() == null || statusItem.getStatus().getText().equalsIgnoreCase("none")) {
            descriptionText.setText("Tidak ada deskripsi");
        } else {
            descriptionText.setText(Html.fromHtml(statusItem.getStatus().getText()));
        }

        progressBar = (ProgressBar) findViewById(R.id.comment_fragment_progress);
        commentInput = (EditText) findViewById(R.id.comment_fragment_etComment);
        commentInput.setOnKeyListener(this);
        postButton = (MocoButton) findViewById(R.id.comment_fragment_btnPost);
        postButton.setOnClickListener(this);

        app.logDebug(this, "image uri " + imageUrl);
        app.getImageLoader().displayImage(imageUrl, feedImage, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

        // The adapter does not exist yet; the first page request does not touch it.
        loadComments();
        commentAdapter = new CommentAdapter(app, R.layout.comment_item);
        commentList.setAdapter(commentAdapter);
        loadMoreText = (MocoTextView) findViewById(R.id.comment_fragment_tvLoadMore);
        // The touch listener only records swipe gestures and returns false, so the list still
        // scrolls normally.
        commentList.setOnTouchListener(this);

        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback; loadMoreIfNeeded's isLoading and count checks
                // keep this from firing more than one request at a time.
                loadMoreIfNeeded();
            }
        });
        resultIntent = new Intent();
        resultIntent.putExtra("hasLike", hasLike);
        resultIntent.putExtra("totalLikes", totalLikes);
        resultIntent.putExtra("position", position);
        updateCommentCount(totalComments);
        // Sets the result once here; likeFeed, unlikeFeed and updateCommentCount later update the
        // same Intent's extras.
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Picks the active or plain like icon from hasLike. When totalLikes is 0 the count text is
     * left as it was, not cleared.
     */
    void refreshLikeUi() {
        if (hasLike == 1) {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.like_active));
        } else {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.like));
        }
        if (totalLikes > 0) {
            likeCountText.setText(totalLikes + " Orang menyukai ini");
        }
    }

    /**
     * Requests the next page of comments with a GET (the JSON body is null) and appends the
     * results to the adapter. The page number is pre-incremented inside the URL, so page holds the
     * requested page as soon as the request is queued.
     */
    void loadComments() {
        progressBar.setVisibility(View.VISIBLE);
        isLoading = true;
        // Shows the "load more" text only for later pages with rows already on screen; on the
        // first call page is 0, so the adapter, which is still null, is never read.
        if (page > 1 && commentAdapter.getCount() > 0) {
            loadMoreText.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.GONE);
                isLoading = false;
                ApiResponse apiResponse = new ApiResponse(FeedImageDetail2.this, response);
                try {
                    // Only a meta code equal to statusOk adds rows; any other code just clears the
                    // loading state and leaves page at the value that was requested.
                    boolean apiSuccess = (apiResponse.getMeta().getInt("code") == ResponseKeys.statusOk);
                    if (apiSuccess) {
                        // Takes page and the total from the server, so the next ++page follows the
                        // server's paging even if it differs from the local count.
                        page = apiResponse.getCurrentPage();
                        commentsTotal = apiResponse.getTotalResult();
                        for (int i = 0; i < apiResponse.getDataArray().length(); i++) {
                            commentAdapter.add(CommentItem.fromJson(apiResponse.getDataArray().getJSONObject(i)));
                        }
                        updateCommentCount(apiResponse.getTotalResult());
                    }
                } catch (JSONException e) {
                }
            }
        };
        // Only timeouts are retried; other errors just clear the loading flag, so the next scroll
        // past the end requests the next page number again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.GONE);
                isLoading = false;
                // Request the same page again for this error type
                if (volleyError instanceof TimeoutError) {
                    // Steps back one so the ++page in loadComments asks for the same page: a
                    // timed-out request for page 3 leaves page at 3, it becomes 2, and the retry
                    // asks for page 3.
                    page--;
                    loadComments();
                }
            }
        };
        // The feed id is sent as key with type Feed, and app.perPage sets the page size.
        String url = app.getBaseUrl() + ApiEndpoints.commentsIndexUrl + "?access_token=" + app.getAccessToken() + "&type=Feed&key=" + feed.getId() + "&per_page=" + app.perPage + "&page=" + ++page;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        app.getRequestQueue().add(jsonObjectRequest);
    }

    void openSenderProfile(User user) {
        app.openUserDetail(this, user);
    }

    /**
     * One handler for the header like icon and the post button; a view that matches neither is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == likeIcon) {
            // A liked post (hasLike 1) is unliked, any other value likes it.
            if (hasLike == 1) {
                unlikeFeed(0);
            } else {
                likeFeed();
            }
        }
        if (v == postButton) {
            // Without a saved access token the login screen is opened for a result instead of
            // posting.
            if (app.hasAccessToken()) {
                postComment(commentInput);
            } else {
                Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
                startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
            }
        }
    }

    /**
     * Posts a like for the whole feed post. Unlike the comment actions, the UI changes only after
     * a statusOk reply; a failure is only logged, so icon and count stay as they were.
     */
    public void likeFeed() {
        String url = app.getBaseUrl() + ApiEndpoints.addLikeUrl;
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getAccessToken());
            params.put("type", "Feed");
            params.put("key", feed.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(FeedImageDetail2.this, response);
                boolean success = (apiResponse.getCode() == ResponseKeys.statusOk);
                if (success) {
                    // hasLike and totalLikes change before refreshLikeUi so the icon and count
                    // reflect the new like.
                    hasLike = 1;
                    totalLikes++;
                    refreshLikeUi();
                    resultIntent.putExtra("hasLike", hasLike);
                    resultIntent.putExtra("totalLikes", totalLikes);
                    resultIntent.putExtra("position", position);
                    resultIntent.putExtra("totalcomment", totalComments);
                    // Overwrites the text set by refreshLikeUi with the localized string; the else
                    // branch is taken only if totalLikes was 0 or less after the increment.
                    if (totalLikes > 0) {
                        likeCountText.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
                    } else {
                        likeCountText.setText(getResources().getString(R.string.like_this_activity));
                    }
                }

            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, error.toString());
            }
        };
        // The JSON body goes in the POST and the Content-Type header is set explicitly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener, errListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Mirror of likeFeed against the cancel-like endpoint: on a statusOk reply hasLike becomes 0
     * and totalLikes drops by one; errors are only logged.
     */
    public void unlikeFeed(final int action) {
        String url = app.getBaseUrl() + ApiEndpoints.cancelLikeUrl;
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getAccessToken());
            params.put("type", "Feed");
            params.put("key", feed.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());

                ApiResponse apiResponse = new ApiResponse(FeedImageDetail2.this, response);
                boolean success = (apiResponse.getCode() == ResponseKeys.statusOk);
                if (success) {
                    hasLike = 0;
                    totalLikes--;
                    refreshLikeUi();
                    resultIntent.putExtra("hasLike", hasLike);
                    resultIntent.putExtra("totalLikes", totalLikes);
                    // With one like removed from a count of 1 the count reaches 0, so the generic
                    // like prompt replaces the count text.
                    if (totalLikes > 0) {
                        likeCountText.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
                    } else {
                        likeCountText.setText(getResources().getString(R.string.like_this_activity));
                    }
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, error.toString());
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener, errListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onCommentCountChanged(int totalComments) {

    }


    /**
     * Likes or reports one comment optimistically: applyLikeChange updates the item first, then
     * the request goes to the add-like or report endpoint. A non-ok meta code or a network error
     * both call revertLikeChange to restore the saved values.
     */
    void sendLikeOrReport(final int actionCode, final String type, final long id, final int position) {
        String action = actionCode == ACTION_LIKE ? getResources().getString(R.string.like) : getResources().getString(R.string.report);
        String typeString = "";

        typeString += type.equalsIgnoreCase(ApiEndpoints.reviewType) ? " review" : " komentar";
        typeString = action + typeString;
        // Runs before the URL is chosen, so the local change and the saved state are in place
        // before any response can arrive.
        applyLikeChange(actionCode, type, id, position);


        JSONObject params = new JSONObject();
        try {
            // The token comes from the saved preferences, with "" if none is stored.
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("type", type);
            params.put("key", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "";
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    // A reply that parses but carries a non-ok code is treated as a failure; the
                    // first entry of the error message array is shown as a toast.
                    if (meta.getInt(ResponseKeys.codeKey) != ResponseKeys.statusOk) {
                        revertLikeChange(actionCode, type, id, position);
                        Toast.makeText(FeedImageDetail2.this, meta.getJSONArray(ResponseKeys.errorMessageKey).getString(0), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                revertLikeChange(actionCode, type, id, position);
                app.showMessageDialog(FeedImageDetail2.this, getResources().getString(R.string.error_occured), app.getErrorMessage(error));
            }
        };
        // The endpoint follows the action code; for any other code no request is sent.
        if (actionCode == ACTION_LIKE) {
            url = app.getBaseUrl() + ApiEndpoints.addLikeUrl;

        } else if (actionCode == ACTION_REPORT) {
            url = app.getBaseUrl() + ApiEndpoints.reportLikeUrl;
        } else {
            return;
        }
        JsonObjectRequest likeRequest = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.logDebug(this, likeRequest.getUrl());
        app.getRequestQueue().add(likeRequest);
    }

    /**
     * Undoes applyLikeChange using the values saved for this comment id. The row is found again by
     * id through positionOf, because posting a comment or loading pages may have moved it since
     * the click.
     */
    void revertLikeChange(int action, String type, long id, int position) {
        CommentItem item = commentAdapter.getItem(positionOf(id, position));
        // This restores the saved state before the switch; the switch below sets the same saved
        // values again and also adjusts the counts.
        if (action == ACTION_LIKE) {
            item.getVote().setState(savedLikeStates.get(id));
        } else if (action == ACTION_REPORT) {
            item.getVote().setReportState(savedLikeStates.get(id));
        } else {
            return;
        }


        // A failed like loses the added like; a failed report gives back the like it removed. For
        // example, a liked comment with 5 likes that is reported drops to 4 with state 0, and
        // reverting brings state 1 and 5 likes back.
        switch (action) {
            case 0:
                item.getVote().setDislikeCount(item.getVote().getDislikeCount() - 1);
                break;
            case 1:
                item.getVote().setState(savedLikeStates.get(id));
                item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
                break;
            case 2:
                item.getVote().setReportState(savedLikeStates.get(id));
                item.getVote().setState(savedReportLikeStates.get(id));
                // Unboxes the saved Integer; the value was stored by applyLikeChange for this same
                // id before the request was sent.
                if (savedReportLikeStates.get(id) == 1) {
                    item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
                }
                break;
            default:
        }
        commentAdapter.notifyDataSetChanged();
    }


    // Updates the vote locally before the request is sent; the previous state is kept for revertLikeChange.
    void applyLikeChange(int action, String type, long id, int position) {
        CommentItem item = commentAdapter.getItem(position);
        // A like saves only the like state; a report saves the report state in savedLikeStates and
        // the like state in savedReportLikeStates, since it changes both.
        if (action == ACTION_LIKE) {
            savedLikeStates.put(id, item.getVote().getState());
        } else if (action == ACTION_REPORT) {
            savedLikeStates.put(id, item.getVote().getReportState());
            savedReportLikeStates.put(id, item.getVote().getState());
        }


        switch (action) {
            case 0:
                item.getVote().setState(CommentVote.DISLIKED);
                item.getVote().setDislikeCount(item.getVote().getDislikeCount() + 1);
                break;
            case 1:
                // A like adds one to the count, marks the comment liked and clears any report.
                item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
                item.getVote().setState(1);
                item.getVote().setReportState(0);
                break;
            case 2:
                // Reporting withdraws a like: a liked comment with 3 likes drops to 2 and shows
                // state 0 with report state 1.
                if (item.getVote().getState() == 1) {
                    item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
                }
                item.getVote().setState(0);
                item.getVote().setReportState(1);
                break;
            default:
        }
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a comment optimistically: a local item is put at the top of the list, then the request
     * is sent. On success the server's Comment replaces the local one; on failure the local item
     * is removed and the typed text is put back in the input.
     */
    void postComment(EditText commentInput) {
        final EditText input = commentInput;
        final String message = commentInput.getText().toString();

        // The timestamp serves as a temporary id until the server returns the stored comment
        final long timestamp = System.currentTimeMillis();
        newComment = new CommentItem();
        Comment comment = new Comment();
        comment.setId(timestamp);
        comment.setText(message);
        comment.setCreated("just now");
        comment.setType(feedType);
        comment.setKey(feedId);
        // Status 2 makes getView hide the like, report and delete panel for this row until the
        // server's comment replaces it.
        comment.setStatus(2);
        comment.setUserId(app.getSavedUser().getId());
        newComment.setComment(comment);
        newComment.setVote(new CommentVote());
        newComment.setUser(app.getSavedUser());

        // Inserted at index 0, which shifts every existing row down by one; positionOf exists so
        // revert paths still find the right row.
        commentAdapter.insert(newComment, 0);
        commentList.smoothScrollToPosition(0);
        // Counted before the server confirms, so paging in loadMoreIfNeeded still compares against
        // a total that includes this row.
        commentsTotal++;
        commentInput.setText("");

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("key", feed.getId());
            params.put("type", "Feed");
            params.put("comment", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "";
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(FeedImageDetail2.this, response);

                // On success only the Comment is swapped by its temporary id; the local vote and
                // user objects stay on the item.
                if (apiResponse.isSuccess()) {

                    try {
                        // The server's comment has its own id, so later lookups by id find the
                        // stored comment, not the timestamp.
                        Comment postedComment = Comment.fromJson(apiResponse.getDataObject().getJSONObject("comment"));
                        commentAdapter.updateComment(timestamp, postedComment);
                        updateCommentCount(commentsTotal);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Undoes the three optimistic steps: the text, the count and the inserted row.
                    input.setText(message);
                    commentsTotal--;
                    commentAdapter.removeComment(timestamp);
                    app.showAlertDialog(FeedImageDetail2.this, FeedImageDetail2.this, 4, getResources().getString(R.string.failed), getResources().getString(R.string.your_comment_has_not_been_send), getResources().getString(R.string.try_again));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, error.toString());
                input.setText(message);
                commentsTotal--;
                commentAdapter.removeComment(timestamp);
                app.showToast(app.getErrorMessage(error));
            }
        };
        url = app.getBaseUrl() + ApiEndpoints.addCommentUrl;
        // This constructor form has no method argument; Volley sends it as POST because the JSON
        // body is non-null.
        JsonObjectRequest request = new JsonObjectRequest(url, params, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.logDebug(this, "URL : " + request.getUrl());
        app.getRequestQueue().add(request);


    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only a key-down Enter in the comment box posts; returning true consumes that key-down,
        // while any other key or action returns false and is handled normally.
        if ((v.getId() == R.id.comment_fragment_etComment) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    postComment(commentInput);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Optimistic unlike or undislike for a comment: saves the current like state by id, sets the
     * vote to NONE and takes one off the matching count. restoreLikeState reverses it.
     */
    void saveLikeState(int action, String type, long id, int position) {
        CommentItem item = commentAdapter.getItem(position);
        savedLikeStates.put(id, item.getVote().getState());
        switch (action) {
            case 0:
                item.getVote().setState(CommentVote.NONE);
                item.getVote().setDislikeCount(item.getVote().getDislikeCount() - 1);
                break;
            case 1:
                item.getVote().setState(CommentVote.NONE);
                item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
                break;
            default:
        }
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses saveLikeState: puts back the saved state and adds the removed count back, finding
     * the row by id because it may have moved.
     */
    void restoreLikeState(int action, String type, long id, int position) {
        CommentItem item = commentAdapter.getItem(positionOf(id, position));
        item.getVote().setState(savedLikeStates.get(id));
        switch (action) {
            case 0:
                item.getVote().setDislikeCount(item.getVote().getDislikeCount() + 1);
                break;
            case 1:
                item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
                break;
            default:
        }
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Unlikes a comment optimistically through saveLikeState, then posts to the cancel-like
     * endpoint; a non-ok meta code or a network error calls restoreLikeState.
     */
    void unlikeComment(final int action, final String type, final long id, final int position) {
        saveLikeState(action, type, id, position);

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("type", type);
            params.put("key", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "";
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                JSONObject meta = null;
                try {
                    meta = response.getJSONObject("meta");
                    if (meta.getInt(ResponseKeys.codeKey) != ResponseKeys.statusOk) {
                        restoreLikeState(action, type, id, position);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                restoreLikeState(action, type, id, position);
                app.showMessageDialog(FeedImageDetail2.this, getString(R.string.error_occured), app.getErrorMessage(error));
            }
        };
        url = app.getBaseUrl() + ApiEndpoints.cancelLikeUrl;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Linear search of the adapter for the comment with this id. If it is not found, for example
     * after the row was removed, the position from the click is returned as it was.
     */
    private int positionOf(long id, int position) {
        for (int i = 0; i < commentAdapter.getCount(); i++) {
            if (commentAdapter.getItem(i).getComment().getId() == id) {
                return i;
            }
        }
        return position;
    }

    /**
     * Stores the count and writes it to the "totalcomment" extra so the caller gets it back with
     * the activity result.
     */
    public void updateCommentCount(int totalComments) {
        this.totalComments = totalComments;
        resultIntent.putExtra("totalcomment", totalComments);
    }

    /**
     * Deletes a comment or review optimistically: the text is saved, the row is shown as deleted,
     * then the request is sent. On a non-ok reply or network error the item is put back to status
     * 1 with its saved text.
     */
    void deleteComment(final String type, final long id, final int position) {
        final String message = type.equalsIgnoreCase(ApiEndpoints.reviewType) ? "Deleting review" : "Deleting comment";

        final CommentItem item = commentAdapter.getItem(position);
        savedCommentTexts.put(id, item.getComment().getText());

        // Status 3 also makes getView hide the delete link and its separator for this row.
        commentAdapter.getItem(position).getComment().setStatus(3);
        commentAdapter.getItem(position).getComment().setText(getResources().getString(R.string.this_comment_has_been_deleted));
        commentAdapter.notifyDataSetChanged();
        JSONObject params = new JSONObject();
        try {

            params.put("access_token", app.getPrefs().getString("access_token", ""));
            // The id is sent as review_id for reviews or comment_id for comments; any other type
            // sends only the token.
            if (type.equalsIgnoreCase(ApiEndpoints.reviewType)) {
                params.put("review_id", id);
            } else if (type.equalsIgnoreCase(ApiEndpoints.commentType)) {
                params.put("comment_id", id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "";
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt(ResponseKeys.codeKey) != ResponseKeys.statusOk) {
                        // The captured item object is changed directly, so the revert reaches the
                        // right row even if its position has shifted.
                        item.getComment().setStatus(1);
                        item.getComment().setText(savedCommentTexts.get(id));
                        commentAdapter.notifyDataSetChanged();
                        // A refused delete sends a plain string; a refused token sends a one-element list.
                        Toast.makeText(FeedImageDetail2.this, meta.optJSONArray(ResponseKeys.errorMessageKey) != null ? meta.getJSONArray(ResponseKeys.errorMessageKey).getString(0) : meta.getString(ResponseKeys.errorMessageKey), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                item.getComment().setStatus(1);
                item.getComment().setText(savedCommentTexts.get(id));
                commentAdapter.notifyDataSetChanged();
                app.showMessageDialog(FeedImageDetail2.this, "Problem " + message, app.getErrorMessage(error));
            }
        };
        // Any type other than a review goes to the comment delete endpoint.
        if (type.equalsIgnoreCase(ApiEndpoints.reviewType)) {
            url = app.getBaseUrl() + ApiEndpoints.deleteReviewUrl;

        } else {
            url = app.getBaseUrl() + ApiEndpoints.deleteCommentUrl;
        }
        JsonObjectRequest deleteRequest = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.getRequestQueue().add(deleteRequest);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        app.logDebug(this, "on touch");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.logDebug(this, "DOWN");
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                app.logDebug(this, "UP");
                upY = event.getY();
                // For example, a finger going down at Y 600 and up at Y 400 moves 200 px up, which
                // is over 150, so the panel is hidden.
                if (upY < downY) {
                    if (downY - upY > 150) {
                        onCommentsSwipeUp();
                    }
                } else if (upY > downY) {
                    if (upY - downY > 300) {
                        onCommentsSwipeDown();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onCommentsSwipeDown() {
        infoPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCommentsSwipeUp() {
        infoPanel.setVisibility(View.GONE);
    }

    /**
     * List adapter for comments, backed by ArrayAdapter's own list; rows bind text, avatar, vote
     * state and owner-only delete links. Row clicks call back into the activity's like, report,
     * delete and profile methods.
     */
    class CommentAdapter extends ArrayAdapter<CommentItem> {

        public CommentAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Shared by all rows and reassigned from the row's tag on every getView, so it is valid
         * only within a single bind.
         */
        ViewHolder holder;
        /**
         * Same value as ACTION_LIKE; passed as the action code for comment likes and unlikes.
         */
        public int likeActionCode = 1;
        public int neutralActionCode = 0;
        Drawable likeDrawable = getResources().getDrawable(R.drawable.like);
        Drawable likeActiveDrawable = getResources().getDrawable(R.drawable.like_active);
        Drawable flagDrawable = getResources().getDrawable(R.drawable.flag);
        Drawable reportedDrawable = getResources().getDrawable(R.drawable.flag);
        View.OnClickListener clickListener;

        /**
         * Removes the first item whose comment id matches; a missing id leaves the list unchanged.
         */
        public void removeComment(long id) {
            for (int i = 0; i < getCount(); i++) {
                CommentItem item = getItem(i);
                if (item.getComment().getId() == id) {
                    remove(item);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the Comment on the first item with the old id, keeping its vote and user; a
         * missing id changes nothing.
         */
        public void updateComment(long oldId, Comment newComment) {
            for (int i = 0; i < getCount(); i++) {
                CommentItem item = getItem(i);
                if (item.getComment().getId() == oldId) {
                    item.setComment(newComment);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        int shortSpacing = (int) getResources().getDimension(R.dimen.distance_short);
        int mediumSpacing = (int) getResources().getDimension(R.dimen.distance_medium);

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(app);
                v = vi.inflate(R.layout.comment_item, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) v.findViewById(R.id.comment_item_ivAvatar);
                holder.commentText = (MocoTextView) v.findViewById(R.id.comment_item_tvComment);
                holder.userName = (MocoTextView) v.findViewById(R.id.comment_item_tvUser);
                holder.date = (MocoTextView) v.findViewById(R.id.comment_item_tvDate);
                holder.actionPanel = v.findViewById(R.id.comment_item_panel_action);
                holder.likeButton = (ImageButton) v.findViewById(R.id.comment_item_ibLike);
                holder.dislikeButton = (ImageButton) v.findViewById(R.id.comment_item_ibDislike);
                holder.deleteText = (MocoTextView) v.findViewById(R.id.comment_item_ibDelete);
                holder.totalLikeText = (MocoTextView) v.findViewById(R.id.comment_item_tvTotalLike);
                holder.reportText = (MocoTextView) v.findViewById(R.id.comment_item_tvHasReport);
                holder.stripBeforeDeleteText = (MocoTextView) v.findViewById(R.id.comment_item_tvStripBeforeDelete);
                v.setTag(holder);
            }
            holder = (ViewHolder) v.getTag();
            final CommentItem item = getItem(position);

            String message = "-";
            String userName = "Moco User";
            String date = "-";
            if (item.getComment() != null) {
                if (item.getComment().getText() != null) {
                    message = item.getComment().getText();
                }
                if (item.getComment().getCreated() != null) {
                    date = app.timeAgo(item.getComment().getCreated());
                }
            }
            if (item.getUser() != null) {
                if (item.getUser().getName() != null) {
                    userName = item.getUser().getName();
                }
            }

            holder.commentText.setText(message);
            holder.userName.setText(userName);
            holder.date.setText(date);

            String avatar = null;
            if (item.getUser() != null) {
                avatar = item.getUser().getAvatar();
                app.getImageLoader().displayImage(avatar, holder.avatar, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
            }

            // Status 2 marks a locally posted comment still waiting for the server, so its action
            // panel is hidden.
            if (item.getComment().getStatus() == 2) {
                holder.actionPanel.setVisibility(View.GONE);
            } else {
                holder.actionPanel.setVisibility(View.VISIBLE);
            }

            // Vote display is skipped when the item has no vote, so a recycled row keeps whatever
            // icons it showed before.
            if (item.getVote() != null) {
                holder.likeButton.setImageDrawable(item.getVote().getState() == CommentVote.LIKED ? likeActiveDrawable : likeDrawable);
                holder.dislikeButton.setImageDrawable(item.getVote().getReportState() == 1 ? reportedDrawable : flagDrawable);
                holder.totalLikeText.setText(String.valueOf(item.getVote().getLikeCount()));
                holder.reportText.setText(item.getVote().getReportState() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));
                holder.totalLikeText.setVisibility(item.getVote().getLikeCount() > 0 ? View.VISIBLE : View.GONE);
            }
            // The delete link and its separator show only on the current user's own comments
            // (matched against the saved user_id) and not once status is 3.
            if (item.getUser() != null) {
                holder.stripBeforeDeleteText.setVisibility(item.getUser().getId() == app.getPrefs().getInt("user_id", 0) && item.getComment().getStatus() != 3 ? View.VISIBLE : View.GONE);
                holder.deleteText.setVisibility(item.getUser().getId() == app.getPrefs().getInt("user_id", 0) && item.getComment().getStatus() != 3 ? View.VISIBLE : View.GONE);
            }


            // Built per bind so it captures this row's item and position; the position is what
            // sendLikeOrReport and deleteComment get.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.comment_item_ibDelete:
                            deleteComment(ApiEndpoints.commentType, item.getComment().getId(), position);
                            break;
                        case R.id.comment_item_ibDislike:
                            // Report acts only when the comment is not reported yet; reporting
                            // cannot be undone from this button.
                            if (item.getVote() != null && item.getVote().getReportState() == 0) {
                                sendLikeOrReport(ACTION_REPORT, ApiEndpoints.commentType, item.getComment().getId(), position);
                            }
                            break;
                        case R.id.comment_item_ibLike:
                            if (item.getVote() != null) {
                                // Anything other than LIKED sends a like; a liked comment is
                                // unliked.
                                if (item.getVote().getState() != CommentVote.LIKED) {
                                    sendLikeOrReport(likeActionCode, ApiEndpoints.commentType, item.getComment().getId(), position);
                                } else {
                                    lastLikeState = item.getVote().getState();
                                    unlikeComment(likeActionCode, ApiEndpoints.commentType, item.getComment().getId(), position);
                                }
                            }
                            break;
                        case R.id.comment_item_ivAvatar:
                        case R.id.comment_item_tvUser:
                            // Avatar and user name both open the comment author's profile; the
                            // fall-through into default just ends the switch.
                            openSenderProfile(item.getUser());
                        default:
                            break;
                    }
                }
            };
            holder.avatar.setOnClickListener(clickListener);
            holder.userName.setOnClickListener(clickListener);

            holder.likeButton.setOnClickListener(clickListener);
            holder.dislikeButton.setOnClickListener(clickListener);
            holder.deleteText.setOnClickListener(clickListener);

            // Binding the last row starts the next page, but only once at least one page
            // (app.perPage rows) is loaded.
            if (position == getCount() - 1) {
                if (getCount() >= app.perPage) {
                    loadMoreIfNeeded();
                }
            }

            return v;
        }

        class ViewHolder {
            ImageView avatar;
            MocoTextView userName;
            MocoTextView date;
            MocoTextView commentText;
            ImageButton likeButton;
            ImageButton dislikeButton;
            View actionPanel;
            MocoTextView deleteText;
            MocoTextView totalLikeText;
            MocoTextView reportText;
            MocoTextView stripBeforeDeleteText;
        }
    }

    /**
     * Starts the next page only when no load is in flight and fewer rows are loaded than
     * commentsTotal.
     */
    void loadMoreIfNeeded() {
        app.logDebug(this, "is Loading " + (isLoading ? "ES" : "NOT"));
        app.logDebug(this, commentAdapter.getCount() + " / " + commentsTotal);
        if (!isLoading && commentAdapter.getCount() < commentsTotal) {
            loadComments();
        }
    }

    /**
     * Opens the user list in likes mode for this post's id.
     */
    public void showWhoLikeThis(View view) {
        Intent intent = new Intent(FeedImageDetail2.this, UserListActivity.class);
        intent.putExtra(UserListActivity.EXTRA_LOAD_WHAT, UserListActivity.LIKES_TYPE);
        intent.putExtra(UserListActivity.EXTRA_KEY, feed.getId());
        startActivity(intent);
    }

    /**
     * Closes the screen; the caller receives resultIntent as already updated.
     */
    public void back(View view) {
        finish();
    }
}
