/*
 * Shows one library's detail screen: a header with cover, title, follower and member counts, and a
 * three-page pager holding the collection, about and comments fragments. It has two entry paths.
 * Opened with an "elibrary" parcel extra, it binds the views at once and then refreshes from the
 * server. Opened by a VIEW intent, it reads the library id from the URI and builds the views only
 * when the first library-detail reply arrives. Volley requests fetch the library detail and the
 * follow state and send follow or unfollow. The replies update the shared fields elibrary and
 * isFollowing, while fragment callbacks set isMember and isExpired, which are later forwarded to
 * the detail and search screens.
 */
package mam.reader.ilibrary.epustaka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CatalogDetail;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.bookdetail.UserActionFragment;
import mam.reader.ilibrary.bookdetail.UserFollowingActivity;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SoftKeyboardHandledLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the pager, its fragments, the dialogs and the
 * keyboard-aware layout; most handlers either show or hide infoView or forward the call to one of
 * the three fragments.
 */
public class EpustakaActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
                       View.OnTouchListener,
                       BookItemAdapter.LastItemListener,
                       CommentFragment.CommentListener,
                       UserActionFragment.PageLoadListener,
                       EpustakaAbout.SettingsListener,
                       EpustakaAbout.MembershipListener,
                       EpustakaCollection.CollectionListener,
                       AlertDialogFragment.ActionListener,
                       WifiBroadcastReceiver.WifiStateListener,
                       WifiDetectDialog.WifiDetectListener,
                       SoftKeyboardHandledLinearLayout.SoftKeyboardListener

