/*
 * Shows a book's reviews in an expandable list, each review with up to three of its comments
 * beneath it. Reviews are loaded page by page from the server, and the user can post, delete,
 * like, unlike and report both reviews and comments. Each change is applied to the adapter's data
 * before its request is sent. When the request fails or the server answers with a non-OK code, the
 * change is undone from the state saved in the maps below. onAttach must run before anything else,
 * because it caches the app, the host activity and the ReviewListener that every later step uses.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.review.BookEntry;
import mam.reader.ilibrary.model.comment.Comment;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.CommentVote;
import mam.reader.ilibrary.model.review.Review;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the post button's click listener, as the touch listener on the list for swipe
 * detection, and as the action listener handed to the retry dialog in postReviewOrComment.
 */
public class ReviewFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AlertDialogFragment.ActionListener{
	
	/**
	 * Read from the "bookid" argument in onCreate. It is the key in the list URL, the key when
	 * posting a review, and the book id on locally built review placeholders.
	 */
	private long bookId;
	
	private View rootView;
	
	private AksaramayaApp app;
	private Activity activity;
	private EditText reviewInput;
	private ExpandableListView reviewList;
	private ImageView emptyIcon;
	private LinearLayout progressLayout;
	
	private MocoButton postButton;
	private MocoTextView loadMoreText;
	
	
	/**
	 * Like state an item had before an optimistic change, keyed by review id. restoreVote and
	 * bumpVote read it back. Reviews and comments use separate maps, so equal ids of the two kinds
	 * do not collide.
	 */
	Map<Long, Integer> reviewLikeStates = new HashMap<Long, Integer>();
	/**
	 * Like state a comment had before an optimistic change, keyed by comment id, read back by
	 * restoreVote and bumpVote.
	 */
	Map<Long, Integer> commentLikeStates = new HashMap<Long, Integer>();
	/**
	 * Report state a review had before a like or report was applied, so restoreVote can put it
	 * back if the request fails.
	 */
	Map<Long, Integer> reviewReportStates = new HashMap<Long, Integer>();
	/**
	 * Report state a comment had before a like or report was applied, so restoreVote can put it
	 * back if the request fails.
	 */
	Map<Long, Integer> commentReportStates = new HashMap<Long, Integer>();
	/**
	 * Comments taken out of the list when their delete request is sent, kept by id so they can be
	 * reinserted if the delete fails.
	 */
	Map<Long, CommentItem> removedComments = new HashMap<Long, CommentItem>();
	/**
	 * Review text replaced by the deleted placeholder while a delete request runs, kept by id so
	 * it can be put back if the delete fails.
	 */
	Map<Long, String> removedReviewTexts = new HashMap<Long, String>();
	Map<Long, String> pendingTexts = new HashMap<Long, String>();

	/**
	 * 0 means nothing has been loaded yet. loadReviews pre-increments it into the page parameter,
	 * and onReviewsLoaded overwrites it with the page the server reports.
	 */
	int currentPage;
	
	/**
	 * Server total of reviews, plus one for each local review posted and not yet rolled back.
	 * loadMoreIfNeeded compares it with the adapter's group count.
	 */
	int totalReviews;
	ReviewAdapter reviewAdapter;
	
	/**
	 * True while a page request is in flight, so loadMoreIfNeeded does not start a second one.
	 */
	boolean loading;
	/**
	 * Most recent page request, kept so onDestroyView can cancel it.
	 */
	private JsonObjectRequest reviewsRequest;
	
	/**
	 * Action codes for submitVote and the vote helpers. They match case 1 and case 2 of applyVote
	 * and restoreVote, and the adapter's likeRequestCode has the same value as likeAction.
	 */
	static int likeAction = 1;
	static int reportAction = 2;
	
	/**
	 * Y positions of the last touch down and up on the list. onTouch compares them to detect
	 * vertical swipes.
	 */
	float downY;
	float upY;
	
	
	/**
	 * Must be implemented by the host activity, since onAttach casts the activity to this type.
	 */
	public interface ReviewListener{
		public void setTotalReviews(int total);
		public void setTotalComments(int total);
		public void showHeader();
		public void hideHeader();
	}
	
	ReviewListener listener;
	
	@Override
	public void onCommentCountChanged(int type) {
	}

	/**
	 * Runs before onCreate and before the view exists. The cast throws ClassCastException if the
	 * host activity does not implement ReviewListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.app = (AksaramayaApp) this.activity.getApplication();
		this.listener = (ReviewListener) this.activity;
	}

	@Override
	public void onClick(View v) {
		// Posts the main input as a review of this book. A group position of -1 is passed because
		// a review belongs to no group.
		if(app.hasAccessToken()){
			postReviewOrComment(ApiEndpoints.bookType,reviewInput,bookId,-1);
			
		}else{
			// Login is started from the activity, so the result comes back to the activity and not
			// to this fragment.
			Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
			getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the vote maps and paging fields, across configuration
		// changes. The view is still rebuilt each time.
		this.setRetainInstance(true);
		// The "bookid" argument must be supplied. Without arguments, getArguments returns null and
		// this line throws.
		bookId = getArguments().getLong("bookid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager attaches the returned
		// view itself.
		rootView = inflater.inflate(R.layout.review_frag, container, false);
		progressLayout = (LinearLayout) rootView.findViewById(R.id.review_frag_progress);
		reviewList = (ExpandableListView) rootView.findViewById(R.id.review_frag_lvReviews);
		emptyIcon = (ImageView) rootView.findViewById(R.id.review_frag_ivDefaultIcon);
		reviewInput = (EditText) rootView.findViewById(R.id.review_fragment_etReview);
		reviewInput.setFocusableInTouchMode(true);
	    reviewInput.setFocusable(true);
		loadMoreText = (MocoTextView) rootView.findViewById(R.id.review_frag_tvLoadMore);
		postButton = (MocoButton) rootView.findViewById(R.id.review_fragment_btnPost);
		// Lets onTouch see the list's touch events for swipe detection without taking over
		// scrolling.
		reviewList.setOnTouchListener(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling the pending page request keeps its callbacks from touching views that are
		// being destroyed.
		if(reviewsRequest != null){
			reviewsRequest.cancel();
		}
		// Paging is reset here because onViewCreated builds a fresh adapter and loads again from
		// page 1 when the view returns.
		loading = false;
		resetPaging();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		  // Detects a vertical swipe from the touch-down and touch-up positions alone, without
		  // tracking the moves in between.
		  switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN: {
		    	app.logDebug(this, "DOWN");
		    	downY = event.getY();
		        break;
		    } 
		    case MotionEvent.ACTION_UP:{
		    	app.logDebug(this, "UP");
		    	upY = event.getY();
		    	// An upward swipe of more than 150 px hides the header. For example, down at 500
		    	// and up at 320 gives 180, which hides it. A downward swipe needs more than 300 px
		    	// to show the header again.
		    	if(upY < downY){
		    		if((downY - upY) > 150 ){
		    			listener.hideHeader();
		    		}
		    	}else if(upY > downY){
		    		if((upY - downY) > 300){
		    			listener.showHeader();
		    		}
		    	}
		        break;
		    }
		}
		// Returning false leaves the event to the list, so scrolling and clicks still work.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new adapter is made for each new view. It starts empty, so the check below passes and
		// the first page is requested every time the view is created.
		reviewAdapter = new ReviewAdapter();
		reviewList.setAdapter(reviewAdapter);
		reviewList.setEmptyView(emptyIcon);
		postButton.setOnClickListener(this);
		if(reviewAdapter.getGroupCount() == 0){
			loadReviews();
		}
	}

	/**
	 * Each group is a BookEntry (a review with its user, vote and comments), and its children are
	 * the first three entries of its comment list. Item changes come in through the insert, remove
	 * and update methods, each of which notifies the list.
	 */
	class ReviewAdapter extends BaseExpandableListAdapter{

