/*
 * Shows the signed-in user's activity feed in a pull-to-refresh list built from server pages, a
 * cached first page, entries pushed over a socket and native ad rows. loadFeeds requests the next
 * page with Volley, and showFeeds appends the entries to FeedAdapter, inserting an ad entry every
 * pageSize items when ads are allowed. When getView draws the last row it calls loadMoreIfNeeded,
 * which fetches the following page. Like, unlike and follow actions change the adapter's entries
 * at once and send a request whose reply or failure settles or reverts that change. The socket is
 * opened on a background thread from onAttach and closed in onDetach, and both sides guard the
 * detached flag with the fragment's monitor.
 */
package mam.reader.ilibrary.landingpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.nativead.NativeAd;

import eu.erikw.PullToRefreshListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.feed.FeedImageDetail2;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.author.AuthorProfile;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.FeedEntry;
import mam.reader.ilibrary.model.feed.PictureFeed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.net.socket.SocketClient;
import mam.reader.ilibrary.net.socket.SocketListener;
import mam.reader.ilibrary.net.socket.SocketMessage;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.BodyReader;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedsFragment extends Fragment
  implements View.OnTouchListener, AdapterView.OnItemClickListener, AdListenerInterface, eu.erikw.PullToRefreshListView.OnRefreshListener, SocketListener
{
  /**
   * Pull-to-refresh callback. refreshing stays true until hideLoading, which ends the list's
   * refresh indicator; while it is true, showLoading does not also show the central progress bar.
   */
  @Override
  public void onRefresh()
  {
    this.refreshing = true;
    reload();
  }

  /**
   * Application object, set in onAttach, that supplies the request queue, base URL, access token,
   * prefs, image loader, ad switch and debug logging used throughout; most methods assume onAttach
   * has already run.
   */
  AksaramayaApp app;
  Activity activity;
  /**
   * Holds every row, ad placeholder entries included; the positions passed to likeFeed,
   * unlikeFeed, follow and openFeedDetail are indexes into it.
   */
  FeedAdapter adapter;
  /**
   * Number of ad entries now in the adapter. loadMoreIfNeeded and getView add it to the server
   * counts so ad rows are not taken for feed items; it is reset to 0 whenever the adapter is
   * cleared.
   */
  int adCount = 0;
  /**
   * Request code for the detail screen; onActivityResult only applies results that come back with
   * this code and RESULT_OK.
   */
  int feedDetailRequestCode = 1;
  /**
   * Y positions of the last ACTION_UP and ACTION_DOWN seen by onTouch, compared there to detect a
   * vertical swipe.
   */
  float upY;
  float downY;
  /**
   * Ad spacing for showFeeds: with 10, an ad entry goes in before items 10, 20 and so on of each
   * response.
   */
  int pageSize = 10;
  /**
   * Written by the row click listener on every tap before any like, comment or profile action; -1
   * means no row has been tapped yet.
   */
  int selectedFeedId = -1;
  int selectedPosition = -1;
  PullToRefreshListView listView;
  OnFeedActionListener listener;
  /**
   * True between showLoading and hideLoading; loadMoreIfNeeded checks it so that it does not start
   * a second page request while one is running.
   */
  boolean loading;
  MocoTextView loadMoreText;
  MocoTextView emptyText;
  /**
   * Last page number requested or reported. loadFeeds pre-increments it when building the URL, so
   * 0 requests page 1, and showFeeds overwrites it with the page the server reports.
   */
  int page;
  View panelContent;
  View panelEmpty;
  ProgressBar progressBar;
  View rootView;
  /**
   * Set when loadFeeds starts with an empty adapter. The next successful response then clears the
   * adapter, dropping the cached entries just shown, before it adds the fresh page.
   */
  boolean clearOnLoad;
  boolean refreshing;
  /**
   * Total result count reported by the server; it does not include ad entries.
   */
  int totalItems;
  /**
   * Assigned by the socket thread and closed by onDetach, both only while holding the fragment's
   * monitor together with detached.
   */
  SocketClient socketClient;
  /**
   * Guarded by the fragment's monitor. onAttach sets it false before the socket thread starts and
   * onDetach sets it true, so the thread can tell whether to keep its client or drop it.
   */
  boolean detached;

  /**
   * Sets the entry's flag so the click listener ignores more like or unlike taps until this
   * request ends, then posts a like for the entry's feed id. The like count and hasLike change
   * only after a reply whose code is statusOk, and every reply or error clears the flag. Example:
   * an entry with 4 likes and hasLike 0 shows 5 likes and the active icon after a statusOk reply.
   */
  public void likeFeed(final int position)
  {
    (adapter.getItem(position)).setFlagged(true);
    adapter.notifyDataSetChanged();

    final JSONObject params = new JSONObject();
    try
    {
      params.put("access_token", this.app.getAccessToken());
      params.put("type", "Feed");
      // The key is the id from getFeed(). A JSONException from put is printed and the request is
      // still built with whatever fields were set.
      params.put("key", adapter.getItem(position).getFeed().getId());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        FeedsFragment.this.app.logDebug(this, response.toString());
        adapter.getItem(position).setFlagged(false);
        // The flag is cleared before the code check, so a non-OK reply leaves the counts unchanged
        // but makes the like button usable again.
        if (new ApiResponse(activity, response).getCode() == ApiEndpoints.ResponseKeys.statusOk)
        {
          adapter.getItem(position).getStatistics().setTotalLikes(FeedsFragment.this.adapter.getItem(position).getStatistics().getTotalLikes() + 1);
          adapter.getItem(position).getStatistics().setHasLike(1);
        }
        FeedsFragment.this.adapter.notifyDataSetChanged();
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        adapter.getItem(position).setFlagged(false);
        FeedsFragment.this.adapter.notifyDataSetChanged();
        FeedsFragment.this.app.logDebug(this, error.toString());
      }
    };

    // Posted as a JSON body to the base URL plus addLikeUrl; the getHeaders override returns a map
    // holding just the Content-Type header.
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.app.getBaseUrl() + ApiEndpoints.addLikeUrl, params, successListener, errorListener)
    {
      @Override
      public Map<String, String> getHeaders()
      {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        return headers;
      }
    };
    this.app.logDebug(this, request.getUrl());
    this.app.getRequestQueue().add(request);
  }

  @Override
  public void onReceiveAd(AdDownloaderInterface sender, ReceivedBannerInterface banner)
  {
    banner.getErrorCode();
    ErrorCode errorCode = ErrorCode.NO_ERROR;
  }

  @Override
  public void onSocketMessage(String event, SocketMessage message)
    throws JSONException
  {
    // The payload is read through BodyReader and parsed into a FeedEntry in the calling thread; a
    // malformed body throws JSONException out of this callback before the adapter is touched.
    final FeedEntry feedEntry = FeedEntry.fromJson(new JSONObject(new BodyReader(message.data).read()));
    // The insert is posted to the UI thread because ArrayAdapter.insert notifies the ListView,
    // which must happen on the main thread. New entries go to position 0, which shifts the
    // position of every existing row by one.
    this.activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        FeedsFragment.this.adapter.insert(feedEntry, 0);
      }
    });
  }

  @Override
  public void onSocketError(Throwable throwable)
  {
  }

  /**
   * Builds an Intent for the entry and starts it for a result, so onActivityResult can copy
   * changed counts back into the row at the same position. Status entries go to FeedImageDetail2
   * with the sender user and the StatusItem; every other action goes to FeedDetailActivityActivity
   * with its object cast to BookItem. Each intent carries the feed and position, and carries the
   * like and comment counts only when the entry has statistics.
   */
  public void openFeedDetail(FeedEntry feedEntry, int position)
  {
    this.app.logDebug(this, feedEntry.getFeed() == null ? "FEED NULL" : "FEED NOT NULL");
    Feed feed = feedEntry.getFeed();
    this.app.logDebug(this, feed.getActionType() + " / " + feed.getObjectType() + " / " + feed.getCreated() + " / " + feed.getCreatorCode() + " / " + feed.getElapsedTime() + " / " + feed.getMessage() + " / " + feed.getModified() + " / " + feed.getSenderType() + " / " + feed.getId() + " / " + feed.getObjectKey() + " / " + feed.getSenderKey());

    Intent intent;
    if (feedEntry.getFeed().getActionType().equalsIgnoreCase(Feed.statusAction)) {
      StatusItem statusItem = (StatusItem)feedEntry.getObject();

      // Status cases by content: pictures without text pass the first picture URL; text without
      // pictures passes no imageUrl; both pass the first picture URL; neither returns without
      // opening anything. Example: a null status and an empty picture list fail the first two
      // tests and return at the third.
      if ((statusItem.getStatus() == null) && (statusItem.getPictures() != null) && (statusItem.getPictures().size() > 0)) {
        PictureFeed picture = statusItem.getPictures().get(0);
        intent = new Intent(getActivity(), FeedImageDetail2.class);
        intent.putExtra("sender", ((UserResponse)feedEntry.getSender()).getUser());
        intent.putExtra("imageUrl", picture.getUrl());
      }
      else if ((statusItem.getStatus() != null) && ((statusItem.getPictures() == null) || (statusItem.getPictures().size() == 0))) {
        intent = new Intent(getActivity(), FeedImageDetail2.class);
        intent.putExtra("sender", ((UserResponse)feedEntry.getSender()).getUser());
      }
      else {
        if ((statusItem.getStatus() == null) || (statusItem.getPictures() == null) || (statusItem.getPictures().size() <= 0)) {
          return;
        }

        intent = new Intent(getActivity(), FeedImageDetail2.class);
        intent.putExtra("sender", ((UserResponse)feedEntry.getSender()).getUser());
        intent.putExtra("imageUrl", ((StatusItem)feedEntry.getObject()).getPictures().get(0).getUrl());
      }

      intent.putExtra("statusItem", statusItem);
    }
    else
    {
      // Non-status actions must carry a BookItem as their object, because the cast below assumes
      // it.
      intent = new Intent(getActivity(), FeedDetailActivityActivity.class);
      intent.putExtra("bookItem", (BookItem)feedEntry.getObject());
    }

    intent.putExtra("feed", feedEntry.getFeed());
    intent.putExtra("position", position);
    if (feedEntry.getStatistics() != null) {
      intent.putExtra("hasLike", feedEntry.getStatistics().getHasLike());
      intent.putExtra("totalLikes", feedEntry.getStatistics().getTotalLikes());
      intent.putExtra("totalComments", feedEntry.getStatistics().getTotalComments());
    }

    startActivityForResult(intent, this.feedDetailRequestCode);
  }

  /**
   * Page and total come from the response before the null check, so loadMoreIfNeeded sees the
   * server's totals even when the data array is missing.
   */
  void showFeeds(ApiResponse resp) {
    this.page = resp.getCurrentPage();
    this.totalItems = resp.getTotalResult();
    if (resp.getDataArray() == null) {
      return;
    }
    // every pageSize entries a native ad entry is inserted, so the loop runs that many extra times
    for (int i = 0; i < resp.getDataArray().length() + resp.getDataArray().length() / this.pageSize; i++)
      try {
        // Ad rows go in only when the app allows ads, at i = 10, 20, and so on for pageSize 10,
        // placed before the data entry at that index. Example with 25 entries: ads go in before
        // entries 10 and 20, so the adapter gains 27 rows and adCount rises by 2.
        if ((this.app.canShowAds()) && (i > 0) && (i % this.pageSize == 0)) {
          this.adCount += 1;
          // The placeholder's Feed gets the ad action, sender and object types so that
          // getItemViewType returns TYPE_AD and getView takes the ad branch. Its object is the
          // NativeAd, which NativeAdLoader starts loading when the row is first drawn.
          FeedEntry feedEntry = new FeedEntry();

          Feed feed = new Feed();
          feed.setActionType(Feed.smaatoAction);
          feed.setSenderType(Feed.smaatoSenderType);
          feed.setObjectType(Feed.smaatoObjectType);

          NativeAd nativeAd = new NativeAd(getActivity());
          nativeAd.addAdListener(this);
          nativeAd.getAdSettings().setPublisherId(1100029216L);
          nativeAd.getAdSettings().setAdspaceId(130208451L);

          feedEntry.setObject(nativeAd);
          feedEntry.setFeed(feed);

          adapter.add(feedEntry);
        }

        // An entry that cannot be read or parsed falls into the empty catch and adds nothing for
        // that index.
        adapter.add(FeedEntry.fromJson(resp.getDataArray().getJSONObject(i)));
      } catch (JSONException e) {
      }
  }

  /**
   * Opens the feed event socket on a pool thread, which keeps the connect call off the UI thread.
   * The URI subscribes to feed-<user id>, with 0 when prefs hold no user_id. The client is
   * published to socketClient only if the fragment is still attached, and after connect returns a
   * second check closes it if onDetach ran in the meantime. Since onDetach closes any published
   * client under the same lock, in every ordering the client is either never connected or has
   * close called on it after detach.
   */
  void connectFeedSocket()
  {
    final int userId = this.app.getPrefs().getInt("user_id", 0);
    Executors.newCachedThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        try {
          URI uri = new URI(ApiEndpoints.feedEventsUrl + "?events=feed-" + userId);
          SocketClient client = new SocketClient(uri, FeedsFragment.this);
          synchronized (FeedsFragment.this) {
            if (FeedsFragment.this.detached) {
              return;
            }
            socketClient = client;
          }
          client.connect();
          synchronized (FeedsFragment.this) {
            if (FeedsFragment.this.detached) {
              client.close();
            }
          }
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * The counterpart of likeFeed against cancelLikeUrl: it flags the entry, and on a statusOk reply
   * lowers the like count by one and sets hasLike to 0. Example: 5 likes with hasLike 1 becomes 4
   * likes with the inactive icon. Errors and non-OK replies only clear the flag.
   */
  public void unlikeFeed(final int position)
  {
    (adapter.getItem(position)).setFlagged(true);
    adapter.notifyDataSetChanged();

    JSONObject jsonObject = new JSONObject();
    try
    {
      jsonObject.put("access_token", this.app.getAccessToken());
      jsonObject.put("type", "Feed");
      jsonObject.put("key", adapter.getItem(position).getFeed().getId());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        FeedsFragment.this.app.logDebug(this, response.toString());
        FeedsFragment.this.adapter.getItem(position).setFlagged(false);
        if (new ApiResponse(activity, response).getCode() == ApiEndpoints.ResponseKeys.statusOk)
        {
          FeedsFragment.this.adapter.getItem(position).getStatistics().setTotalLikes(FeedsFragment.this.adapter.getItem(position).getStatistics().getTotalLikes() - 1);
          FeedsFragment.this.adapter.getItem(position).getStatistics().setHasLike(0);
        }
        FeedsFragment.this.adapter.notifyDataSetChanged();
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        FeedsFragment.this.app.logDebug(this, error.toString());
        FeedsFragment.this.adapter.getItem(position).setFlagged(false);
        FeedsFragment.this.adapter.notifyDataSetChanged();
      }
    };

    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, this.app.getBaseUrl() + ApiEndpoints.cancelLikeUrl, jsonObject, successListener, errorListener)
    {
      @Override
      public Map<String, String> getHeaders()
      {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        return headers;
      }
    };
    this.app.logDebug(this, request.getUrl());
    this.app.getRequestQueue().add(request);
  }

  @Override
  public void onSocketOpened()
  {
    this.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  /**
   * Reads the first-page response that loadFeeds saved. The file name joins the email pref, a
   * fixed _feeds_2_ part and the app version code, and it must match the name used when saving. A
   * null result from a missing file shows nothing, and unparsable JSON is printed and ignored.
   */
  void loadCachedFeeds() {
    String jsonString = this.app.readPrivateFile(this.app.getPrefs().getString("email", "") + "_feeds_2_" + this.app.appVersionCode + ".txt");
    if (jsonString != null)
      try {
        showFeeds(new ApiResponse(this.activity, new JSONObject(jsonString)));
      } catch (JSONException e) {
        e.printStackTrace();
      }
  }

  /**
   * Requests the next page. When the adapter is empty it first shows the cached page, then resets
   * page and totalItems; showFeeds has just set page from the cache, and the reset makes the
   * request ask for page 1 again.
   */
  void loadFeeds()
  {
    if (this.adapter.isEmpty()) {
      loadCachedFeeds();
      // Set after the cached entries are shown, so the successful response replaces them instead
      // of adding below them.
      this.clearOnLoad = true;
      this.totalItems = 0;
      this.page = 0;
    }
    showLoading();

    JsonObjectRequest jsonObjectRequest;

    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse(JSONObject response)
      {
        FeedsFragment.this.hideLoading();
        ApiResponse apiResponse = new ApiResponse(FeedsFragment.this.activity, response);
        try
        {
          // Entries are added only for meta code statusOk. A non-OK reply shows the empty panel
          // only when page, already incremented by the URL build, is 1 and no rows are listed.
          if (apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
            FeedsFragment.this.emptyText.setVisibility(View.GONE);
            FeedsFragment.this.listView.setVisibility(View.VISIBLE);
            FeedsFragment.this.panelContent.setVisibility(View.VISIBLE);
            FeedsFragment.this.panelEmpty.setVisibility(View.GONE);
            // Clearing here, inside the success path, keeps the cached or old rows on screen until
            // fresh data has actually arrived.
            if (FeedsFragment.this.clearOnLoad) {
              FeedsFragment.this.clearOnLoad = false;
              FeedsFragment.this.adCount = 0;
              FeedsFragment.this.adapter.clear();
            }
            // Only the first page's response is written to the cache file, so loadCachedFeeds
            // restores exactly one page.
            if (apiResponse.getCurrentPage() == 1) {
              FeedsFragment.this.app.saveToPrivateFile(FeedsFragment.this.app.getPrefs().getString("email", "") + "_feeds_2_" + FeedsFragment.this.app.appVersionCode + ".txt", response.toString());
            }
            FeedsFragment.this.showFeeds(apiResponse);
          } else if ((FeedsFragment.this.page == 1) && (FeedsFragment.this.adapter.getCount() == 0)) {
            FeedsFragment.this.panelContent.setVisibility(View.GONE);
            FeedsFragment.this.panelEmpty.setVisibility(View.VISIBLE);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        FeedsFragment.this.hideLoading();
        // A timeout steps page back by one and calls loadFeeds again, whose pre-increment asks for
        // the same page. Example: a timeout on page 3 sets page to 2 and the retry URL asks for
        // page=3. Other errors leave page advanced and only hide the loading state.
        if ((error instanceof TimeoutError))
        {
          FeedsFragment.this.page -= 1;
          FeedsFragment.this.loadFeeds();
        }
      }
    };

    // The query string carries the access token, the app-wide perPage, the pre-incremented page
    // and a language suffix taken from resources. Example: page 0 becomes 1 here, so the first
    // request asks for page=1.
    String urlString = this.app.getBaseUrl() + ApiEndpoints.feedsUrl + "?access_token=" + this.app.getAccessToken() + "&per_page=" + this.app.perPage + "&page=" + (++this.page) + getResources().getString(R.string.language);
    jsonObjectRequest = new JsonObjectRequest(urlString, null, successListener, errorListener);
    this.app.logDebug(this, jsonObjectRequest.getUrl());
    this.app.getRequestQueue().add(jsonObjectRequest);
  }

  /**
   * The adapter count includes ad rows, so adCount is added to the server total before the
   * comparison. Example: totalItems 25 with 2 ads gives a limit of 27, and at 27 rows no further
   * page is requested. Nothing starts while loading is true.
   */
  void loadMoreIfNeeded() {
    if ((!this.loading) && (this.adapter.getCount() < this.totalItems + this.adCount))
      loadFeeds();
  }

  /**
   * Per-row cache of view references, stored as the row view's tag. Each layout fills only the
   * fields for the views it has and findViewById leaves the others null, which is why getView
   * null-checks likeIcon, followButton, bookCover, bookCoverFrame and totalLikeComments before
   * using them.
   */
  class FeedViewHolder
  {
    ImageView senderPhoto;
    MocoTextView senderName;
    MocoTextView senderDesc;
    ImageView bookCover;
    View bookCoverFrame;
    MocoTextView bookTitle;
    MocoTextView bookAuthors;
    MocoTextView badgeName;
    MocoTextView objectName;
    MocoTextView objectDesc;
    ImageView objectPhoto;
    MocoTextView followText;
    ImageView followButton;
    MocoTextView message;
    MocoTextView date;
    ImageView likeIcon;
    View btnLike;
    View btnComment;
    MocoTextView totalLikeComments;
    RelativeLayout adView;
    ImageView adIcon;
    ImageView adMainImage;
    TextView adText;
    Button adCta;
    TextView adTitle;
    RatingBar adRating;
    Button adClickButton;
  }

  /**
   * Renders FeedEntry rows with one layout per view type. holder and the String fields are scratch
   * state for the current getView call: getView points holder at the row being drawn, and a String
   * field that the row's branch does not assign keeps the value from the previous call.
   */
  class FeedAdapter extends ArrayAdapter<FeedEntry>
  {
    FeedViewHolder holder;

    String badgeName;

    String bookAuthors;

    String bookCoverUrl;

    String bookTitle;

    Context context;

    String date;

    String senderDesc;

    String senderName;

    String senderPhotoUrl;
    String message;
    /**
     * View type ids 0 to 8. getViewTypeCount must stay one more than the largest id, because
     * ListView only accepts and recycles types below that count.
     */
    int TYPE_DEFAULT = 0;
    int TYPE_BADGE = 1;
    int TYPE_REVIEW = 2;
    int TYPE_FOLLOW = 3;
    int TYPE_NEW_BOOK = 4;
    int TYPE_ADD_BOOK = 5;
    int TYPE_LIBRARY = 6;
    int TYPE_STATUS = 7;
    int TYPE_AD = 8;
    /**
     * Rebuilt in every getView for the row being drawn. At inflation a follow button gets
     * whichever instance is current, and getView later replaces it with a listener that calls
     * follow.
     */
    View.OnClickListener clickListener;

    public FeedAdapter(Context context, int row)
    {
      super(context, row);
      this.context = context;
    }

    /**
     * Maps action types to view types, ignoring case. A null entry, feed or object type, or an
     * unknown action, gives TYPE_DEFAULT. Some types are shared: add and donations use
     * TYPE_ADD_BOOK, the three follow actions use TYPE_FOLLOW, and recommend, add-collection and
     * release use TYPE_NEW_BOOK.
     */
    @Override
    public int getItemViewType(int position)
    {
      if ((getItem(position) == null) || (getItem(position).getFeed() == null)) {
        return this.TYPE_DEFAULT;
      }

      if (getItem(position).getFeed().getObjectType() == null) {
        return this.TYPE_DEFAULT;
      }

      String actionType = getItem(position).getFeed().getActionType();
      if ((actionType.equalsIgnoreCase(Feed.addAction)) || (actionType.equalsIgnoreCase(Feed.addDonationsAction))) {
        return this.TYPE_ADD_BOOK;
      }
      if ((actionType.equalsIgnoreCase(Feed.followAuthorAction)) || (actionType.equalsIgnoreCase(Feed.followUserAction)) || (actionType.equalsIgnoreCase(Feed.followLibraryAction))) {
        return this.TYPE_FOLLOW;
      }
      if (actionType.equalsIgnoreCase(Feed.newBadgeAction)) {
        return this.TYPE_BADGE;
      }
      if (actionType.equalsIgnoreCase(Feed.reviewAction)) {
        return this.TYPE_REVIEW;
      }
      if ((actionType.equalsIgnoreCase(Feed.recommendAction)) || (actionType.equalsIgnoreCase(Feed.addCollectionAction)) || (actionType.equalsIgnoreCase(Feed.releaseAction))) {
        return this.TYPE_NEW_BOOK;
      }
      if (actionType.equalsIgnoreCase(Feed.joinAction)) {
        return this.TYPE_LIBRARY;
      }
      if (actionType.equalsIgnoreCase(Feed.statusAction)) {
        return this.TYPE_STATUS;
      }
      if (actionType.equalsIgnoreCase(Feed.smaatoAction)) {
        return this.TYPE_AD;
      }

      return this.TYPE_DEFAULT;
    }

    /**
     * Inflates or reuses the row, fills the sender header, then the action-specific part, then the
     * like icon, the click listeners and the like and comment totals. ListView only hands back a
     * convertView from a row of the same view type, so the tagged holder already has the fields
     * this type needs. Drawing the last row can start loading the next page.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

      final FeedEntry entry = getItem(position);

      int viewType = getItemViewType(position);
      final String senderType = entry.getFeed().getSenderType();
      String actionType = entry.getFeed().getActionType();
      View itemView = convertView;

      if (convertView == null) {
        this.holder = new FeedViewHolder();
        // Each type inflates its own layout and looks up only the ids that layout is expected to
        // hold; the common ids after this block are looked up for every type.
        if (viewType == this.TYPE_DEFAULT) {
          itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter, null);
        }
        else
        {
          if (viewType == this.TYPE_BADGE) {
            itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_object_badge, null);
            this.holder.badgeName = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBadgeName));
          }
          else if (viewType == this.TYPE_REVIEW) {
            itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_object_review_new, null);
            this.holder.bookTitle = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBookTitle));
            this.holder.bookAuthors = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBookAuthors));
            this.holder.bookCover = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivBookCover));
            this.holder.objectDesc = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvReview));
            this.holder.bookCoverFrame = itemView.findViewById(R.id.feeds_adapter_ivBookCoverFrame);
          }
          else if (viewType == this.TYPE_FOLLOW) {
            itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_follow, null);
            this.holder.followText = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvFollowThis));
            this.holder.objectPhoto = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivObjectPhoto));
            this.holder.objectName = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvObjectName));
            this.holder.objectDesc = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvObjectDesc));
            this.holder.followButton = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivFollow));
            // A focusable child inside a list row would take focus from the row and stop the
            // list's item clicks, so the follow button is made non-focusable.
            this.holder.followButton.setFocusable(false);
            this.holder.followButton.setFocusableInTouchMode(false);
            this.holder.followButton.setOnClickListener(this.clickListener);
          }
          else
          {
            if (viewType == this.TYPE_ADD_BOOK) {
              itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_object_book_new, null);
              this.holder.bookTitle = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBookTitle));
              this.holder.bookAuthors = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBookAuthors));
              this.holder.bookCover = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivBookCover));
              this.holder.bookCoverFrame = itemView.findViewById(R.id.feeds_adapter_ivBookCoverFrame);
            }
            else if (viewType == this.TYPE_NEW_BOOK) {
              itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_object_book_recommended, null);
              this.holder.bookTitle = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBookTitle));
              this.holder.bookAuthors = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvBookAuthors));
              this.holder.bookCover = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivBookCover));
              this.holder.bookCoverFrame = itemView.findViewById(R.id.feeds_adapter_ivBookCoverFrame);
            }
            else if (viewType == this.TYPE_LIBRARY) {
              itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_join, null);
              this.holder.objectPhoto = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivObjectPhoto));
              this.holder.objectName = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvObjectName));
              this.holder.objectDesc = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvObjectDesc));
            }
            else if (viewType == this.TYPE_STATUS) {
              itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_object_status, null);

              this.holder.bookCover = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivBookCover));
              this.holder.objectDesc = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvReview));
            }
            else if (viewType == this.TYPE_AD) {
              itemView = LayoutInflater.from(FeedsFragment.this.activity).inflate(R.layout.feeds_adapter_ads, null);

              this.holder.adView = ((RelativeLayout)itemView.findViewById(R.id.feeds_adapter_vAds));

              this.holder.adIcon = ((ImageView)itemView.findViewById(R.id.nativeIconImage));
              this.holder.adMainImage = ((ImageView)itemView.findViewById(R.id.nativeMainImage));
              this.holder.adText = ((TextView)itemView.findViewById(R.id.nativeText));
              this.holder.adTitle = ((TextView)itemView.findViewById(R.id.nativeTitle));
              this.holder.adRating = ((RatingBar)itemView.findViewById(R.id.ratingBarNative));
              this.holder.adCta = ((Button)itemView.findViewById(R.id.ctatButton));
              this.holder.adClickButton = ((Button)itemView.findViewById(R.id.feeds_adapter_vAds_btnClick));
            }
          }
        }
        // Ids shared by all layouts; any of them that a layout lacks stays null in the holder.
        this.holder.senderPhoto = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivSenderPhoto));
        this.holder.senderName = ((MocoTextView)itemView.findViewById(R.id.feeds_adaper_tvSenderName));
        this.holder.senderDesc = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvSenderDesc));
        this.holder.message = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvMessage));
        this.holder.date = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvDate));
        this.holder.btnLike = itemView.findViewById(R.id.feeds_adapter_new_btnLike);
        this.holder.likeIcon = ((ImageView)itemView.findViewById(R.id.feeds_adapter_ivLike));
        this.holder.btnComment = itemView.findViewById(R.id.feeds_adapter_new_btnComment);
        this.holder.totalLikeComments = ((MocoTextView)itemView.findViewById(R.id.feeds_adapter_tvTotalLikeComments));
        // The holder is kept on the view so a recycled row skips every findViewById call.
        itemView.setTag(this.holder);
      } else {
        this.holder = ((FeedViewHolder)itemView.getTag());
      }
      // Sender header by sender type. Resource strings are fetched only while isAdded, because
      // getResources on a detached fragment throws; when it is not added, senderDesc keeps its
      // previous value. Ad rows set only the fixed sender name, leaving the photo URL and
      // description as they were.
      if (senderType.equals(Feed.userSenderType)) {
        final UserResponse userResponse = (UserResponse)entry.getSender();
        this.senderPhotoUrl = userResponse.getUser().getAvatar();
        this.senderName = userResponse.getUser().getName();
        if (userResponse.getBadge() != null) {
          this.senderDesc = userResponse.getBadge().getName();
        } else if (FeedsFragment.this.isAdded()) {
          this.senderDesc = FeedsFragment.this.getResources().getString(R.string.badge);
        }
      } else if (senderType.equals(Feed.authorSenderType)) {
        AuthorProfile authorProfile = (AuthorProfile)entry.getSender();
        this.senderPhotoUrl = authorProfile.getUser().getAvatar();
        this.senderName = authorProfile.getAuthor().getName();
        if (FeedsFragment.this.isAdded()) {
          this.senderDesc = FeedsFragment.this.getResources().getString(R.string.author);
        }
      } else if (senderType.equals(Feed.librarySenderType)) {
        ELibrary eLibrary = (ELibrary)entry.getSender();
        this.senderPhotoUrl = eLibrary.getLibrary().getImage();
        this.senderName = eLibrary.getLibrary().getName();
        if (FeedsFragment.this.isAdded())
          this.senderDesc = FeedsFragment.this.getResources().getString(R.string.epustka);
      }
      else if (senderType.equalsIgnoreCase(Feed.storeSenderType)) {
        Store store = (Store)entry.getSender();
        this.senderPhotoUrl = store.getAvatar();
        this.senderName = store.getName();
        if (FeedsFragment.this.isAdded())
          this.senderDesc = FeedsFragment.this.getResources().getString(R.string.moco_aksaramaya);
      }
      else if (senderType.equalsIgnoreCase(Feed.smaatoSenderType)) {
        this.senderName = "Smaato";
      }
      this.message = entry.getFeed().getMessage();
      this.date = FeedsFragment.this.app.timeAgo(entry.getFeed().getCreated());

      // Library and store senders use the epustakaType default image options; every other sender
      // uses avatarType.
      if (this.senderPhotoUrl != null) {
        if ((senderType.equalsIgnoreCase(Feed.librarySenderType)) || (senderType.equalsIgnoreCase(Feed.storeSenderType)))
        {
          FeedsFragment.this.app.getImageLoader().displayImage(this.senderPhotoUrl, this.holder.senderPhoto, FeedsFragment.this.app.getDefaultOptions(AksaramayaApp.epustakaType), FeedsFragment.this.app.getImageDownloader());
        }
        else
        {
          FeedsFragment.this.app.getImageLoader().displayImage(this.senderPhotoUrl, this.holder.senderPhoto, FeedsFragment.this.app.getDefaultOptions(AksaramayaApp.avatarType), FeedsFragment.this.app.getImageDownloader());
        }
      }

      this.holder.senderName.setText(this.senderName);
      this.holder.senderDesc.setText(this.senderDesc);
      this.holder.date.setText(this.date);

      // In follow rows the object, not the sender, is the user, author or library being followed.
      // The button shows add_button and the follow text while the object is not followed, and
      // check with the unfollow text once it is.
      if (actionType.equals(Feed.followUserAction)) {
        UserResponse userResponse = (UserResponse)entry.getObject();
        if (FeedsFragment.this.isAdded()) {
          this.holder.message.setText(entry.getFeed().getMessage());
        }
        FeedsFragment.this.app.getImageLoader().displayImage(userResponse.getUser().getAvatar(), this.holder.objectPhoto, FeedsFragment.this.app.getDefaultOptions(AksaramayaApp.avatarType), FeedsFragment.this.app.getImageDownloader());

        this.holder.objectDesc.setText(userResponse.getBadge() != null ? userResponse.getBadge().getName() : "");
        this.holder.objectName.setText(userResponse.getUser().getName());
        if (FeedsFragment.this.isAdded())
          if (!userResponse.getUser().isStatusFollow()) {
            this.holder.followText.setText(FeedsFragment.this.getResources().getString(R.string.follow_this_user));
            this.holder.followButton.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.add_button));
          }
          else
          {
            this.holder.followText.setText(FeedsFragment.this.getResources().getString(R.string.unfollow_this_user));
            this.holder.followButton.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.check));
          }
      }
      else if (actionType.equals(Feed.followAuthorAction)) {
        this.holder.message.setText(entry.getFeed().getMessage());
        AuthorProfile authorProfile = (AuthorProfile)entry.getObject();
        if (authorProfile.getUser() != null)
          FeedsFragment.this.app.getImageLoader().displayImage(authorProfile.getUser().getAvatar(), this.holder.objectPhoto, FeedsFragment.this.app.getDefaultOptions(AksaramayaApp.avatarType), FeedsFragment.this.app.getImageDownloader());
        this.holder.objectDesc.setText(authorProfile.getAuthor().getDescription());
        this.holder.objectName.setText(authorProfile.getAuthor().getName());
        if (FeedsFragment.this.isAdded())
          if (!authorProfile.getAuthor().isStatusFollow()) {
            this.holder.followText.setText(FeedsFragment.this.getResources().getString(R.string.follow_this_user));
            this.holder.followButton.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.add_button));
          }
          else
          {
            this.holder.followText.setText(FeedsFragment.this.getResources().getString(R.string.unfollow_this_user));
            this.holder.followButton.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.check));
          }
      }
      else
      {
        ELibrary eLibrary;
        if (actionType.equals(Feed.followLibraryAction)) {
          if (FeedsFragment.this.isAdded()) {
            this.holder.message.setText(entry.getFeed().getMessage());
            eLibrary = (ELibrary)entry.getObject();
            FeedsFragment.this.app.getImageLoader().displayImage(eLibrary.getLibrary().getImage(), this.holder.objectPhoto, FeedsFragment.this.app.getDefaultOptions(AksaramayaApp.avatarType), FeedsFragment.this.app.getImageDownloader());

            // The description is the library's book count followed by the books string, for
            // example 12 and the books label.
            this.holder.objectDesc.setText(eLibrary.getStatistic().getBookCount() + " " + FeedsFragment.this.getResources().getString(R.string.books));
            this.holder.objectName.setText(eLibrary.getLibrary().getName());
            if (eLibrary.getLibrary().getStatusFollow()) {
              this.holder.followButton.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.check));
              this.holder.followText.setText(FeedsFragment.this.getResources().getString(R.string.unfollow_this_epustaka));
            } else {
              this.holder.followButton.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.add_button));
              this.holder.followText.setText(FeedsFragment.this.getResources().getString(R.string.follow_this_epustaka));
            }
          }
        } else if (actionType.equals(Feed.joinAction)) {
          if (FeedsFragment.this.isAdded()) {
            this.holder.message.setText(entry.getFeed().getMessage());
            eLibrary = (ELibrary)entry.getObject();
            FeedsFragment.this.app.getImageLoader().displayImage(eLibrary.getLibrary().getImage(), this.holder.objectPhoto, FeedsFragment.this.app.getDefaultOptions(AksaramayaApp.avatarType), FeedsFragment.this.app.getImageDownloader());

            // Without statistics the join row falls back to the library label string as its
            // description.
            if (eLibrary.getStatistic() != null)
              this.holder.objectDesc.setText(eLibrary.getStatistic().getBookCount() + " " + FeedsFragment.this.getResources().getString(R.string.books));
            else
              this.holder.objectDesc.setText(FeedsFragment.this.getResources().getString(R.string.epustka));
            this.holder.objectName.setText(eLibrary.getLibrary().getName());
          }
        }
        else if ((actionType.equals(Feed.addAction)) || (actionType.equals(Feed.reviewAction)) || (actionType.equals(Feed.recommendAction)) || (actionType.equalsIgnoreCase(Feed.releaseAction)) || (actionType.equals(Feed.addCollectionAction)) || (actionType.equals(Feed.addDonationsAction)))
        {
          // Book-related actions share layouts built from book fields. The headline is a resource
          // string for each action, except donations, which show the feed message, and reviews,
          // which also quote the message in objectDesc.
          if (FeedsFragment.this.isAdded()) {
            if (actionType.equals(Feed.addAction)) {
              this.holder.message.setText(FeedsFragment.this.getResources().getString(R.string.add_a_book));
            }
            if (actionType.equals(Feed.reviewAction)) {
              this.holder.message.setText(FeedsFragment.this.getResources().getString(R.string.give_review_on_book));
              this.holder.objectDesc.setText("\"" + entry.getFeed().getMessage() + "\"");
            }
            if (actionType.equals(Feed.recommendAction)) {
              this.holder.message.setText(FeedsFragment.this.getResources().getString(R.string.recomendation_book));
            }
            if (actionType.equals(Feed.releaseAction)) {
              this.holder.message.setText(FeedsFragment.this.getResources().getString(R.string.released_new_book));
            }
            if (actionType.equals(Feed.addCollectionAction)) {
              this.holder.message.setText(FeedsFragment.this.getResources().getString(R.string.add_a_book));
            }
            if (actionType.equals(Feed.addDonationsAction)) {
              this.holder.message.setText(this.message);
            }
            BookItem bookItem = (BookItem)entry.getObject();
            this.bookTitle = bookItem.getBook().getTitle();
            ArrayList authors = bookItem.getAuthors();
            this.bookCoverUrl = bookItem.getBook().getCover();
            this.holder.bookTitle.setText(this.bookTitle);
            if (authors != null) {
              // Author names: a single author is used as it is, and several are joined by
              // Arrays.toString with its brackets cut off, so [A, B] becomes A, B. A null list
              // hides the authors view.
              if (authors.size() == 1) {
                this.bookAuthors = ((Author)authors.get(0)).getName();
              } else {
                int j = 0;
                String[] authorNames = new String[authors.size()];
                Iterator<Author> iterator = authors.iterator();
                while (iterator.hasNext()) {
                  Author author = iterator.next();
                  authorNames[j] = author.getName();
                  j++;
                }
                String joined = Arrays.toString(authorNames);
                this.bookAuthors = joined.substring(1, joined.length() - 1);
              }

              this.holder.bookAuthors.setText(this.bookAuthors);
              this.holder.bookAuthors.setVisibility(View.VISIBLE);
            }
            else {
              this.holder.bookAuthors.setVisibility(View.GONE);
            }

            // The cover is requested only when the book has a cover URL; otherwise the recycled
            // view keeps whatever image it last showed.
            if (this.bookCoverUrl != null) {
              FeedsFragment.this.app.logDebug(this, "DI OBJECT BOOK");
              FeedsFragment.this.app.getImageLoader().displayImage(this.bookCoverUrl, this.holder.bookCover, FeedsFragment.this.app.getPlainOptions(AksaramayaApp.coverType), FeedsFragment.this.app.getImageDownloader());
            }
          }
        } else if (actionType.equals(Feed.newBadgeAction)) {
          if (FeedsFragment.this.isAdded()) {
            this.holder.message.setText(entry.getFeed().getMessage());
            FeedsFragment.this.app.logDebug(this, "DI OBJECT BADGE");
            this.badgeName = ((Badge)entry.getObject()).getName();
            // The badge name is shown in quotes after the being_a string.
            this.holder.badgeName.setText(FeedsFragment.this.getResources().getString(R.string.being_a) + " '" + this.badgeName + "'");
          }
        }
        else if (actionType.equals(Feed.statusAction)) {
          if (FeedsFragment.this.isAdded()) {
            this.holder.message.setText(entry.getFeed().getMessage());
            StatusItem statusItem = (StatusItem)entry.getObject();
            // Only the first picture of a status is shown, in the bookCover view, which is hidden
            // when there are no pictures.
            if ((statusItem.getPictures() != null) && (statusItem.getPictures().size() > 0))
            {
              FeedsFragment.this.app.getImageLoader().displayImage(statusItem.getPictures().get(0).getUrl(), this.holder.bookCover, FeedsFragment.this.app.getPlainOptions(AksaramayaApp.coverType), FeedsFragment.this.app.getImageDownloader());
              this.holder.bookCover.setVisibility(View.VISIBLE);
            }
            else {
              this.holder.bookCover.setVisibility(View.GONE);
            }

            // The status text is hidden when it is missing or empty; otherwise every rgb is
            // replaced with RGB and the text is rendered as HTML through Html.fromHtml.
            if ((statusItem.getStatus() == null) || (statusItem.getStatus().getText().length() <= 0)) {
              this.holder.objectDesc.setVisibility(View.GONE);
            } else {
              this.holder.objectDesc.setVisibility(View.VISIBLE);
              String statusText = statusItem.getStatus().getText();
              if (statusText.contains("rgb"))
                statusText = statusText.replace("rgb", "RGB");
              this.holder.objectDesc.setText(Html.fromHtml(statusText));
            }
          }
        } else if (actionType.equals(Feed.smaatoAction)) {
          // Ad rows bind the NativeAd to this row's views and stay GONE until the entry is
          // highlighted. Each time a row that is not highlighted is drawn, a new NativeAdLoader
          // starts a load; a successful load highlights the entry and notifies the adapter, and
          // the redraw then shows the row.
          NativeAd nativeAd = (NativeAd)entry.getObject();
          nativeAd.setCtaButton(this.holder.adCta).setIconImageView(this.holder.adIcon).setMainImageView(this.holder.adMainImage).setTextView(this.holder.adText).setTitleView(this.holder.adTitle).setMainLayout(this.holder.adView).setRatingBar(this.holder.adRating);
          nativeAd.getMainImageView().setAdjustViewBounds(true);
          nativeAd.registerViewForInteraction(this.holder.adClickButton);
          if (!entry.isHighlighted()) {
            itemView.setVisibility(View.GONE);
            new NativeAdLoader(entry, nativeAd);
          } else {
            itemView.setVisibility(View.VISIBLE);
          }
        } else {
          // Actions without their own branch show just the feed message.
          this.holder.message.setText(this.message);
        }
      }

      // The like icon follows hasLike: 0 shows like and any other value shows like_active. It is
      // skipped for rows that have no statistics or no like icon.
      if ((this.holder.likeIcon != null) && (entry.getStatistics() != null) && (FeedsFragment.this.isAdded())) {
        if (entry.getStatistics().getHasLike() == 0)
          this.holder.likeIcon.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.like));
        else {
          this.holder.likeIcon.setImageDrawable(FeedsFragment.this.getResources().getDrawable(R.drawable.like_active));
        }
      }
      if (this.holder.followButton != null) {
        // Replaces the listener attached at inflation; a tap calls follow(position), which toggles
        // the follow state of the row's object.
        this.holder.followButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            FeedsFragment.this.follow(position);
          }
        });
      }

      // Only the book and review object types open the book detail; a tap on the cover frame of
      // any other object does nothing.
      if (this.holder.bookCoverFrame != null) {
        this.holder.bookCoverFrame.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            if ((entry.getFeed().getObjectType().equals(Feed.bookObjectType)) || (entry.getFeed().getObjectType().equals(Feed.reviewObjectType)))
            {
              FeedsFragment.this.app.openBookDetail(FeedsFragment.this.activity, ((BookItem)entry.getObject()).getBook().getId(), ((BookItem)entry.getObject()).getBook().getExtension(), false, BookDetail.FROM_EPUSTAKA);
            }
          }
        });
      }

      // Pictures of status entries forward the tap to the host's onFeedClick instead of opening a
      // screen here.
      if ((this.holder.bookCover != null) && ((entry.getObject() instanceof StatusItem)))
      {
        this.holder.bookCover.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            FeedsFragment.this.listener.onFeedClick(entry);
          }
        });
      }

      // Handles like, comment, totals and sender taps for this row, and records selectedPosition
      // and selectedFeedId first on every tap. A like tap does nothing while the entry is flagged
      // or has no statistics; otherwise hasLike 0 sends a like and 1 sends an unlike.
      this.clickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          FeedsFragment.this.selectedPosition = position;
          FeedsFragment.this.selectedFeedId = entry.getFeed().getId();
          if (v.getId() == R.id.feeds_adapter_new_btnLike) {

            if (FeedsFragment.FeedAdapter.this.getItem(position).getStatistics() != null) {
              if ((FeedsFragment.FeedAdapter.this.getItem(position).getStatistics().getHasLike() == 0) && (!FeedsFragment.FeedAdapter.this.getItem(position).isFlagged()))
                FeedsFragment.this.likeFeed(position);
              else if ((FeedsFragment.FeedAdapter.this.getItem(position).getStatistics().getHasLike() == 1) && (!FeedsFragment.FeedAdapter.this.getItem(position).isFlagged()))
                FeedsFragment.this.unlikeFeed(position);
            }
            return;
          }
          // The comment button and the totals line both open the detail screen, but only for
          // entries that have statistics.
          if (v.getId() == R.id.feeds_adapter_new_btnComment) {
            if (FeedsFragment.FeedAdapter.this.getItem(position).getStatistics() == null) {
              return;
            }
            FeedsFragment.this.openFeedDetail(entry, position);
          } else if (v.getId() == R.id.feeds_adapter_tvTotalLikeComments) {
            if (FeedsFragment.FeedAdapter.this.getItem(position).getStatistics() == null) {
              return;
            }
            FeedsFragment.this.openFeedDetail(entry, position);
          } else if (senderType.equalsIgnoreCase(Feed.userSenderType)) {
            FeedsFragment.this.app.trackEvent("Feeds", "Click", "USER_" + ((UserResponse)entry.getSender()).getUser().getName(), 0L);
            FeedsFragment.this.app.openUserDetail(FeedsFragment.this.activity, ((UserResponse)entry.getSender()).getUser());
          } else if (senderType.equalsIgnoreCase(Feed.librarySenderType)) {
            FeedsFragment.this.app.trackEvent("Feeds", "Click", "LIBRARY_" + ((ELibrary)entry.getSender()).getLibrary().getName(), 0L);
            FeedsFragment.this.app.openEpustaka(FeedsFragment.this.activity, (ELibrary)entry.getSender());
          } else if (senderType.equalsIgnoreCase(Feed.authorSenderType)) {
            FeedsFragment.this.app.trackEvent("Feeds", "Click", "AUTHOR_" + ((AuthorProfile)entry.getSender()).getAuthor().getName(), 0L);
            FeedsFragment.this.app.openAuthorDetail(FeedsFragment.this.activity, ((AuthorProfile)entry.getSender()).getAuthor());
          }
        }
      };

      // Totals line: 3 likes and 2 comments show 3 with the like string, a period, then 2 with the
      // comment string; 3 and 0 show only the like part; 0 and 0 hide the line.
      if ((this.holder.totalLikeComments != null) && (entry.getStatistics() != null)) {
        if ((entry.getStatistics().getTotalLikes() > 0) && (entry.getStatistics().getTotalComments() > 0)) {
          this.holder.totalLikeComments.setVisibility(View.VISIBLE);
          this.holder.totalLikeComments.setText(entry.getStatistics().getTotalLikes() + " " + FeedsFragment.this.getResources().getString(R.string.like) + ". " + entry.getStatistics().getTotalComments() + " " + FeedsFragment.this.getResources().getString(R.string.comment));
        }
        else if ((entry.getStatistics().getTotalLikes() > 0) && (entry.getStatistics().getTotalComments() == 0)) {
          this.holder.totalLikeComments.setVisibility(View.VISIBLE);
          this.holder.totalLikeComments.setText(entry.getStatistics().getTotalLikes() + " " + FeedsFragment.this.getResources().getString(R.string.like));
        }
        else if ((entry.getStatistics().getTotalLikes() == 0) && (entry.getStatistics().getTotalComments() > 0)) {
          this.holder.totalLikeComments.setVisibility(View.VISIBLE);
          this.holder.totalLikeComments.setText(entry.getStatistics().getTotalComments() + " " + FeedsFragment.this.getResources().getString(R.string.comment));
        }
        else if ((entry.getStatistics().getTotalLikes() == 0) && (entry.getStatistics().getTotalComments() == 0))
        {
          this.holder.totalLikeComments.setVisibility(View.GONE);
        }
      }
      // Listeners are set again on every draw so that a recycled view acts on its current position
      // and entry.
      this.holder.senderPhoto.setOnClickListener(this.clickListener);
      this.holder.senderName.setOnClickListener(this.clickListener);
      if (this.holder.totalLikeComments != null)
        this.holder.totalLikeComments.setOnClickListener(this.clickListener);
      if (this.holder.btnLike != null)
        this.holder.btnLike.setOnClickListener(this.clickListener);
      if (this.holder.btnComment != null) {
        this.holder.btnComment.setOnClickListener(this.clickListener);
      }
      // The next page is considered only when the last row is drawn and the list holds at least
      // perPage rows plus the ad rows. Example: perPage 10 with 1 ad needs 11 rows, so a first
      // page shorter than perPage never leads to more loading from here.
      if (position + 1 == getCount()) {
        if (getCount() >= FeedsFragment.this.app.perPage + FeedsFragment.this.adCount) {
          FeedsFragment.this.loadMoreIfNeeded();
        }
      }
      return itemView;
    }

    /**
     * Nine types, TYPE_DEFAULT through TYPE_AD.
     */
    @Override
    public int getViewTypeCount()
    {
      return 9;
    }
  }

  /**
   * Callbacks the hosting activity must implement, since onAttach casts the activity to this type.
   * onFeedClick receives tapped entries, and the two swipe methods receive the vertical swipes
   * detected by onTouch.
   */
  public static abstract interface OnFeedActionListener
  {
    public abstract void onFeedClick(FeedEntry entry);

    public abstract void onFeedsSwipeDown();

    public abstract void onFeedsSwipeUp();
  }

  /**
   * Loads one ad entry's NativeAd as soon as it is constructed, registering itself as the ad
   * listener first. A banner without error marks the entry highlighted and notifies the adapter so
   * getView shows the row; failures are only logged.
   */
  class NativeAdLoader
    implements AdListenerInterface
  {
    NativeAd.NativeAdListener adListener = new NativeAd.NativeAdListener()
    {
      @Override
      public void onNativeAdLoaded(ViewGroup adLayout)
      {
        if (adLayout != null) {
          FeedsFragment.this.app.logDebug(this, "Smaato Ads => Layout view received & Added");
          feed.setHighlighted(true);
          nativeAd.setAdLayout(adLayout);
          FeedsFragment.this.adapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onNativeAdFailed(ErrorCode errorCode, String message)
      {
        FeedsFragment.this.app.logDebug(this, "Smaato Ads : " + errorCode + " " + message);
      }
    };
    FeedEntry feed;
    NativeAd nativeAd;

    public NativeAdLoader(FeedEntry feed, NativeAd nativeAd)
    {
      this.feed = feed;
      this.nativeAd = nativeAd;
      loadAd();
    }

    public void loadAd() {
      this.nativeAd.addAdListener(this);
      this.nativeAd.loadAd();
    }

    @Override
    public void onReceiveAd(AdDownloaderInterface sender, ReceivedBannerInterface banner) {
      if (banner.getErrorCode() != ErrorCode.NO_ERROR) {
        FeedsFragment.this.app.logDebug(this, "Native Ad Req Failed : " + banner.getErrorMessage());
      } else {
        this.feed.setHighlighted(true);
        FeedsFragment.this.adapter.notifyDataSetChanged();
        FeedsFragment.this.app.logDebug(this, "SMAATO => clickUrl" + banner.getClickUrl());
        FeedsFragment.this.app.logDebug(this, "SMAATO => imageUrl" + banner.getImageUrl());
        FeedsFragment.this.app.logDebug(this, "SMAATO => passbackUrl" + banner.getPassbackUrl());

        // Beacons are logged in order until the first one containing sessionId, which is stored as
        // the entry's title before the loop stops.
        ArrayList<String> beacons = (ArrayList) banner.getBeacons();
        if ((beacons != null) && (beacons.size() > 0))
          for (String beacon : beacons) {
            FeedsFragment.this.app.logDebug(this, "SMAATO => beacons" + beacon);
            if (beacon.contains("sessionId")) {
              this.feed.setTitle(beacon);
              break;
            }
          }
      }
    }
  }
  /**
   * Sets loading and picks an indicator: the load-more text when a later page is loaded into a
   * non-empty list, or the central progress bar for a first load unless a pull-to-refresh is
   * showing its own. The content panel shows when rows exist, and the empty panel otherwise.
   */
  void showLoading(){
    loading = true;
    if ((page > 0) && (this.adapter.getCount() > 0)) {
      loadMoreText.setVisibility(View.VISIBLE);
    } else if (!this.refreshing) {
      progressBar.setVisibility(View.VISIBLE);
    }
    if (this.adapter.getCount() > 0) {
      panelContent.setVisibility(View.VISIBLE);
      panelEmpty.setVisibility(View.GONE);
    } else {
      panelContent.setVisibility(View.GONE);
      panelEmpty.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Clears loading and both indicators. If a pull-to-refresh started this load, onRefreshComplete
   * ends it and refreshing is reset.
   */
  void hideLoading() {
    loading = false;
    loadMoreText.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    if (refreshing) {
      refreshing = false;
      listView.onRefreshComplete();
    }
  }

  /**
   * Full refresh. Clearing first leaves the adapter empty, so loadFeeds shows the cached page and
   * sets clearOnLoad before it asks for page 1.
   */
  void reload() {
    clearFeeds();
    loadFeeds();
  }

  /**
   * Resets every paging counter together with the rows, so the next loadFeeds starts from page 1
   * with no ads counted.
   */
  void clearFeeds() {
    this.totalItems = 0;
    this.page = 0;
    this.adCount = 0;
    this.adapter.clear();
    this.adapter.notifyDataSetChanged();
  }

  /**
   * Copies the counts returned by the detail screen into the entry at the returned position, with
   * 0 for any missing extra. That position must still index a row whose statistics are present.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == this.feedDetailRequestCode) && (resultCode == Activity.RESULT_OK)) {
      int pos = data.getIntExtra("position", 0);
      int totalLikes = data.getIntExtra("totalLikes", 0);
      int totalComments = data.getIntExtra("totalcomment", 0);
      int hasLike = data.getIntExtra("hasLike", 0);

      this.adapter.getItem(pos).getStatistics().setTotalComments(totalComments);
      this.adapter.getItem(pos).getStatistics().setHasLike(hasLike);
      this.adapter.getItem(pos).getStatistics().setTotalLikes(totalLikes);

      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Caches the application and activity and requires the activity to implement
   * OnFeedActionListener, since the cast throws otherwise. detached is cleared under the lock
   * before the socket thread starts, so that thread sees the fragment as attached.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.app = ((AksaramayaApp)activity.getApplication());
    this.activity = activity;
    this.listener = (OnFeedActionListener)activity;
    synchronized (this) {
      this.detached = false;
    }
    connectFeedSocket();
  }

  /**
   * Inflates the layout, builds the adapter with the activity as context and makes this fragment
   * the list's refresh, touch and item-click listener. It relies on onAttach having set activity
   * and app first.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.feeds_fragment, null);
    this.panelContent = this.rootView.findViewById(R.id.feeds_fragment_panelContent);
    this.panelEmpty = this.rootView.findViewById(R.id.feeds_fragment_panelEmpty);
    if (isAdded())
    {
      MocoTextView emptyLibraryText = (MocoTextView)this.rootView.findViewById(R.id.feeds_fragment_tvEmptyLibrary);
      // The empty-library text is the from_epustaka_on string, a space, the app_name string from
      // the folioreader library resources and a period.
      emptyLibraryText.setText(getResources().getString(R.string.from_epustaka_on) + " " + getResources().getString(com.folioreader.R.string.app_name) + ".");
    }

    this.progressBar = ((ProgressBar)this.rootView.findViewById(R.id.feeds_fragment_progress));
    this.listView = ((PullToRefreshListView)this.rootView.findViewById(R.id.feeds_fragment_list));
    this.listView.setOnRefreshListener(this);
    this.listView.setOnTouchListener(this);
    this.adapter = new FeedAdapter(this.activity, R.layout.feeds_adapter_object_book);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(this);

    this.loadMoreText = ((MocoTextView)this.rootView.findViewById(R.id.feeds_fragment_tvLoadMore));
    this.emptyText = ((MocoTextView)this.rootView.findViewById(R.id.feeds_fragment_tvEmpty));
    this.listView.setEmptyView(this.emptyText);

    return this.rootView;
  }

  /**
   * Sets detached and closes any published socket client while holding the lock that the socket
   * thread also takes.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    synchronized (this) {
      this.detached = true;
      if (this.socketClient != null)
        this.socketClient.close();
    }
  }

  /**
   * Forwards the tapped entry to the host activity.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    this.listener.onFeedClick(this.adapter.getItem(position));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Detects vertical swipes between ACTION_DOWN and ACTION_UP: a travel larger than
   * toolbarHideInterval reports a swipe up when the finger moved up, and a swipe down otherwise.
   * Example: down at 500 and up at 300 with an interval of 100 gives 200 > 100, so onFeedsSwipeUp
   * is called. Returning false lets the list still handle the touch and scroll.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_CANCEL:
        this.app.logDebug(this, "CANCEL");
        break;
      case MotionEvent.ACTION_SCROLL:
        this.app.logDebug(this, "SCROLL");
        break;
      case MotionEvent.ACTION_UP:
        this.app.logDebug(this, "UP");
        this.upY = event.getY();
        if (this.upY < this.downY) {
          if (this.downY - this.upY <= this.app.toolbarHideInterval) break;
          this.listener.onFeedsSwipeUp();
        }
        else if ((this.upY > this.downY) && 
                (this.upY - this.downY > this.app.toolbarHideInterval))
          this.listener.onFeedsSwipeDown();
        break;
      case MotionEvent.ACTION_DOWN:
        this.app.logDebug(this, "DOWN");
        this.downY = event.getY();
        break;
    }
    return false;
  }

  /**
   * Starts from page 0 and loads only for a logged-in user; otherwise the list stays empty until a
   * pull-to-refresh.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.page = 0;
    if (this.app.isLoggedIn()) {
      loadFeeds();
    }
  }

  /**
   * Takes the followed object's type, id and current follow state from the row's action and passes
   * them on; a row that is not one of the three follow actions is ignored.
   */
  public void follow(final int position)
  {
    FeedEntry currEntry = this.adapter.getItem(position);
    String action = currEntry.getFeed().getActionType();
    String recipientType;
    long recipientKey;
    boolean isFollowing;

    if (action.equals(Feed.followAuthorAction)) {
      Author author = ((AuthorProfile)currEntry.getObject()).getAuthor();
      recipientType = "Author";
      recipientKey = author.getId();
      isFollowing = author.isStatusFollow();
    } else {
      if (action.equals(Feed.followLibraryAction)) {
        ELibrary eLibrary = (ELibrary)currEntry.getObject();
        recipientType = "Library";
        recipientKey = eLibrary.getLibrary().getId();
        isFollowing = eLibrary.getLibrary().getStatusFollow();
      } else {
        if (!action.equals(Feed.followUserAction)) {
          return;
        }
        User user = ((UserResponse)currEntry.getObject()).getUser();
        recipientType = "User";
        recipientKey = user.getId();
        isFollowing = user.isStatusFollow();
      }
    }
    follow(position, recipientType, recipientKey, isFollowing);
  }

  /**
   * Sends to unfollowUrl when following is true and to followUrl otherwise, using the access token
   * from prefs. The type Author and the type Library pick those objects, and any other type is
   * treated as a user. Example: a user row with following false shows check at once; a reply where
   * isSuccess is false, or any error, brings add_button back.
   */
  public void follow(final int position, final String recipientType, final long recipientKey, final boolean following) {
    // the new state is shown right away and reverted if the request fails
    if (recipientType.equals("Author")) {
      ((AuthorProfile)this.adapter.getItem(position).getObject()).getAuthor().setStatusFollow(!following);
    }
    else if (recipientType.equals("Library")) {
      ((ELibrary)this.adapter.getItem(position).getObject()).getLibrary().setStatusFollow(!following);

    }
    else {
      ((UserResponse)this.adapter.getItem(position).getObject()).getUser().setStatusFollow(!following);

    }

    this.adapter.notifyDataSetChanged();

    String url = this.app.getBaseUrl() + ApiEndpoints.followUrl;
    if (following) {
      url = this.app.getBaseUrl() + ApiEndpoints.unfollowUrl;
    }

    JSONObject params = new JSONObject();
    try {
      params.put("access_token", this.app.getPrefs().getString("access_token", ""));
      params.put("recipient_type", recipientType);
      params.put("recipient_key", recipientKey);
    } catch (JSONException e1) {
      e1.printStackTrace();
      return;
    }

    Response.Listener<JSONObject> succesListener = new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse(JSONObject response) {
        ApiResponse resp = new ApiResponse(FeedsFragment.this.activity, response);
        FeedsFragment.this.app.logDebug(this, response.toString());
        if (!resp.isSuccess()) {
          if (recipientType.equals("Author")) {
            ((AuthorProfile)FeedsFragment.this.adapter.getItem(position).getObject()).getAuthor().setStatusFollow(following);
          }
          else if (recipientType.equals("Library")) {
            ((ELibrary)FeedsFragment.this.adapter.getItem(position).getObject()).getLibrary().setStatusFollow(following);
          }
          else {
            ((UserResponse)FeedsFragment.this.adapter.getItem(position).getObject()).getUser().setStatusFollow(following);
          }
          FeedsFragment.this.adapter.notifyDataSetChanged();
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse(VolleyError error)
      {
        FeedsFragment.this.app.logDebug(this, error.toString());
        if (recipientType.equals("Author")) {
          (((AuthorProfile)FeedsFragment.this.adapter.getItem(position).getObject()).getAuthor()).setStatusFollow(following);
        }
        else if (recipientType.equals("Library")) {
          ((ELibrary)FeedsFragment.this.adapter.getItem(position).getObject()).getLibrary().setStatusFollow(following);
        }
        else
        {
          ((UserResponse)FeedsFragment.this.adapter.getItem(position).getObject()).getUser().setStatusFollow(following);
        }
        FeedsFragment.this.adapter.notifyDataSetChanged();
      }
    };

    // Without a method argument, Volley's JsonObjectRequest uses POST when a body is given, so
    // this request is a POST like the like requests.
    JsonObjectRequest req = new JsonObjectRequest(url, params, succesListener, errorListener);
    this.app.logDebug(this, req.getUrl());

    this.app.getRequestQueue().add(req);
  }

}
