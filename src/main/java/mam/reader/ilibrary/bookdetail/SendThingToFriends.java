/*
 * Lets the user pick people from the users they follow, or from a user search, and then either
 * recommend a book to them or send points to one of them. onCreate reads the mode from the intent
 * and loads the first page. loadUsers and search share page, totalCount, loading and searching and
 * both hand their responses to onListLoaded. The adapter's onLoadMore asks for the next page of
 * whichever list is shown. send opens a message screen (recommend) or the voucher screen
 * (transfer). onActivityResult then posts the recommendation or the voucher gift through the
 * Volley request queue.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.balance.GiftVoucherActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.SucceedCallbackDialogFragment;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.LibrarySearchResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SendThingToFriends extends AppCompatActivity implements View.OnKeyListener,
		UserAdapter.UserActionListener, AlertDialogFragment.ActionListener,
		SucceedCallbackDialogFragment.OnSucceedCloseListener {

	public static String sendWhatKey = "sendWhat";
	public static String bookItemKey = "bookItem";
	public static String currentPointKey = "currentPoint";
	public static String usernameKey = "username";

	/**
	 * onCreate and send treat any mode other than modeRecommend as a point transfer.
	 */
	public static int modeRecommend = 1;
	public static int modeTransfer = 2;
	/**
	 * Request code for GiftVoucherActivity. It is kept distinct from requestMessage so
	 * onActivityResult can tell the two results apart.
	 */
	public static int requestVoucher = 3;

	static int requestMessage = 100;
	AksaramayaApp app;
	FragmentActivity activity;
	MocoTextView titleView;
	MocoButton sendButton;
	MocoEditText searchInput;
	ListView peopleList;
	ProgressBar progress;
	MocoTextView loadMoreView;
	
	UserAdapter adapter;
	int mode;
	BookItem bookItem;
	int currentPoint;
	
	/**
	 * True while a page request is in flight. onLoadMore checks it so that only one page request
	 * runs at a time.
	 */
	boolean loading;
	/**
	 * Holds the last requested page. loadUsers and search pre-increment it, their error handlers
	 * step it back, and resetList sets it to 0.
	 */
	int page;
	/**
	 * Holds the expected number of list entries. onListLoaded lowers it for non-user entries, so
	 * onLoadMore stops once the adapter holds them all.
	 */
	int totalCount;
	/**
	 * Chooses the source for both onLoadMore and onListLoaded: the search endpoint when true, the
	 * following list when false.
	 */
	boolean searching;
	String searchQuery;
	
	/**
	 * In recommend mode this can hold many users. In transfer mode onFollowClick keeps at most
	 * one.
	 */
	ArrayList<User> selectedUsers = new ArrayList<User>();
	
	@Override
	public void onLoadMore() {
		// Example: with totalCount 25, 20 rows shown and nothing loading, the next page is
		// fetched. Once there are 25 rows, no further request is made.
		app.logDebug(this, loading + "/" + adapter.getCount() + "/" + totalCount	+ "/" + searching);
		if(!loading && adapter.getCount() < totalCount) {
			if(searching) {
				search(searchQuery);
			} else {
				loadUsers();
			}
		}
	}

	@Override
	public void onCommentCountChanged(int action) {
		
	}

	/**
	 * Only a meta code of 200 closes the activity with RESULT_OK. Any other reply or error is shown
	 * to the user.
	 */
	void sendVoucher(long to, int balance) {
		JSONObject data = new JSONObject();
		try {
			data.put("client_id", mam.reader.ilibrary.api.ApiEndpoints.clientId);
			data.put("client_secret", mam.reader.ilibrary.api.ApiEndpoints.clientSecret);
			data.put("access_token", app.getAccessToken());
			data.put("balance", balance);
			data.put("user_id", to);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				ApiResponse res = new ApiResponse(activity, response);
				try {
					// The meta code is compared with statusOk. A missing meta code raises the
					// JSONException that is caught below, and nothing is shown.
					if(res.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
						setResult(RESULT_OK);
						finish();
					} else {
						app.showToast(getResources().getString(R.string.failed));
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
				app.showToast(app.getErrorMessage(error));
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(
				app.getBaseUrl() + mam.reader.ilibrary.api.ApiEndpoints.giftUrl, data, successListener,
				errorListener);
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Sends one recommendation for all selected users. Success shows a success alert and records a
	 * tracking event. A failed reply opens an alert dialog with action 1 and this activity as its
	 * listener.
	 */
	public void recommendBook(ArrayList<User> users,long bookKey, String message) {

		JSONObject data = new JSONObject();

		int[] ids = new int[users.size()];
		int idx = 0;
		for(User u : users) {
			ids[idx] = u.getId();
			idx++;
		}
		
		try {
			data.put("access_token", app.getPrefs().getString("access_token", ""));
			data.put("recipient_type", "User");
			app.logDebug(this, "ids " + ids);
			// The ids travel as text, so users 4 and 9 become "[4, 9]".
			data.put("recipient_ids", Arrays.toString(ids));
			data.put("object_type", "Book");
			data.put("object_key", bookKey);
			data.put("message", message);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				ApiResponse res = new ApiResponse(activity, response);
				if(res.isSuccess()) {
					app.showSucceedAlert(activity, getResources().getString(R.string.succes), getResources().getString(R.string.success_recommend_this_book));
					// bookItem is set only in recommend mode, which is the only mode that reaches
					// this request.
					app.trackEvent("Book", "Recommend", bookItem.getBook().getTitle(), 0L);
				} else {
					app.showAlertDialog(activity, SendThingToFriends.this, 1, 
							getResources().getString(R.string.failed), 
							getResources().getString(R.string.recommendation_not_send), 
							getResources().getString(R.string.try_again)
							);
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast(app.getErrorMessage(error));
			}
		};
		
		JsonObjectRequest request = new JsonObjectRequest(
				app.getBaseUrl() + mam.reader.ilibrary.api.ApiEndpoints.recommendBookUrl, data, successListener,
				errorListener);
		
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	
	/**
	 * Handles two response shapes. The following list is checked against the meta code and read
	 * from the data array, starting at the response offset and covering the current page's result
	 * count. Search results are read whole through LibrarySearchResponse, and each entry's nested
	 * "data" object becomes a user.
	 */
	void onListLoaded(JSONObject response) {
		app.logDebug(this, response.toString());
		if (!searching) {
			ApiResponse res = new ApiResponse(activity, response);
			try {
				boolean withoutError = res.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;
				if (withoutError) {
					if (response.optJSONObject("data") != null) {
						page = res.getCurrentPage();
						// totalCount is taken only from page 1, so later pages keep the decrements
						// made for non-user entries. Example: a total of 30 with 2 non-user
						// entries on page 1 leaves 28.
						if (page == 1) {
							totalCount = res.getTotalResult();
						}
						for (int i = res.getOffset(); i < (res.getOffset() + res
								.getCurrentPageResult()); i++) {
							try {
								JSONObject userJson = res.getDataArray()
										.getJSONObject(i);
								if (userJson.getString("type").equalsIgnoreCase(
										"User")) {
									User user = User.fromJson(userJson);
									adapter.add(user);
								} else {
									// entries that are not users do not count towards the total
									totalCount -= 1;
									adapter.incrementExtraCount();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} else {
						// When the reply has no "data" object, its data string is shown to the
						// user as a long toast.
						app.showLongToast(res.getDataString());
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
            LibrarySearchResponse res = new LibrarySearchResponse(response);
			if (res.getDataArray() != null) {
				page = res.getCurrentPage();
				// Unlike the following list, the search total is refreshed on every page.
				totalCount = res.getTotalResult();

				for (int i = 0; i < res.getDataArray().length(); i++) {
					try {
						JSONObject u = res.getDataArray().getJSONObject(i)
								.getJSONObject("data");
						adapter.add(User.fromJson(u));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCloseClicked() {
		finish();
	}
	
	/**
	 * Passes the selected users' names as the "users" string array. The result comes back to
	 * onActivityResult under requestMessage.
	 */
	void startRecommendMessage () {
		Intent i = new Intent(this, AddRecommendationMessage.class);
		String [] users = new String[selectedUsers.size()];
		for (int o=0;o<selectedUsers.size();o++) {
			users[o] = selectedUsers.get(o).getName();
		}
		i.putExtra("users", users);
		startActivityForResult(i, requestMessage);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestVoucher) {
			if (resultCode == RESULT_OK) {
				// The voucher goes only to the first selected user. Outside recommend mode, onFollowClick
				// keeps at most one.
				if (data.hasExtra("voucher")) {
					// send voucher
					sendVoucher(selectedUsers.get(0).getId(), data.getIntExtra("voucher", 0));
				}
			}
		} else if (requestCode == requestMessage) {
			
			if (resultCode == RESULT_OK) {
				// Falls back to a fixed English message when the message screen returns none.
				String message = data.hasExtra("message")?data.getStringExtra("message"):"I recommend you this book";
				// The book's id is sent as the object key.
				recommendBook(selectedUsers, bookItem.getBook().getId(), message);
			}
			
		}
	}
	
	public void back(View v) {	
		finish();
	}
	
	/**
	 * Switches back to the following list by clearing the search state, so later onLoadMore calls
	 * continue this list. The small load-more indicator is shown when rows already exist;
	 * otherwise the full progress bar is shown.
	 */
	void loadUsers() {
		searching = false;
		searchQuery = null;
		loading = true;
		if (page > 0 && adapter.getCount() > 0) {
			loadMoreView.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.VISIBLE);
		}
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				loading = false;
				progress.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.GONE);
				onListLoaded(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				progress.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.GONE);
				// page is stepped back because the next loadUsers increments it again.
				page -= 1;
				// A timeout retries the same page at once, with no retry count. Other errors are
				// shown as a toast.
				if (error instanceof TimeoutError) {
					loadUsers();
				} else {
					app.showToast(app.getErrorMessage(error));
				}
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(
				app.getBaseUrl() + mam.reader.ilibrary.api.ApiEndpoints.followingProfileUrl
						+ "?access_token="
						+ app.getPrefs().getString("access_token", "")
						+ "&client_id=" + mam.reader.ilibrary.api.ApiEndpoints.clientId
						+ "&user_id="
						+ app.getPrefs().getInt("user_id", 0) + "&per_page="
						+ app.perPage + "&page="
						+ (++page), null, successListener, errorListener);
		app.getRequestQueue().add(request);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);

		app = (AksaramayaApp) getApplication();
		activity = this;

		titleView = (MocoTextView) findViewById(R.id.send_thing_to_friends_tvTitle);
		sendButton = (MocoButton) findViewById(R.id.send_thing_to_friends_btnSend);
		searchInput = (MocoEditText) findViewById(R.id.send_thing_to_friends_etSearch);
		progress = (ProgressBar) findViewById(R.id.send_thing_to_friends_progress);
		peopleList = (ListView) findViewById(R.id.send_thing_to_friends_lvPeople);
		adapter = new UserAdapter(this, R.layout.user_adapter);
		peopleList.setAdapter(adapter);
		searchInput.setOnKeyListener(this);
		loadMoreView = (MocoTextView) findViewById(R.id.send_thing_to_friends_tvLoadMore);

		sendButton.setText(getResources().getString(R.string.send));
		
		// Transfer mode reads the user's current points, which send later passes on to the voucher
		// screen.
		mode = getIntent().getExtras().getInt(sendWhatKey);
		if (mode == modeRecommend) {
			titleView.setText(getResources().getString(R.string.recommend));
			bookItem = getIntent().getExtras().getParcelable(bookItemKey);
		} else {
			adapter.setShowExtra(true);
			titleView.setText("Transfer Poin");
			currentPoint = getIntent().getExtras().getInt(currentPointKey);
		}

		loadUsers();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v.getId() == R.id.send_thing_to_friends_etSearch) {
			// Pressing Enter clears the list and the selection. An empty box reloads the following
			// list; any other text starts a search at page 1.
			if ((event.getAction() == KeyEvent.ACTION_DOWN)	&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				resetList();
				if(searchInput.getText().toString().length() == 0) {
					loadUsers();
				} else {
					search(searchInput.getText().toString());
				}
				// Returning true consumes the Enter key so it is not handled again.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * searchQuery is stored only when the response arrives, so onLoadMore repeats the query that
	 * actually loaded. On error the same query is retried.
	 */
	void search(final String query) {
		searching = true;

		// search for user
		loading = true;
		if (page > 0 && adapter.getCount() > 0) {
			loadMoreView.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.VISIBLE);
		}
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				searchQuery = query;
				loading = false;
				loadMoreView.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				onListLoaded(response);

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				loading = false;
				loadMoreView.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				// page is stepped back because the next search increments it again.
				page -= 1;
				
				if (error instanceof TimeoutError) {
					search(query);
				} else {
					app.showToast(app.getErrorMessage(error));
				}
			}
		};
		String encodedQuery = query;
		if (query != null) {
			try {
				// If encoding fails, the raw query is sent.
				encodedQuery = URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The parameters are appended with "&", so they extend the query string that
		// usersSearchUrl already holds. Unlike loadUsers, no base URL is put in front.
		JsonObjectRequest request = new JsonObjectRequest(
				mam.reader.ilibrary.api.ApiEndpoints.usersSearchUrl
						+ "&q=" + encodedQuery + "&page=" + (++page)
						+ "&per_pages=" + app.perPage, null, successListener,
				errorListener);
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Zeroing page and totalCount makes the next request fetch page 1 into an empty adapter.
	 */
	void resetList() {
		selectedUsers = new ArrayList<User>();
		adapter.clear();
		page = 0;
		totalCount = 0;
	}
	
	public void send(View v) {
		if(selectedUsers.size() == 0) {
			app.showLongToast(getResources().getString(R.string.select_one_receiver));
		} else {
			if (mode == modeRecommend) {
				startRecommendMessage();
			} else {
				// Transfer mode names only the first selected user. The voucher result is later
				// sent to that same user.
				Intent i = new Intent(this, GiftVoucherActivity.class);
				i.putExtra(GiftVoucherActivity.EXTRA_MODE, GiftVoucherActivity.MODE_GIFT);
				i.putExtra(currentPointKey, currentPoint);
				i.putExtra(usernameKey, selectedUsers.get(0).getName());
				startActivityForResult(i, requestVoucher);
			}

		}
	}
	
	@Override
	public void onFollowClick(int position) {
		// Outside recommend mode, every row's flag and the whole selection are cleared first, so
		// exactly one user stays selected.
		if (mode != modeRecommend) {
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getItem(i).setFollowing(false);
			}
			selectedUsers.clear();
		}
		adapter.getItem(position).setFollowing(true);
		selectedUsers.add(adapter.getItem(position));
		for(User u : selectedUsers) {
			app.logDebug(this, u.getName());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onUnfollowClick(int position) {
		// Removes the user from the selection and clears its flag. notifyDataSetChanged then
		// redraws the rows.
		selectedUsers.remove(adapter.getItem(position));
		adapter.getItem(position).setFollowing(false);
		for(User u : selectedUsers) {
			app.logDebug(this, u.getName());
		}
		adapter.notifyDataSetChanged();
	}

}