		ArrayList<BookEntry> reviews = new ArrayList<BookEntry>();
		/**
		 * Starts empty and is re-created at the size of the review list by resetExpanded.
		 * getGroupView reads it to show or hide each row's reply input.
		 */
		boolean[] expanded = new boolean[reviews.size()];
		
		public int pageOffset = 0;
		/**
		 * Shared holders reassigned from each row's tag on every bind. They are only valid within
		 * the current getGroupView or getChildView call.
		 */
		ReviewHolder reviewHolder;
		CommentHolder commentHolder;
		Drawable likeDrawable;
		Drawable likedDrawable;
		Drawable flagDrawable;
		Drawable flaggedDrawable;
		public int likeRequestCode = 1;
		/**
		 * Request code for starting the comment screen from openComments.
		 */
		int replyRequestCode = 1;
		
		
		/**
		 * The first argument selects the review and the second the comment within that review's
		 * full comment list. Both are used directly as list indices.
		 */
		public CommentItem getComment(int position, int groupPosition){
			return reviews.get(position).getComments().get(groupPosition);
		}
		
		
		public BookEntry getReview(int position){
			return reviews.get(position);
		}
		
		/**
		 * Loads the like and flag drawables once for all rows. getResources requires the fragment
		 * to be attached, which holds here because the adapter is built in onViewCreated.
		 */
		public ReviewAdapter(){
			super();
			likeDrawable = getResources().getDrawable(R.drawable.like);
			likedDrawable = getResources().getDrawable(R.drawable.like_active);
			flagDrawable = getResources().getDrawable(R.drawable.flag);
			flaggedDrawable = getResources().getDrawable(R.drawable.ic_report_active_38);
		}
		
		/**
		 * A fresh array is all false and sized to the current review count, so every index used by
		 * getGroupView is in range after reviews are added.
		 */
		void resetExpanded(){
			expanded = new boolean[reviews.size()];
			notifyDataSetChanged();
		}
		
