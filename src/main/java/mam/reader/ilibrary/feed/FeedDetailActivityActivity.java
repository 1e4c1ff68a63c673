/*
 * Shows one feed entry in detail, lets the user like or unlike it, and shows its comments.
 * onCreate reads the feed, its book or status item and the like and comment counts from the
 * launching intent and sets a result intent. setupViews then fills the screen and embeds a
 * CommentFragment keyed by the feed id. A like tap posts to the server and changes hasLike and
 * totalLikes only after an OK reply. Every count change is written into the same resultIntent, so
 * the caller receives the latest values when this screen closes.
 */
package mam.reader.ilibrary.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.dashboard.UserListActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDetailActivityActivity extends FragmentActivity implements View.OnClickListener, CommentFragment.CommentListener {

	AksaramayaApp app;
	Feed feed;
	BookItem bookItem;
	StatusItem statusItem;
	MocoTextView titleText, captionText;
	View coverFrame;
	ImageView bookCover;
	MocoTextView descText;
	ImageView likeButton;
	MocoTextView totalLikesText;

	/**
	 * hasLike is 1 when the user likes the feed, and any other value means not liked; totalLikes
	 * is the count shown beside the button.
	 */
	int hasLike, totalLikes;
	/**
	 * Row position in the caller's list; it is only passed back in the result.
	 */
	int position;

	/**
	 * The single result object given to setResult in onCreate; later changes are put into it
	 * rather than into a new intent.
	 */
	Intent resultIntent;

	CommentFragment commentFragment;
	int totalComments;

	/**
	 * Required by CommentListener; swipes on the comment list change nothing on this screen.
	 */
	@Override
	public void onCommentsSwipeUp() {

	}

	@Override
	public void onCommentsSwipeDown() {

	}

	public void back(View v) {
		finish();
	}

	/**
	 * Needs feed, the statusItem or bookItem, and the counts already read in onCreate. The heading
	 * comes from the action type, and any unknown action gets the generic detail title.
	 */
	void setupViews() {
		titleText = (MocoTextView) findViewById(R.id.feed_detail_tvTitle);
		String action = feed.getActionType();
		String title = "";
		// add recommend book title
		if (action.equals(Feed.recommendAction)) {
			title = getResources().getString(R.string.title_recomendation_book);
		} else
		// add release new book title
		if (action.equals(Feed.releaseAction)) {
			title = getResources().getString(R.string.title_release_new_book);
		} else
		// add review book title
		if (action.equals(Feed.reviewAction)) {
			title = getResources().getString(R.string.title_review_book);
		} else
		// add new book title
		if (action.equals(Feed.addAction)) {
			title = getResources().getString(R.string.title_new_book);
		} else
		// add status title
		if (action.equals(Feed.statusAction)) {
			title = getResources().getString(R.string.title_news);
		} else {
			title = getResources().getString(R.string.title_detail_feed);
		}
		titleText.setText(title);

		coverFrame = findViewById(R.id.feed_detail_activity_frameCover);
		coverFrame.setOnClickListener(this);
		bookCover = (ImageView) findViewById(R.id.feeds_detail_ivBookCover);

		captionText = (MocoTextView) findViewById(R.id.feed_detail_tvCaption);
		descText = (MocoTextView) findViewById(R.id.feed_detail_tvDesc);

		// Status entries have no book title, so the caption is hidden for them.
		if (!action.equals(Feed.statusAction)) {
			captionText.setVisibility(View.VISIBLE);

		} else {
			if (action.equals(Feed.statusAction)) {
				captionText.setVisibility(View.GONE);

			}

		}
		likeButton = (ImageView) findViewById(R.id.feeds_detail_ivLike);
		likeButton.setOnClickListener(this);
		totalLikesText = (MocoTextView) findViewById(R.id.feeds_detail_tvTotalLike);
		
		// Zero likes shows an invitation text instead of a count.
		if(totalLikes>0){
			totalLikesText.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
		}else{
			totalLikesText.setText(getResources().getString(R.string.like_this_activity));
		}
		
				
		// A status shows its first picture; any other entry shows the book cover and title. A
		// status without pictures leaves the cover empty.
		if (action.equals(Feed.statusAction) && statusItem.getPictures() != null && statusItem.getPictures().size() > 0) {
			app.getImageLoader().displayImage(statusItem.getPictures().get(0).getUrl(), bookCover, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
		} else if (bookItem != null) {
			app.getImageLoader().displayImage(bookItem.getBook().getCover(), bookCover, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
			captionText.setText(bookItem.getBook().getTitle());
		}

		// if review get feed from message
		if (action.equalsIgnoreCase(Feed.reviewAction)) {
			descText.setVisibility(View.VISIBLE);
			descText.setText("\"" + Html.fromHtml(feed.getMessage()) + "\"");
		} else if (action.equalsIgnoreCase(Feed.statusAction)) {
			app.logDebug(this, "ACTION : STATUS ");
			app.logDebug(this, (statusItem == null) ? " STAT NULL" : "STAT NOT NULL");
			app.logDebug(this, (statusItem.getStatus() == null) ? " STAT FEED NULL" : "STAT FEED NOT NULL");
			if (statusItem.getStatus() == null) {
				descText.setVisibility(View.GONE);
			} else {
				descText.setVisibility(View.VISIBLE);
				descText.setText("\"" + Html.fromHtml(statusItem.getStatus().getText()) + "\"");
			}
		}
		updateLikeViews();		
		
		// Each run puts a new CommentFragment into the container, with arguments type Feed, the
		// feed id as key, and closeAfterComment false.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		commentFragment = new CommentFragment();
		Bundle arg = new Bundle();
		arg.putString("type", "Feed");
		arg.putLong("key", feed.getId());
		arg.putBoolean("closeAfterComment", false);
		commentFragment.setArguments(arg);
		transaction.replace(R.id.feed_detail_container, commentFragment);
		transaction.commit();
		
		
	}

	void updateLikeViews() {
		// The count text is refreshed only when it is above zero; for zero, the callers set the
		// invitation text themselves.
		likeButton.setImageDrawable(hasLike == 1 ? getResources().getDrawable(R.drawable.like_active) : getResources().getDrawable(R.drawable.like));
		if(totalLikes>0)
			totalLikesText.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
	}

	@Override
	public void onClick(View v) {
		if (v == coverFrame) {
			// status feeds carry no book to open
			if (bookItem != null) {
				app.openBookDetail(this, bookItem.getBook().getId(), bookItem.getBook().getExtension(), false, BookDetail.FROM_COLLECTION);
			}
		} else
		// like this
		if (v == likeButton) {
			// Toggles by the current state. The view changes only when the server answers OK, so a
			// failed request leaves the button as it was.
			if (hasLike == 1) {
				removeLike(0);
			} else {
				addLike();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_detail_activity);
		app = (AksaramayaApp) getApplication();
		// feed must be present. Its action type decides whether statusItem or bookItem is read,
		// and the other stays null.
		feed = getIntent().getParcelableExtra("feed");
		position = getIntent().getIntExtra("position", 0);
		if (feed.getActionType().equals(Feed.statusAction))
			statusItem = getIntent().getParcelableExtra("statusItem");
		else
			bookItem = getIntent().getParcelableExtra("bookItem");
		hasLike = getIntent().getIntExtra("hasLike", 0);
		totalLikes = getIntent().getIntExtra("totalLikes", 0);
		totalComments = getIntent().getIntExtra("totalComments", 0);
		resultIntent = new Intent();
		// The result is set now with this Intent and the counts as they came, and the same
		// object gains the new counts later, so the caller's row keeps its values if nothing changes.
		onCommentCountChanged(totalComments);
		setResult(RESULT_OK, resultIntent);
		setupViews();
	}

	/**
	 * Posts the access token, type and feed id as a JSON body to the cancel-like endpoint; errors
	 * are only logged. Example: with totalLikes 1, an OK reply sets it to 0 and the text falls
	 * back to the invitation string.
	 */
	public void removeLike(int id) {
		JSONObject data = new JSONObject();

		try {
			data.put("access_token", app.getAccessToken());
			data.put("type", "Feed");
			data.put("key", feed.getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				if (new ApiResponse(FeedDetailActivityActivity.this, response).getCode() == ApiEndpoints.ResponseKeys.statusOk) {

					hasLike = 0;
					totalLikes--;
					updateLikeViews();
					// Only the like fields are rewritten; position and totalcomment keep the
					// values set in onCreate or by onCommentCountChanged.
					resultIntent.putExtra("hasLike", hasLike);
					resultIntent.putExtra("totalLikes", totalLikes);
					if(totalLikes>0){
						totalLikesText.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
					}else{
						totalLikesText.setText(getResources().getString(R.string.like_this_activity));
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

		// The anonymous subclass replaces the request headers with a single JSON content type.
		JsonObjectRequest request = new JsonObjectRequest(Method.POST, app.getBaseUrl() + ApiEndpoints.cancelLikeUrl, data, listener, errListener) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			};
		};

		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	/**
	 * Counterpart of removeLike for the add-like endpoint. An OK reply sets hasLike to 1, raises
	 * totalLikes and rewrites all four result extras.
	 */
	public void addLike() {
		JSONObject data = new JSONObject();

		try {
			data.put("access_token", app.getAccessToken());
			data.put("type", "Feed");
			data.put("key", feed.getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				if (new ApiResponse(FeedDetailActivityActivity.this, response).getCode() == ApiEndpoints.ResponseKeys.statusOk) {
					hasLike = 1;
					totalLikes++;
					updateLikeViews();
					resultIntent.putExtra("hasLike", hasLike);
					resultIntent.putExtra("totalLikes", totalLikes);
					resultIntent.putExtra("position", position);
					resultIntent.putExtra("totalcomment", totalComments);
					
					if(totalLikes>0){
						totalLikesText.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
					}else{
						totalLikesText.setText(getResources().getString(R.string.like_this_activity));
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

		JsonObjectRequest request = new JsonObjectRequest(Method.POST, app.getBaseUrl() + ApiEndpoints.addLikeUrl, data, listener, errListener) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			};
		};

		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCommentCountChanged(int count) {
		this.totalComments = count;
		resultIntent.putExtra("hasLike", hasLike);
		resultIntent.putExtra("totalLikes", totalLikes);
		resultIntent.putExtra("position", position);
		resultIntent.putExtra("totalcomment", totalComments);

		
	}
	/**
	 * Opens the list of users who liked this feed, passing the feed id as the key.
	 */
	public void showWhoLikeThis(View v){
		Intent intent = new Intent(this, UserListActivity.class);
		intent.putExtra(UserListActivity.EXTRA_LOAD_WHAT, UserListActivity.LIKES_TYPE);
		intent.putExtra(UserListActivity.EXTRA_KEY, feed.getId());
		startActivity(intent);
	}
	
	
}
