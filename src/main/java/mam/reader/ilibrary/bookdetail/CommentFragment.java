/*
 * Shows a paged list of comments for one item picked by type and key, and lets a signed-in user
 * post, delete, like and report them. It reports the comment count and vertical swipes to the host
 * activity through CommentListener. loadComments pulls pages through the app's request queue into
 * CommentAdapter, whose getView asks for the next page when the last row is drawn. Posting,
 * deleting and voting each change the adapter row first and then send a request; the response and
 * error handlers undo the change on failure. The vote helpers share voteStates and otherStates,
 * keyed by comment id, so a revert must follow the matching update for the same id.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.comment.Comment;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.CommentVote;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays comment from remote server.
 * Activity that include this fragment must implement ${@link CommentFragment.CommentListener}
 *
 */
public class CommentFragment extends Fragment implements View.OnClickListener,
		View.OnKeyListener, View.OnTouchListener, AlertDialogFragment.ActionListener {
	/**
	 * Read from the fragment arguments in onCreate and sent with every list, post and vote request
	 * to select which comments belong here.
	 */
	String type;
	long key;
	/**
	 * page is the last page number requested or received, and 0 means nothing is loaded yet.
	 * totalCount is the server total plus pending local posts; loadMoreComments compares it with
	 * the adapter count to decide whether more pages exist.
	 */
	int page, totalCount;
	/**
	 * loading stays true while a list request is in flight, so loadMoreComments never starts a
	 * second one. closeAfterComment finishes the host activity after a successful post.
	 */
	boolean loading, closeAfterComment;

	AksaramayaApp app;
	Activity activity;
	/**
	 * Set by casting the host activity in onAttach, so a host that does not implement
	 * CommentListener fails there with a ClassCastException.
	 */
	CommentListener listener;
	View rootView;
	ListView listView;
	EditText commentInput;
	MocoButton postButton;
	CommentAdapter adapter;
	/**
	 * layoutRes and autoLoad get defaults in the constructor and may be overridden by the
	 * "resource" and "autoLoad" arguments.
	 */
	int layoutRes;
	boolean autoLoad;
	ProgressBar progressBar;
	MocoTextView loadMoreView;

	/**
	 * Holds the placeholder row of the most recent post and is replaced on every call to
	 * postComment.
	 */
	CommentItem revertCommentItem;

	ImageView emptyIcon;

	// tampung vote yang dilakukan oleh user
	Map<Long, Integer> voteStates;
	// tampung state lain: report state untuk like, like state untuk report
	Map<Long, Integer> otherStates;
	/**
	 * ACTION_LIKE and ACTION_DISLIKE pick the like or report endpoint in sendVote; the switch
	 * statements below match on the literal values 1, 0 and 2, which line up with these constants.
	 */
	static int ACTION_LIKE = 1, ACTION_NONE = 0, ACTION_DISLIKE = 2;
	/**
	 * Records the like state at the moment an unlike is started from the adapter's click handler.
	 */
	int savedVote;

	// Mendeteksi swipe: start
	float touchDownY, touchUpY;
	// Mendeteksi swipe: end

	// tampung sementara text comment yang di delete
	Map<Long, String> deletedTexts;

	/**
	 * Creates the vote and delete bookkeeping maps and sets defaults that onCreate may override
	 * from arguments: the standard layout and an immediate load.
	 */
	public CommentFragment() {
		voteStates = new HashMap<>();
		otherStates = new HashMap<>();
		deletedTexts = new HashMap<>();

		layoutRes = R.layout.comment_fragment;
		autoLoad = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application object must be an AksaramayaApp; it supplies the base URL, token,
		// request queue, preferences and dialog helpers used throughout.
		app = (AksaramayaApp) activity.getApplication();
		this.activity = activity;
		listener = (CommentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null and should carry "type" and "key"; the three optional keys
		// below keep the constructor defaults when absent.
		type = getArguments().getString("type");
		key = getArguments().getLong("key");

		if (getArguments().containsKey("resource"))
			layoutRes = getArguments().getInt("resource");

		if (getArguments().containsKey("closeAfterComment"))
			closeAfterComment = getArguments().getBoolean("closeAfterComment");

		if (getArguments().containsKey("autoLoad"))
			autoLoad = getArguments().getBoolean("autoLoad");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(layoutRes, container, false);
		// Replaces whatever layout params the inflated root had, so it fills its parent in both
		// directions.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(params);
		progressBar = (ProgressBar) rootView.findViewById(R.id.comment_fragment_progress);
		listView = (ListView) rootView.findViewById(R.id.comment_fragment_list);
		emptyIcon = (ImageView) rootView.findViewById(R.id.comment_fragment_ivDefaultIcon);
		commentInput = (EditText) rootView
				.findViewById(R.id.comment_fragment_etComment);
		postButton = (MocoButton) rootView
				.findViewById(R.id.comment_fragment_btnPost);
		postButton.setOnClickListener(this);

		adapter = new CommentAdapter(activity, R.layout.comment_item);
		listView.setAdapter(adapter);
		loadMoreView = (MocoTextView) rootView.findViewById(R.id.comment_fragment_tvLoadMore);

		// The list's touch events feed onTouch, which detects vertical swipes without consuming
		// the events.
		listView.setOnTouchListener(this);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With autoLoad false, nothing is fetched until the host calls loadComments itself.
		if (autoLoad)
			loadComments();
	}

	/**
	 * Registered only on the post button. Without an access token it starts the login screen
	 * through the host activity, so the result goes to the activity and not to this fragment.
	 */
	public void onClick(View v) {
		if (app.hasAccessToken())
			postComment(commentInput);
		else {
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivityForResult(loginIntent,
					AksaramayaApp.loginRequestCode);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties the adapter and resets paging, so a recreated view reloads from page 1 instead
		// of appending to old rows.
		clearComments();
	}

	/**
	 * Clears all comment in adapter and reset page counter,
	 * and count of total loaded item
	 */
	void clearComments() {
		adapter.clear();
		page = 0; totalCount = 0;
	}

	/**
	 * Load and display comment from remote server.
	 * For every loaded item page value will incremented, to be prepared for lazy load more data.
	 * Progressbar visibility flag managed in this method, maps to variable loading also
	 */
	public void loadComments() {
		// Set before the request goes out and cleared in both handlers, which stops the list's
		// lazy-load trigger from sending overlapping requests.
		loading = true;

		// The full progress bar appears only for the first page; later pages show the smaller
		// load-more label, and only when rows are already visible.
		if (page == 0)
			progressBar.setVisibility(View.VISIBLE);

		if (page > 0 && adapter.getCount() > 0)
			loadMoreView.setVisibility(View.VISIBLE);

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Both indicators are hidden and loading is cleared before parsing, so even a
				// response that fails to parse leaves the list ready for another load.
				progressBar.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.GONE);
				loading = false;
				final ApiResponse apiResponse = new ApiResponse(activity,
						response);
				try {
					boolean success = apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;
					if (success) {
						// page and totalCount are overwritten with the server's values, replacing
						// the page number incremented locally when the request was built.
						page = apiResponse.getCurrentPage();
						totalCount = apiResponse.getTotalResult();

						// An empty data array on any page shows the empty icon; each object in a
						// non-empty array becomes one appended row.
						if (apiResponse.getDataArray().length() > 0) {
							for (int i=0; i < apiResponse.getDataArray().length(); i++) {
								JSONObject item = apiResponse.getDataArray()
										.getJSONObject(i);
								adapter.add(CommentItem.fromJson(item));
							}
						} else
							emptyIcon.setVisibility(View.VISIBLE);

						// Passes the server total here, while postComment passes the local
						// totalCount that includes its placeholder.
						CommentFragment.this.listener.onCommentCountChanged(apiResponse.getTotalResult());

						// After the first page the list scrolls to its last row; for example, 10
						// loaded rows scroll to position 9.
						if (page == 1)
							listView.smoothScrollToPosition(adapter.getCount()-1);
					} else
						emptyIcon.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.GONE);
				loading = false;
				// Cancels the ++page of this call so the next load requests the same page number
				// again.
				page--;

				// retry the same page
				if (error instanceof TimeoutError) {
					// Every error of this type sends one more request.
					loadComments();
				}
			}
		};

		// page is pre-incremented inside the URL, so the first call (page 0) requests page 1 and
		// page already equals 1 while the request is in flight. The access token is masked before
		// the URL is logged. A null body makes Volley send this as a GET.
		String url = app.getBaseUrl() + ApiEndpoints.commentsIndexUrl + "?" +
				"access_token=" + app.getAccessToken() +
				"&type=" + type + "&key=" + key + "&per_page=" + app.perPage +
				"&page=" + ++page;
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				listener, errorListener);
		app.logDebug(this, request.getUrl().replace("access_token=" + app.getAccessToken(), "access_token=***"));
		app.getRequestQueue().add(request);
	}

	/**
	 * Optimistic post. It appends a placeholder row whose id is the current time in milliseconds
	 * and whose status is 2, which hides the action panel in getView. It also bumps totalCount and
	 * clears the input before sending. On success replaceById swaps in the server's comment under
	 * that temporary id. On a failed response or network error the text goes back into the input,
	 * the placeholder is removed and totalCount is decremented.
	 */
	void postComment(EditText input) {
		final EditText actualInput = input;
		final String textToPost = input.getText().toString();
		final long timestamp = System.currentTimeMillis();

		revertCommentItem = new CommentItem();
		Comment comment = new Comment();
		comment.setId(timestamp); // set temporary id for replacement
		comment.setText(textToPost);
		comment.setCreated("just now");
		comment.setType(type);
		comment.setKey(key);
		comment.setStatus(2);
		// Requires a saved user, because its id and the user object are attached to the
		// placeholder row.
		comment.setUserId(app.getSavedUser().getId());

		revertCommentItem.setComment(comment);
		revertCommentItem.setVote(new CommentVote());
		revertCommentItem.setUser(app.getSavedUser());

		adapter.add(revertCommentItem);
		totalCount++;
		input.setText("");

		JSONObject params = new JSONObject();
		try {
			// The token comes from preferences, with an empty string when none is stored.
			params.put("access_token",
			app.getPrefs().getString("access_token", ""));
			params.put("key", key);
			params.put("type", type);
			params.put("comment", textToPost);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				ApiResponse apiResponse = new ApiResponse(activity, response);

				if (apiResponse.isSuccess()) {
					emptyIcon.setVisibility(View.GONE);
					try {
						Comment c = Comment.fromJson(apiResponse.getDataObject().
								getJSONObject("comment"));
						// Only the Comment is replaced; the placeholder's user and empty vote
						// objects stay on the row.
						adapter.replaceById(timestamp, c);
						// Here the count reported is totalCount, the server total plus this post,
						// as loadComments also reports the server total.
						CommentFragment.this.listener.onCommentCountChanged(totalCount);

						// The host activity closes only after the server confirms the post, not
						// when the placeholder is shown.
						if (closeAfterComment) {
							getActivity().finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Something error, should replace the loader with old textToPost
					actualInput.setText(textToPost);
					totalCount--;
					adapter.removeById(timestamp);

					// getResources throws when the fragment is detached, so the alert is skipped
					// then; this fragment is passed as the dialog's action listener.
					if (isAdded())
						app.showAlertDialog(getActivity(), CommentFragment.this,
								4,
								getResources().getString(R.string.failed),
								getResources().getString(R.string.your_comment_has_not_been_send),
								getResources().getString(R.string.try_again));
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.logDebug(this, error.toString());
				actualInput.setText(textToPost);
				adapter.removeById(timestamp);
				totalCount--;

				app.showToast(app.getErrorMessage(error));
			}
		};

		// A non-null JSON body makes Volley send this as a POST; getHeaders is overridden so the
		// request carries exactly one header, a JSON content type.
		JsonObjectRequest request = new JsonObjectRequest(
				app.getBaseUrl() + ApiEndpoints.addCommentUrl, params, listener,
				errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	/**
	 * Delete comment or review (untuk resource review pakai param review),
	 * hapus dari local dulu baru kemudian request remote delete ke server
	 * @param type Tipe data yang akan dihapus, gunakan ${@link ApiEndpoints#commentType}
	 * atau ${@link ApiEndpoints#reviewType}
	 * @param id Id dari object yang akan dihapus
	 * @param position posisi item dalam list
	 */
	void deleteComment(String type, final long id, final int position) {
		// Optimistic delete for a comment or review. It stores the original text in deletedTexts
		// under the id, sets status 3 and shows the deleted notice; status 3 also hides the delete
		// button in getView. Both failure paths set status 1 and restore the stored text. The
		// handlers find the row by the position captured here, not by id.
		final String actionLabel = (type.equalsIgnoreCase(ApiEndpoints.reviewType)) ? "Deleting review" : "Deleting comment";

		CommentItem item = adapter.getItem(position);
		deletedTexts.put(id, item.getComment().getText());

		adapter.getItem(position).getComment().setStatus(3);
		adapter.getItem(position).getComment().setText(
				getResources().getString(R.string.this_comment_has_been_deleted));
		adapter.notifyDataSetChanged();

		JSONObject params = new JSONObject();
		try {
			params.put("access_token",
			app.getPrefs().getString("access_token", ""));
			// For a type that matches neither constant, only the access token is sent.
			if (type.equalsIgnoreCase(ApiEndpoints.reviewType))
				params.put("review_id", id);
			else if (type.equalsIgnoreCase(ApiEndpoints.commentType))
				params.put("comment_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				app.logDebug(this, response.toString());

				try {
					JSONObject meta = response.getJSONObject("meta");
					boolean success = meta.getInt(ApiEndpoints.ResponseKeys.codeKey)
							== ApiEndpoints.ResponseKeys.statusOk;

					if (!success) {
						adapter.getItem(position).getComment().setStatus(1);
						adapter.getItem(position).getComment().setText(deletedTexts.get(id));
						adapter.notifyDataSetChanged();

						// Here the server's error message is read as a plain string, whereas
						// sendVote reads it as the first element of an array.
						Toast.makeText(activity,
								meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException x) {
					x.printStackTrace();
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

				adapter.getItem(position).getComment().setStatus(1);
				adapter.getItem(position).getComment().setText(deletedTexts.get(id));
				adapter.notifyDataSetChanged();

				app.showMessageDialog(activity, "Problem " + actionLabel,
						app.getErrorMessage(error));
			}
		};

		// Reviews and comments use separate delete endpoints, and both are sent as an explicit
		// POST.
		String deleteUrl = (type.equalsIgnoreCase(ApiEndpoints.reviewType)) ?
				app.getBaseUrl() + ApiEndpoints.deleteReviewUrl :
				app.getBaseUrl() + ApiEndpoints.deleteCommentUrl;

		JsonObjectRequest deleteReq = new JsonObjectRequest(JsonObjectRequest.Method.POST,
				deleteUrl, params, listener, errorListener);
		app.getRequestQueue().add(deleteReq);
	}
	
	/**
	 * @param user User object
	 */
	void openUserProfile(User user) {
		// Viewing a profile requires a token; otherwise the same login flow as posting starts.
		if (app.hasAccessToken())
			app.openUserDetail(activity, user);
		else {
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivityForResult(loginIntent,
					AksaramayaApp.loginRequestCode);
		}
	}

	/**
	 * Empty; postComment passes this fragment as the action listener of its failure alert.
	 */
	@Override
	public void onCommentCountChanged(int dialogType) {
		// Do nothing
	}

	/**
	 * Completed item state when voting like/dislike/remove vote
	 * @param action Aksi yang dilakukan, bisa {@link CommentFragment#ACTION_LIKE}
	 * atau {@link CommentFragment#ACTION_DISLIKE}
	 * @param type Tipe object yang diberikan vote
	 * @param key Id object yang diberikan vote
	 */
	void updateVote(int action, String type, long key, int position) {
		// Applies a like or report locally before the request. It first saves the row's like state
		// and report state into voteStates and otherStates. For a like, voteStates gets the like
		// state; for a report the two roles swap. revertVote reads the maps with the same swap.
		CommentItem item = adapter.getItem(position);

		if (action == ACTION_LIKE) {
			voteStates.put(key, item.getVote().getState());
			otherStates.put(key, item.getVote().getReportState());
		} else if (action == ACTION_DISLIKE) {
			voteStates.put(key, item.getVote().getReportState());
			otherStates.put(key, item.getVote().getState());
		}

		switch (action) {
			// Like: the count rises by one and any report flag is cleared; for example, 4 likes
			// become 5.
			case 1:
				item.getVote().setState(CommentVote.LIKED);
				item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
				item.getVote().setReportState(0);
				break;
			case 0:
				item.getVote().setState(CommentVote.DISLIKED);
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() + 1);
				break;
			// Report: an existing like is withdrawn (count minus one only if the row was LIKED),
			// the like state becomes NONE and the report flag is set. For example, a liked row
			// with 5 becomes 4 and flagged.
			case 2:
				if (item.getVote().getState() == CommentVote.LIKED)
					item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
				item.getVote().setState(CommentVote.NONE);
				item.getVote().setReportState(1);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Kembalikan apa yang dilakukan oleh updateVote, mulai dari sebelum updateVote sampai sesudahnya,
	 * fungsi ini dipanggil apabila aksi request onErrorResponse diterima
	 * @param action Aksi yang dilakukan, bisa {@link CommentFragment#ACTION_LIKE}
	 * atau {@link CommentFragment#ACTION_DISLIKE}
	 * @param type Tipe object yang diberikan vote
	 * @param key Id object yang diberikan vote
	 * @param position posisi item dalam list
	 */
	void revertVote(int action, String type, long key, int position) {
		// Undoes updateVote for the same key, so the maps must already hold an entry for it;
		// unboxing a missing entry throws a NullPointerException. Any action other than like or
		// report returns before touching counts.
		CommentItem item = adapter.getItem(position);

		if (action == ACTION_LIKE)
			item.getVote().setState(voteStates.get(key));
		else if (action == ACTION_DISLIKE)
			item.getVote().setReportState(voteStates.get(key));
		else
			return;

		switch (action) {
			// Restores both saved states and takes back updateVote's added like; for example, 5
			// returns to 4.
			case 1:
				item.getVote().setState(voteStates.get(key));
				item.getVote().setReportState(otherStates.get(key));
				item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
				break;
			case 0:
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() - 1);
				break;
			// Restores the report flag from voteStates and the like state from otherStates, and
			// adds a like back only if the row had been LIKED, matching the decrement in
			// updateVote.
			case 2:
				item.getVote().setReportState(voteStates.get(key));
				item.getVote().setState(otherStates.get(key));
				if (otherStates.get(key) == CommentVote.LIKED)
					item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Data didisplay sebelum user action
	 * @param action Aksi yang dilakukan, bisa {@link CommentFragment#ACTION_LIKE}
	 * atau {@link CommentFragment#ACTION_DISLIKE}
	 * @param type Tipe object yang diberikan vote
	 * @param key Id object yang diberikan vote
	 * @param position posisi item dalam list
	 */
	void beginVote(int action, String type, long key, int position) {
		// Optimistic unlike. It saves the current like state in voteStates, then sets NONE and
		// lowers the like count; for example, 5 becomes 4. reapplyVote undoes this for the same
		// key when removeVote fails.
		CommentItem item = adapter.getItem(position);
		voteStates.put(key, item.getVote().getState());

		switch (action) {
			case 1:
				item.getVote().setState(CommentVote.NONE);
				item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
				break;
			case 0:
				item.getVote().setState(CommentVote.NONE);
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() - 1);
				break;
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Data didisplay sesudah user action
	 * @param action Aksi yang dilakukan, bisa {@link CommentFragment#ACTION_LIKE}
	 * atau {@link CommentFragment#ACTION_DISLIKE}
	 * @param type Tipe object yang diberikan vote
	 * @param key Id object yang diberikan vote
	 * @param position posisi item dalam list
	 */
	void reapplyVote(int action, String type, long key, int position) {
		CommentItem item = adapter.getItem(position);
		// Restores the state saved by beginVote and raises the count again; for example, 4 returns
		// to 5.
		item.getVote().setState(voteStates.get(key));

		switch (action) {
			case 1:
				item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
				break;
			case 0:
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() + 1);
				break;
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Kirim aksi vote ke remote server
	 * @param action Aksi yang dilakukan, bisa {@link CommentFragment#ACTION_LIKE}
	 * atau {@link CommentFragment#ACTION_DISLIKE}
	 * @param type Tipe object yang diberikan vote
	 * @param key Id object yang diberikan vote
	 * @param position posisi item dalam list
	 */
	void sendVote(final int action, final String type, final long key, final int position) {
		String contentType = (action == ACTION_LIKE) ? getResources().getString(R.string.like) : getResources().getString(R.string.report);
		contentType += type.equalsIgnoreCase(ApiEndpoints.reviewType) ? " review" : " komentar";

		// The row changes before the request is built and before the endpoint check below, so the
		// list shows the vote at once.
		updateVote(action, type, key, position);

		JSONObject params = new JSONObject();
		try {
			params.put("access_token",
			app.getPrefs().getString("access_token", ""));
			params.put("type", type);
			params.put("key", key);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				app.logDebug(this, response.toString());

				try {
					JSONObject meta = response.getJSONObject("meta");
					boolean success = meta.getInt(ApiEndpoints.ResponseKeys.codeKey)
							== ApiEndpoints.ResponseKeys.statusOk;

					// A non-OK meta code undoes the optimistic change; the error message is read
					// as the first element of an array.
					if (!success) {
						revertVote(action, type, key, position);

						Toast.makeText(activity,
								meta.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey).getString(0),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException x) {
					x.printStackTrace();
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

				// On a network error the change is undone; the dialog is shown only while the
				// fragment is attached.
				revertVote(action, type, key, position);
				if (isAdded())
					app.showMessageDialog(activity, getString(R.string.error_occured), app.getErrorMessage(error));
			}
		};

		String voteUrl;
		// Only like and report have endpoints; any other action returns without sending a request.
		if (action == ACTION_LIKE)
			voteUrl = app.getBaseUrl() + ApiEndpoints.addLikeUrl;
		else if (action == ACTION_DISLIKE)
			voteUrl = app.getBaseUrl() + ApiEndpoints.reportLikeUrl;
		else
			return;

		JsonObjectRequest request = new JsonObjectRequest(
				JsonObjectRequest.Method.POST, voteUrl, params, listener, errorListener);
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Unlike: beginVote changes the row first, then the cancel-like endpoint is called. A non-OK
	 * response or a network error calls reapplyVote to put the like back.
	 */
	void removeVote(int action, String type, long key, int position) {
		beginVote(action, type, key, position);

		JSONObject params = new JSONObject();
		try {
			params.put("access_token",
			app.getPrefs().getString("access_token", ""));
			params.put("type", type);
			params.put("key", key);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				app.logDebug(this, response.toString());

				try {
					JSONObject meta = response.getJSONObject("meta");
					boolean success = meta.getInt(ApiEndpoints.ResponseKeys.codeKey)
							== ApiEndpoints.ResponseKeys.statusOk;

					if (!success)
						reapplyVote(action, type, key, position);
				} catch (JSONException x) {
					x.printStackTrace();
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

				reapplyVote(action, type, key, position);
				if (isAdded())
					app.showMessageDialog(activity, getString(R.string.error_occured), app.getErrorMessage(error));
			}
		};

		String url = app.getBaseUrl() + ApiEndpoints.cancelLikeUrl;
		JsonObjectRequest request = new JsonObjectRequest(
				JsonObjectRequest.Method.POST, url, params, listener, errorListener);
		app.getRequestQueue().add(request);
	}

	/**
	 * Get next (lazy) data set
	 */
	void loadMoreComments() {
		app.logDebug(this, "is Loading " + (loading ? "ES" : "NOT"));
		app.logDebug(this, adapter.getCount() + " / " + totalCount);
		// Loads only when no request is pending and fewer rows are shown than the known total. For
		// example, with a total of 25 and 10 per page, rows 10 and 20 each trigger a load, and at
		// 25 nothing more is requested.
		if (!loading && adapter.getCount() < totalCount)
			loadComments();
	}

	/**
	 * Enter pressed down while the comment field has focus posts immediately and consumes the
	 * event; all other keys pass through.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v.getId() == R.id.comment_fragment_etComment) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				postComment(commentInput);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    app.logDebug(this, "on touch");
	    
	    // Records Y on touch down and compares it on touch up. For example, down at 500 and up at
	    // 320 is a 180 px upward move, over the 150 px threshold, so onCommentsSwipeUp fires. A
	    // downward swipe needs more than 300 px. Returning false lets the ListView still scroll.
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	app.logDebug(this, "DOWN");
	    	touchDownY = event.getY();
	    	break;
	    case MotionEvent.ACTION_UP:
	    	app.logDebug(this, "UP");
	    	touchUpY = event.getY();
	    	
	        if (touchUpY < touchDownY) {
		        // swipe ke atas
	        	// kalau gesekan lebih dari 150px kita anggap swipe
	        	if ((touchDownY - touchUpY) > 150)
		        	listener.onCommentsSwipeUp();
	        } else if (touchUpY > touchDownY) {
		        // swipe kebawah
	        	if ((touchUpY - touchDownY) > 300)
		        	listener.onCommentsSwipeDown();
	        }
	    	break;
	    default:
	    	break;
	    }

		return false;
	}

	/**
	 * Implement this in any activity that [re]use CommentFragment
	 */
	public static interface CommentListener {
		/**
		 * Implemented by the host activity. onCommentCountChanged gets totals from loading and
		 * posting, and the swipe callbacks come from onTouch.
		 */
		void onCommentCountChanged(int newCount);
		void onCommentsSwipeUp();
		void onCommentsSwipeDown();
	}

	/**
	 * Binds CommentItem rows and wires their avatar, name, like, report and delete controls back
	 * to the fragment's vote and delete methods. likeType equals ACTION_LIKE, so like clicks reach
	 * the like branches of the vote helpers.
	 */
	class CommentAdapter extends ArrayAdapter<CommentItem> {
		CommentViewHolder holder;

		public int likeType = 1, neutralType = 0;
		Drawable likeIcon, flagIcon, likeActiveIcon, flagActiveIcon;
		int mediumSpacing, shortSpacing;
		View.OnClickListener clickListener;
		
		public CommentAdapter(Context context, int resource) {
			super(context, resource);

			// Uses the fragment's resources, so the adapter must be created while the fragment is
			// attached, as onCreateView does.
			likeIcon = getResources().getDrawable(R.drawable.like);
			likeActiveIcon = getResources().getDrawable(R.drawable.like_active);
			flagIcon = getResources().getDrawable(R.drawable.flag);
			flagActiveIcon = getResources().getDrawable(R.drawable.ic_report_active_38);

			shortSpacing = (int) getResources().getDimension(R.dimen.distance_short);
			mediumSpacing = (int) getResources().getDimension(R.dimen.distance_medium);
		}

		class CommentViewHolder {
			ImageView avatar;
			MocoTextView text, userName, date,
					likeCount, reportLabel, deleteStripLabel;
			MocoTextView deleteButton;
			View actionPanel;
			ImageButton likeButton, dislikeButton;
		}

		/**
		 * Linear scan that removes the first row with a matching comment id; the list is refreshed
		 * even when nothing matched.
		 */
		public void removeById(long id) {
			for (int i = 0; i < getCount(); i++) {
				CommentItem ci = getItem(i);

				if (ci.getComment().getId() == id) {
					remove(ci);
					break;
				}
			}

			notifyDataSetChanged();
		}

		/**
		 * Swaps only the Comment of the first matching row, keeping its user and vote objects.
		 */
		public void replaceById(long id, Comment newComment) {
			for (int i = 0; i < getCount(); i++) {
				CommentItem ci = getItem(i);

				if (ci.getComment().getId() == id) {
					ci.setComment(newComment);
					break;
				}
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final CommentItem item = getItem(position);

			// A new row view gets a holder stored in its tag; a recycled view reuses the holder
			// from its tag. The holder field only points at the row currently being bound.
			if(view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.comment_item, null);
				holder = new CommentViewHolder();
				holder.avatar = (ImageView) view.findViewById(R.id.comment_item_ivAvatar);
				holder.text = (MocoTextView) view.findViewById(R.id.comment_item_tvComment);
				holder.userName = (MocoTextView) view.findViewById(R.id.comment_item_tvUser);
				holder.date = (MocoTextView) view.findViewById(R.id.comment_item_tvDate);
				holder.actionPanel = view.findViewById(R.id.comment_item_panel_action);
				holder.likeButton = (ImageButton) view.findViewById(R.id.comment_item_ibLike);
				holder.dislikeButton = (ImageButton) view.findViewById(R.id.comment_item_ibDislike);
				holder.deleteButton = (MocoTextView) view.findViewById(R.id.comment_item_ibDelete);
				holder.likeCount = (MocoTextView) view.findViewById(R.id.comment_item_tvTotalLike);
				holder.reportLabel = (MocoTextView) view.findViewById(R.id.comment_item_tvHasReport);
				holder.deleteStripLabel = (MocoTextView) view.findViewById(R.id.comment_item_tvStripBeforeDelete);
				view.setTag(holder);
			} else
				holder = (CommentViewHolder) view.getTag();

			String textToSet = "-";
			String d = "-";
			// Fallback name is the user label followed by the app name, or null when the fragment
			// is detached; a real user name replaces it below.
			String uname = isAdded() ?
					getResources().getString(R.string.user) + " " + getResources().getString(com.folioreader.R.string.app_name) : null;

			if (item.getComment() != null) {
				if (item.getComment().getText() != null)
					textToSet = item.getComment().getText();
				
				if (item.getComment().getCreated() != null)
					d = app.timeAgo(item.getComment().getCreated());
			}

			if (item.getUser() != null && item.getUser().getName() != null)
				uname = item.getUser().getName();

			holder.text.setText(textToSet);
			holder.userName.setText(uname);
			holder.date.setText(d);

			if (item.getUser() != null) {
				String avatarUrl = item.getUser().getAvatar();
				app.getImageLoader().displayImage(avatarUrl, holder.avatar,
						app.getDefaultOptions(AksaramayaApp.avatarType),
						app.getImageDownloader());
			}

			// Status 2 marks an unconfirmed post from postComment, whose action panel stays hidden
			// until replaceById brings the server status.
			if (item.getComment().getStatus() == 2)
				holder.actionPanel.setVisibility(View.GONE);
			else
				holder.actionPanel.setVisibility(View.VISIBLE);

			if (item.getVote() != null) {
				// The like icon turns active for LIKED and the flag icon for report state 1; the
				// like count is hidden when it is zero.
				holder.likeButton.setImageDrawable(
						(item.getVote().getState() == CommentVote.LIKED) ? likeActiveIcon : likeIcon);
				holder.dislikeButton.setImageDrawable(
						(item.getVote().getReportState() == 1) ? flagActiveIcon : flagIcon);

				holder.likeCount.setText(String.valueOf(item.getVote().getLikeCount()));

				if (isAdded())
					holder.reportLabel.setText(
							(item.getVote().getReportState() == 1) ?
									getResources().getString(R.string.reported) :
									getResources().getString(R.string.report));

				holder.likeCount.setVisibility(
						item.getVote().getLikeCount() > 0 ? View.VISIBLE : View.GONE);
			}

			if (item.getUser() != null) {
				// The delete controls show only when the comment's user id matches the "user_id"
				// stored in preferences and the comment is not already marked deleted (status 3).
				boolean deletable = item.getUser().getId() == app.getPrefs()
						.getInt("user_id", 0)
						&& item.getComment().getStatus() != 3;
				holder.deleteStripLabel.setVisibility(deletable ? View.VISIBLE : View.GONE);
				holder.deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
			}

			// A new listener is made on each bind so it captures this row's item and position for
			// the vote and delete calls.
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.comment_item_ivAvatar:
						case R.id.comment_item_tvUser:
							openUserProfile(item.getUser());
							break;
						case R.id.comment_item_ibLike:
							if (app.hasAccessToken()) {
								if (item.getVote() != null) {
									if (item.getVote().getState() == CommentVote.LIKED) {
										savedVote = item.getVote().getState();
										removeVote(likeType, ApiEndpoints.commentType, item.getComment().getId(), position);
									} else
										sendVote(likeType, ApiEndpoints.commentType, item.getComment().getId(), position);
								}
							} else {
								Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
								getActivity().startActivityForResult(loginIntent,
										AksaramayaApp.loginRequestCode);
							}
							break;
						case R.id.comment_item_ibDislike:
							if (app.hasAccessToken()) {
								if (item.getVote() != null && item.getVote().getReportState() == 0)
									sendVote(ACTION_DISLIKE, ApiEndpoints.commentType, item.getComment().getId(), position);
							} else {
								Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
								getActivity().startActivityForResult(loginIntent,
										AksaramayaApp.loginRequestCode);
							}
							break;
						case R.id.comment_item_ibDelete:
							if (app.hasAccessToken())
								deleteComment(ApiEndpoints.commentType, item.getComment().getId(), position);
							else {
								Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
								getActivity().startActivityForResult(loginIntent,
										AksaramayaApp.loginRequestCode);
							}
							break;
						default:
							break;
					}
				}
			};

			holder.avatar.setOnClickListener(clickListener);
			holder.userName.setOnClickListener(clickListener);
			holder.likeButton.setOnClickListener(clickListener);
			holder.dislikeButton.setOnClickListener(clickListener);
			holder.deleteButton.setOnClickListener(clickListener);

			// Drawing the last row asks for another page, but only when the adapter holds at least
			// one full page. loadMoreComments then checks the loading flag and totalCount.
			if ((position == getCount() - 1) && getCount() >= app.perPage)
				loadMoreComments();

			return view;
		}
	}
}