		/**
		 * A position past the last group is ignored. Marking the review as expanded makes
		 * getGroupView expand the group, so the inserted comment shows. index must be between 0
		 * and the comment count, or add throws.
		 */
		public void insertComment(int position, int index, CommentItem comment){
			if(position < getGroupCount()){
				reviews.get(position).getComments().add(index, comment);
				reviews.get(position).setExpanded(true);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Removes the first comment with the given id. The break ends the loop right after the
		 * removal, which avoids the ConcurrentModificationException that continuing the for-each
		 * would throw.
		 */
		public void removeComment(int position, long commentId){
			ArrayList<CommentItem> comments = getReview(position).getComments();
			if(comments!=null){
				for(CommentItem c : comments){
					if(c.getComment().getId() == commentId){
						comments.remove(c);
						break;
					}
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Swaps the Comment inside the matching item. postReviewOrComment uses this to replace a
		 * placeholder, found by its timestamp id, with the server's comment.
		 */
		public void updateComment(int groupPosition, long commentId, Comment comment){
			ArrayList<CommentItem> comments = getReview(groupPosition).getComments();
			if(comments!=null){
				for(CommentItem c : comments){
					if(c.getComment().getId() == commentId){
						c.setComment(comment);
						break;
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Inserting shifts later groups down, so the expanded array is rebuilt to the new size.
		 */
		public void insertReview(int index, BookEntry review) {
			reviews.add(index, review);
			resetExpanded();
		}
				
		/**
		 * Removes the first review with the given id. The loop stops right after the removal to
		 * avoid ConcurrentModificationException.
		 */
		public void removeReview(long id) {
			for(BookEntry review : reviews){
				if(review.getReview().getId() == id){
					reviews.remove(review);
					break;
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces the Review of the entry with the given id. Because the new Review carries the
		 * server id, the placeholder's timestamp id no longer matches after this call. An empty
		 * list skips the notify.
		 */
		public void updateReview(long id, Review review) {
			if(reviews!= null && reviews.size() > 0){
				for(BookEntry r : reviews){
					if(r.getReview().getId() == id){
						r.setReview(review);
						break;
					}
				}
				notifyDataSetChanged();
			}
		}
		
		public void addReview(BookEntry review){
			reviews.add(review);
			resetExpanded();
		}

		/**
		 * The expanded array is left at its old size. That is harmless, because it can only be
		 * longer than the list.
		 */
		public void clearReviews(){
			reviews.clear();
			notifyDataSetChanged();
		}
		
		View.OnClickListener clickListener;
		
		/**
		 * Opens the full comment screen for one review. The id goes in as an int extra named
		 * "review_id", and the request is started from the activity so its result is delivered
		 * there.
		 */
		public void openComments(long reviewId){
			Intent commentIntent = new Intent(getActivity(),CommentActivity.class);
			commentIntent.putExtra("review_id", (int)reviewId);
			getActivity().startActivityForResult(commentIntent, replyRequestCode);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getComment(groupPosition,childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are not stable here (see hasStableIds), so a constant id is enough.
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				// A new row is inflated only when there is no recycled view. Recycled rows reuse
				// the holder stored in their tag.
				v = LayoutInflater.from(activity).inflate(R.layout.comment_item, null);
				commentHolder = new CommentHolder();
	    	    commentHolder.avatar = (ImageView) v.findViewById(R.id.comment_item_ivAvatar);
	    	    commentHolder.commentText = (MocoTextView) v.findViewById(R.id.comment_item_tvComment);
	    	    commentHolder.userName = (MocoTextView) v.findViewById(R.id.comment_item_tvUser);
	    	    commentHolder.date = (MocoTextView) v.findViewById(R.id.comment_item_tvDate);
	    	    commentHolder.actionPanel = v.findViewById(R.id.comment_item_panel_action);
	    	    commentHolder.likeButton = (ImageButton) v.findViewById(R.id.comment_item_ibLike);
	    	    commentHolder.dislikeButton = (ImageButton) v.findViewById(R.id.comment_item_ibDislike);
	    	    commentHolder.deleteButton = (MocoTextView) v.findViewById(R.id.comment_item_ibDelete);
	    	    commentHolder.totalLikeText = (MocoTextView) v.findViewById(R.id.comment_item_tvTotalLike);
	    	    commentHolder.reportText = (MocoTextView) v.findViewById(R.id.comment_item_tvHasReport);
	    	    commentHolder.stripText = (MocoTextView) v.findViewById(R.id.comment_item_tvStripBeforeDelete);
				v.setTag(commentHolder);
			}
			commentHolder = (CommentHolder) v.getTag();
			
			
			final CommentItem item = getComment(groupPosition, childPosition);
			
			
			
			// Fallback text for a comment without a Comment or text. The default user name joins
			// the app name with the localized word for user.
			String commentText = "-";
			String userName = getResources().getString(com.folioreader.R.string.app_name) + " " + getResources().getString(R.string.user);
			String date = "-";
			
			if(item.getComment()!=null){
				if(item.getComment().getText()!=null){
					commentText = item.getComment().getText();
				}
				
				if(item.getComment().getCreated()!=null){
					date = app.timeAgo(item.getComment().getCreated());
				}
			}
			
			if(item.getUser()!=null){
				if(item.getUser().getName()!=null){
					userName = item.getUser().getName();
				}
			}

			if(item.getUser()!=null){
	    		
	    		String avatarUrl = item.getUser().getAvatar();
	    		if(avatarUrl!=null){
	    			// The avatar is loaded only when a URL exists. Otherwise the recycled
	    			// ImageView keeps the image it showed last.
	    			app.getImageLoader().displayImage(avatarUrl, commentHolder.avatar,app.getDefaultOptions(AksaramayaApp.avatarType),app.getImageDownloader());
	    		}
	    	}
			
			
			// Items with status 2 get no action panel. That includes the placeholders that
			// postReviewOrComment creates before the server answers.
			if(item.getComment().getStatus() == 2){
				commentHolder.actionPanel.setVisibility(View.GONE);
			}else{
				commentHolder.actionPanel.setVisibility(View.VISIBLE);
			}
			
			commentHolder.commentText.setText(commentText);
			commentHolder.userName.setText(userName);
			commentHolder.date.setText(date);
			
			// When vote is null, these widgets keep whatever an earlier bind of the recycled view
			// set.
			if(item.getVote()!=null){
				commentHolder.likeButton.setImageDrawable(item.getVote().getState() == CommentVote.LIKED ? likedDrawable : likeDrawable);
				commentHolder.dislikeButton.setImageDrawable(item.getVote().getReportState() == 1 ? flaggedDrawable : flagDrawable);
				commentHolder.totalLikeText.setText(String.valueOf(item.getVote().getLikeCount()));
				commentHolder.reportText.setText(item.getVote().getReportState() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));
				commentHolder.totalLikeText.setVisibility( item.getVote().getLikeCount() > 0 ? View.VISIBLE : View.GONE);
	    	}
			
			
			if(item.getUser()!=null){
				app.logDebug("COMMENT USER", "" + item.getUser().getId());
				// The strip and the delete button show only when the comment's user id equals the
				// saved "user_id" preference, which defaults to 0.
				commentHolder.stripText.setVisibility( item.getUser().getId() == app.getPrefs().getInt("user_id", 0) ? View.VISIBLE : View.GONE);
				commentHolder.deleteButton.setVisibility(item.getUser().getId() == app.getPrefs().getInt("user_id", 0) ? View.VISIBLE : View.GONE);
			}else{
				app.logDebug(this, "user null");
				BookEntry review = getReview(groupPosition);
				app.logDebug(this, review.getReview().getContent());
			}
			
			
			// A new listener is made for each bind so that it captures this row's item and
			// positions. Clicks then act on the item currently shown, not on one bound earlier to
			// the recycled view.
			clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					
					// user detail
					case R.id.comment_item_ivAvatar:
					case R.id.comment_item_tvUser:
						openUserProfile(item.getUser());
						break;
						
						
					// delete
					case R.id.comment_item_ibDelete:
						if(app.hasAccessToken()){
							deleteReviewOrComment(ApiEndpoints.commentType,item.getComment().getId(),groupPosition, childPosition);
						}else{
							Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
						
						
						
					// like / unlike	
					case R.id.comment_item_ibLike:
						if(app.hasAccessToken()){
							if(item.getVote() != null){
								// A liked comment is unliked through sendVoteRequest. Any other
								// state is liked through submitVote. Nothing happens when the vote
								// is null.
								if(item.getVote().getState() == CommentVote.LIKED){
									sendVoteRequest(likeRequestCode, ApiEndpoints.commentType, item.getComment().getId(),groupPosition,childPosition);
								}else{
									submitVote(likeRequestCode, ApiEndpoints.commentType, item.getComment().getId(),groupPosition,childPosition);
								}
							}
						}else{
							Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
						
						
						
					// report
					case R.id.comment_item_ibDislike:
						if(app.hasAccessToken()){
							if(item.getVote() != null){
								// A report is sent only when none is recorded. No path here
								// removes a report.
								if(item.getVote().getReportState() == 0){
									submitVote(reportAction, ApiEndpoints.commentType, item.getComment().getId(), groupPosition, childPosition);
								}
							}
						}else{
							Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
					}
				}
			};
			
			commentHolder.avatar.setOnClickListener(clickListener);
			commentHolder.userName.setOnClickListener(clickListener);
			commentHolder.likeButton.setOnClickListener(clickListener);
			commentHolder.dislikeButton.setOnClickListener(clickListener);
			commentHolder.deleteButton.setOnClickListener(clickListener);
			// The larger left padding indents comment rows under their review.
			v.setPadding((int)getResources().getDimension(R.dimen.distance_very_long), (int)getResources().getDimension(R.dimen.distance_medium), (int)getResources().getDimension(R.dimen.distance_medium), (int)getResources().getDimension(R.dimen.distance_medium));
			return v;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Caps the children at three, so only comment indices 0 to 2 are shown. For example, 5
			// comments show 3 rows, and the group view offers 2 more. Because insertComment adds
			// at index 0, new comments appear first.
			if(reviews.get(groupPosition).getComments().size() > 3){
				return 3;
			}else{
				return reviews.get(groupPosition).getComments().size();
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getReview(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return reviews.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			
			View v = convertView;
			if(v == null){
				
				v = LayoutInflater.from(activity).inflate(R.layout.review_item, null);
				reviewHolder = new ReviewHolder();
				reviewHolder.avatar = (ImageView) v.findViewById(R.id.review_item_ivAvatar);
	    	    reviewHolder.commentText = (MocoTextView) v.findViewById(R.id.review_item_tvComment);
	    	    reviewHolder.userName = (MocoTextView) v.findViewById(R.id.review_item_tvUser);
	    	    reviewHolder.date = (MocoTextView) v.findViewById(R.id.review_item_tvDate);
	    	    reviewHolder.actionPanel = v.findViewById(R.id.review_item_panel_action);
	    	    reviewHolder.likeButton = (ImageButton) v.findViewById(R.id.review_item_ibLike);
	    	    reviewHolder.dislikeButton = (ImageButton) v.findViewById(R.id.review_item_ibDislike);
	    	    reviewHolder.commentButton = (MocoTextView) v.findViewById(R.id.review_item_ibComment);
	    	    reviewHolder.deleteButton = (MocoTextView) v.findViewById(R.id.review_item_ibDelete);
	    	    reviewHolder.totalLikeText = (MocoTextView) v.findViewById(R.id.review_item_tvTotalLike);
	    	    reviewHolder.reportText = (MocoTextView) v.findViewById(R.id.review_item_tvHasReport);
	    	    reviewHolder.stripText = (MocoTextView) v.findViewById(R.id.review_item_tvStripBeforeDelete);
	    	    reviewHolder.replyInput = (EditText) v.findViewById(R.id.review_item_etReply);
	    	    reviewHolder.previousButton = (MocoButton) v.findViewById(R.id.review_item_btnPreviousComment);
				v.setTag(reviewHolder);
			}
			reviewHolder = (ReviewHolder) v.getTag();
			final BookEntry entry = getReview(groupPosition);
	    	
	    	// Fallbacks used when the review or user gives no text or name.
	    	String commentText = "-";
	    	String userName = "Reader User";
	    	
	    	
	    	if(entry.getReview()!=null){
	    		
	    		if(entry.getReview().getContent()!=null){
	    			commentText = entry.getReview().getContent();
	    		}
	    		
	    		
	    		if(entry.getReview().getCreated()!=null){
	    			entry.getReview().getCreated();
	    		}
	    	}
	    	
	    	if(entry.getUser()!=null){
	    		if (entry.getUser().getName() != null) {
	    			userName = entry.getUser().getName();
				}
	    	}
	    	
	    	if(entry.getUser()!=null){
	    		String avatarUrl = entry.getUser().getAvatar();
	    		if(avatarUrl!=null){
	    			app.getImageLoader().displayImage(avatarUrl, reviewHolder.avatar, app.getDefaultOptions(AksaramayaApp.avatarType),app.getImageDownloader());
	    		}
	    	}

	    	
	    	// Status 2 marks a review posted locally and not yet confirmed, so it gets no like,
	    	// report or delete actions.
	    	if(entry.getReview().getStatus() == 2){
				reviewHolder.actionPanel.setVisibility(View.GONE);
			}else{
				reviewHolder.actionPanel.setVisibility(View.VISIBLE);
			}
	    	
	    	

	    	
	    	reviewHolder.commentText.setText(commentText);
	    	reviewHolder.userName.setText(userName);
	    	reviewHolder.date.setText(app.timeAgo(entry.getReview().getCreated()));
	    	reviewHolder.commentButton.setText(entry.getComments().size() + " " + getResources().getString(R.string.comment_low));
	    	// Unlike the child view, this code calls getVote and getUser with no null check, so
	    	// every BookEntry here must have both.
	    	reviewHolder.likeButton.setImageDrawable(entry.getVote().getState() == CommentVote.LIKED ? likedDrawable : likeDrawable);
	    	reviewHolder.dislikeButton.setImageDrawable(entry.getVote().getReportState() == 1 ? flaggedDrawable : flagDrawable);
	    	reviewHolder.reportText.setText(entry.getVote().getReportState() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));
	    	reviewHolder.totalLikeText.setText(String.valueOf(entry.getVote().getLikeCount()));
	    	reviewHolder.totalLikeText.setVisibility( entry.getVote().getLikeCount() > 0 ? View.VISIBLE : View.GONE);
	    	// Status 3 is what deleteReviewOrComment sets while a delete runs. The delete button
	    	// is hidden then, so the same review cannot be deleted twice.
	    	reviewHolder.stripText.setVisibility( entry.getUser().getId() == app.getPrefs().getInt("user_id", 0) && entry.getReview().getStatus()!=3 ? View.VISIBLE : View.GONE);
	    	reviewHolder.deleteButton.setVisibility( entry.getUser().getId() == app.getPrefs().getInt("user_id", 0) && entry.getReview().getStatus()!=3 ? View.VISIBLE : View.GONE);
	    	
	    	
	    	// Shown from 4 comments up, because only three fit as children. For example, 7
	    	// comments read as "see 4 previous comments".
	    	if(entry.getComments()!=null && entry.getComments().size() > 0 && entry.getComments().size()>=4){
	    		reviewHolder.previousButton.setVisibility(View.VISIBLE);
	    		reviewHolder.previousButton.setText(getResources().getString(R.string.see) + " " + (entry.getComments().size()-3) + " " + getResources().getString(R.string.previous_comments));
	    	}else{
	    		reviewHolder.previousButton.setVisibility(View.GONE);
	    	}
	    	
	    	
	    	
	    	clickListener = new View.OnClickListener() {
	    		
	    		Intent loginIntent;
	    		
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					
					//user
					case R.id.review_item_ivAvatar:
					case R.id.review_item_tvUser:
						openUserProfile(entry.getUser());
						break;
						
						
						
					// delete
					case R.id.review_item_ibDelete:
						if(app.hasAccessToken()){
							deleteReviewOrComment(ApiEndpoints.reviewType,entry.getReview().getId(),groupPosition,-1);
						}else{
							loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
					
						
					
					// go to comment page / see previous comments
					case R.id.review_item_btnPreviousComment:
					// Both the "previous comments" button and the comment count open the full
					// comment screen for this review.
					case R.id.review_item_ibComment:	
						if(app.hasAccessToken()){
							openComments(entry.getReview().getId());
						}else{
							loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
						
						
						
					// like / unlike
					case R.id.review_item_ibLike:
						if(app.hasAccessToken()){
							// Toggles the like: a liked review is unliked through sendVoteRequest,
							// and anything else is liked through submitVote.
							if(entry.getVote().getState() == CommentVote.LIKED){
								sendVoteRequest(likeRequestCode, ApiEndpoints.reviewType, entry.getReview().getId(),groupPosition,-1);
							}else{
								submitVote(likeRequestCode, ApiEndpoints.reviewType, entry.getReview().getId(),groupPosition,-1);
							}
						}else{
							loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
						
						
						
					// report
					case R.id.review_item_ibDislike:	
						if(app.hasAccessToken()){
							if(entry.getVote().getReportState() == 0){
								submitVote(reportAction, ApiEndpoints.reviewType, entry.getReview().getId(), groupPosition, -1);
							}
						}else{
							loginIntent = new Intent(getActivity(),LoginActivity.class);
							getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
						}
						break;
					}
				}
			};
	    	
	    	reviewHolder.avatar.setOnClickListener(clickListener);
			reviewHolder.userName.setOnClickListener(clickListener);
	    	reviewHolder.date.setOnClickListener(clickListener);
	    	reviewHolder.commentText.setOnClickListener(clickListener);
	    	// Bound on every call, because a recycled row may have had a different visibility.
	    	reviewHolder.replyInput.setVisibility(expanded[groupPosition] ? View.VISIBLE : View.GONE);
	    	reviewHolder.likeButton.setOnClickListener(clickListener);
	    	reviewHolder.dislikeButton.setOnClickListener(clickListener);
	    	reviewHolder.commentButton.setOnClickListener(clickListener);
	    	reviewHolder.deleteButton.setOnClickListener(clickListener);
	    	reviewHolder.previousButton.setOnClickListener(clickListener);
	    	
	    	reviewHolder.replyInput.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Reacts only to ACTION_DOWN, so one Enter press posts once and not again on
					// key up. Returning true stops the Enter from adding a newline.
					if(event.getAction()== KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
						EditText textView = (EditText) v;
						String text = textView.getText().toString();
						// Posts a comment on this review: the type is reviewType, the key is the
						// review id, and the group position tells the placeholder which group to
						// join.
						postReviewOrComment(ApiEndpoints.reviewType, textView, entry.getReview().getId(), groupPosition);
						return true;
					}
					
					return false;
				}
			});
	    	
	    	// The entry's own expanded flag decides whether the group is expanded on each bind.
	    	// insertComment sets this flag to true.
	    	if(entry.isExpanded()){
	    		((ExpandableListView)parent).expandGroup(groupPosition);
	    		reviewHolder.replyInput.setFocusable(true);
	    	    reviewHolder.replyInput.setFocusableInTouchMode(true);
	    	}else{
	    		((ExpandableListView)parent).collapseGroup(groupPosition);
	    	}
	    	
	    	
	    	
			
			// Runs only when the last group is bound and at least one full page is shown. For
			// example, with perPage 10 and 10 groups, binding group 9 may load page 2, while 7
			// groups (a short page) loads nothing.
			if(groupPosition+1 == getGroupCount() && getGroupCount() >= app.perPage){
				loadMoreIfNeeded();
			}
			return v;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are constants, so they must not be reported as stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		/**
		 * Caches a comment row's views so they are looked up once, when the row is inflated.
		 */
		class CommentHolder{
			ImageView avatar;
			MocoTextView userName;
			MocoTextView date;
			MocoTextView commentText;
			View actionPanel;
			ImageButton likeButton;
			ImageButton dislikeButton;
			MocoTextView deleteButton;
			MocoTextView totalLikeText;
			MocoTextView stripText;
			MocoTextView reportText;
		}
		
		/**
		 * Caches a review row's views, including its reply input and its "previous comments"
		 * button.
		 */
		class ReviewHolder{
			ImageView avatar;
			MocoTextView userName;
			MocoTextView date;
			MocoTextView commentText;
			View actionPanel;
			ImageButton likeButton;
			ImageButton dislikeButton;
			MocoTextView commentButton;
			MocoTextView deleteButton;
			MocoTextView totalLikeText;
			MocoTextView stripText;
			MocoTextView reportText;
			MocoButton previousButton;
			EditText replyInput;
		}
		
	}
	
	/**
	 * Clears the list and requests page 1 again. Because currentPage is 0 after the reset,
	 * loadReviews shows the full-screen progress.
	 */
	void refresh(){
		resetPaging();
		loadReviews();
	}
	
	/**
	 * reviewAdapter must already exist. The next loadReviews then requests page 1.
	 */
	void resetPaging(){
		currentPage = 0;
		totalReviews = 0;
		reviewAdapter.clearReviews();
	}
	
	/**
	 * Changes the vote in the adapter before the server answers, saving the previous states first
	 * so restoreVote can undo the change. For a like (case 1) on an unliked item with 4 likes, the
	 * saved state is the old one, the state becomes LIKED, the report state becomes 0 and the
	 * count becomes 5.
	 */
	void applyVote(int action, String type, long id, int groupPosition, int position){
		switch(action){
		case 0:
			
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				reviewLikeStates.put(id, entry.getVote().getState());
				entry.getVote().setState(CommentVote.DISLIKED);
				entry.getVote().setDislikeCount(entry.getVote().getDislikeCount() + 1);
				
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				commentLikeStates.put(id, item.getVote().getState());
				item.getVote().setState(CommentVote.DISLIKED);
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() + 1);
			}
			
			
			break;
		case 1:
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				reviewLikeStates.put(id, entry.getVote().getState());
				reviewReportStates.put(id, entry.getVote().getReportState());
				entry.getVote().setState(CommentVote.LIKED);
				entry.getVote().setReportState(0);
				entry.getVote().setLikeCount(entry.getVote().getLikeCount() + 1);
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				commentLikeStates.put(id, item.getVote().getState());
				commentReportStates.put(id, item.getVote().getReportState());
				item.getVote().setState(CommentVote.LIKED);
				item.getVote().setReportState(0);
				item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
			}
			

			break;
		// A report clears any like. For example, a liked item with 4 likes ends with 3 likes,
		// state 0 and reportState 1. In this case both the like state and the report state are
		// saved.
		case 2:
			
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				reviewLikeStates.put(id, entry.getVote().getState());
				reviewReportStates.put(id, entry.getVote().getReportState());
				if(entry.getVote().getState() == CommentVote.LIKED){
					entry.getVote().setLikeCount(entry.getVote().getLikeCount() - 1);
				}
				entry.getVote().setState(CommentVote.NONE);
				entry.getVote().setReportState(1);
			}else{
				CommentItem comment = reviewAdapter.getComment(groupPosition, position);
				commentLikeStates.put(id, comment.getVote().getState());
				commentReportStates.put(id, comment.getVote().getReportState());
				if(comment.getVote().getState() == CommentVote.LIKED){
					comment.getVote().setLikeCount(comment.getVote().getLikeCount() - 1);
				}
				comment.getVote().setState(CommentVote.NONE);
				comment.getVote().setReportState(1);
				
			}
			break;
			
		}
		reviewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Used by sendVoteRequest to drop a like before the cancel request is sent. It saves the
	 * current state first, so bumpVote can put it back. For example, LIKED with 5 likes becomes
	 * NONE with 4.
	 */
	void revertVote(int action, String type, long id, int groupPosition, int position){
		switch(action){
		case 0:
			
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				reviewLikeStates.put(id, entry.getVote().getState());
				entry.getVote().setState(CommentVote.NONE);
				entry.getVote().setDislikeCount(entry.getVote().getDislikeCount() - 1);
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				commentLikeStates.put(id, item.getVote().getState());
				item.getVote().setState(CommentVote.NONE);
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() - 1);
			}
			
			
			break;
		case 1:
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				reviewLikeStates.put(id, entry.getVote().getState());
				entry.getVote().setState(CommentVote.NONE);
				entry.getVote().setLikeCount(entry.getVote().getLikeCount() - 1);
			}else{
				CommentItem comment = reviewAdapter.getComment(groupPosition, position);
				commentLikeStates.put(id, comment.getVote().getState());
				comment.getVote().setState(CommentVote.NONE);
				comment.getVote().setLikeCount(comment.getVote().getLikeCount() - 1);
			}
			

			break;
			
		}
		reviewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Undoes applyVote after a failed like or report. For a like, it puts back the saved like and
	 * report states and takes off the added like: 5 becomes 4 again. The maps must hold the id,
	 * which they do when applyVote ran first.
	 */
	void restoreVote(int action, String type, long id, int groupPosition,int position){
		switch(action){
		case 0:
			
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				entry.getVote().setState(reviewLikeStates.get(id));
				entry.getVote().setDislikeCount(entry.getVote().getDislikeCount() - 1);
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				item.getVote().setState(commentLikeStates.get(id));
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() - 1);
			}
			break;
		case 1:
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				reviewAdapter.getReview(groupPosition).getVote().setState(reviewLikeStates.get(id));
				reviewAdapter.getReview(groupPosition).getVote().setReportState(reviewReportStates.get(id));
				reviewAdapter.getReview(groupPosition).getVote().setLikeCount(reviewAdapter.getReview(groupPosition).getVote().getLikeCount() - 1);
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				item.getVote().setState(commentLikeStates.get(id));
				item.getVote().setReportState(commentReportStates.get(id));
				item.getVote().setLikeCount(item.getVote().getLikeCount() - 1);
			}
			break;
			
		// The saved like state and report state are put back, and a like removed by the report
		// is counted again.
		case 2:
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				entry.getVote().setReportState(reviewReportStates.get(id));
				entry.getVote().setState(reviewLikeStates.get(id));
				if(reviewLikeStates.get(id) == CommentVote.LIKED){
					entry.getVote().setLikeCount(entry.getVote().getLikeCount() + 1);
				}
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				item.getVote().setReportState(commentReportStates.get(id));
				item.getVote().setState(commentLikeStates.get(id));
				if(commentLikeStates.get(id) == CommentVote.LIKED){
					item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
				}
			}
			break;
		}
		reviewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Undoes revertVote after a failed unlike, using the state revertVote saved and adding the
	 * like back. For example, NONE with 4 likes becomes LIKED with 5.
	 */
	void bumpVote(int action, String type, long id, int groupPosition,int position){
		switch(action){
		case 0:
			
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				entry.getVote().setState(reviewLikeStates.get(id));
				entry.getVote().setDislikeCount(entry.getVote().getDislikeCount() + 1);
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				item.getVote().setState(commentLikeStates.get(id));
				item.getVote().setDislikeCount(item.getVote().getDislikeCount() + 1);
			}
			break;
		case 1:
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				BookEntry entry = reviewAdapter.getReview(groupPosition);
				entry.getVote().setState(reviewLikeStates.get(id));
				entry.getVote().setLikeCount(entry.getVote().getLikeCount() + 1);
			}else{
				CommentItem item = reviewAdapter.getComment(groupPosition, position);
				item.getVote().setState(commentLikeStates.get(id));
				item.getVote().setLikeCount(item.getVote().getLikeCount() + 1);
			}
			
			break;
			
		}
		reviewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The first page hides the list behind the full progress view. Later pages show only the "load
	 * more" text, and only when rows already exist.
	 */
	public void loadReviews(){
		loading = true;
		if(currentPage == 0){
			progressLayout.setVisibility(View.VISIBLE);
			reviewList.setVisibility(View.GONE);
		}else if(currentPage > 0){
			if(reviewAdapter.getGroupCount() > 0){
				loadMoreText.setVisibility(View.VISIBLE);
			}
		}
		
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The indicators are reset before the activity check, so they are cleared even if
				// the response is dropped.
				loading = false;
				progressLayout.setVisibility(View.GONE);
				reviewList.setVisibility(View.VISIBLE);
				loadMoreText.setVisibility(View.GONE);
				if(getActivity()!=null && !getActivity().isFinishing()){
					onReviewsLoaded(response);
				}
				
			}
			
			
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				progressLayout.setVisibility(View.GONE);
				reviewList.setVisibility(View.VISIBLE);
				loadMoreText.setVisibility(View.GONE);
				// The page counter is stepped back on any error. For this error type the same
				// page is requested again at once. Nothing limits how many times this retries.
				currentPage--;
				if(error instanceof TimeoutError){
					loadReviews();
				}
			}
			
		};
		
