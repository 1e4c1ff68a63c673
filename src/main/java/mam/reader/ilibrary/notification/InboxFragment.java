/*
 * Shows the user's message inbox as a pull-to-refresh list. Rows come from a paged messages
 * endpoint, and page 1 is also cached in a private file so it can be shown at once. onViewCreated
 * and refresh call loadInbox, whose Volley callbacks fill the ArrayAdapter through parseInbox, and
 * getView calls loadMoreIfNeeded when the last row is drawn. The fields page, totalCount, loading,
 * refreshing and loadGeneration carry paging state between these calls. reset must run before a
 * fresh first-page load so that answers still in flight are dropped. Tapping a row marks it read
 * and passes the other party to InboxCallback.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.TimeoutError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import eu.erikw.PullToRefreshListView;

import java.util.Arrays;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.message.InboxMessage;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener
{

  AksaramayaApp app;
  Activity activity;
  View rootView;
  ProgressBar progressBar;
  PullToRefreshListView listView;
  InboxAdapter adapter;
  MocoTextView loadMoreText;
  /**
   * True while a page request is in flight; loadMoreIfNeeded checks it so drawing the last row
   * again does not send a second request for the same page.
   */
  boolean loading;
  /**
   * page is the last requested page, counted from 1. totalCount is the server's total result count,
   * compared with the number of loaded rows.
   */
  int page, totalCount;
  /**
   * Y positions of the last ACTION_DOWN and ACTION_UP, compared in onTouch to tell drag direction
   * and distance.
   */
  float touchDownY, touchUpY;
  InboxCallback callback;
  /**
   * Set when loadInbox starts with an empty adapter; the next successful answer then clears the
   * adapter before parsing, replacing rows that came from the cache.
   */
  boolean refreshing;
  /**
   * Bumped by reset so that responses to requests sent before it are ignored.
   */
  int loadGeneration;

  /**
   * Implemented by the host; setCallback must run before any row tap or touch, because onItemClick
   * and onTouch call it directly.
   */
  public static interface InboxCallback
  {
    public void onInboxScrollDown ();
    public void onInboxScrollUp ();
    public void openMessaging (User user);
  }

  public void setCallback (InboxCallback callback)
  {
    this.callback = callback;
  }

  /**
   * Overwrites page and totalCount from the response metadata, then appends each data item in
   * order. An item that fails to parse is skipped and the loop goes on. Because it only appends,
   * callers clear the adapter first for a fresh list.
   */
  void parseInbox (ApiResponse response) 
  {
    page = response.getCurrentPage();
    totalCount = response.getTotalResult();

    for (int i = 0; i < response.getDataArray().length(); i++)
    {
      try
      {
        JSONObject obj = response.getDataArray().getJSONObject(i);
        adapter.add(InboxMessage.fromJson(obj));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * On success, the items whose ids were sent are marked read.
   */
  void markAsRead (final long[] messageIds)
  {
    // The ids are written by Arrays.toString, so {5, 9} is sent as the single string value "[5,
    // 9]".
    JSONObject jsonObject = new JSONObject();
    try
    {
      jsonObject.put("access_token", app.getAccessToken());
      jsonObject.put("message_ids", Arrays.toString(messageIds));
    }
    catch (JSONException e)
    {
      // If the body cannot be built, no request is sent and nothing changes locally.
      return;
    }

    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse (JSONObject jobj)
      {
        app.logDebug(this,jobj.toString());
        ApiResponse response = new ApiResponse(activity, jobj);
        if (response.isSuccess())
        {
          // Compares every loaded row with every sent id, marking each match read; the ids come
          // from the final parameter captured by this listener.
          for (int i = 0; i < adapter.getCount(); i++)
          {
            for (long id : messageIds)
            {
              if (adapter.getItem(i).getContent().getId() == id) adapter.getItem(i).getContent().setRead(true);
            }
          }
          adapter.notifyDataSetChanged();
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse (VolleyError e)
      {
        // On failure only a toast is shown; the rows stay unread in the list.
        app.showToast(app.getErrorMessage(e));
      }
    };

    JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.markMessageReadUrl,
                                                      jsonObject,
                                                      listener,
                                                      errorListener);
    
    app.logDebug(this, jsonObject.toString());
    app.logDebug(this, request.getUrl());
    app.getRequestQueue().add(request);
  }

  void loadCachedInbox ()
  {
    // The file name joins the stored email and the app version code, so each account and build has
    // its own cache; a null result means there is none.
    String inboxesString = app.readPrivateFile("." + app.getPrefs().getString("email", "") + "_inboxes_" + app.appVersionCode + ".txt");
    if (inboxesString != null)
    {
      try
      {
        JSONObject json = new JSONObject(inboxesString);
        ApiResponse response = new ApiResponse(activity, json);
        parseInbox(response);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  void loadInbox ()
  {
    // An empty adapter means a first load. Cached rows are shown at once, and refreshing makes the
    // next success replace them. page and totalCount are zeroed after the cache parse, because
    // parseInbox set them from the cached metadata; without this the request would skip ahead.
    if (adapter.isEmpty())
    {
      loadCachedInbox();
      refreshing = true;
      page = totalCount = 0;
    }
    loading = true;
    // A reset between sending and answering bumps loadGeneration, so the callbacks return without
    // touching the list or paging state.
    final int generation = loadGeneration;
    // A non-empty list that already has a page shows the footer text; a first load shows the full
    // progress bar.
    if (page > 0 && adapter.getCount() > 0) loadMoreText.setVisibility(View.VISIBLE);
    else progressBar.setVisibility(ProgressBar.VISIBLE);

    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse (JSONObject jobj)
      {
        if (generation != loadGeneration) return;
        loading = false;
        progressBar.setVisibility(ProgressBar.GONE);
        loadMoreText.setVisibility(View.GONE);

        try
        {
          ApiResponse response = new ApiResponse(activity, jobj);
          // Success is judged by the meta code. Only the answer for page 1 is written to the
          // cache. A non-OK answer while page is 1 resets the list to empty.
          if (response.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk)
          {
            if (refreshing)
            {
              refreshing = false;
              adapter.clear();
            }
            if (response.getCurrentPage() == 1) app.saveToPrivateFile("." + app.getPrefs().getString("email", "") + "_inboxes_" + app.appVersionCode + ".txt", jobj.toString());
            parseInbox(response);
          }
          else if (page == 1) reset();
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
        // Ends the pull-to-refresh spinner whether or not the body parsed.
        listView.onRefreshComplete();
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse (VolleyError e)
      {
        if (generation != loadGeneration) return;
        loading = false;
        progressBar.setVisibility(ProgressBar.GONE);
        loadMoreText.setVisibility(View.GONE);
        listView.onRefreshComplete();
        // The URL pre-increments page, so it is stepped back here so that the retry or the next
        // load asks for the same page again.
        page--;
        // retry the same page
        if (e instanceof TimeoutError)
        {
          // Only a timeout is retried, at once, by calling loadInbox again. Other errors leave the
          // list as it is until the next refresh or scroll.
          loadInbox();
        }
      }
    };

    // page is incremented before the URL is built: from 0 it asks for page=1 and page becomes 1.
    String url = app.getBaseUrl() + ApiEndpoints.messagesIndexUrl +
        "?access_token=" + app.getPrefs().getString("access_token", "") +
        "&per_page=" + app.perPage +
        "&page=" + ++page;

    JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
    app.logDebug(this, request.getUrl());
    app.getRequestQueue().add(request);
  }
  
  void loadMoreIfNeeded ()
  {
    // Asks for the next page only when idle and fewer rows are loaded than the server reported.
    // For example, 20 of 45 loads page 2; with totalCount 0 nothing is sent.
    if (!loading && adapter.getCount() < totalCount) loadInbox();
  }

  @Override
  public void onItemClick (AdapterView<?> parent, View p2, int position, long p4)
  {
    // The pull-to-refresh list wraps the adapter in a HeaderViewListAdapter, so it is unwrapped to
    // reach the InboxAdapter and its messages.
    HeaderViewListAdapter hadapter = (HeaderViewListAdapter) parent.getAdapter();
    InboxAdapter adapter = (InboxAdapter) hadapter.getWrappedAdapter();
    final InboxMessage message = adapter.getItem(position);
    
    User senderUser = message.getSender();
    User receiverUser = message.getRecipient();
    
    // A server call is made only for an unread message.
    if (!message.getContent().isRead()) markAsRead(new long[] {message.getContent().getId()});
    
    // If the signed-in user sent the message, the conversation opens with the recipient; otherwise
    // it opens with the sender.
    if (senderUser.getId() == app.getPrefs().getInt("user_id", 0))
    {
      callback.openMessaging(receiverUser);
    }
    else
    {
      callback.openMessaging(senderUser);
    }
  }

  class InboxAdapter extends ArrayAdapter<InboxMessage>
  {

    int layoutId;
    Context context;
    InboxViewHolder holder;
    View.OnClickListener clickListener;

    public InboxAdapter (Context context, int resource)
    {
      super(context, resource);
      this.context = context;
      this.layoutId = resource;
    }
    
    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
      final InboxMessage message = getItem(position);
      final User user = message.getSender();
      User receiverUser = message.getRecipient();
      
      // New rows are inflated and their child views stored in a holder tag; recycled rows get the
      // same holder back through getTag.
      if (convertView == null)
      {
        convertView = LayoutInflater.from(context).inflate(R.layout.inbox_adapter, null);

        holder = new InboxViewHolder();
        holder.readIcon = (ImageView) convertView.findViewById(R.id.inbox_adapter_ivHasRead);
        holder.avatarView = (ImageView) convertView.findViewById(R.id.inbox_adapter_ivAvatar);
        holder.nameView = (MocoTextView) convertView.findViewById(R.id.inbox_adapter_tvName);
        holder.messageView = (MocoTextView) convertView.findViewById(R.id.inbox_adapter_tvMessage);
        holder.timeView = (MocoTextView) convertView.findViewById(R.id.inbox_adapter_tvTimeAgo);
        holder.detailButton = (ImageButton) convertView.findViewById(R.id.inbox_adapter_ibDetail);
        holder.detailButton.setFocusable(false);

        convertView.setTag(holder);
      }

      holder = (InboxViewHolder) convertView.getTag();
      
      String name = user.getName();
      String avatarUrl = user.getAvatar();
      
      // The avatar is cleared when there is no URL, so a recycled row does not keep the previous
      // user's image.
      if (avatarUrl != null && avatarUrl.length() > 0) app.getImageLoader().displayImage(avatarUrl, holder.avatarView, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
      else holder.avatarView.setImageDrawable(null);
      holder.readIcon.setVisibility(message.getContent().isRead() ? View.INVISIBLE : View.VISIBLE);
      // getResources is called only while the fragment is added. Read rows use the background
      // colour and unread rows use white.
      if (isAdded()) convertView.setBackgroundColor(message.getContent().isRead() ? getResources().getColor(R.color.background) : getResources().getColor(R.color.white));
      holder.nameView.setText(name);
      holder.messageView.setText(Html.fromHtml(message.getContent().getMessage()));
      holder.timeView.setText(app.timeAgo(message.getContent().getCreated()));

      // A new listener is made per bind so it captures this row's message. An avatar tap opens the
      // other party's profile, chosen by the same rule as onItemClick.
      clickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v)
        {
          if (v.getId() == R.id.inbox_adapter_ivAvatar)
          {
            if (message.getSender().getId() == app.getPrefs().getInt("user_id", 0))
            {
              app.openUserDetail(activity, message.getRecipient());
            }
            else
            {
              app.openUserDetail(activity, message.getSender());
            }
          }
        }
      };
      
      holder.avatarView.setOnClickListener(clickListener);
      
      // Drawing the last row loads more only once the list holds at least one full page. For
      // example, with perPage 20 a list of 12 rows never pages.
      if (position + 1 == getCount() && getCount() >= app.perPage) loadMoreIfNeeded();
      return convertView;
    }
  }

  class InboxViewHolder
  {
    
    ImageView avatarView;
    ImageView readIcon;
    MocoTextView nameView;
    MocoTextView messageView;
    MocoTextView timeView;
    ImageButton detailButton;
    
  }

  @Override
  public void onAttach (Activity activity)
  {
    super.onAttach(activity);
    // app and activity are used by every loader and listener. onAttach runs before onCreateView,
    // so they are set before the first load.
    app = (AksaramayaApp) activity.getApplication();
    this.activity = activity;
  }
  
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.inbox_fragment, null);
    progressBar = (ProgressBar) rootView.findViewById(R.id.inbox_fragment_progress);
    listView = (PullToRefreshListView) rootView.findViewById(R.id.inbox_fragment_list);
    listView.setOnRefreshListener(InboxFragment.this);
    listView.setOnTouchListener(InboxFragment.this);
    // A new adapter is made each time the view is created, so rows from an earlier view are not
    // kept.
    adapter = new InboxAdapter(activity, R.layout.inbox_adapter);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(InboxFragment.this);
    loadMoreText = (MocoTextView) rootView.findViewById(R.id.inbox_fragment_tvLoadMore);
    return rootView;
  }

  @Override
  public void onViewCreated (View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Starts the paging state from scratch each time the view is created, and loads page 1.
    loading = false;
    page = 0;
    loadInbox();
  }
  
  void reset ()
  {
    // The cleared adapter makes the next loadInbox take the first-load path, which shows the cache
    // again. Bumping loadGeneration discards answers to earlier requests.
    adapter.clear();
    page = 0;
    totalCount = 0;
    loadGeneration++;
  }

  public synchronized void refresh ()
  {
    // Does nothing before onCreateView has created the adapter.
    if (adapter != null)
    {
      reset();
      loadInbox();
    }
  }

  @Override
  public void onRefresh ()
  {
    refresh();
  }

  @Override
  public boolean onTouch (View v, MotionEvent event)
  {
    switch (event.getAction())
    {
      case MotionEvent.ACTION_CANCEL:
        app.logDebug(InboxFragment.this, "CANCEL");
        break;
      case MotionEvent.ACTION_SCROLL:
        app.logDebug(InboxFragment.this, "SCROLL");
        break;
      case MotionEvent.ACTION_DOWN:
        app.logDebug(InboxFragment.this, "DOWN");
        touchDownY = event.getY();
        break;
      case MotionEvent.ACTION_UP:
        app.logDebug(InboxFragment.this, "UP");
        touchUpY = event.getY();
        // A drag longer than toolbarHideInterval is reported: a finger moving up (smaller y)
        // reports scroll up, moving down reports scroll down. false is always returned so the list
        // still scrolls.
        if (touchUpY < touchDownY)
        {
          if (touchDownY - touchUpY > app.toolbarHideInterval) callback.onInboxScrollUp();
          return false;
        }
        if (touchUpY > touchDownY)
        {
          if (touchUpY - touchDownY > app.toolbarHideInterval) callback.onInboxScrollDown();
          return false;
        }
        break;
    }
    return false;
  }
}
