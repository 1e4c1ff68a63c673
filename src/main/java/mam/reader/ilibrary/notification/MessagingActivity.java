/*
 * Shows a one-to-one conversation between the signed-in user and the User passed in the launching
 * intent, and lets the signed-in user send messages to, block or unblock, and report that user.
 * onCreate opens an event socket on a worker thread, builds the list, requests history page by
 * page (a cached first page shows until the server answers), and queries the current report and
 * block state. History pages are inserted at the top of MessageAdapter, sent messages are appended
 * with a temporary id and later given the server's content, and socket messages are appended on
 * the UI thread. The fields currentPage, totalPages, loading and clearOnLoad carry the paging
 * state between a request and its callbacks.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.TimeoutError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.message.InboxMessage;
import mam.reader.ilibrary.model.message.MessageContent;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.net.socket.SocketClient;
import mam.reader.ilibrary.net.socket.SocketListener;
import mam.reader.ilibrary.net.socket.SocketMessage;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.BodyReader;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingActivity extends FragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener, SocketListener, WifiBroadcastReceiver.WifiStateListener, WifiDetectDialog.WifiDetectListener{

	/**
	 * Passed to sendBlockOrReport to choose the report or the block status query.
	 */
	static int ACTION_REPORT = 1, ACTION_BLOCK = 2;
	static int ACTION_REPORT_ID = 1,ACTION_BLOCK_ID = 2;
	
	AksaramayaApp app;
	Activity activity;
	
	User user;
	/**
	 * Last state returned by the status queries; blocked also decides whether the block tab calls
	 * the block or the unblock endpoint.
	 */
	boolean reported, blocked;

	ListView messageList;
	
	MocoTextView loadMoreView;
	
	MessageAdapter adapter;

	MocoTextView usernameView;
	EditText messageInput;
	MocoButton sendButton;

	/**
	 * loading is true from the moment a history page is requested until its callback runs, and
	 * keeps loadMoreIfNeeded from starting a second request. currentPage is the page last
	 * requested or loaded, totalPages the count the server last reported; both are 0 before the
	 * first request.
	 */
	boolean loading;
	int currentPage, totalPages;
	
	ImageView reportIcon,blockIcon;
	
	MocoTextView reportText,blockText;

	SocketClient socketClient;
	
	/**
	 * Views of one row, kept in the row's tag; avatarView is set only for rows using the layout
	 * with an avatar.
	 */
	class MessageViewHolder{
		ImageView avatarView;
		MocoTextView messageView,timeView;
	}
	
	/**
	 * Uses two row layouts keyed by sender: rows whose sender id equals the stored user_id get the
	 * "to" layout without an avatar, all others the "from" layout with one.
	 */
	class MessageAdapter extends ArrayAdapter<InboxMessage>{

		Context context;
		int viewTypeSelf = 0, viewTypeOther = 1;
		/**
		 * Shared by all getView calls and reassigned from the row's tag on each one, so it always
		 * refers to the row being bound.
		 */
		MessageViewHolder holder;
		
		public MessageAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
		}
		
		int addItem(InboxMessage inboxMessage){
			this.add(inboxMessage);
			return getCount();
		}
		
		/**
		 * Replaces the content of the first message whose content id equals id. sendMessage passes
		 * its send-time placeholder id, so the server's copy replaces the pending one. The list is
		 * redrawn even when nothing matched.
		 */
		public void updateItem(long id, MessageContent messageContent){
			for(int i=0;i<getCount();i++){
				InboxMessage message = getItem(i);
				if(message.getContent().getId() == id){
					message.setContent(messageContent);
					break;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns (0 and 1), so ListView recycles
			// each layout only for rows of its own type.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			InboxMessage message = getItem(position);
			// A missing user_id reads as 0, so then every row counts as the other user's.
			if(message.getSender().getId() == app.getPrefs().getInt("user_id", 0))
				return viewTypeSelf;
			else
				return viewTypeOther;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			InboxMessage data = getItem(position);
			int type = getItemViewType(position);
			
			app.logDebug(this, "POST "+position +" / "+type);
			app.logDebug(this, data.getContent().getSenderId()+" / "+app.getSavedUser().getId());
			
			// ListView only passes back a recycled view of the same view type, so a non-null
			// convertView already carries a holder built for this layout.
			if(convertView == null){
				
				holder = new MessageViewHolder();
				
				switch (type) {
				case 0:
					convertView = LayoutInflater.from(activity).inflate(R.layout.conversation_adapter_to, null);
					break;
				case 1:
					convertView = LayoutInflater.from(activity).inflate(R.layout.conversation_adapter_from, null);
					holder.avatarView = (ImageView)convertView.findViewById(R.id.conversation_adapter_ivAvatar);
					break;
				}
				
				holder.messageView = (MocoTextView)convertView.findViewById(R.id.conversation_adapter_tvMessage);
				holder.timeView = (MocoTextView)convertView.findViewById(R.id.conversation_adapter_tvTime);
				
				convertView.setTag(holder);
			}
			
			holder = (MessageViewHolder)convertView.getTag();
			
			String avatarUrl = data.getSender().getAvatar();
			
			if(holder.avatarView!=null)
				app.getImageLoader().displayImage(avatarUrl, holder.avatarView,app.getDefaultOptions(AksaramayaApp.avatarType),app.getImageDownloader());
			
			String message = data.getContent().getMessage();
			
			// The text is searched for a backslash followed by n, not a line break; each pair
			// becomes an HTML break, so a stored "hi\nthere" with a literal backslash renders on
			// two lines through Html.fromHtml.
			if(message.contains("\\n")) message = message.replace("\\n", "<br/>");
			
			holder.messageView.setText(Html.fromHtml(message));
			holder.timeView.setText(app.timeAgo(data.getContent().getCreated()));
			
			return convertView;
		}
	}
	
	/**
	 * Must run after setContentView. subscribeToEvents runs earlier in onCreate, but socket
	 * messages reach the adapter only through runOnUiThread, which runs after onCreate has
	 * returned on the UI thread.
	 */
	void initViews(){
		
		reportIcon = (ImageView)findViewById(R.id.messaging_tab_report_icon);
		blockIcon = (ImageView)findViewById(R.id.messaging_tab_block_icon);
		
		reportText = (MocoTextView)findViewById(R.id.messaging_tab_report_text);
		blockText = (MocoTextView)findViewById(R.id.messaging_tab_block_text);
		
		messageList = (ListView)findViewById(R.id.message_list);
		
		adapter = new MessageAdapter(activity, 0);
		
		messageList.setAdapter(adapter);

		usernameView = (MocoTextView)findViewById(R.id.messaging_tvUsername);
		messageInput = (EditText)findViewById(R.id.messaging_etMessage);
		
		loadMoreView = (MocoTextView)findViewById(R.id.messaging_tvLoadMore);
		loadMoreView.setOnClickListener(this);
		
		sendButton = (MocoButton)findViewById(R.id.messaging_btnSend);
		sendButton.setOnClickListener(this);
	}
	
	/**
	 * Asks the server whether the signed-in user has reported (ACTION_REPORT) or blocked
	 * (ACTION_BLOCK) the other user, then sets the matching flag and the tab's icon, label and
	 * colour. The query travels in the URL string, and a JSON body with the same keys is sent as
	 * well.
	 */
	public void sendBlockOrReport(final int action){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getPrefs().getString("access_token", ""));
			jsonObject.put("recipient_type", "User");
			jsonObject.put("recipient_key",user.getId());
			jsonObject.put(action == ACTION_BLOCK ? "block_type" : "report_type", "Message");
		
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());

				ApiResponse apiResponse = new ApiResponse(activity, response);

				try {
					int code = apiResponse.getMeta().getInt("code");
					if(code==ApiEndpoints.ResponseKeys.statusOk){
						
						if(action==ACTION_BLOCK){
							
							// Any data string other than "true", ignoring case, counts as not
							// blocked; blocked shows the inactive icon in grey, unblocked the
							// active icon in black.
							blocked = apiResponse.getDataString().equalsIgnoreCase("true") ? true : false;
							
							if(blocked){
								
								blockIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_inactive_41));
								
								blockText.setText("Blocked");
								blockText.setTextColor(getResources().getColor(R.color.grey));
							}else{
								blockIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_active_39));
								
								blockText.setText("Block");
								blockText.setTextColor(getResources().getColor(R.color.black));
							}
							
						}else{
							
							reported = apiResponse.getDataString().equalsIgnoreCase("true") ? true : false;
							
							if(reported){
								
								reportIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_inactive_40));
								
								reportText.setText("Reported");
								reportText.setTextColor(getResources().getColor(R.color.grey));
							}else{
								
								reportIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_active_38));
								
								reportText.setText("Report");
								reportText.setTextColor(getResources().getColor(R.color.black));
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only a timeout reissues the same query; other errors leave flags and tabs as
				// they were.
				if(error instanceof TimeoutError){
					sendBlockOrReport(action);
				}
			}
		};
		
		String url = (action==ACTION_REPORT) ? app.getBaseUrl() + ApiEndpoints.reportStatusUrl : app.getBaseUrl() + ApiEndpoints.blockStatusUrl;
		
		url += "?access_token="+app.getAccessToken()+"&recipient_type=User&recipient_key="+user.getId();
		
		// With a non-null body, Volley's JsonObjectRequest goes out as a POST.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject, listener, errorListener);
		
		app.getRequestQueue().add(jsonObjectRequest);
	}
	
	/**
	 * Takes paging from the response and inserts the page's items at positions 0, 1, 2 and on, so
	 * the page keeps its own order above the rows already shown: page [a, b] added to [c, d] gives
	 * [a, b, c, d]. Items that fail to parse are skipped.
	 */
	void loadMessages(ApiResponse apiResponse){
		
		currentPage = apiResponse.getCurrentPage();
		totalPages = apiResponse.getNumPages();

		for(int i=0;i<apiResponse.getDataArray().length();i++){
			try {
				InboxMessage inboxMessage = InboxMessage.fromJson(apiResponse.getDataArray().getJSONObject(i));
				adapter.insert(inboxMessage, i);
			} catch (JSONException e) {}
		}	
		
		loadMoreView.setText("Click to load earlier messages");

		// On page 1 the list scrolls to its last row whether or not more pages exist; the
		// load-more label shows only while currentPage is below totalPages. Page 1 of 3: label
		// shown, scroll to end; page 3 of 3: label hidden and no scroll here.
		if(currentPage == totalPages){
			if(currentPage==1)
				messageList.smoothScrollToPosition(adapter.getCount() - 1);
		}
		if(currentPage < totalPages){
			loadMoreView.setVisibility(View.VISIBLE);
			if(currentPage==1)
				messageList.smoothScrollToPosition(adapter.getCount() - 1);
		}else
			loadMoreView.setVisibility(View.GONE);
	}

	/**
	 * Builds the local copy of an outgoing message. The sender carries only the stored user_id,
	 * which is enough for getItemViewType to pick the "to" layout; created holds "just now" until
	 * the server content replaces it.
	 */
	InboxMessage createMessage(String message){
		
		InboxMessage inboxMessage = new InboxMessage();
		User sender = new User();
		sender.setId(app.getPrefs().getInt("user_id", 0));
		inboxMessage.setSender(sender);
		
		inboxMessage.setRecipient(user);
		
		MessageContent messageContent = new MessageContent();
		messageContent.setCreated("just now");
		messageContent.setRecipientId(user.getId());
		messageContent.setSenderId(app.getPrefs().getInt("user_id", 0));
		messageContent.setMessage(message);
		
		inboxMessage.setContent(messageContent);
		
		return inboxMessage;
	}
	
	@Override
	public void onSocketOpened() {
		app.logDebug(this, "CONNECT");
	}

	/**
	 * Every event on the socket is treated as a message from the other user to the signed-in user,
	 * with the body read from the event data.
	 */
	@Override
	public void onSocketMessage(String str, SocketMessage socketMessage) {
		
		final String message = new BodyReader(socketMessage.data).read();
		
		InboxMessage inboxMessage = new InboxMessage();
		inboxMessage.setSender(user);

		User sender = new User();
		sender.setId(app.getPrefs().getInt("user_id", 0));
		inboxMessage.setRecipient(sender);
		
		MessageContent messageContent = new MessageContent();
		messageContent.setCreated("just now");
		messageContent.setSenderId(user.getId());
		messageContent.setRecipientId(app.getPrefs().getInt("user_id", 0));
		messageContent.setMessage(message);
		
		inboxMessage.setContent(messageContent);
		
		final InboxMessage finalInboxMessage = inboxMessage;
		
		// ArrayAdapter and ListView must be changed on the UI thread, so the append and scroll are
		// posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.addItem(finalInboxMessage);
				messageList.smoothScrollToPosition(messageList.getCount()-1); 
			}
		});
	}

	@Override
	public void onSocketError(Throwable throwable) {
		app.logDebug(this, throwable.toString()); 
	}

	@Override
	public void onWifiStateChanged(boolean state) {
	}
	
	@Override
	public void onCloseClicked() {
		app.restartLanding(activity);
	}

	/**
	 * The "user" extra must be read first, since subscribeToEvents and every request use
	 * user.getId(); initViews must precede loadEarlierMessages and the status queries, whose code
	 * and callbacks use the views. The two status queries run independently and may answer in
	 * either order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messaging);
		app = (AksaramayaApp)getApplication();
		activity = this;
		user = (User)getIntent().getExtras().getParcelable("user");
		
		subscribeToEvents();
		
		initViews();
		loadEarlierMessages();
		
		// Requests are asynchronous, so this count reflects at most the cached page.
		app.logDebug(this, "Adaper : "+adapter.getCount());
		
		sendBlockOrReport(ACTION_REPORT);
		sendBlockOrReport(ACTION_BLOCK);
		updateTitle();
	}	
	
	void updateTitle(){
		
		// Falls back to a fixed display name when the user has no username.
		String username = user.getUsername() == null ? "Acme User" : user.getUsername();
		
		usernameView.setText(username);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// When the new configuration reports a keyboard available, the list scrolls to its last
		// row so the newest messages stay in view.
		if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
			if(adapter!=null){
				messageList.smoothScrollToPosition(adapter.getCount() - 1);
			}
		}
	}
	
	/**
	 * Set when the list was empty at request time and may hold cached rows; the first successful
	 * page with data clears the list so cached rows are not shown twice.
	 */
	boolean clearOnLoad;
	
	Timer timer;
	
	/**
	 * The file name must stay identical to the one written in loadEarlierMessages; it combines the
	 * stored email, the other user's id and the app version code, so each account, partner and app
	 * version gets its own cache. A null read shows nothing, and unparseable content is logged and
	 * ignored.
	 */
	void loadLocalConversation(){
		
		String data = app.readPrivateFile("."+app.getPrefs().getString("email", "")+"_conversation_"+(user.getId() + "_" + app.appVersionCode)+".txt");
		
		if(data!=null){
			
			JSONObject json;
			try {
				json = new JSONObject(data);
				
				ApiResponse apiResponse = new ApiResponse(activity, json);

				loadMessages(apiResponse);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	void loadEarlierMessages(){
		
		// Show the cached first page until the server answers
		if(adapter.isEmpty()){
			
			loadLocalConversation();
			
			clearOnLoad = true;
			
			// Reset after loadMessages took paging from the cache, so the request below asks for
			// page 1 and total stays 0.
			totalPages = 0;
			currentPage = 0;
		}

		loading = true;
		
		// The messages already shown; an earlier page goes above them.
		final int total = currentPage > 0 ? adapter.getCount() : 0;
		
		loadMoreView.setText("Loading earlier messages ...");
		
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject response) {
				
				ApiResponse apiResponse = new ApiResponse(activity, response);
				
				try {
					// A non-OK code leaves the list alone but still ends loading and scrolls.
					boolean ok = apiResponse.getMeta().getInt("code")==ApiEndpoints.ResponseKeys.statusOk;
					
					if(ok){
						
						// An OK answer whose data is not a JSON object carries a text instead,
						// shown as a toast.
						if(response.optJSONObject("data")!=null){
							
							if(clearOnLoad){
								clearOnLoad = false;
								adapter.clear();
							}
							
							// Only page 1 is cached, as the raw response, which
							// loadLocalConversation later feeds back through loadMessages.
							if(apiResponse.getCurrentPage() == 1){
								app.saveToPrivateFile("."+app.getPrefs().getString("email", "")+"_conversation_"+(user.getId() + "_" + app.appVersionCode)+".txt", response.toString());
							}
							
							loadMessages(apiResponse);
						}
						else{
							app.showLongToast(apiResponse.getDataString());
						}	
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				loading = false;
				
				// The newest message of the page just loaded: the last one of the list for the
				// first page, the one above the messages shown before for an earlier page.
				messageList.smoothScrollToPosition(adapter.getCount() - 1 - total); 
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// The label and its visibility are restored from the current paging values before
				// any retry.
				loading = false;
				loadMoreView.setText("Click to load earlier messages");
				loadMoreView.setVisibility(currentPage < totalPages ? View.VISIBLE : View.GONE);
				
				if(error instanceof TimeoutError){
					
					// The URL already incremented currentPage, so stepping back makes the retry
					// ask for the same page: requesting page 2 moves 1 to 2, the timeout moves it
					// back to 1, and the retry builds page 2 again.
					currentPage--;
					
					loadEarlierMessages();
					
				}else{
					app.showToast(app.getErrorMessage(error));	
				}			
			}
		};
		
		JsonObjectRequest jsonObjectRequest =
				new JsonObjectRequest(app.getBaseUrl()+ApiEndpoints.conversationUrl+"?access_token="+app.getPrefs().getString("access_token", "") + "&sender_id="+user.getId()+"&per_page="+app.perPage+"&page="+(++currentPage), null, listener, errorListener);
		
		app.getRequestQueue().add(jsonObjectRequest);
	}
	
	/**
	 * Skips the request while one is in flight or when the last known page has been reached.
	 */
	void loadMoreIfNeeded(){
		if(!loading && currentPage<totalPages){
			
			app.logDebug(this, "LOADING PAGE / CURRENT " + currentPage);
			
			loadEarlierMessages();
		}	
	}
	
	void cancelTimer(){
		if(timer!=null)
			timer.cancel();
	}
	
	/**
	 * Creates a new cached thread pool on each call and uses it once, so connect() runs off the UI
	 * thread; socketClient is assigned from that worker thread and closed in onDestroy.
	 */
	void subscribeToEvents(){
		
		ExecutorService executor;
		
		executor = Executors.newCachedThreadPool();
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				
				int sender = app.getPrefs().getInt("user_id", 0);
				int receiver = user.getId();
				
				try {
					// Listens for new messages exchanged between the two users
					URI uri = new URI(ApiEndpoints.messagingEventsUrl + "?events="+receiver+"-"+sender);
					
					app.logDebug(this, uri.toString());				
					
					socketClient = new SocketClient(uri, MessagingActivity.this);
					socketClient.connect();
					
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}	
			}
		});
	}

	/**
	 * Shows the message at once and sends it in the background. On an OK code the server's stored
	 * content replaces the placeholder's; on a non-OK code or a request error the placeholder is
	 * removed and the text goes back into the input for another try.
	 */
	void sendMessage(final String message){
		
		// Clearing first means a quick second tap finds the input empty, and onClick then sends
		// nothing.
		messageInput.setText("");
		
		final InboxMessage inboxMessage = createMessage(message);
		
		// The send time is a temporary id until the server returns the stored message
		final long now = System.currentTimeMillis();
		
		inboxMessage.getContent().setId(now);
		
		adapter.add(inboxMessage);
		
		messageList.smoothScrollToPosition(adapter.getCount() - 1); 
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getPrefs().getString("access_token", ""));
			jsonObject.put("recipient_id",user.getId());
			jsonObject.put("message", message);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}	
		
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());

				ApiResponse apiResponse = new ApiResponse(activity, response);

				try {
					
					int code = apiResponse.getMeta().getInt("code");
					if(code==ApiEndpoints.ResponseKeys.statusOk){
						
						// Only the content is replaced; the placeholder's sender and recipient
						// stay as createMessage built them.
						InboxMessage inboxMessage = InboxMessage.fromJson(apiResponse.getDataObject());
						adapter.updateItem(now, inboxMessage.getContent());
						
					}else{
						// A non-OK answer is shown as the raw response text.
						messageInput.setText(message);
						adapter.remove(inboxMessage);
						app.showLongToast(response.toString());
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				messageInput.setText(message);
				adapter.remove(inboxMessage);
				app.showToast(app.getErrorMessage(error));
			}
		};

		JsonObjectRequest jsonObjectRequest =
				new JsonObjectRequest(app.getBaseUrl()+ApiEndpoints.sendMessageUrl, jsonObject, listener, errorListener);

		app.logDebug(this, jsonObjectRequest.getUrl());

		app.getRequestQueue().add(jsonObjectRequest);
	}
	
	/**
	 * Closes the event socket so no further messages are delivered once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		cancelTimer();
		
		if(socketClient!=null)
			socketClient.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.onLogEvent("User.Messaging");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Only logs the scroll position; paging is driven by the load-more label.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		app.logDebug(this, firstVisibleItem+" ; "+visibleItemCount+" : "+totalItemCount);
	}
	
	public void back(View view){
		finish();
	}
	
	/**
	 * Takes the tapped view: messaging_block calls the unblock endpoint when blocked is true and
	 * the block endpoint otherwise, and any other id files a report. On an OK code the state is
	 * re-read through sendBlockOrReport rather than flipped locally, then a tracking event with
	 * the signed-in user's id is recorded.
	 */
	public void blockOrReport(View view){
		
		final int id = view.getId();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getAccessToken());
			jsonObject.put("recipient_type", "User");
			jsonObject.put("recipient_key",user.getId());
			jsonObject.put(id==R.id.messaging_block ? "block_type" : "report_type", "Message");
		
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		String url = "";

		if(id==R.id.messaging_block){
			
			if(blocked)
				url = app.getBaseUrl() + ApiEndpoints.unblockUserUrl;
			else
				url = app.getBaseUrl() + ApiEndpoints.blockUserUrl;
			
		}else{
			url = app.getBaseUrl() + ApiEndpoints.reportUserUrl;
		}
		
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());

				ApiResponse apiResponse = new ApiResponse(activity, response);

				try {
					int code = apiResponse.getMeta().getInt("code");
					if(code==ApiEndpoints.ResponseKeys.statusOk){
						if(id==R.id.messaging_block){
							
							sendBlockOrReport(ACTION_BLOCK);

							app.trackEvent("User", "Block", String.valueOf(app.getPrefs().getInt("user_id",0)), 0L);
						}else{
							
							sendBlockOrReport(ACTION_REPORT);
							
							app.trackEvent("User", "Report", String.valueOf(app.getPrefs().getInt("user_id",0)), 0L);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast(app.getErrorMessage(error));
			}
		};
		
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject, listener, errorListener);
		
		app.logDebug(this, jsonObjectRequest.getUrl());
		
		app.getRequestQueue().add(jsonObjectRequest);
	}
	
	/**
	 * Send ignores an empty input; load more relies on the guard in loadMoreIfNeeded.
	 */
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		switch (id) {
		case R.id.messaging_btnSend:
			String message = messageInput.getText().toString();
			if(message.length() > 0){
				sendMessage(message);
			}
			break;
			
		case R.id.messaging_tvLoadMore:
			loadMoreIfNeeded();
			break;
			
		default:
			break;
		}
	}
}