		// The access token goes in the query string. The pre-increment both builds the page
		// parameter and advances the field. For example, from 2 it requests page 3 and stores 3,
		// and an error steps it back to 2.
		String url =	app.getBaseUrl() + ApiEndpoints.reviewsIndexUrl
						+ "?access_token=" + app.getAccessToken()
						+ "&key=" + bookId
				        + "&type=" + ApiEndpoints.bookType
						+ "&page=" + (++currentPage)
						+ "&per_page=" + app.perPage;
		
		JsonObjectRequest request = new JsonObjectRequest(url,null,successListener,errorListener);
		request.setTag("get-reviews");
		// Kept so onDestroyView can cancel it. Only the latest request is held.
		reviewsRequest = request;
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	
	/**
	 * Acts only when meta code equals statusOk and a "data" object is present. Otherwise the
	 * response is ignored. The server's page and total replace the local values, and entries are
	 * appended to the existing rows.
	 */
	private void onReviewsLoaded(JSONObject response){
		if(response!=null){
			app.logDebug(this, response.toString());
			ApiResponse entries = new ApiResponse(getActivity(), response);
			try {
				boolean success = entries.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;
				if(success){
					if(response.optJSONObject("data")!=null){
						currentPage = entries.getCurrentPage();
						totalReviews = entries.getTotalResult();
						int totalComment = 0;
						for(int i=0; i<entries.getDataArray().length(); i++){
							BookEntry entry = BookEntry.fromJson(entries.getDataArray().getJSONObject(i));
							// Counts the comments in this page only, so the total given to the
							// listener covers this response and not all loaded pages.
							totalComment += entry.getComments().size();
							reviewAdapter.addReview(entry);
							reviewAdapter.notifyDataSetChanged();
						}
						
						listener.setTotalReviews(totalReviews);
						listener.setTotalComments(totalComment);
						
					}
				}
			} catch (JSONException e) {
				// A parse failure stops the loop, and entries added before it stay in the list.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the user's profile only when logged in. Otherwise the login screen is started from the
	 * activity.
	 */
	void openUserProfile(User user){
		if(app.hasAccessToken()){
			app.openUserDetail(activity,user);
		}else{
			Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
			getActivity().startActivityForResult(loginIntent, AksaramayaApp.loginRequestCode);
		}
	}
	
	/**
	 * Applies the delete locally first: a review stays in place with placeholder text and status
	 * 3, while a comment is removed and kept by id. If the server returns a non-OK code or the
	 * request fails, the review gets its text back with status 1, or the comment is reinserted at
	 * its old child index.
	 */
	void deleteReviewOrComment(final String type, final long id, final int groupPosition, final int position){
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				try {
					JSONObject meta = response.getJSONObject("meta");
					int status = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if(status != ApiEndpoints.ResponseKeys.statusOk){
						
						if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
							reviewAdapter.getReview(groupPosition).getReview().setContent(removedReviewTexts.get(id));
							reviewAdapter.getReview(groupPosition).getReview().setStatus(1);
							reviewAdapter.notifyDataSetChanged();
						}else{
							reviewAdapter.insertComment(groupPosition, position, removedComments.get(id));
						}
						
						// On this endpoint, the error message in meta is read as a single string.
						Toast.makeText(activity, meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey), Toast.LENGTH_SHORT).show();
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
				
				if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
					reviewAdapter.getReview(groupPosition).getReview().setContent(removedReviewTexts.get(id));
					reviewAdapter.getReview(groupPosition).getReview().setStatus(1);
					reviewAdapter.notifyDataSetChanged();
				}else{
					reviewAdapter.insertComment(groupPosition, position, removedComments.get(id));
				}
				
				// isAdded guards getString, which needs the fragment to be attached when the error
				// arrives late.
				if(isAdded()){
					app.showMessageDialog(activity, getString(R.string.error_occured), app.getErrorMessage(error));
				}
				
			}
		};
		
		if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
			BookEntry entry = reviewAdapter.getReview(groupPosition);
			// The original text must be saved before the content is overwritten, or a failed
			// delete has nothing to restore.
			removedReviewTexts.put(id, entry.getReview().getContent());
			reviewAdapter.getReview(groupPosition).getReview().setContent("This review has been deleted");
			reviewAdapter.getReview(groupPosition).getReview().setStatus(3);
			reviewAdapter.notifyDataSetChanged();
		}else{
			CommentItem item = reviewAdapter.getComment(groupPosition,position);
			removedComments.put(id, item);
			reviewAdapter.removeComment(groupPosition, id);
		}
		
