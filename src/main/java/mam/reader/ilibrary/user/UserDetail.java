/*
 * Shows the profile of either a user or an author, chosen by the integer "loadwhat" intent extra,
 * in a three-page pager under a header with avatar, name, follower count and a follow button.
 * onCreate seeds a model from the parcelable extra and sets the follow recipient, then initViews
 * builds the pages and bindProfile fills the header from that seed. loadUserDetail or
 * loadAuthorDetail then fetches the full profile over Volley and binds it again. checkFollowState
 * asks the server whether this account follows the profile, and follow() flips that state at once
 * and reverts it if the request fails. Scroll, swipe and keyboard callbacks from the child views
 * hide or show the header panel.
 */
package mam.reader.ilibrary.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.bookdetail.UserActionFragment;
import mam.reader.ilibrary.bookdetail.UserFollowingActivity;
import mam.reader.ilibrary.dashboard.EditProfileActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.author.AuthorProfile;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.notification.MessagingActivity;
import mam.reader.ilibrary.notification.NotificationActivity;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.shelf.ShelfBookFragment;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SoftKeyboardHandledLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail extends AppCompatActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, BookItemAdapter.LastItemListener,
        CommentFragment.CommentListener, UserActionFragment.PageLoadListener,
        WifiBroadcastReceiver.WifiStateListener,
        WifiDetectDialog.WifiDetectListener, ShelfBookFragment.ShelfListener,
        UserAboutFragment.ScrollListener, SoftKeyboardHandledLinearLayout.SoftKeyboardListener {

    /**
     * Compared with the "loadwhat" extra in onCreate, and also checked by initViews, bindProfile
     * and toggleFollowState to choose the user or the author branch.
     */
    public static int TYPE_USER = 1;
    public static int TYPE_AUTHOR = 2;
    /**
     * Request code used when startConversation has to send a logged-out viewer to the login screen
     * first.
     */
    public static int REQUEST_LOGIN = 888;
    static int REQUEST_EDIT_PROFILE = 10;
    /**
     * indicatorIds and captionIds are parallel arrays indexed by tab position 0 to 2, in the same
     * order as pageFragments, so selectTab can use one position for both the views and the page.
     */
    int loadType, indicatorIds[] = {R.id.user_detail_new_tab_collection_active_indicator,
            R.id.user_detail_new_tab_about_active_indicator, R.id.user_detail_new_tab_want_active_indicator},
            captionIds[] = {R.id.user_detail_new_tab_collection_tvCaption,
            R.id.user_detail_new_tab_about_tvCaption, R.id.user_detail_new_tab_want_tvCaption};
    AksaramayaApp app;
    Activity activity;
    SoftKeyboardHandledLinearLayout keyboardContainer;

    User user;
    UserResponse userDetailModel;
    AuthorProfile authorDetailModel;
    Author author;

    View infoPanel;
    ImageView avatarView;
    MocoTextView nameView;
    MocoButton followButton;
    View tabDivider;
    MocoTextView titleView;
    ImageButton messageButton, editButton;
    MocoButton followersView;

    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    ArrayList<Fragment> pageFragments;
    String[] tabTitles;
    boolean following;

    /**
     * Key and type of the followed profile, taken from the user or author id in onCreate and sent
     * to the follow, unfollow and has-follow endpoints.
     */
    long recipientKey;
    String recipientType;
    /**
     * Set to true only when checkFollowState hears that the account already follows this profile,
     * meaning the server's follower count already includes it; toggleFollowState reads this to
     * adjust the number it shows.
     */
    boolean followStateLoaded = false;

    ShelfBookFragment historyFragment;
    UserAboutFragment aboutFragment;
    ShelfBookFragment wantFragment;
    ShelfBookFragment authorCollection;
    CommentFragment commentFragment;

    /**
     * One flag per tab position; selectTab sets it after the first visit so each tab's content is
     * requested only once.
     */
    boolean[] tabLoaded = {false, false, false};

    @Override
    public void onCommentsSwipeDown() {
        // Shows the header again when the comments list is swiped down; the check avoids setting a
        // visibility the panel already has.
        if (infoPanel.getVisibility() != View.VISIBLE) {
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageLoaded(int userCount, int type) {
        // Only follower-list loads update the follower button; other load types change nothing on
        // this screen.
        if (type == UserActionFragment.TYPE_USER) {
            followersView.setText(String.valueOf(userCount));
        } else {
            if (type == UserActionFragment.TYPE_MIXED) {
            }
        }
    }

    @Override
    public void onBookSelected(BookItem item, int mode) {
        // Logs the book choice as an analytics event before opening the book's detail screen with
        // its id and extension.
        app.trackEvent("People", "Choose Book", item.getBook().getTitle(), 0);
        Intent intent = new Intent(activity, BookDetail.class);
        // The shelf's mode is passed as the "from where" extra.
        intent.putExtra(BookDetail.FROM_WHERE, mode);
        intent.putExtra("bookId", item.getBook().getId());
        intent.putExtra("extension", item.getBook().getExtension());
        startActivity(intent);
    }

    @Override
    public void onWifiStateChanged(boolean hasWifi) {
    }

    @Override
    public void onBooksLoaded(int booksCount) {
    }

    @Override
    public void onCloseClicked() {
        app.restartLanding(activity);
    }

    @Override
    public void onLastItemShown(int mode) {
        // Maps the shelf mode that reached its end to the fragment that owns that list. Both
        // MODE_USER_LIBRARY and MODE_USER_LIST go to historyFragment, which is created with
        // MODE_USER_LIST, and any other mode returns without loading.
        ShelfBookFragment fragment = null;
        if (mode == ShelfBookFragment.MODE_USER_LIBRARY) {
            fragment = historyFragment;
        } else if (mode == ShelfBookFragment.MODE_USER_BOOKS) {
            fragment = wantFragment;
        } else if (mode == ShelfBookFragment.MODE_AUTHOR) {
            fragment = authorCollection;
        } else if (mode == ShelfBookFragment.MODE_USER_LIST) {
            fragment = historyFragment;
        } else {
            return;
        }
        fragment.loadMore();
    }

    /**
     * Click handler for the back control, which closes this screen.
     */
    public void back(View v) {
        finish();
    }

    @Override
    public void onSwipeDown() {
        // Called by the about page when it is swiped down, and shows the header panel.
        infoPanel.setVisibility(View.VISIBLE);
        if (infoPanel.getVisibility() != View.VISIBLE) {
            app.logDebug(this, "scroll down about");
        }
    }

    // Highlights the selected tab and loads its content on the first visit.
    void selectTab(int position) {
        // Resets every indicator and caption to the inactive colour first, so only the chosen tab
        // keeps the base colour. A position outside 0 to 2 would throw an
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < indicatorIds.length; i++) {
            findViewById(indicatorIds[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }
        for (int i = 0; i < captionIds.length; i++) {
            ((MocoTextView) findViewById(captionIds[i])).setTextColor(getResources().getColor(R.color.deactive));
        }
        findViewById(indicatorIds[position]).setBackgroundColor(getResources().getColor(R.color.base_color));
        ((MocoTextView) findViewById(captionIds[position])).setTextColor(getResources().getColor(R.color.base_color));
        switch (position) {
            case 0:
                // Tab 0 asks the reading-history shelf for a user and the collection shelf for an
                // author.
                if (!tabLoaded[position]) {
                    ShelfBookFragment fragment;
                    if (loadType == TYPE_USER) {
                        fragment = historyFragment;
                    } else {
                        fragment = authorCollection;
                    }
                    fragment.requestBooks();
                }
                break;
            case 1:
                // The about page gets its text through setDescription and setBadge from the detail
                // loaders, so its first visit only moves the pager to page 1. This matters when
                // initViews calls selectTab(1) directly.
                if (!tabLoaded[position]) {
                    pager.setCurrentItem(1);
                }
                break;
            case 2:
                // Tab 2 requests the want list for a user and loads the comments for an author.
                if (!tabLoaded[position]) {
                    if (loadType == TYPE_USER) {
                        wantFragment.requestBooks();
                    } else {
                        commentFragment.loadComments();
                    }
                }
                break;
            default:
                break;
        }
        // Set after the switch, so a visit that requested nothing still counts as loaded.
        tabLoaded[position] = true;
    }

    @Override
    public void onCommentsSwipeUp() {
        app.logDebug(this, "scroll from about");
        // Hides the header while the comments list scrolls up, leaving more room for the list.
        if (infoPanel.getVisibility() != View.GONE) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after onCreate has set loadType and the user or author, and before bindProfile,
     * which writes into aboutFragment and the header views created here.
     */
    void initViews() {
        int i;

        infoPanel = findViewById(R.id.user_detail_new_vInfo);
        avatarView = (ImageView) findViewById(R.id.user_detail_new_ivAvatar);
        nameView = (MocoTextView) findViewById(R.id.user_detail_new_tvName);
        followButton = (MocoButton) findViewById(R.id.user_detail_new_btnFollow);
        tabDivider = findViewById(R.id.user_detail_new_tab_divider);
        titleView = (MocoTextView) findViewById(R.id.user_detail_new_tvTitle);
        editButton = (ImageButton) findViewById(R.id.user_detail_new_ibEdit);
        messageButton = (ImageButton) findViewById(R.id.user_detail_new_ibMessage);

        // Only the avatar registers this activity as its click listener, so onClick only has to
        // handle the avatar.
        avatarView.setOnClickListener(this);
        // The logged-in user's own profile can be edited but not followed or messaged.
        if (loadType == TYPE_USER && user.getId() == app.getPrefs().getInt("user_id", 0)) {
            followButton.setVisibility(View.GONE);
            tabDivider.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        }

        followersView = (MocoButton) findViewById(R.id.user_detail_new_tab_followers_tvValue);
        pager = (ViewPager) findViewById(R.id.user_detail_new_pager);
        pageFragments = new ArrayList<>();

        // Both branches build three fragments whose argument bundles carry the shelf mode or about
        // type and the profile id. They are added in tab order history, about, want for a user,
        // and collection, about, comments for an author.
        if (loadType == TYPE_USER) {
            titleView.setText(getResources().getString(R.string.user_profile));
            tabTitles = new String[]{
                    getResources().getString(R.string.history),
                    getResources().getString(R.string.about),
                    getResources().getString(R.string.queue)};
            historyFragment = new ShelfBookFragment();
            Bundle args = new Bundle();
            args.putInt(ShelfBookFragment.KEY_LOAD_WHAT, ShelfBookFragment.MODE_USER_LIST);
            args.putLong("userId", user.getId());
            historyFragment.setArguments(args);
            aboutFragment = new UserAboutFragment();
            args = new Bundle();
            args.putInt("loadwhat", UserAboutFragment.TYPE_USER);
            args.putParcelable("user", user);
            aboutFragment.setArguments(args);
            wantFragment = new ShelfBookFragment();
            args = new Bundle();
            args.putInt( ShelfBookFragment.KEY_LOAD_WHAT, ShelfBookFragment.MODE_USER_BOOKS);
            args.putLong("userId", user.getId());
            wantFragment.setArguments(args);

            pageFragments.add(historyFragment);
            pageFragments.add(aboutFragment);
            pageFragments.add(wantFragment);
        } else {
            titleView.setText(getResources().getString(R.string.author_profile));
            messageButton.setVisibility(View.GONE);
            tabTitles = new String[]{
                    getResources().getString(R.string.collection),
                    getResources().getString(R.string.about),
                    getResources().getString(R.string.comment)};
            authorCollection = new ShelfBookFragment();
            Bundle args = new Bundle();
            args.putInt(ShelfBookFragment.KEY_LOAD_WHAT, ShelfBookFragment.MODE_AUTHOR);
            args.putLong("authorId", author.getId());
            authorCollection.setArguments(args);
            aboutFragment = new UserAboutFragment();
            args = new Bundle();
            args.putInt("loadwhat", UserAboutFragment.TYPE_AUTHOR);
            args.putParcelable("author", author);
            aboutFragment.setArguments(args);
            commentFragment = new CommentFragment();
            args = new Bundle();
            args.putLong("key", author.getId());
            args.putString("type", "Author");
            commentFragment.setArguments(args);

            pageFragments.add(authorCollection);
            pageFragments.add(aboutFragment);
            pageFragments.add(commentFragment);
        }

        // Copies the tab titles into the caption views; tabTitles and captionIds both have three
        // entries, so index i matches.
        for (i = 0; i < captionIds.length; i++) {
            ((MocoTextView) findViewById(captionIds[i])).setText(tabTitles[i]);
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pageFragments, tabTitles);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        // With three pages, a limit of 2 keeps every page's fragment alive, so shelves and
        // comments that were already loaded are not rebuilt when the user swipes away and back.
        pager.setOffscreenPageLimit(2);
        // Opens on the about tab, which highlights it and marks tab 1 as loaded.
        selectTab(1);
    }

    /**
     * Called once from onCreate with only the seeded user or author, and again by each detail
     * loader after it parses the server data. Missing fields fall back to an empty name and avatar
     * URL and a follower count of 0.
     */
    void bindProfile() {
        String avatarUrl = "", name = "";
        int followerCount = 0;
        if (loadType == TYPE_USER) {
            avatarUrl = user.getAvatar();
            name = user.getName();

            // The user follower count comes from the statistic block, so the seeded model shows 0
            // until loadUserDetail has filled it.
            if (userDetailModel.getStatistic() != null) {
                followerCount = userDetailModel.getStatistic().getFollowerCount();
            }

            if (userDetailModel != null && userDetailModel.getUser() != null) {
                aboutFragment.setDescription(userDetailModel.getUser().getAbout());
            }
        } else {
            // Replaces the author field with the parsed author, so later reads such as showFriends
            // use the server's copy.
            author = authorDetailModel.getAuthor();
            if (author != null) {
                avatarUrl = author.getAvatar();
                name = author.getName();
            }
            if (authorDetailModel.getFollowing() != null) {
                followerCount = authorDetailModel.getFollowing().getTotalFollowers();
            }

            if (authorDetailModel != null && authorDetailModel.getAuthor() != null) {
                aboutFragment.setDescription(authorDetailModel.getAuthor().getDescription());
            }
        }

        app.logDebug(this, avatarUrl);

        // An empty or null URL skips the loader and leaves the image already in avatarView.
        if (avatarUrl != null && avatarUrl.length() > 0) {
            app.getImageLoader().displayImage(avatarUrl, avatarView,
                    app.getDefaultOptions(AksaramayaApp.avatarType),
                    app.getImageDownloader());
        }
        nameView.setText(name);
        // For example, a count of 12 is shown as "12 Follower"; toggleFollowState later replaces
        // this label with its own wording.
        followersView.setText(followerCount + " Follower");
    }

    @Override
    public void onCommentCountChanged(int newCount) {
    }

    /**
     * Click handler for the follow button. The endpoint is chosen from the state before the flip,
     * unfollowUrl when currently following and followUrl otherwise, and then the screen flips at
     * once instead of waiting for the response.
     */
    public void follow(View v) {
        // Nothing happens until the user or author detail holds follow stats, because
        // toggleFollowState reads the follower count from them.
        if ((userDetailModel != null && userDetailModel.getUserFollowing() != null) || (authorDetailModel != null && authorDetailModel.getFollowing() != null)) {
            String url = null;
            if( following ){
                url = app.getBaseUrl() + ApiEndpoints.unfollowUrl;
            } else {
                url = app.getBaseUrl() + ApiEndpoints.followUrl;
            }

            toggleFollowState();
            // The request body carries the stored access token and the recipient set in onCreate,
            // and the JSON object request posts it to the chosen URL.
            JSONObject params = new JSONObject();
            try {
                params.put("access_token", app.getPrefs().getString("access_token", ""));
                params.put("recipient_type", recipientType);
                params.put("recipient_key", recipientKey);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    app.logDebug(this, response.toString());
                    ApiResponse apiResponse = new ApiResponse(activity, response);
                    // ApiResponse decides success from the response body, so a reply that arrives
                    // but reports failure is reverted as well.
                    if (apiResponse.isSuccess()) {
                        int currentPage = pager.getCurrentItem();
                    } else {
                        // Revert the optimistic update when the request fails.
                        toggleFollowState();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.logDebug(this, error.toString());
                    toggleFollowState();
                    app.showToast(app.getErrorMessage(error));
                }
            };
            JsonObjectRequest request = new JsonObjectRequest(url, params, successListener, errorListener);
            app.logDebug(this, request.getUrl());
            app.getRequestQueue().add(request);
        }
    }

    /**
     * The profile request is built from userDetailModel.getUser().getId(), so it needs the user
     * seeded in onCreate, and it is sent again after a successful profile edit.
     */
    void loadUserDetail() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject json;
                try {
                    // Parses only when the meta block's code equals the OK status; any other code
                    // leaves the header as it is with no message, and malformed JSON is only
                    // printed.
                    json = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (json.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        json = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                        userDetailModel = UserResponse.fromJson(json);
                        // Keeps the previous user when the response has none, so the header and
                        // later actions still have a user to work with.
                        if (userDetailModel.getUser() != null) {
                            user = userDetailModel.getUser();
                        }
                        aboutFragment.setBadge(userDetailModel.getBadge().getName());
                        bindProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A TimeoutError sends the same request again with no limit on attempts; every
                // other error only shows a toast.
                if (error instanceof TimeoutError) {
                    loadUserDetail();
                } else {
                    app.showToast("Problem loading user detail, " + app.getErrorMessage(error));
                }
            }
        };

        String query = "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId;
        // The user id is added after the access token and client id, and the locale string
        // resource is added to the end of the URL.
        String url = app.getBaseUrl() + ApiEndpoints.profileInfoUrl + query + "&user_id=" + userDetailModel.getUser().getId() + getResources().getString(R.string.language);
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        // The same tag is used for the author request, so cancelling requests by "author-detail"
        // would cover both loaders.
        request.setTag("author-detail");
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    // Flips the follow state and updates the follower count and the button label.
    void toggleFollowState() {
        // A user's count is read from the user-following block and an author's from the following
        // block. follow() only calls this once the matching block exists.
        int followerCount = 0;
        if (loadType == TYPE_USER) {
            followerCount = userDetailModel.getUserFollowing().getTotalFollowers();
        } else {
            app.logDebug(this, "aut item" + ((authorDetailModel == null) ? "null" : "not null"));
            app.logDebug(this, "stat" + ((authorDetailModel.getFollowing() == null) ? "null" : "not null"));
            followerCount = authorDetailModel.getFollowing().getTotalFollowers();
        }
        following = !following;

        // The shown number is corrected for this account because the server count is not refreshed
        // after a tap. For example, if the server said not following with 10 followers, following
        // shows 11 and a second tap shows 10 again. If it said following with 10, unfollowing
        // shows 9 and a second tap shows 10 again.
        if (!followStateLoaded) {
            if (!following)
            {
                followersView.setText(followerCount + " " + getResources().getString(R.string.followers));
                followButton.setText("+ " + getResources().getString(R.string.follow));
            } else {
                followersView.setText((followerCount + 1) + " " + getResources().getString(R.string.followers));
                followButton.setText(getResources().getString(R.string.following));
            }
        } else {
            if (!following)
            {
                followersView.setText((followerCount - 1) + " " + getResources().getString(R.string.followers));
                followButton.setText("+ " + getResources().getString(R.string.follow));
            } else {
                followersView.setText(followerCount + " " + getResources().getString(R.string.followers));
                followButton.setText(getResources().getString(R.string.following));
            }
        }

    }

    /**
     * The button is disabled and made unclickable until the server answers. The error listener
     * does nothing and a reply that is not a success is ignored, so in those cases the button
     * stays disabled.
     */
    void checkFollowState() {
        followButton.setEnabled(false);
        followButton.setClickable(false);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiResponse apiResponse = new ApiResponse(activity, response);
                if (apiResponse.isSuccess()) {
                    followButton.setEnabled(true);
                    boolean isFollowing;
                    try {
                        // The data field is read as a boolean that becomes the current following
                        // state and sets the button label.
                        isFollowing = (response.getBoolean("data"));
                        following = isFollowing;
                        if (isFollowing) {
                            followButton.setEnabled(true);
                            followButton.setClickable(true);
                            followButton.setText(getResources().getString(R.string.following));
                            followStateLoaded = true;
                        } else {
                            followButton.setEnabled(true);
                            followButton.setClickable(true);
                            followButton.setText("+ " + getResources().getString(R.string.follow));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // The has-follow check is a GET with the access token and recipient in the query string;
        // the follow and unfollow calls send the same values in a JSON body.
        String url = app.getBaseUrl() + ApiEndpoints.hasFollowUrl;
        url += "?access_token=" + app.getPrefs().getString("access_token", "");
        url += "&recipient_key=" + recipientKey;
        url += "&recipient_type=" + recipientType;

        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Works like loadUserDetail, but builds the URL from the id of the author seeded in onCreate
     * and stores the parsed AuthorProfile; the about page's badge is always set to "Author".
     */
    void loadAuthorDetail() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject json;
                try {
                    json = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (json.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        json = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                        authorDetailModel = AuthorProfile.fromJson(json);
                        // The avatar is logged only when the parsed profile has an author;
                        // bindProfile handles a missing author by showing an empty name.
                        if (authorDetailModel.getAuthor() != null) app.logDebug(this, "ava " + authorDetailModel.getAuthor().getAvatar());
                        aboutFragment.setBadge("Author");
                        bindProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A TimeoutError sends the request again with no limit; any other error shows
                // a toast.
                if (error instanceof TimeoutError) {
                    loadAuthorDetail();
                } else {
                    app.showToast("Problem loading author detail, " + app.getErrorMessage(error));
                }
            }
        };

        String query = "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId;
        String url = app.getBaseUrl() + ApiEndpoints.authorDetailUrl + query;
        url += "&author_id=" + authorDetailModel.getAuthor().getId();
        JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
        request.setTag("author-detail");
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Click handler that closes the screen instead of opening a conversation; startConversation is
     * the one that opens messaging.
     */
    public void message(View v) {
        finish();
    }

    @Override
    public void onKeyboardShown() {
        // Hides the header when the soft keyboard opens, so the input keeps its space; the hidden
        // callback leaves the panel hidden.
        infoPanel.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed profile edit reloads the profile, so the header shows the new data;
        // other results, including the login request, are ignored here.
        if (requestCode == REQUEST_EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
            loadUserDetail();
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the edit screen only when the user shown is the logged-in user, matched against
        // the "user_id" preference.
        if (loadType == TYPE_USER && user.getId() == app.getPrefs().getInt("user_id", 0)) {
            showEditProfilePage(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        // The container reports keyboard visibility to this activity, which uses it to hide the
        // header.
        keyboardContainer = (SoftKeyboardHandledLinearLayout) findViewById(R.id.user_detail_new_container);
        keyboardContainer.setOnSoftKeyboardVisibilityChangeListener(this);
        app = (AksaramayaApp) getApplication();

        activity = this;

        // Only TYPE_USER and TYPE_AUTHOR seed a model and a recipient here; the rest of onCreate
        // uses whichever one was set.
        loadType = getIntent().getExtras().getInt("loadwhat");
        if (loadType == TYPE_USER) {
            userDetailModel = new UserResponse();
            user = getIntent().getExtras().getParcelable("user");
            userDetailModel.setUser(user);
            recipientType = "User";
            recipientKey = user.getId();
        } else if (loadType == TYPE_AUTHOR) {
            authorDetailModel = new AuthorProfile();
            author = getIntent().getExtras().getParcelable("author");
            authorDetailModel.setAuthor(author);
            recipientType = "Author";
            recipientKey = author.getId();
        }

        // The order matters: initViews creates aboutFragment and the header views, bindProfile
        // shows the seeded data at once, and the network loads then bind again when their answers
        // arrive.
        initViews();
        bindProfile();
        if (loadType == TYPE_USER) {
            loadUserDetail();
            // No follow state to check on the user's own profile.
            if (user.getId() == app.getPrefs().getInt("user_id", 0)) {
                return;
            }
        } else {
            loadAuthorDetail();
        }
        checkFollowState();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the tab highlight and the first-visit loading in step with swipes as well as
     * programmatic page changes.
     */
    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    /**
     * Registered in onResume and unregistered in onPause, so each unregister matches an earlier
     * register, because Android throws when unregistering a receiver that is not registered.
     */
    WifiBroadcastReceiver wifiReceiver = new WifiBroadcastReceiver();

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setWifiListener(this);
        // Listens for Wi-Fi supplicant state changes while the screen is in the foreground, and
        // logs the screen-view event on each resume.
        registerReceiver(wifiReceiver, new android.content.IntentFilter(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        app.onLogEvent("People.Main");
    }

    @Override
    public void onKeyboardHidden() {
    }

    @Override
    public void onScrolledUp() {
        // Hides the header when the about page scrolls up; onScrolledDown shows it again.
        if (infoPanel.getVisibility() != View.GONE) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The tab click handlers below move the pager, and onPageSelected then runs selectTab for the
     * new page.
     */
    @SuppressWarnings("UnusedParameters")
    public void showAbout(View v) {
        pager.setCurrentItem(1);
    }

    @SuppressWarnings("UnusedParameters")
    public void showCollections(View v) {
        pager.setCurrentItem(0);
    }

    @SuppressWarnings("UnusedParameters")
    public void showEditProfilePage(View v) {
        startActivityForResult(
                new Intent(this, EditProfileActivity.class),
                REQUEST_EDIT_PROFILE);
    }

    @SuppressWarnings("UnusedParameters")
    public void showFollowers(View v) {
        pager.setCurrentItem(2);
    }

    @SuppressWarnings("UnusedParameters")
    public void showFollowings(View v) {
        pager.setCurrentItem(3);
    }

    @SuppressWarnings("UnusedParameters")
    public void showFriends(View v) {
        // A user opens the friends list with the "userid" extra, and an author opens the following
        // list with load type author and the author id cast to int. Any other load type returns
        // without starting anything.
        Intent intent;
        if (loadType == TYPE_USER) {
            intent = new Intent(this, UserFriendAct.class);
            intent.putExtra("userid", user.getId());
        } else if (loadType == TYPE_AUTHOR) {
            intent = new Intent(this, UserFollowingActivity.class);
            Bundle args = new Bundle();
            args.putInt(UserActionFragment.EXTRA_LOAD_WHAT, UserActionFragment.TYPE_AUTHOR);
            args.putInt(UserActionFragment.EXTRA_KEY, (int) author.getId());

            intent.putExtras(args);
        } else {
            return;
        }
        startActivity(intent);
    }

    public void showNotification(View v) {
        startActivity(new Intent(this, NotificationActivity.class));
    }

    @SuppressWarnings("UnusedParameters")
    public void showReads(View v) {
        pager.setCurrentItem(1);
    }

    public void showWantList(View v) {
        pager.setCurrentItem(2);
    }

    @SuppressWarnings("UnusedParameters")
    public void showWants(View v) {
        pager.setCurrentItem(0);
    }

    @SuppressWarnings("UnusedParameters")
    public void startConversation(View v) {
            // A logged-in viewer goes straight to messaging with the shown user. Otherwise the
            // login screen opens, and the result code REQUEST_LOGIN is not handled by
            // onActivityResult, so the conversation is not started after login.
            if (app.isLoggedIn()) {
                app.trackEvent("People", "Message", user.getName(), 0);
                Intent intent = new Intent(this, MessagingActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
            } else {
                startActivityForResult(
                        new Intent(this, LoginActivity.class),
                        REQUEST_LOGIN);
            }
        }

    @Override
    public void onScrolledDown() {
        // Shows the header panel when the about page scrolls down.
        if (infoPanel.getVisibility() != View.VISIBLE) {
            infoPanel.setVisibility(View.VISIBLE);
        }
        if (infoPanel.getVisibility() != View.VISIBLE) {
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSwipeUp() {
        // Hides the header when the about page is swiped up, the counterpart of onSwipeDown.
        if (infoPanel.getVisibility() != View.GONE) {
            infoPanel.setVisibility(View.GONE);
        }
    }
}
