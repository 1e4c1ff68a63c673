/*
 * Shows the signed-in user's notifications as a paged pull-to-refresh list. When the list is
 * empty, it first fills the list from a per-account cache file and then asks the server for page
 * 1. The first successful reply replaces the cached rows, and each later page is appended when the
 * last row is drawn. Callbacks capture loadGeneration, so replies to requests sent before a reset
 * are dropped. Clicking a row marks it read on the server, and the click is passed to the
 * NotificationListener along with vertical swipe gestures.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.TimeoutError;

import eu.erikw.PullToRefreshListView;
import eu.erikw.PullToRefreshListView.OnRefreshListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.notification.NotificationItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment implements OnTouchListener, OnItemClickListener, OnRefreshListener {

	/**
	 * Callbacks for the host. onScrollDown and onScrollUp come only from onTouch, once a vertical
	 * drag exceeds app.toolbarHideInterval.
	 */
	public interface NotificationListener {
		void onItemClicked(NotificationItem item);
		void onScrollDown();
		void onScrollUp();
	}

	AksaramayaApp app;
	Activity activity;

	View rootView;
	ProgressBar progressBar;
	PullToRefreshListView listView;
	MocoTextView emptyView;
	MocoTextView loadMoreView;

	NotificationAdapter adapter;
	NotificationListener listener;

	/**
	 * True from the moment a page request is sent until its reply or error is handled for the
	 * current generation, so loadMoreIfNeeded never sends two page requests at once.
	 */
	boolean loading;
	boolean refreshing;
	/**
	 * Number of the last page requested. It is pre-incremented when the URL is built and
	 * decremented again if that request fails.
	 */
	int page;
	/**
	 * Total result count reported by the server. The list asks for more pages only while it holds
	 * fewer rows than this.
	 */
	int total;
	float touchDownY;
	float touchUpY;
	/**
	 * Set when cached rows were shown in an empty list. The next successful reply then clears them
	 * before adding fresh rows, so cached and server rows are never mixed.
	 */
	boolean resetPending;
	/**
	 * Bumped by resetState so that responses to requests sent before it are ignored.
	 */
	int loadGeneration;

	@Override
	public void onRefresh() {
		this.refresh();
	}
	
	public void setListener(NotificationListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes page and total from the reply and appends each data entry in order. An entry that
	 * fails to parse is skipped without stopping the others.
	 */
	void applyResponse(ApiResponse apiResponse) {
		page = apiResponse.getCurrentPage();
		total = apiResponse.getTotalResult();
        for(int i=0; i<apiResponse.getDataArray().length(); i++) {
			try {
				JSONObject jsonObject = apiResponse.getDataArray().getJSONObject(i);
				adapter.add(NotificationItem.fromJson(jsonObject));
			} catch (JSONException e) {}
		}
	}

	/**
	 * Ids are sent as a single string, for example "[12, 34]". Rows are matched by id when the
	 * response arrives, so a cleared or reloaded adapter is handled. On error nothing changes and the
	 * rows stay unread locally.
	 */
	void markNotificationsRead(final long[] notificationIds) {
		JSONObject jsonRequest = new JSONObject();

		try {
			jsonRequest.put("access_token", app.getAccessToken());
			jsonRequest.put("notification_ids", Arrays.toString(notificationIds));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		Listener<JSONObject> onSuccess = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());

				ApiResponse apiResponse = new ApiResponse(activity, response);
				if (apiResponse.isSuccess()) {
					// Every row is compared with every sent id, so rows that were cleared or
					// reloaded meanwhile are simply not found. notifyDataSetChanged then redraws
					// the read background colour.
					for(int i = 0; i < adapter.getCount(); i++) {
						NotificationItem notificationItem = adapter.getItem(i);
						for(long notificationId : notificationIds) {
							if (notificationItem.getInfo().getId() == notificationId) {
								notificationItem.getInfo().setRead(true);
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		};

		ErrorListener onError = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}
		};

		JsonObjectRequest jsonRequestObject = new JsonObjectRequest(
				app.getBaseUrl()+ApiEndpoints.markNotificationReadUrl,
				jsonRequest,
				onSuccess, onError);
		app.logDebug(this, jsonRequestObject.getUrl());
		// the request body holds the access token, so only the ids are logged
		app.logDebug(this, Arrays.toString(notificationIds));
		app.getRequestQueue().add(jsonRequestObject);
	}

	void loadCachedNotifications() {
		// The name is built from the stored email and app.appVersionCode, so each account and app
		// version has its own cache. It must stay identical to the name used when saving page 1.
		String filename = "." + app.getPrefs().getString("email", "") + "_notifications_"+app.appVersionCode+".txt";
		String result = app.readPrivateFile(filename);

		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				applyResponse(new ApiResponse(activity, json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Page and total are zeroed after the cache is applied, because applyResponse copies the
	 * cached page number. Without this reset the request would skip ahead. For example, a cache
	 * holding page 1 would otherwise lead to a request for page 2.
	 */
	void loadNextPage() {
		if (adapter.isEmpty()) {
			loadCachedNotifications();
			resetPending = true;
			total = 0;
			page = 0;
		}

		loading = true;
		final int generation = loadGeneration;
		// If rows from an earlier page are already shown, the footer text signals loading.
		// Otherwise the central progress bar is shown, except during a pull-to-refresh.
		if (page > 0 && adapter.getCount() > 0) {
			loadMoreView.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		}

		Listener<JSONObject> onSuccess = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A reset since this request was sent means its rows belong to an outdated list,
				// so the reply is ignored and every view is left as is.
				if (generation != loadGeneration) return;
				refreshing = false;
				loading = false;
				progressBar.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.GONE);

				ApiResponse apiResponse = new ApiResponse(activity, response);

				try {
					boolean success = apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;

					if (success) {
						if (resetPending) {
							resetPending = false;
							adapter.clear();
						}

						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);

						// Only the raw reply for page 1 is cached, so the file always holds the
						// newest first page for the next cold start.
						if (apiResponse.getCurrentPage() == 1) {
							String filename = "." + app.getPrefs().getString("email", "") + "_notifications_" + app.appVersionCode + ".txt";
							app.saveToPrivateFile(filename, response.toString());
						}

						applyResponse(apiResponse);
					} else {
						// A non-OK reply for page 1, with nothing on screen, resets page and total
						// to 0 and bumps the generation, which makes any other reply still pending
						// stale.
						if (page == 1 && adapter.getCount() == 0) {
							resetState();
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// ends the pull-to-refresh state of the list
				listView.onRefreshComplete();
			}
		};

		ErrorListener onError = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Stale errors are ignored like stale replies, so they never touch the page
				// counter of a newer load.
				if (generation != loadGeneration) return;
				refreshing = false;
				loading = false;
				progressBar.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.GONE);
				listView.onRefreshComplete();

				// Undoes the pre-increment so the next attempt asks for the same page. For
				// example, page 2 leads to a request for 3, which fails, and page returns to 2.
				page--;
			}
		};

		JsonObjectRequest jsonRequest = new JsonObjectRequest(
				app.getBaseUrl()+ApiEndpoints.notificationsUrl+"?access_token="+app.getAccessToken()+"&per_page="+app.perPage+"&page="+String.valueOf(++page)+getResources().getString(R.string.language),
				null,
				onSuccess, onError);
		// Logs only the endpoint and page number, not the full URL, which carries the access
		// token.
		app.logDebug(this, ApiEndpoints.notificationsUrl + " page " + page);
		app.getRequestQueue().add(jsonRequest);
	}

	/**
	 * Called from getView when the last row is bound. It does nothing while a load is running or
	 * when every row the server reported is already held.
	 */
	void loadMoreIfNeeded() {   
		if (!loading) {
			if (adapter.getCount() < total) {
				loadNextPage();
			}
		}
	}

	/**
	 * The adapter is created in onCreateView, so a refresh before the view exists does nothing.
	 * resetState empties the adapter, which makes loadNextPage show the cached page again until
	 * the reply arrives.
	 */
	public void refresh() {
		if (adapter != null) {
			resetState();
			refreshing = true;
			loadNextPage();
		}
	}

	/**
	 * Clearing the adapter here and bumping loadGeneration together ensure that no reply to an
	 * earlier request can append rows to the fresh list.
	 */
	void resetState() {
		page = 0;
		total = 0;
		adapter.clear();
		loadGeneration++;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.notification_fragment, null);
		progressBar = (ProgressBar) rootView.findViewById(R.id.notification_fragment_progress);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.notification_fragment_list);
		listView.setOnRefreshListener(this);
		adapter = new NotificationAdapter(getActivity(), R.layout.notif_adapter_object_book);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		emptyView = (MocoTextView) rootView.findViewById(R.id.notification_fragment_tvEmpty);
		loadMoreView = (MocoTextView) rootView.findViewById(R.id.notification_fragment_tvLoadMore);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh list hands the click a HeaderViewListAdapter wrapping ours, so it is
		// unwrapped to reach NotificationAdapter.
		NotificationAdapter adapter = (NotificationAdapter) ((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter();
		NotificationItem item = adapter.getItem(position);

		// mark read
		if (!item.getInfo().isRead()) {
			// Only the clicked id is sent. The row turns read locally only after the server
			// confirms.
			markNotificationsRead(new long[]{item.getInfo().getId()});
		}

		if (item != null) {
			listener.onItemClicked(item);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			app.logDebug(this, "DOWN");
			touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			app.logDebug(this, "UP");
			touchUpY = event.getY();
			// A finger moving up from Y 500 to Y 300 travels 200 pixels. That reports onScrollDown
			// only if 200 exceeds app.toolbarHideInterval, and the opposite drag reports
			// onScrollUp.
			if (touchUpY < touchDownY) {
				if (touchDownY - touchUpY > app.toolbarHideInterval) {
					listener.onScrollDown();
				}
			} else if (touchUpY > touchDownY) {
				if (touchUpY - touchDownY > app.toolbarHideInterval) {
					listener.onScrollUp();
				}
			}
			break;
		case MotionEvent.ACTION_SCROLL:
			app.logDebug(this, "SCROLL");
			break;
		case MotionEvent.ACTION_CANCEL:
			app.logDebug(this, "CANCEL");
			break;
		}
		// Returning false leaves the event to the list, so scrolling, pull-to-refresh and item
		// clicks still work.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loading = false;
		page = 0;
		// The adapter is empty at this point, so this first load shows the cache and then requests
		// page 1.
		loadNextPage();
	}

	class NotificationViewHolder {
		ImageView hasReadIcon;
		ImageView senderPhoto;
		MocoTextView senderName;
		ImageView bookCover;
		MocoTextView bookTitle;
		MocoTextView time;
		MocoTextView message;
		MocoTextView bookAuthor;
		MocoTextView messageBody;
		ImageView libraryLogo;
		MocoTextView libraryName;
		MocoTextView libraryBooks;
	}

	/**
	 * Binds each NotificationItem to one of four layouts chosen by its type.
	 */
	class NotificationAdapter extends ArrayAdapter<NotificationItem> {
		NotificationViewHolder holder;
		Context context;
		
		int typeDefault = 0;
		int typeBook = 1;
		int typeMessage = 2;
		int typeLibrary = 3;
		
        Set<Long> readIds = new HashSet<Long>();
        Set<Integer> positions = new HashSet<Integer>();
        
        String displayName;
		String photoUrl;
        
	    public NotificationAdapter(Context context, int textViewResourceId) {
	    	super(context, textViewResourceId);
	    	this.context = context;
	    }
	    
	    @Override
	    public int getViewTypeCount() {
			// Must match the four type constants 0 to 3 returned by getItemViewType, so recycled
			// views always come from a matching layout.
			return 4;
		}
	    
	    @Override
	    public int getItemViewType(int position) {
	    	NotificationItem item = getItem(position);
	    	String notifType = item.getInfo().getType();
	    	
	    	// Types are compared without case. Message, Comment and Review share one layout, and
	    	// any unknown type falls back to the default layout.
	    	if (notifType.equalsIgnoreCase("Book")) {
	    		return typeBook;
	    	} else if (notifType.equalsIgnoreCase("Message") || notifType.equalsIgnoreCase("Comment") || notifType.equalsIgnoreCase("Review")) {
	    		return typeMessage;
	    	} else if (notifType.equalsIgnoreCase("Library")) {
	    		return typeLibrary;
	    	} else {
	    		return typeDefault;
	    	}
	    }
        
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			final NotificationItem item = getItem(position);
			item.getInfo().prepare();
			
			final String userType = item.getInfo().getUserType();
			item.getInfo().getType();
			
			
		 	// xml
			int currentViewType = getItemViewType(position);
	    	if (convertView == null) {
	    		holder = new NotificationViewHolder();
	    		// The switch cases use the numeric values of the type constants. Only the views of
	    		// the inflated layout are looked up, and the holder fields of the other types stay
	    		// null for this row.
	    		switch (currentViewType) {
	    		case 0:
	    			convertView = LayoutInflater.from(context).inflate(R.layout.notif_adapter, null);
	    			break;
	    		case 1:
	    			convertView = LayoutInflater.from(context).inflate(R.layout.notif_adapter_object_book, null);
	    			holder.bookCover = (ImageView) convertView.findViewById(R.id.notif_adapter_ivBookCover);
	    			holder.bookTitle = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvBookTitle);
	    			holder.bookAuthor = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvBookAuthor);
	    			break;
	    		case 2:
	    			convertView = LayoutInflater.from(context).inflate(R.layout.notif_adapter_object_message, null);
	    			holder.messageBody = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvMessageCntent);
	    			break;
	    		case 3:
	    			convertView = LayoutInflater.from(context).inflate(R.layout.notif_adapter_object_library, null);
	    			holder.libraryLogo = (ImageView) convertView.findViewById(R.id.notif_adapter_ivEpustakaLogo);
	    			holder.libraryName = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvEpustakaName);
	    			holder.libraryBooks = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvEpustakaBooks);
	    			break;
	    		}
	    		holder.hasReadIcon = (ImageView) convertView.findViewById(R.id.notif_adapter_ivHasRead);
	    		holder.senderPhoto = (ImageView) convertView.findViewById(R.id.notif_adapter_ivSenderPhoto);
	    		holder.senderName = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvSenderName);
				holder.time = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvTime);
	    		holder.message = (MocoTextView) convertView.findViewById(R.id.notif_adapter_tvMessage);
	    		convertView.setTag(holder);
	    	}
	        
	        // The holder field is shared by every row, so it is reloaded from the tag on each call
	        // before any view is touched.
	        holder = (NotificationViewHolder) convertView.getTag();
	        displayName = null;
	        photoUrl = null;
	        
	        // The sender is read from item.getSource(), cast by userType. Any other userType
	        // leaves name and photo null, and the photo is cleared, so a recycled row never shows
	        // the previous sender.
	        if (userType.equalsIgnoreCase("User")) {
				UserResponse from = (UserResponse) item.getSource();
				displayName = from.getUser().getName();
				photoUrl = from.getUser().getAvatar();
			} else if (userType.equalsIgnoreCase("Library")) {
				ELibrary from = (ELibrary) item.getSource();
				displayName = from.getLibrary().getName();
				photoUrl = from.getLibrary().getImage();
			} else if (userType.equalsIgnoreCase("Store")) {
				Store from = (Store) item.getSource();
				displayName = from.getName();
				photoUrl = from.getAvatar();
			}
	        
			if (displayName != null && displayName.length() > 0) {
				if (userType.equalsIgnoreCase("Store")) {
					// Store avatars load with the plain options, while users and libraries use the
					// default options.
					app.getImageLoader().displayImage(photoUrl, holder.senderPhoto, app.getPlainOptions(AksaramayaApp.avatarType), app.getImageDownloader());
				} else {
					app.getImageLoader().displayImage(photoUrl, holder.senderPhoto, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
				}
			} else {
				holder.senderPhoto.setImageDrawable(null);
			}
	        
	        // default type
	        holder.senderName.setText(displayName);
	        holder.message.setText(item.getInfo().getMessage());
			holder.time.setText(app.timeAgo(item.getInfo().getDate()));
	        // getResources needs the fragment to be attached, so the read and unread background is
	        // set only while it is added.
	        if (isAdded()) {
	        	convertView.setBackgroundColor(item.getInfo().isRead() ? getResources().getColor(R.color.background) : getResources().getColor(R.color.white));
	        }
	        
	        OnClickListener onClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.notif_adapter_ivSenderPhoto:
						case R.id.notif_adapter_tvSenderName:
							if (userType.equalsIgnoreCase("User")) {
								app.openUserDetail(activity, ((UserResponse) item.getSource()).getUser());
							} else if (userType.equalsIgnoreCase("Library")) {
								app.openEpustaka(activity, (ELibrary) item.getSource());
							} else if (userType.equalsIgnoreCase("Author")) {

							}
							break;
						case R.id.notif_adapter_ivBookCover:
						case R.id.notif_adapter_tvBookTitle:
							app.openBookDetail(activity, ((BookItem)item.getData()).getBook().getId(), ((BookItem)item.getData()).getBook().getTitle(), false, BookDetail.FROM_COLLECTION);
							break;
					}
				}
			};
			holder.senderPhoto.setOnClickListener(onClick);
			holder.senderName.setOnClickListener(onClick);
	        
	        
	        // Reaching the last row triggers paging, but only when at least a full page is shown.
	        // For example, with perPage 10, 20 rows and total 35, binding position 19 sends a
	        // request for page 3.
	        if ((position+1) == getCount() && getCount() >= app.perPage) {
	        	loadMoreIfNeeded();
	        }
	        
	        return convertView;
	    }
	    
	}

}