		reviewAdapter.notifyDataSetChanged();
		
		JSONObject jsonObject = new JSONObject();
		try {
			// The access token goes in the body together with review_id or comment_id, depending
			// on the type.
			jsonObject.put("access_token", app.getPrefs().getString("access_token", ""));
			if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
				jsonObject.put("review_id", id);
			}else if(type.equalsIgnoreCase(ApiEndpoints.commentType)){
				jsonObject.put("comment_id", id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = "";
		
		if(type.equalsIgnoreCase(ApiEndpoints.reviewType)){
			url = app.getBaseUrl() + ApiEndpoints.deleteReviewUrl;
		}else{
			url = app.getBaseUrl() + ApiEndpoints.deleteCommentUrl;
		}
		
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,url,jsonObject, successListener,errorListener);
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Removes a like. revertVote updates the adapter first, then the cancel-like endpoint is
	 * called with the type and the id as key. A non-OK code or a failed request calls bumpVote to
	 * put the like back.
	 */
	void sendVoteRequest(final int action, final String type, final long id, final int groupPosition, final int position){
		
		
		revertVote(action, type, id, groupPosition,position);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getPrefs().getString("access_token", ""));
			jsonObject.put("type", type);
			jsonObject.put("key", id);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				try {
					JSONObject meta = response.getJSONObject("meta");
					int status = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if(status != ApiEndpoints.ResponseKeys.statusOk){
						bumpVote(action,type,id,groupPosition,position);
						// On this endpoint, the error message in meta is read as an array, and
						// only its first entry is shown.
						app.showLongToast(meta.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey).getString(0));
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
				bumpVote(action,type,id,groupPosition,position);
				app.showMessageDialog(activity,"Gagal",app.getErrorMessage(error));
			}
			
		};
		