{

    /**
     * Request codes matched in onActivityResult; REQUEST_LOGIN is used when a user without a token
     * taps a book, while follow() and showFollowers() use AksaramayaApp.loginRequestCode instead.
     */
    public static int REQUEST_LOGIN = 888;
    public static int REQUEST_BOOK_DETAIL = 1;
    public static int REQUEST_OTHER = 2;
    public static int REQUEST_EDIT_LIBRARY = 4;

    /**
     * Application object supplying the request queue, preferences, image loader, logging and
     * toasts; it is assigned in onCreate before any view setup or request, since both depend on
     * it.
     */
    AksaramayaApp app;
    /**
     * Same object as this; the anonymous Volley listeners use it because inside them this refers
     * to the listener.
     */
    Activity activity;
    SoftKeyboardHandledLinearLayout keyboardLayout;

    private EpustakaCollection collectionFragment;
    private EpustakaAbout aboutFragment;
    private CommentFragment commentFragment;

    /**
     * Library model read by nearly every method through getLibrary(); loadLibrary replaces it with
     * a freshly parsed object on each successful detail reply.
     */
    ELibrary elibrary;
    MocoTextView titleView;
    ImageView coverImage;
    View infoView,
            tabsView,
            toolbar;

    ViewPager pager;
    MocoButton followersButton,
                followButton;

    ImageButton shareButton;

    /**
     * touchStartY is recorded on ACTION_DOWN and compared with touchEndY on ACTION_UP to detect a
     * vertical swipe.
     */
    float touchStartY, touchEndY;
    /**
     * Local view of the follow state: toggleFollow flips it optimistically, and checkFollowing
     * overwrites it with the server's value.
     */
    boolean isFollowing;

    /**
     * One flag per pager page, indexed by page position; selectTab uses it so each page's first
     * load is triggered only once.
     */
    boolean[] tabLoaded = new boolean[] {false, false, false};

    /**
     * Both id arrays are in page order (0 collection, 1 about, 2 comments), which must match the
     * order in which initViews adds the fragments.
     */
    int[] tabIndicatorIds = new int[] {R.id.epustaka_detail_tab_collection_active_indicator, R.id.epustaka_detail_tab_about_active_indicator, R.id.epustaka_detail_tab_review_active_indicator};
    int[] tabCaptionIds = new int[] {R.id.epustaka_detail_tab_collection_tvCaption, R.id.epustaka_detail_tab_about_tvCaption, R.id.epustaka_detail_tab_review_tvCaption};

    /**
     * Pixel sizes used by onTouch to size the pager after a swipe up; screenHeight comes from the
     * display, and the view heights stay 0 until the one-shot layout listeners in
     * setupLayoutListeners fire.
     */
    int screenHeight;
    int toolbarHeight;
    int infoHeight;
    int tabsHeight;
    int pagerHeight;

    /**
     * MembershipListener callback; the stored value is only forwarded as the "isMember" extra in
     * openBook and search.
     */
    @Override
    public void setMembership(boolean mem) {
        this.isMember = mem;
    }

    /**
     * Stored flag forwarded as the "isExpired" extra in openBook and search; false until this is
     * called.
     */
    @Override
    public void setExpired(boolean expired)
    {
        this.isExpired = expired;
    }
    boolean isMember;
    boolean isExpired;

    /**
     * The item id is ignored; reaching the end of the list asks the collection fragment to fetch
     * more if it needs to.
     */
    @Override
    public void onLastItemShown(int id)
    {
        collectionFragment.loadMoreIfNeeded();
    }

    /**
     * AlertDialogFragment action: restarts the landing flow from this activity.
     */
    @Override
    public void onCloseClicked() {
        app.restartLanding(activity);
    }

    /**
     * Writes the bare count with no followers suffix, unlike bindLibrary; the type argument is
     * ignored.
     */
    @Override
    public void onPageLoaded(int userCount, int type) {

        followersButton.setText(String.valueOf(userCount));
    }

    @Override
    public void onCommentCountChanged(int newCount) {

    }

    /**
     * NewApi is suppressed because removeOnGlobalLayoutListener exists only from JELLY_BEAN, and
     * each listener falls back to the deprecated removeGlobalOnLayoutListener below that level.
     */
    @SuppressLint("NewApi")
    void setupLayoutListeners(){

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Height in pixels as reported by Display.getSize for the default display.
        screenHeight = size.y;

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Read inside the first global layout, because before measurement getHeight
                // returns 0; the listener then removes itself, so the value is captured only once.
                toolbarHeight = toolbar.getHeight();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        tabsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                tabsHeight = tabsView.getHeight();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    tabsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    tabsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                pagerHeight = pager.getHeight();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }

    /**
     * Requires app and elibrary to be set first: the share button depends on login state, and the
     * comments arguments read the library id.
     */
    void initViews(){

        toolbar = this.findViewById(R.id.epustaka_detail_toolbar);
        infoView = this.findViewById(R.id.epustaka_detail_vInfo);
        coverImage = (ImageView)this.findViewById(R.id.epustaka_detail_ivCover);
        titleView = (MocoTextView)this.findViewById(R.id.epustaka_detail_tvTitle);
        followersButton = (MocoButton)this.findViewById(R.id.epustaka_detail_tab_followers_tvValue);
        followButton = (MocoButton)this.findViewById(R.id.epustaka_detail_btnFollow);
        pager = (ViewPager)this.findViewById(R.id.epustaka_detail_pager);
        tabsView = this.findViewById(R.id.epustaka_detail_tabs);
        shareButton = (ImageButton)this.findViewById(R.id.epustaka_detail_btnShare);

        // Sharing is offered only to logged-in users; otherwise the button takes no space.
        if(app.isLoggedIn()){
            shareButton.setVisibility(View.VISIBLE);
        }
        else{
            shareButton.setVisibility(View.GONE);
        }

        setupLayoutListeners();

        // The order of adds defines each fragment's page index, which selectTab, tabIndicatorIds
        // and the titles array all rely on.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        collectionFragment = new EpustakaCollection();
        Bundle collectionArgs = new Bundle();
        collectionArgs.putParcelable("elibrary", elibrary);
        collectionFragment.setArguments(collectionArgs);
        fragments.add(collectionFragment);

        app.logDebug(this, "Sent About");
        aboutFragment = new EpustakaAbout();
        Bundle aboutArgs = new Bundle();
        aboutArgs.putParcelable("elibrary", elibrary);
        aboutFragment.setArguments(aboutArgs);
        fragments.add(aboutFragment);

        commentFragment = new CommentFragment();
        Bundle commentsArgs = new Bundle();
        commentsArgs.putString("type", "Library");
        commentsArgs.putLong("key", elibrary.getLibrary().getId());
        // autoLoad is false; comments are requested explicitly by selectTab the first time page 2
        // is shown.
        commentsArgs.putBoolean("autoLoad", false);
        commentFragment.setArguments(commentsArgs);
        fragments.add(commentFragment);

        String[] titles = new String[] {"Collections", "About", "Comments"};

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        // With three pages a limit of 2 keeps every page retained, so the fragment fields stay
        // attached to live pages whichever page is current.
        pager.setOffscreenPageLimit(2);
    }

    /**
     * Fills the header from elibrary; it runs once from onCreate with the parcelled data and again
     * after every successful detail reply, so it must tolerate being called repeatedly.
     */
    void bindLibrary(){

        // For VIEW-intent opens, the views are first built here, on the first reply.
        if(titleView == null)
        {
            initViews();
            // setCurrentItem inside selectTab fires onPageSelected, which re-enters selectTab(1);
            // the nested call finds the pager already on page 1, so no further page-selected event
            // is dispatched.
            selectTab(1);

            // Follow state is only requested when an access token exists; otherwise the follow
            // button keeps its layout text.
            if(app.hasAccessToken())
            {
                checkFollowing();
            }
        }

        // The cover loads only for a non-empty image URL; category "Tokoh" (case-insensitive)
        // clears the background and uses getDefaultOptions, while any other or a null category
        // uses getPlainOptions.
        if(elibrary.getLibrary().getImage()!=null && elibrary.getLibrary().getImage().length()>0){

            if(elibrary.getLibrary().getCategoryName()!=null)
            {
                if(elibrary.getLibrary().getCategoryName().equalsIgnoreCase("Tokoh"))
                {
                    app.logDebug(this, "Categori Name : " + elibrary.getLibrary().getCategoryName() );
                    app.logDebug(this, "Categori Name : " + elibrary.getLibrary().getName() );

                    coverImage.setBackgroundResource(0);

                    app.getImageLoader().displayImage(elibrary.getLibrary().getImage(), coverImage, app.getDefaultOptions(AksaramayaApp.epustakaType), app.getImageDownloader());
                    app.logDebug(this, "Circle...");
                }
                else
                {
                    app.getImageLoader().displayImage(elibrary.getLibrary().getImage(), coverImage, app.getPlainOptions(AksaramayaApp.epustakaType), app.getImageDownloader());
                    app.logDebug(this, "Simple...");
                }
            }
            else
            {
                app.getImageLoader().displayImage(elibrary.getLibrary().getImage(), coverImage, app.getPlainOptions(AksaramayaApp.epustakaType), app.getImageDownloader());
            }
        }

        titleView.setText(elibrary.getLibrary().getName());

        // For example, a follower count of 12 gives "12" followed by a space and the followers
        // string; without statistics the button keeps its previous text.
        if(elibrary.getStatistic() != null)
        {
            String titleDefinition = " "+getResources().getString(R.string.followers);
            followersButton.setText(String.valueOf(elibrary.getStatistic().getFollowerCount())+titleDefinition);
        }

        // For a library of type "self" the follow button shows the member count instead, falling
        // back to 0 when statistics are absent.
        if(elibrary.getLibrary().getType().equalsIgnoreCase("self"))
        {
            if(elibrary.getStatistic() !=null) {
                followButton.setText(elibrary.getStatistic().getMemberCount() + " " + getResources().getString(R.string.member));
            } else {
                followButton.setText("0 "+ getResources().getString(R.string.member));
            }
        }

        // aboutFragment exists here because initViews ran earlier, either in onCreate or at the
        // top of this method.
        if(elibrary.getConfig() != null)
        {
            aboutFragment.updateLibraryConfig(elibrary.getConfig());
        }
    }

    /**
     * GETs the library detail, passing the stored access token, client id, library id and the
     * language suffix from resources; a reply whose meta code equals statusOk replaces elibrary
     * and rebinds the screen.
     */
    void loadLibrary(){

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject result) {

                app.logDebug(this, result.toString());

                try {

                    JSONObject meta = result.getJSONObject("meta");

                    // Any other meta code is ignored, so the screen keeps showing the data it
                    // already had.
                    if(meta.getInt("code")== ApiEndpoints.ResponseKeys.statusOk){

                        JSONObject data = result.getJSONObject("data");
                        elibrary = ELibrary.fromJson(data);
                        app.logDebug(this, "ELIBRARY "+elibrary.getLibrary().getName());
                        bindLibrary();
                    }
                }
                catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {

                // A timeout queues a fresh copy of the same request with no attempt limit; every
                // other error is dropped without feedback.
                if(error instanceof TimeoutError)
                {
                    loadLibrary();
                }
            }
        };

        JsonObjectRequest getRequest = new JsonObjectRequest(app.getBaseUrl()+ApiEndpoints.libraryDetailUrl+"?access_token="+app.getPrefs().getString("access_token","")+"&client_id="+ApiEndpoints.clientId+"&library_id="+elibrary.getLibrary().getId()+getResources().getString(R.string.language), null, responseListener, errorListener);
        app.logDebug(this, getRequest.getUrl());
        app.getRequestQueue().add(getRequest);
    }

    public void showSynopsis(View v){

        Intent synopsis = new Intent(this, EpustakaDescriptionActivity.class);
        synopsis.putExtra("library", elibrary.getLibrary());

        startActivity(synopsis);
    }

    /**
     * Flips isFollowing and rewrites both buttons; calling it twice restores the original text,
     * which is how follow() rolls back a failed request.
     */
    void toggleFollow(){

        isFollowing = !isFollowing;
        long followerCount = elibrary.getStatistic() != null ? elibrary.getStatistic().getFollowerCount() : 0;

        if(isFollowing){

            // Evaluated left to right as numbers first: a count of 12 gives 13 and then "13
            // Followers".
            followersButton.setText(followerCount + 1 + " Followers");

            followButton.setText("Following");
        }
        else{
            followersButton.setText(followerCount + " " + getResources().getString(R.string.followers));
            followButton.setText("+ "+ getResources().getString(R.string.follow));
        }
    }

    void openLogin(){

        Intent login = new Intent(this, LoginActivity.class);
        startActivityForResult(login, AksaramayaApp.loginRequestCode);
    }

    /**
     * Chooses the endpoint from the state before toggling, updates the buttons optimistically, and
     * reverts them when the server reports failure or the request errors.
     */
    public void follow(View v){

        if(app.hasAccessToken()){

            String url;

            if(isFollowing){

                url = app.getBaseUrl()+ApiEndpoints.unfollowUrl;

            } else{

                url = app.getBaseUrl()+ApiEndpoints.followUrl;
            }

            // Must come after the URL choice, because it flips isFollowing, on which that choice
            // depends.
            toggleFollow();

            JSONObject params = new JSONObject();

            try {
                params.put("access_token", app.getPrefs().getString("access_token", ""));
                params.put("recipient_type", "Library");
                params.put("recipient_key", elibrary.getLibrary().getId());
                params.put("language", getString(R.string.language_param));
            }
            catch (JSONException e) {

                e.printStackTrace();
                return;
            }

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){

                @Override
                public void onResponse(JSONObject result) {

                    ApiResponse response = new ApiResponse(activity, result);

                    // An unsuccessful API response restores the previous follow state on screen.
                    if(! response.isSuccess()){

                        toggleFollow();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener(){

                @Override
                public void onErrorResponse(VolleyError error) {

                    // A network or HTTP failure also reverts the optimistic change and shows the
                    // error message.
                    toggleFollow();
                    app.showToast(app.getErrorMessage(error));
                }
            };

            JsonObjectRequest postRequest = new JsonObjectRequest(url, params, responseListener, errorListener);
            app.getRequestQueue().add(postRequest);
            app.logDebug(this, postRequest.getUrl());
            app.logDebug(this, params.toString());
        }
        else{

            // Without a token nothing is sent and the follow state is left unchanged.
            openLogin();
        }
    }

    /**
     * Reads the server's follow state into isFollowing, so that later follow() calls pick the
     * right endpoint. TimeoutErrors resend the request. Other errors show a toast.
     */
    void checkFollowing(){

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject result) {

                ApiResponse response = new ApiResponse(activity, result);

                if(response.isSuccess()){

                    try {
                        // The "data" field holds a bare boolean; if it is missing or not a
                        // boolean, a JSONException leaves isFollowing and the button unchanged.
                        isFollowing = result.getBoolean("data");

                        if(isFollowing){

                            followButton.setText(getResources().getString(R.string.following));
                        }
                        else{

                            followButton.setText("+ "+ getResources().getString(R.string.follow));
                        }
                    }
                    catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {

                if(error instanceof TimeoutError){

                    checkFollowing();
                }
                else{

                    app.showToast(app.getErrorMessage(error));
                }
            }
        };

        JsonObjectRequest getRequest = new JsonObjectRequest(app.getBaseUrl()+ApiEndpoints.hasFollowUrl+"?access_token="+app.getPrefs().getString("access_token","")+"&recipient_key="+elibrary.getLibrary().getId()+"&recipient_type=Library"+getString(R.string.language), null, responseListener, errorListener);
        app.logDebug(this, getRequest.getUrl());
        app.getRequestQueue().add(getRequest);
    }

    /**
     * An activity started from a VIEW intent opens the landing page rather than just finishing.
     */
    public void back(View v){

        if(getIntent().getAction()!= null && getIntent().getAction().equals(Intent.ACTION_VIEW))
        {
            app.openLandingPage(this);
        }
        else
        {
            finish();
        }
    }

    /**
     * Swipe up hides the info header; onSwipeDown shows it again.
     */
    @Override
    public void onSwipeUp() {
        infoView.setVisibility(View.GONE);
    }

    @Override
    public void onSwipeDown() {
        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens CreateEpustaka in edit mode with the current library; a RESULT_OK result reloads the
     * library in onActivityResult.
     */
    @Override
    public void onSettingsClicked() {
        app.logDebug(this, "Library_id : "+elibrary.getLibrary().getId());
        Intent intent = new Intent(activity, CreateEpustaka.class);
        intent.putExtra("edit", true);
        Bundle args = new Bundle();
        args.putParcelable("elibrary", elibrary);
        intent.putExtras(args);
        startActivityForResult(intent, REQUEST_EDIT_LIBRARY);
    }


    /**
     * Catalogue entries open CatalogDetail, books whose extension ends in "mp4" VideoDetail, and all
     * others BookDetail. Each is started with requestSearch, so its result is handled in
     * onActivityResult.
     */
    void openBook(BookItem book, boolean fromHome, int from){

        if(app.hasAccessToken()){

            Intent bookDetail;
            // The catalogue check comes first, so getBook() is only dereferenced for non-catalogue
            // items; for example, extension "mp4" goes to VideoDetail and "pdf" to BookDetail.
            if(book.getCatalog() != null) {
                bookDetail = new Intent(activity, CatalogDetail.class);
            } else if(book.getBook().getExtension().endsWith("mp4")) {
                bookDetail = new Intent(activity, VideoDetail.class);
            } else {
                bookDetail = new Intent(activity, BookDetail.class);
            }

            bookDetail.putExtra(BookDetail.FROM_CURRENT_TAB, fromHome);
            bookDetail.putExtra(BookDetail.IS_EPUSTAKA_BOOK, true);
            bookDetail.putExtra(BookDetail.FROM_WHERE, from);
            bookDetail.putExtra("bookId", book.getBook().getId());
            bookDetail.putExtra("extension", book.getBook().getExtension());
            bookDetail.putExtra("elibrary", elibrary);
            bookDetail.putExtra("library_id",elibrary.getLibrary().getId());
            // Membership flags are whatever the About fragment last reported, and both are false
            // until it does.
            bookDetail.putExtra("isMember", isMember);
            app.logDebug(this, "EXPIRED "+isExpired);
            bookDetail.putExtra("isExpired", isExpired);
            startActivityForResult(bookDetail, LandingPageActivity.requestSearch);
        }
        else{

            // Users without a token are sent to login under REQUEST_LOGIN instead of opening the
            // book.
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, REQUEST_LOGIN);
        }
    }

    @Override
    public void onBookSelected(BookItem item) {

        openBook(item, false, BookDetail.FROM_EPUSTAKA);
    }

    @Override
    public void setResultCount(int count) {

    }

    /**
     * Greys out every indicator and caption, highlights the one at id, and triggers the page's
     * first load only once: page 0 loads its next page, page 2 its comments, and page 1 only moves
     * the pager. id must be 0 to 2.
     */
    void selectTab(int id){

        for(int i=0; i<tabIndicatorIds.length; i++) {
            findViewById(tabIndicatorIds[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for(int i=0; i<tabCaptionIds.length; i++) {
            ((MocoTextView)findViewById(tabCaptionIds[i])).setTextColor(getResources().getColor(R.color.deactive));
        }

        findViewById(tabIndicatorIds[id]).setBackgroundColor(getResources().getColor(R.color.base_color));
        ((MocoTextView)findViewById(tabCaptionIds[id])).setTextColor(getResources().getColor(R.color.base_color));

        switch(id) {

            case 0:
                if(!tabLoaded[id]) {
                    collectionFragment.loadNextPage();
                }
                break;

            case 1:
                if(!tabLoaded[id]) {
                    pager.setCurrentItem(1);
                }
                break;

            case 2:
                if(!tabLoaded[id]) {
                    commentFragment.loadComments();
                }
                break;
        }

        tabLoaded[id] = true;
    }

    /**
     * The tab buttons only move the pager; styling and loading follow through onPageSelected and
     * selectTab.
     */
    public void showCollections(View v){
        pager.setCurrentItem(0);
    }

    public void showAbout(View v){
        pager.setCurrentItem(1);
    }

    /**
     * Opens the library's follower list when logged in; otherwise it sends the user to login.
     */
    public void showFollowers(View v){

        if(app.hasAccessToken()){
            Intent users = new Intent(this, UserFollowingActivity.class);
            users.putExtra(UserActionFragment.EXTRA_LOAD_WHAT, UserActionFragment.TYPE_LIBRARY);
            users.putExtra(UserActionFragment.EXTRA_KEY, elibrary.getLibrary().getId());
            startActivity(users);
        }
        else{
            openLogin();
        }
    }

    public void showReviews(View v){
        pager.setCurrentItem(2);
    }

    /**
     * Minimum vertical travel in pixels for a swipe: a press at y=400 released at y=300 travels
     * 100, which is over 80, so it counts as a swipe up.
     */
    static final int SWIPE_MIN_DISTANCE = 80;

    /**
     * Returns false so the touched view still receives and handles the event; only ACTION_DOWN and
     * ACTION_UP affect state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_CANCEL:
                app.logDebug(this, "CANCEL");
                break;
            case MotionEvent.ACTION_DOWN:
                app.logDebug(this, "DOWN");
                touchStartY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                app.logDebug(this, "UP");
                touchEndY = event.getY();

                if (touchEndY < touchStartY)
                {
                    float touch = touchStartY - touchEndY;

                    // Swipe up: let the pager fill the space left below the header views
                    if(touch > SWIPE_MIN_DISTANCE){

                        // For example, screenHeight 1920, toolbarHeight 168, infoHeight 0 and
                        // tabsHeight 144 give the pager a height of 1608 pixels.
                        pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - toolbarHeight - infoHeight - tabsHeight));
                    }
                }

                if (touchEndY > touchStartY)
                {
                    float touch = touchEndY - touchStartY;

                    if(touch > SWIPE_MIN_DISTANCE){

                    }
                }
                break;
            case MotionEvent.ACTION_SCROLL:
                app.logDebug(this, "SCROLL");
                break;
        }
        return false;
    }

    /**
     * The three checks are independent; each matches one request code started by this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OTHER) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing "category_id" extra defaults to 0.
                collectionFragment.showCategory(data.getIntExtra("category_id",0));
            }
        }
        if(requestCode == LandingPageActivity.requestSearch)
        {
            // Passes the detail screen's result code on to whoever started this activity.
            setResult(resultCode);

            if(resultCode == RESULT_OK)
            {
                // RESULT_OK from a detail screen asks the About fragment to re-check membership.
                aboutFragment.checkMembership();
            }
        }

        if(requestCode == REQUEST_EDIT_LIBRARY)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // After a successful edit the library is fetched again, so the header reflects the
                // changes.
                loadLibrary();
            }
        }
    }

    /**
     * Reached only for configuration changes the manifest declares as handled; keyboardHidden
     * reports the hardware keyboard state, and each state shows its own long toast.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {

            app.showLongToast("keyboard no");
        }
        else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {

            app.showLongToast("keyboard yes");
        }
    }

    /**
     * Hiding the info header leaves more room for the comment input while the soft keyboard is up.
     */
    @Override
    public void onKeyboardShown() {

        infoView.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardHidden() {

    }

    /**
     * Comment-list swipes hide or show the info header, the same way onSwipeUp and onSwipeDown do.
     */
    @Override
    public void onCommentsSwipeUp() {

        infoView.setVisibility(View.GONE);
    }

    @Override
    public void onCommentsSwipeDown() {

        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * About-page swipes follow the same rule: swiping down shows the header and swiping up hides
     * it.
     */
    @Override
    public void onAboutSwipeDown() {

        infoView.setVisibility(View.VISIBLE);
        app.logDebug(this, "scroll down");
    }

    @Override
    public void onWifiStateChanged(boolean connected) {

    }

    @Override
    public void onAboutSwipeUp() {

        app.logDebug(this, "scroll up");
        infoView.setVisibility(View.GONE);
    }

    /**
     * Passes the library's profile URL and name to app.shareText.
     */
    public void share(View v){

        app.shareText(activity, elibrary.getLibrary().getUrlProfile(), elibrary.getLibrary().getName());
    }

    /**
     * Opens search scoped to this library, carrying the same membership flags that openBook sends.
     */
    public void search(View v){

        Intent search = new Intent(this, SearchEpustakaActivity.class);
        search.putExtra("library_id", elibrary.getLibrary().getId());
        search.putExtra("eLibrary", elibrary);
        search.putExtra("isMember", isMember);
        search.putExtra("isExpired", isExpired);
        startActivity(search);
    }

    /**
     * The layout, keyboard listener, app and activity are set before either entry path, since both
     * paths use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.epustaka_detail);

        keyboardLayout = (SoftKeyboardHandledLinearLayout)findViewById(R.id.epustaka_detail_container);
        keyboardLayout.setOnSoftKeyboardVisibilityChangeListener(this);

        app = (AksaramayaApp)getApplication();
        activity = this;

        if(getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_VIEW))
        {
            elibrary = new ELibrary();
            Library library = new Library();
            // For example, a data path /a/b/c/42 yields the segments [a, b, c, 42] and library id
            // 42.
            List<String> pathParsing = getIntent().getData().getPathSegments();

            try
            {
                // The id is read from the fourth path segment. A missing or non-numeric segment ends
                // setup here, with no request sent and no views bound.
                library.setId(Integer.parseInt(pathParsing.get(3)));
                elibrary.setLibrary(library);

                // No views exist yet on this path; bindLibrary builds them when the first
                // successful reply arrives.
                loadLibrary();
            }
            catch (NumberFormatException e)
            {
                //don't load
                return;
            }
            catch (IndexOutOfBoundsException e)
            {
                //don't load
                return;
            }

        }
        else
        {
            // The parcelled library is shown at once, and loadLibrary then refreshes it from the
            // server; selectTab must follow initViews because it needs the fragments and tab
            // views.
            elibrary = getIntent().getExtras().getParcelable("elibrary");

            initViews();
            bindLibrary();
            loadLibrary();
            selectTab(1);

            if(app.hasAccessToken()){

                checkFollowing();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Both user swipes and the setCurrentItem calls from the tab buttons arrive here.
     */
    @Override
    public void onPageSelected(int arg0) {

        selectTab(arg0);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Logs the "Library.AboutMe" event on every resume, including the first one after
        // onCreate.
        app.onLogEvent("Library.AboutMe");
    }
}