		String url = app.getBaseUrl() + ApiEndpoints.cancelLikeUrl;
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,url,jsonObject, successListener,errorListener);
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Adds a like or a report. applyVote updates the adapter and saves the previous states before
	 * the request exists. A non-OK code or a failed request calls restoreVote to undo the change.
	 */
	void submitVote(final int action, final String type, final long id, final int groupPosition, final int position){
		
		String desc = getResources().getString(action == likeAction ? R.string.like : R.string.report);
		desc += type.equalsIgnoreCase(ApiEndpoints.reviewType) ? " review" : " komentar";
		
		applyVote(action, type, id, groupPosition, position);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getPrefs().getString("access_token", ""));
			jsonObject.put("type", type);
			jsonObject.put("key", id);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				try {
					JSONObject meta = response.getJSONObject("meta");
					int status = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if(status != ApiEndpoints.ResponseKeys.statusOk){
						restoreVote(action,type,id,groupPosition,position);
						Toast.makeText(activity, meta.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey).getString(0), Toast.LENGTH_SHORT).show();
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
				restoreVote(action,type,id,groupPosition,position);
				if(isAdded()){
					app.showMessageDialog(activity, getResources().getString(R.string.failed), app.getErrorMessage(error));
				}
			}
			
		};
		
		String url = "";
		
		// The action code chooses the endpoint: likeAction posts to the add-like endpoint and
		// reportAction to the report endpoint.
		if(action == likeAction){
			url = app.getBaseUrl() + ApiEndpoints.addLikeUrl;
		}else if(action == reportAction){
			url = app.getBaseUrl() + ApiEndpoints.reportLikeUrl;
		}else{
			return;
		}
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,url,jsonObject, successListener,errorListener);
		app.logDebug(this, request.getUrl());
		// the access token is left out of the logged body
		try {
			JSONObject loggedBody = new JSONObject(jsonObject.toString());
			loggedBody.remove("access_token");
			app.logDebug(this, loggedBody.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		app.getRequestQueue().add(request);
	}

	/**
	 * The current time in milliseconds becomes a placeholder id, so the local item can be found
	 * when the answer arrives. The input is cleared at once and refilled if the post fails. An
	 * empty text only shows a toast, and nothing is sent.
	 */
	public void postReviewOrComment(final String type, final EditText input, final long key, final int groupPosition){
		
		final String text = input.getText().toString();
		
		if(text!=null && text.length()>0){

	    	final long timestamp = System.currentTimeMillis();
	    	
	    	input.setText("");
	    	
	    	final String desc = type == ApiEndpoints.bookType ? "adding review" : "adding comment";
	    	
	    	if(type.equalsIgnoreCase(ApiEndpoints.bookType)){
	    		// Counted up front, so loadMoreIfNeeded still sees the loaded rows and the total
	    		// grow together.
	    		totalReviews++;
		    	BookEntry entry = new BookEntry();
		    	Review review = new Review();
		    	review.setId(timestamp);
		    	review.setBookId(bookId);
		    	// Status 2 hides the action panel on the placeholder until the server's Review
		    	// replaces it.
		    	review.setStatus(2);
		    	review.setTargetType("Book");
		    	review.setContent(text);
		    	review.setCreated("just now");
		    	review.setUserId(app.getSavedUser().getId());
		    	entry.setReview(review);
		    	entry.setComments(new ArrayList<CommentItem>());
		    	entry.setVote(new CommentVote());
		    	entry.setUser(app.getSavedUser());
		    	// The new review goes at the top, and the list scrolls there so the user sees it.
		    	reviewAdapter.insertReview(0, entry);
		    	reviewList.smoothScrollToPosition(0);
		    			
			}else{
				CommentItem comment = new CommentItem();
				Comment newComment = new Comment();
				newComment.setId(timestamp);
				newComment.setText(text);
				newComment.setCreated("just now");
				newComment.setType("Review");		    	
				newComment.setKey(reviewAdapter.getReview(groupPosition).getReview().getId());
				newComment.setStatus(2);
				newComment.setUserId(app.getSavedUser().getId());
				comment.setComment(newComment);
				comment.setVote(new CommentVote());
				comment.setUser(app.getSavedUser());
				// Inserted at index 0, so the new comment is among the three shown children.
				// insertComment also expands the group.
				reviewAdapter.insertComment(groupPosition, 0, comment);
			}
	    	
	    	JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("access_token", app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
				jsonObject.put("type", type);
				jsonObject.put("key", key);
				
				// A review's text is sent as "content" and a comment's text as "comment". The key
				// is the book id or the review id.
				if(type.equalsIgnoreCase(ApiEndpoints.bookType)){
					jsonObject.put("content", text);
				}else if(type == ApiEndpoints.reviewType){
					jsonObject.put("comment", text);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					try {
						JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
						int status = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
						if(status == ApiEndpoints.ResponseKeys.statusOk){
							if(type.equalsIgnoreCase(ApiEndpoints.bookType)){
								// The server's Review replaces the placeholder found by its
								// timestamp id, which also removes status 2 from the row.
								BookEntry entry = BookEntry.fromJson(response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey));
								reviewAdapter.updateReview(timestamp, entry.getReview());
								// The review count shown is totalReviews, the server total plus this
								// review, as onReviewsLoaded also reports the server total.
								listener.setTotalReviews(totalReviews);
							}else{
								CommentItem comment = new CommentItem();
								// The server's comment is read from data.comment and replaces the
								// placeholder comment in the same group.
								comment.setComment(Comment.fromJson(response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey).getJSONObject("comment")));
								reviewAdapter.updateComment(groupPosition, timestamp, comment.getComment());
							}
						}else{
							// Undoes the optimistic post: the text goes back into the input, the
							// count is lowered and the placeholder is removed by its timestamp id.
							input.setText(text);
							totalReviews--;
							if(type.equals(ApiEndpoints.bookType)){
								reviewAdapter.removeReview(timestamp);
							}else{
								reviewAdapter.removeComment(groupPosition, timestamp);
							}
							
							if(isAdded()){
								// Shows a retry dialog with action id 1 and this fragment as
								// listener. isAdded guards getResources and getActivity.
								app.showAlertDialog(getActivity(),ReviewFragment.this, 1, getResources().getString(R.string.failed), 
										getResources().getString(R.string.your_comment_has_not_been_send), getResources().getString(R.string.try_again));
							}
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}		    	
					
				}
			};
			
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {			    	
			    	// A failed request is rolled back the same way as a non-OK answer, but only a
			    	// toast is shown, not the dialog.
			    	input.setText(text);
			    	totalReviews--;
			    	
			    	if(type.equals(ApiEndpoints.bookType)){
						reviewAdapter.removeReview(timestamp);
					}else{
						reviewAdapter.removeComment(groupPosition, timestamp);
					}
					
			    	app.showToast("Problem " + desc + " , " + app.getErrorMessage(error));			    	
				}	    	
			};
			
			String url = "";
			
			if(type.equalsIgnoreCase(ApiEndpoints.bookType)){
				url = app.getBaseUrl() + ApiEndpoints.addReviewUrl;
			}else{
				url = app.getBaseUrl() + ApiEndpoints.addCommentUrl;
			}
			
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,url,jsonObject, successListener,errorListener);
			request.setTag("add");
			app.logDebug(this, request.getUrl());
			// the access token is left out of the logged body
			try {
				JSONObject loggedBody = new JSONObject(jsonObject.toString());
				loggedBody.remove("access_token");
				app.logDebug(this, loggedBody.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			app.getRequestQueue().add(request);
		}else{
			app.showLongToast("Empty field");
		}
		
	}
	/**
	 * Loads the next page only when no page request is pending and fewer rows are shown than the
	 * total. For example, 20 rows out of 25 loads more, while 25 out of 25 does nothing.
	 */
	void loadMoreIfNeeded(){						
		if(	!loading &&
			reviewAdapter.getGroupCount() < totalReviews
			){
			loadReviews();
		}
	}
}
