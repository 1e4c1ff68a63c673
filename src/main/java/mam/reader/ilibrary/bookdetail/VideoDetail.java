/*
 * Shows one media title's details from the server and lets the user get, borrow, queue, rate,
 * share and play it. loadArguments builds bookItem from saved state, a view link or launch extras.
 * bindViews wires the layout, resolveSource settles ownership, and Volley requests for details,
 * recommendations and ratings fill the screen from their callbacks. The main button runs through
 * getBook, which uses accessState, library membership and copy counts to lead to download, borrow,
 * queue, join or extend flows; the dialogs answer through the listener methods this activity
 * implements, and those answers mostly end in addBook, addToQueue or checkHasBook. Download
 * progress arrives by broadcast to BookActionReceiver, registered from onResume to onPause, while
 * onReady loads a local file into the VideoView. The custom play, pause, seek and full-screen
 * controls then drive playback, and a handler loop mirrors the position into the seek bar and time
 * text.
 */
package mam.reader.ilibrary.bookdetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import twitter4j.TwitterException;
import twitter4j.media.ImageUpload;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.donation.DonationAct;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.fragment.DiscountPromotionDialogFragment;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.fragment.ShareDialog;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.misc.TwitterActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Item;
import mam.reader.ilibrary.model.book.Publisher;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.service.CheckAccountValidityService;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The many listener interfaces let the dialogs and fragments opened here call straight back into
 * this activity; several of those callbacks have empty bodies in this class.
 */
public class VideoDetail extends AppCompatActivity 
implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener,
AdapterView.OnItemClickListener, BookItemAdapter.LastItemListener, UserAdapter.UserActionListener,
AksaramayaApp.PlayableReadyListener,
ConfirmBorrow.BorrowConfirmListener, PasswordDialog.PasswordListener, QueueOrChooseLibDialog.QueueOrChooseListener,
ReviewFragment.ReviewListener, RateDialog.RatingListener, 
BookUserListFragment.UsersLoadedListener, AlertDialogFragment.ActionListener, 
ConfirmDialogFragment.ConfirmListener, WifiBroadcastReceiver.WifiStateListener, WifiDetectDialog.WifiDetectListener,
ShareDialog.ShareListener {
	public static int selectedTab;
	AksaramayaApp app;
	/**
	 * fromLibrary means the title is tied to one library (libraryId, library). member and expired
	 * hold the latest membership answers from checkMembership and showExtendDialog. Once
	 * confirmBorrow is set, it stays true and adds confirm=1 to every later borrow request from
	 * this instance.
	 */
	boolean fromExternal, fromLibrary, member, expired, confirmBorrow;
	/**
	 * accessState holds BookDetail.STATE_OWNED or STATE_NOT_OWNED, as set by resolveSource and
	 * checkHasBook, and starts at the int default 0. origin stays 0 for external launches because
	 * loadArguments reads FROM_WHERE only when fromExternal is false.
	 */
	int accessState, origin, libraryId;
	/**
	 * loadBookDetail replaces this reference wholesale, so any code holding an older BookItem sees
	 * stale data.
	 */
	BookItem bookItem;
	ELibrary library;
	/**
	 * Set by the inline password dialog and sent with the next addBook request when non-null; a
	 * successful addBook sets it back to null.
	 */
	String password;
	
	/**
	 * Both overlays are shown only when the file is available to play, and hidden while the title
	 * is not owned or not yet downloaded.
	 */
	View centerControls, bottomControls;
	VideoView videoView;
	/**
	 * The four id arrays are parallel: index 0 is the want tab, 1 is reading, 2 is read and 3 is
	 * comments. selectTabWithVisibility takes a tab index into all four at once.
	 */
	int[] activeIndicatorIds = {
		R.id.video_detail_tab_want_this_active_indicator,
		R.id.video_detail_tab_is_reading_active_indicator,
		R.id.video_detail_tab_has_read_active_indicator,
		R.id.video_detail_tab_comments_active_indicator
	};
	int[] valueIds = {
		R.id.video_detail_tab_want_this_tvValue,
		R.id.video_detail_tab_is_reading_tvValue,
		R.id.video_detail_tab_has_read_tvValue,
		R.id.video_detail_tab_comments_tvValue
	};
	int[] captionIds = {
		R.id.video_detail_tab_want_this_tvCaption,
		R.id.video_detail_tab_is_reading_tvCaption,
		R.id.video_detail_tab_has_read_tvCaption,
		R.id.video_detail_tab_comments_tvCaption
	};
	int[] inactiveIndicatorIds = {
		R.id.video_detail_tab_want_this_inactive_indicator,
		R.id.video_detail_tab_is_reading_inactive_indicator,
		R.id.video_detail_tab_has_read_inactive_indicator,
		R.id.video_detail_tab_comments_inactive_indicator
	};
	View toolbar, infoPanel, buttonPanel, buttonPanel2, tabsPanel, expiredPanel, 
	wantTab, readingTab, readTab, commentsTab, wantButton, readsButton, reviewsButton,
	getVideoButton, donateButton, pointView, donatorsView, blackScreen,
	toolbarRoot, footer;
	MocoTextView titleText, authorText, sizeText, pagesText, 
	publisherText, publicationDateText, wantCountText,
	readingCountText, readCountText, commentsCountText, videoTitle,
	totalWantText, totalReadsText, totalReviewsText, getVideoText, donateText,
	isbnText, expiredInText, pointText, synopsisText,
	timeText, durationText, recommendedLabel, playText, toolbarTitleView, totalCopyTextView;
	LinearLayout layout;
	ImageView thumbnail;
	FragmentActivity activity;
	VerticalScrollview scrollView;
	SeekBar seekBar;
	ImageButton rewindButton, forwardButton, playButton, pauseButton, fullScreenButton;
	RatingBar ratingBar;
	ProgressBar progressBar;
	
	/**
	 * The first onStart only sets this flag; each later onStart reloads the details, so a return
	 * from another screen shows fresh counts.
	 */
	boolean hasStarted;

	/**
	 * Created in onCreate and registered in onResume for three download actions, so broadcasts
	 * arrive only while the activity is in the foreground.
	 */
	private BookActionReceiver receiver;
	HListView recommendedList;
	// Digunakan untuk mengetahui total value waktu dan durasi video
	private double currentPosition = 0.0;
	private double duration = 0.0;

	// Digunakan untuk menginisialisasi pengendali video, digunakan pada saat looping untuk update text dan posisi seekBar
	private Handler handler = new Handler();
	
	// Digunakan untuk mempercepat dan mundurkan video
	private int seekStep = 5000;
	private int rewindStep = 5000;
	// Digunakan untuk sinkron waktu text dan seekbar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

				// The position is in milliseconds. For example, 125000 ms gives toMinutes 2 and
				// seconds 125 - 120 = 5, so the text reads "2 : 5"; the seconds are not
				// zero-padded.
				currentPosition = videoView.getCurrentPosition();
				seekBar.setProgress((int) currentPosition);
				timeText.setText(String.format(
						"%d : %d",
						TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
						TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
								- TimeUnit.MINUTES
										.toSeconds(TimeUnit.MILLISECONDS
												.toMinutes((long) currentPosition)))
				);
				// This is an exact match with duration as stored by play(), so the buttons flip
				// only when the reported position lands on that exact value; onCompletion below
				// also flips them.
				if(currentPosition == duration){
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				}
			// The runnable reposts itself every 100 ms, including while paused, until
			// removeCallbacks(progressUpdater) is called in back, onBackPressed or onDestroy.
			handler.postDelayed(this, 100);
		}
	};
	/**
	 * The heights are filled once each by observeLayoutHeights after the first layout pass.
	 * shareRequestCode marks the TwitterActivity result in onActivityResult.
	 */
	int screenHeight, infoPanelHeight, buttonPanelHeight, buttonPanel2Height, 
	shareRequestCode = 434, toolbarHeight, tabsPanelHeight;

	/**
	 * Sends a GET with the token, the book id and type=book in the query. A status-ok reply
	 * carries the average in "data"; other replies and network errors leave the bar unchanged.
	 */
	private void loadRating() {
		String url = app.getBaseUrl() +	ApiEndpoints.getRateUrl
		+ "?access_token=" + app.getAccessToken()
		+ "&key=" + bookItem.getBook().getId()
		+ "&type=book";
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getJSONObject("meta").getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
						double rate = response.getDouble("data");
						// A step of 0.1 lets a fractional average such as 3.7 draw a partly filled
						// star instead of snapping to a half or whole star.
						ratingBar.setStepSize(0.1f);
						ratingBar.setRating((float)rate);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(url, null, 
				listener, errorListener);
		app.getRequestQueue().add(request);
	}
	/**
	 * Request code for the LoginActivity started from donate and getBook; startLoginActivity uses
	 * AksaramayaApp.loginRequestCode instead.
	 */
	int loginRequestCode = 123;
	/**
	 * Reached from addBook when a buy or rent reply asks for a password or rejects it. Continue
	 * stores the text in password and repeats addBook with the same action; Cancel leaves password
	 * as it was.
	 */
	private void showPasswordDialog(final int action) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View vg = inflater.inflate(R.layout.simple_input_text, null);
		final EditText input = (EditText) vg
				.findViewById(R.id.simple_input_text_input);

		alert.setTitle(getResources().getString(R.string.input_your_password));
		alert.setView(vg);
		alert.setPositiveButton(getResources().getString(R.string.continues),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The text is stored in the field, not passed along, because addBook reads
						// password when it builds the JSON body.
						password = input.getText().toString();
						addBook(action);
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.cancel), null);
		alert.show();
	}
	/**
	 * Fire-and-forget: the service starts and nothing in this activity waits for or reads its
	 * result.
	 */
	private void startValidityCheck() {
		Intent i = new Intent(this, CheckAccountValidityService.class);
		startService(i);
	}
	/**
	 * Only output paths ending in ".zip" are handed to DownloadService, with title, out and bookId
	 * extras. bookId is what BookActionReceiver later matches progress and completion broadcasts
	 * against; any other path only shows a toast.
	 */
	private void startDownload() {
		if (bookItem.getItem().getOut().endsWith(".zip")) {
			Intent i = new Intent(activity, DownloadService.class);
			i.putExtra("title", bookItem.getBook().getTitle());
			i.putExtra("out", bookItem.getItem().getOut());
			i.putExtra("bookId", bookItem.getBook().getId());
			app.logDebug(this, "download " + bookItem.getItem().getOut());
			startService(i);
		} else {
			app.showToast("Link is not valid, please report it to " + getResources().getString(com.folioreader.R.string.app_name) + " Customer Service");
		}
	}
	@Override
	public void onLoadMore() {
		
	}
	/**
	 * progress is a fraction. For example, 0.456 becomes Math.round(45.6) = 46, so the label reads
	 * the wait text followed by " 46 %". The button stays disabled until markAvailable enables it
	 * again.
	 */
	void updateDownloadProgress(float progress) {
		getVideoText.setText(getResources().getString(
				R.string.wait)
				+ " "
				+ Math.round(progress * 100)
				+ " %");
		
		getVideoButton.setEnabled(false);
		getVideoButton.setClickable(false);
		getVideoButton
				.invalidate();
	}
	
	/**
	 * checkAddToCollection opens its alert with action REQUEST_JOIN_LIBRARY; an action with that
	 * value arriving here opens the join dialog, and other actions do nothing.
	 */
	@Override
	public void onCommentCountChanged(int action) {
		if (action == BookDetail.REQUEST_JOIN_LIBRARY) {
			showSignUpDialog();
		}
	}

	/**
	 * Each list type updates its own counter: wanted goes to the tab value, borrowers to the
	 * total-reads button, and TYPE_OTHER to the read tab. Other types change nothing.
	 */
	@Override
	public void onUsersLoaded(int total, int type) {
		if (type == BookUserListFragment.TYPE_WANTED) {
			wantCountText.setText(String.valueOf(total));
		} else if (type == BookUserListFragment.TYPE_BORROWERS) {
			totalReadsText.setText(String.valueOf(total));
		} else if (type == BookUserListFragment.TYPE_OTHER) {
			readCountText.setText(String.valueOf(total));
		}
	}

	/**
	 * The dialog's action is always BookDetail.REQUEST_CONFIRM_QUEUE, whatever action is passed in, so
	 * onConfirm routes it to addToQueue with the book id stored under KEY_ID.
	 */
	public void showQueueConfirm(int action, long bookId) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		Bundle data = new Bundle();
		data.putInt(ConfirmDialogFragment.KEY_ACTION, BookDetail.REQUEST_CONFIRM_QUEUE);
		data.putString(ConfirmDialogFragment.KEY_TITLE, getResources().getString(
				R.string.out_of_stock));
		data.putString(ConfirmDialogFragment.KEY_MESSAGE, getResources().getString(
				R.string.queue_confirmation));
		data.putString(ConfirmDialogFragment.KEY_BTN_TEXT, getResources().getString(
				R.string.queue));
		data.putLong(ConfirmDialogFragment.KEY_ID, bookId);
		dialog.setArguments(data);
		dialog.show(getSupportFragmentManager(), "confirm-queue");
	}

	@Override
	public void onConfirm(int action, long id, int itemId) {
		// Only the queue confirmation is acted on; its id is the book id that showQueueConfirm
		// stored under KEY_ID.
		if (action == BookDetail.REQUEST_CONFIRM_QUEUE) {
			addToQueue(id);
		}
	}

	@Override
	public void onConfirmCancelled() {
	}

	/**
	 * A screen opened from a view link goes to the landing page instead of finishing. Otherwise
	 * the progress loop is removed and the timing fields are zeroed before finish, so no runnable
	 * keeps touching the views.
	 */
	public void back(View v) {
		if (getIntent().getAction() != null
					&& getIntent().getAction().equals(
							Intent.ACTION_VIEW)) {
				app.openLandingPage(this);
		} else {
			handler.removeCallbacks(progressUpdater);
			currentPosition = 0.0;
			duration = 0.0;
			finish();
		}
	
	}
	/**
	 * Both the join dialog (showSignUpDialog) and the extend dialog (promptMembership) answer
	 * here. Whatever the action, the result is a borrow request sent with confirm=1.
	 */
	@Override
	public void onPasswordEntered(int action, String password) {
		confirmBorrow = true;
		addBook(BookDetail.ACTION_BORROW);
	}
	/**
	 * Must run after loadArguments, because origin chooses the first tab. It must also run before
	 * resolveSource, which hides centerControls and bottomControls.
	 */
	void bindViews() {
		toolbar = findViewById(R.id.video_detail_toolbar);
		scrollView = (VerticalScrollview) findViewById(R.id.video_detail_scroll);
		layout = (LinearLayout) findViewById(R.id.video_detail_layout);
		
		infoPanel = findViewById(R.id.video_detail_panelInfo);
		buttonPanel = findViewById(R.id.video_detail_panelButton);
		buttonPanel2 = findViewById(R.id.video_detail_panelButton2);
		tabsPanel = findViewById(R.id.video_detail_library_fragment_tabs);
		progressBar = (ProgressBar) findViewById(R.id.video_detail_progress_bar);
		ratingBar = (RatingBar) findViewById(R.id.video_detail_rating);
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		// Layer 2 of the stock rating drawable is the filled progress layer, so only the filled
		// part of the stars takes this color.
		stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);

		titleText = (MocoTextView) findViewById(R.id.video_detail_tvTitle);
		authorText = (MocoTextView) findViewById(R.id.video_detail_tvAuthor);
		sizeText = (MocoTextView) findViewById(R.id.video_detail_tvSize);
		pagesText = (MocoTextView) findViewById(R.id.video_detail_tvPages);
		publisherText = (MocoTextView) findViewById(R.id.video_detail_tvPublisher);
		isbnText = (MocoTextView) findViewById(R.id.video_detail_tvISBN);
		publicationDateText = (MocoTextView) findViewById(R.id.video_detail_tvPublicationDate);
		synopsisText = (MocoTextView) findViewById(R.id.video_detail_tvSynopsis);

		wantTab = findViewById(R.id.video_detail_tab_want_this);
		readingTab = findViewById(R.id.video_detail_tab_is_reading);
		readTab = findViewById(R.id.video_detail_tab_has_read);
		commentsTab = findViewById(R.id.video_detail_tab_comments);
		
		

		wantCountText = (MocoTextView) findViewById(R.id.video_detail_tab_want_this_tvValue);
		readingCountText = (MocoTextView) findViewById(R.id.video_detail_tab_is_reading_tvValue);
		readCountText = (MocoTextView) findViewById(R.id.video_detail_tab_has_read_tvValue);
		commentsCountText = (MocoTextView) findViewById(R.id.video_detail_tab_comments_tvValue);

		wantButton = findViewById(R.id.video_detail_new_btnTotalWant);
		readsButton = findViewById(R.id.video_detail_new_btnTotalReads);
		reviewsButton = findViewById(R.id.video_detail_new_btnTotalReviews);
		totalWantText = (MocoTextView) findViewById(R.id.video_detail_new_tvTotalWant);
		totalReadsText = (MocoTextView) findViewById(R.id.video_detail_new_tvTotalReads);
		totalReviewsText = (MocoTextView) findViewById(R.id.video_detail_new_tvTotalReviews);
		
		getVideoButton = findViewById(R.id.video_detail_vGetVideo);
		getVideoText = (MocoTextView) findViewById(R.id.video_detail_tvGetVideo);
		donateButton = findViewById(R.id.video_detail_vDonate);
		donateText = (MocoTextView) findViewById(R.id.video_detail_tvDonate);
		expiredPanel = findViewById(R.id.video_detail_panelExpired);
		expiredInText = (MocoTextView) findViewById(R.id.video_detail_tvExpiredIn);
		pointView = findViewById(R.id.video_detail_vPoint);
		pointText = (MocoTextView) findViewById(R.id.video_detail_tvPoint);
		
		totalCopyTextView = (MocoTextView) findViewById(R.id.video_detail_tvTotalCopy);
		donatorsView = findViewById(R.id.video_detail_vDonators);
		
		// Height listeners are attached here, before the first layout pass, so each one catches
		// its view's first measured height.
		observeLayoutHeights();
		// Touching the rating bar goes to onTouch, which opens the rate dialog or the login
		// screen.
		ratingBar.setOnTouchListener(this);

		recommendedLabel = (MocoTextView) findViewById(R.id.video_detail_new_recBooks);
		
		wantButton.setOnClickListener(this);
		readsButton.setOnClickListener(this);
		reviewsButton.setOnClickListener(this);
		
		// Screens opened from a comment start on tab 3, the comments tab; all other origins start
		// on tab 0.
		if (origin != BookDetail.FROM_COMMENT) {
			app.selectTabWithVisibility(this, 0,
					activeIndicatorIds, 
					valueIds, captionIds,
					inactiveIndicatorIds);
		} else {
			app.selectTabWithVisibility(this, 3,
					activeIndicatorIds, 
					valueIds, captionIds,
					inactiveIndicatorIds);
		}
		recommendedList = (HListView) findViewById(R.id.video_detail_new_hlistRecommendedBooks);
		// The horizontal list does not take focus, so it does not pull the scroll view away from
		// the top when it is filled.
		recommendedList.setFocusable(false);
		
		recommendedAdapter = new BookItemAdapter(activity,
                R.layout.book_item_xlarge_no_title,
                BookFragment.TYPE_RECOMMENDED,
                3);
		recommendedList.setAdapter(recommendedAdapter);
		recommendedList.setOnItemClickListener(this);
		
		//video
		seekBar = (SeekBar) findViewById(R.id.video_detail_seekBar);
		playText = (MocoTextView) findViewById(R.id.video_detail_tvPlay);
		videoTitle = (MocoTextView) findViewById(R.id.video_detail_tvTitleVideo);
		playButton = (ImageButton) findViewById(R.id.video_detail_ibPlay);
		pauseButton = (ImageButton) findViewById(R.id.video_detail_ibPause);
		forwardButton = (ImageButton) findViewById(R.id.video_detail_ibFastForward);
		rewindButton = (ImageButton) findViewById(R.id.video_detail_ibFastRewind);
		timeText = (MocoTextView) findViewById(R.id.video_detail_tvTimePlay);
		durationText = (MocoTextView) findViewById(R.id.video_detail_tvDuration);
		thumbnail = (ImageView) findViewById(R.id.video_detail_ivThumbnail);
		
		
		centerControls = findViewById(R.id.video_detail_vMediaControllerCenter);
		bottomControls = findViewById(R.id.video_detail_vMediaControllerBottom);
		blackScreen = findViewById(R.id.video_detail_vBlackVideo);

	     toolbarTitleView = (MocoTextView) findViewById(R.id.video_detail_tvTitleToolbar);
		toolbarRoot = findViewById(R.id.video_detail_toolbar);
		footer = findViewById(R.id.video_detail_footer);
		
		fullScreenButton = (ImageButton) findViewById(R.id.video_detail_ibFullScreen);
		fullScreenButton.setOnClickListener(this);
		
		videoView = (VideoView) findViewById(R.id.video_detail_videoView);
		// A touch shows the title and both control bars, and a runnable hides them 3000 ms later.
		// Each touch posts its own runnable on a new Handler, and none is cancelled, so after
		// several quick touches the first runnable hides the overlay 3 s after the first touch.
		videoView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View arg0, MotionEvent arg1) {
		       app.logDebug(this, "Click Video...");
		        videoTitle.setVisibility(View.VISIBLE);
		        centerControls.setVisibility(View.VISIBLE);
				bottomControls.setVisibility(View.VISIBLE);
		        Handler handler = new Handler();
			    Runnable r = new Runnable() {
			        public void run() {
			        	videoTitle.setVisibility(View.GONE);
				        centerControls.setVisibility(View.GONE);
						bottomControls.setVisibility(View.GONE);
			        }
			    };
			    handler.postDelayed(r, 3000);
		        // Returning true consumes the touch, so the VideoView's own handling of the touch
		        // does not run.
		        return true;
		    }
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback ended, so the play button comes back; a later play() call starts from
				// the current position.
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
			}

			
		});
	}
	public void onBorrowConfirmed(int action) {
	}
	@Override
	public void onWifiStateChanged(boolean isConnected) {
	}
	

	@Override
	public void onCloseClicked() {
		// The close action of an AlertDialogFragment restarts the landing screen instead of
		// returning here.
		app.restartLanding(activity);
	}
	@Override
	public void onLastItemShown(int position) {
		
	}
	/**
	 * Asks whether the user is a member of libraryId. member is reset to false first, so a parse
	 * failure leaves the user treated as a non-member. Timeouts repeat the check with no
	 * limit.
	 */
	void checkMembership(final boolean shouldPromptIfNot) {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject rawResponse) {
				// member is reset before parsing, so a JSON error or a non-ok meta code leaves the
				// user treated as a non-member.
				member = false;
				try {
					JSONObject metaObject = rawResponse.getJSONObject("meta");
					int metaCode = metaObject.getInt("code");

					if (metaCode == ApiEndpoints.ResponseKeys.statusOk) {
						member = rawResponse.getBoolean("data");
						// With a prompt, a non-member gets the join alert. Without one, a
						// non-member only gets a greyed button. A member goes on to the expiry
						// check in either case.
						if (shouldPromptIfNot) {
							if (!member) {
								checkAddToCollection();
							} else {
								showExtendDialog();
							}
						} else {
							if (!member) {
								getVideoButton.setBackgroundResource(R.color.deactive);
							} else {
								showExtendDialog();
							}
						}
					} else {
						app.showToast(metaObject.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof TimeoutError) {
					// A timeout sends the same check again with the same flag.
					checkMembership(shouldPromptIfNot);
				} else {
					app.showToast(app.getErrorMessage(error));
				}
			}
		};
		// The token comes from the stored preferences under "access_token", not from
		// app.getAccessToken(); an empty string is sent when none is stored.
		String url = app.getBaseUrl() + ApiEndpoints.isMemberUrl + 
				"?access_token=" + app.getPrefs().getString("access_token", "") + 
				"&library_id=" + libraryId;
		JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
		app.getRequestQueue().add(request);
	}

	public void showSignUpDialog() {
		PasswordDialog dialog = new PasswordDialog();
		dialog.setListener(this);
		Bundle args = new Bundle();
		args.putString(PasswordDialog.titleKey, getResources().getString(
				R.string.join_epustaka));
		args.putInt(PasswordDialog.actionKey, BookDetail.REQUEST_JOIN_LIBRARY);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "signup");
	}
	@Override
	public void onFollowClick(int action) {
		
	}

	BookItemAdapter recommendedAdapter;
	/**
	 * Logged-in users open the donation screen with the whole bookItem as an extra. Others go to
	 * login with loginRequestCode.
	 */
	public void donate(View v) {
		if (app.hasAccessToken()) {
			Intent i = new Intent(this, DonationAct.class);
			i.putExtra("bookItem", bookItem);
			startActivity(i);
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, loginRequestCode);
		}
	}

	/**
	 * Called when a completion broadcast matches this book. If the file is now on disk, the reader
	 * is opened and the get button and player controls are switched to their playable state;
	 * otherwise nothing changes.
	 */
	public void markAvailable() {
		if (app.hasDownloadedFile(
				bookItem.getItem().getOut())) {
			app.openBookReader(this, 
					bookItem.getBook().getId(), 
					bookItem.getBook().getTitle(),
					bookItem.getItem().getOut(),
					bookItem.getBook().getCover(),
					bookItem.getBook().getExtension(),
					bookItem.getItem().getType(),
					bookItem.getItem().getPassword(),
					bookItem.getAuthors(),
					bookItem.getBook().getUrlProfile());
			getVideoButton.setVisibility(View.GONE);
			getVideoText.setText(getResources()
					.getString(R.string.play));
			getVideoButton
					.setBackgroundResource(R.drawable.selector_green_button);
			getVideoButton.setClickable(true);
			getVideoButton.setEnabled(true);
			getVideoButton.invalidate();
			centerControls.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
			videoView.setEnabled(true);
		}
	}
	public void addBook(final int action) {
		String title = "";
		// The file extension's suffix picks the progress title: "mp4" gives the video wording,
		// "mp3" gives audio, and anything else gives books. Buy and rent use fixed English titles.
		if (action == BookDetail.ACTION_BORROW) {
			if(bookItem.getBook().getExtension().endsWith("mp4")) {
				title = getResources().getString(R.string.borrow_video);
			} else if(bookItem.getBook().getExtension().endsWith("mp3")){
				title = getResources().getString(R.string.borrow_audio);
			} else {
				title = getResources().getString(R.string.borrow_books);
			}
		} else if (action == BookDetail.ACTION_BUY) {
			title = "Buy book";
		} else if (action == BookDetail.ACTION_RENT) {
			title = "Rent book";
		} else if (action == BookDetail.ACTION_DOWNLOAD) {
			title = getResources().getString(R.string.download);
		}
		final ProgressDialogFragment progress = ProgressDialogFragment
				.newInstance(title);
		// The progress dialog is shown before the request is built, and only the success and error
		// listeners dismiss it.
		progress.show(getSupportFragmentManager(), "add-book");
		JSONObject jsonObject = new JSONObject();
		// Every request carries the stored token and book_id. Rent adds price_id from the rent
		// pricing. Borrow adds library_id and, once confirmBorrow is set, confirm=1. Buy and
		// download add nothing more.
		try {
			jsonObject.put(AppConstants.ACCESS_TOKEN_KEY, app.getPrefs()
					.getString(AppConstants.ACCESS_TOKEN_KEY, ""));
			jsonObject.put("book_id", bookItem.getBook().getId());
			
			if (action == BookDetail.ACTION_BUY) {
				//no parameter added
			} else if (action == BookDetail.ACTION_RENT) {
				jsonObject.put("price_id", bookItem.getRentPricing().getId());
			} else if (action == BookDetail.ACTION_BORROW) {
				jsonObject.put("library_id", library.getLibrary().getId());
				if (confirmBorrow) {
					jsonObject.put("confirm", 1);
				}
			} else if (action == BookDetail.ACTION_DOWNLOAD) {
				//no parameter added
			} else {
				return;
			}

			// A password from showPasswordDialog is sent with whichever action runs next, until a
			// success clears it.
			if (password != null) {
				jsonObject.put("password", password);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				progress.dismiss();

				try {
					JSONObject metaJSONObject = response
							.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
					if (metaJSONObject
							.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
						// Clearing here keeps a password from one purchase out of later requests.
						password = null;
						SucceedDialogFragment succeedDialog = new SucceedDialogFragment();
						Bundle args = new Bundle();
						args.putString(SucceedDialogFragment.ARG_TITLE,
								getResources().getString(R.string.succes));
						// The success message follows the same extension rule as the title: mp4 is
						// stored as video, mp3 as audio, and anything else as a book.
						args.putString(
								"message",
								bookItem.getBook().getExtension().endsWith("mp4")? getResources().getString(
										R.string.this_video_will_be_stored)
										:( bookItem.getBook().getExtension().endsWith("mp3")? getResources()
												.getString(R.string.this_audio_will_be_stored)
												:getResources()
												.getString(R.string.this_book_will_be_stored)));
						succeedDialog.setArguments(args);
						succeedDialog.show(getSupportFragmentManager(),
								"Berhasil");
						// RESULT_OK tells the launching screen that the user's collection changed.
						setResult(Activity.RESULT_OK);
						if (action == BookDetail.ACTION_BORROW) {
							app.trackEvent("Book", "Borrow", bookItem
									.getBook().getTitle(), 0);
						} else if (action == BookDetail.ACTION_BUY) {
							app.trackEvent("Book", "Buy", bookItem
									.getBook().getTitle(), 0);
						} else if (action == BookDetail.ACTION_RENT) {
							app.trackEvent("Book", "Rent", bookItem
									.getBook().getTitle(), 0);
						} else {
							app.trackEvent("Book", "Download Free", bookItem
									.getBook().getTitle(), 0);
						}
						
						// Only paid actions, buy and rent, log the "Book.Paid." event with the
						// title appended.
						if (action == BookDetail.ACTION_BUY || action == BookDetail.ACTION_RENT) {
							app.onLogEvent("Book.Paid." + bookItem.getBook().getTitle());
						}
						
						getVideoText.setText(getResources().getString(
								R.string.download));
						// Ownership is checked again with startDownload true, so the fresh item
						// from the server starts the download right after the state updates.
						checkHasBook(true);
					} else {
						// On a bad request, buy and rent reopen the password dialog for
						// request_password or invalid_password. A borrow that needs confirmation
						// opens ConfirmBorrow, whose confirm answer repeats the borrow with
						// confirm=1.
						if (metaJSONObject
								.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusBadRequest) {
							app.logDebug(this, response.toString());
							if (action == BookDetail.ACTION_BUY
									|| action == BookDetail.ACTION_RENT) {
								if (metaJSONObject.has("error_code")) {
									String errCode = metaJSONObject
											.getString("error_code");
									if (errCode
											.equalsIgnoreCase("request_password")
											|| errCode
													.equalsIgnoreCase("invalid_password")) {
										showPasswordDialog(action);
									} else {
										app.showToast(metaJSONObject
												.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
									}
								} else {
									app.showToast(metaJSONObject
											.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
								}
							} else {
								if (metaJSONObject.has("error_code") && metaJSONObject
										.getString("error_code").equalsIgnoreCase("request_confirm")) {
									new ConfirmBorrow().show(getSupportFragmentManager(), "confirm-borrow");
								} else {
									// The error message may come as a JSON array or as a plain
									// string; for an array, the first entry is shown.
									if (metaJSONObject
											.optJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey) != null) {
										app.showToast(metaJSONObject
												.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey)
												.getString(0));
									} else {
										app.showToast(metaJSONObject
												.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
									}
								}
							}
						} else if (metaJSONObject
								.getInt(ApiEndpoints.ResponseKeys.codeKey) == 500) {
							app.showToast(metaJSONObject.getString("error_message"));
						} else {
							app.showToast(metaJSONObject
									.getJSONArray(
											ApiEndpoints.ResponseKeys.errorMessageKey)
									.getString(0));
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
				// Network failures dismiss the progress dialog and show the generic
				// add-to-collection text, followed by the app's message for the error.
				progress.dismiss();
				error.printStackTrace();
				app.showToast(getResources().getString(
						R.string.problem_adding_book_to_collection)
						+ app.getErrorMessage(error));
			}
		};
		String url;
		// The action picks the endpoint; an unknown action has already returned above, so the
		// empty URL is not reached through the shown branches.
		if (action == BookDetail.ACTION_BORROW) {
			url = app.getBaseUrl()
					+ ApiEndpoints.borrowBookAltUrl;
		} else if (action == BookDetail.ACTION_BUY) {
			url = app.getBaseUrl()
					+ ApiEndpoints.buyBookUrl;
		} else if (action == BookDetail.ACTION_RENT) {
			url = app.getBaseUrl()
					+ ApiEndpoints.rentBookUrl;
		} else if(action == BookDetail.ACTION_DOWNLOAD) {
			url = app.getBaseUrl()
					+ ApiEndpoints.downloadFreeUrl;
		} else {
			url = "";
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
				jsonObject, listener, errorListener);
		// Volley's DefaultRetryPolicy here means a 120000 ms timeout and zero retries, so the POST
		// is sent once and may wait up to two minutes.
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 2.0F));
		request.setTag("add-book");
		app.logDebug(this, request.getUrl());
		app.logDebug(this, jsonObject.toString());
		app.getRequestQueue().add(request);
	}
	/**
	 * Uses the app-wide login request code, unlike donate and getBook, which pass
	 * loginRequestCode.
	 */
	void startLoginActivity() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivityForResult(i, AksaramayaApp.loginRequestCode);
	}
	@Override
	public void onRated(int rate) {
		// The star count chosen in RateDialog is sent straight to the server.
		rateBook(rate);
	}

	@Override
	public void setTotalReviews(int count) {
		commentsCountText.setText(String.valueOf(count));
	}

	@Override
	public void setTotalComments(int total) {
	}

	@Override
	public void showHeader() {
	}

	@Override
	public void hideHeader() {
	}

	/**
	 * POSTs a star rating for type "Book" with the UI language parameter. On success the server's
	 * text is shown and loadRating fetches the new average. A refusal shows an alert only while
	 * the activity is not finishing, because a dialog cannot attach to a closing window.
	 */
	public void rateBook(final int rating) {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				ApiResponse ar = new ApiResponse(activity, response);
				try {
					if (ar.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
						app.showToast(ar.getDataString());
						loadRating();
					} else {
						if (!isFinishing()) {
							app.showAlertDialog(activity, VideoDetail
									.this, 3, 
									getResources().getString(R.string.failed), 
									ar.getErrorMessage(), "OK");
						}
					}
				} catch (JSONException e) {
					
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.logDebug(this, error.toString());
				app.showToast("Problem adding rate, " + app.getErrorMessage(error));
			}
		};
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getAccessToken());
			jsonObject.put("type", "Book");
			jsonObject.put("key", bookItem.getBook().getId());
			jsonObject.put("star_rating", rating);
			jsonObject.put("language", getResources().getString(R.string.language_param));
		} catch (JSONException e) {
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() +
				ApiEndpoints.addRatingUrl, jsonObject, listener, errorListener);
		request.setTag("rate");
		app.logDebug(this, request.getUrl());
		app.logDebug(this, jsonObject.toString());
		app.getRequestQueue().add(request);
		
	}

	public void forward(View v) {
		app.logDebug(this, "Forward : " + currentPosition + " - " + seekStep + " - " + duration);
		// The skip happens only if it stays within the duration. For example, at 58000 ms of
		// 60000, 58000 + 5000 = 63000 > 60000, so nothing happens. currentPosition is overwritten
		// by the progress loop every 100 ms anyway.
		if ((int)currentPosition + seekStep <= duration) { //+5 detik (5000 miliseconds)
			currentPosition += seekStep;
		    videoView.seekTo((int)currentPosition);
		}
	}

	/**
	 * Decides the initial access state from where the screen was opened. External launches count
	 * as owned. Home, store, search, comment and category origins ask the server. Library origins start
	 * as not owned. Without an access token the method returns early and leaves accessState as it
	 * was.
	 */
	void resolveSource() {
		app.logDebug(this, "From Shelf : " + origin);
		if (fromExternal) {
			accessState = BookDetail.STATE_OWNED;
			
		} else {
			if (origin == BookDetail.FROM_HOME || origin == BookDetail.FROM_STORE
					|| origin == BookDetail.FROM_SEARCH || origin == BookDetail.FROM_COMMENT
					|| origin == BookDetail.FROM_COLLECTION) {
				if (!app.hasAccessToken()) {
					return;
				}
				// Ownership for store-like origins is decided only by the server reply; the field
				// keeps its prior value until that reply arrives.
				checkHasBook(false);
			} else if (origin == BookDetail.FROM_EPUSTAKA
					|| origin == BookDetail.FROM_EPUSTAKA_SHELF || origin == BookDetail.FROM_LIBRARY_SHELF) {
				accessState = BookDetail.STATE_NOT_OWNED;
				if (!app.hasAccessToken()) {
					return;
				}
				// An item already on disk opens straight in the reader, the get button is hidden,
				// and the method stops without asking the server.
				if (bookItem.getItem() != null
						&& app.hasDownloadedFile(bookItem.getItem().getOut())) {
					
					app.openBookReader(this, 
							bookItem.getBook().getId(),
							bookItem.getBook().getTitle(),
							bookItem.getItem().getOut(),
							bookItem.getBook().getCover(),
							bookItem.getBook().getExtension(),
							bookItem.getItem().getType(),
							bookItem.getItem().getPassword(),
							bookItem.getAuthors(),
							bookItem.getBook().getUrlProfile());
					getVideoButton.setVisibility(View.GONE);
					return;
				}
				// Controls stay hidden until checkHasBook confirms the title is owned and
				// downloaded.
				centerControls.setVisibility(View.GONE);
				bottomControls.setVisibility(View.GONE);
				checkHasBook(false);
			} else {
				// Any origin outside both groups only shows a toast, and accessState stays
				// unchanged.
				app.showToast("Unknown from where");
			}
		}
	}
	@Override
	public void onUnfollowClick(int action) {
		
	}
	/**
	 * Main button. An owned title either hides the button (file present) or starts the download. A
	 * not-owned library title branches on membership, expiry and copies, and a title with no
	 * library context opens the library chooser. Users without a token go to login.
	 */
	public void getBook(View v) {
		if (app.hasAccessToken()) {
			if (accessState == BookDetail.STATE_OWNED) {
				if (app.hasDownloadedFile(bookItem.getItem().getOut())) {
					getVideoButton.setVisibility(View.GONE);
				} else {
					startDownload();
				}
			} else if (accessState == BookDetail.STATE_NOT_OWNED) {
				if (fromLibrary) {
					if (!member) {
						checkAddToCollection();
					} else {
						if (member && expired) {
							promptMembership();
						} else if (member && !expired) {
							// Copies are counted in the chosen library first. If it has none but
							// the book has copies elsewhere, the user may queue or pick another
							// library; with no copies anywhere, only a queue is offered.
							if (getAvailableCopies() > 0) {
								addBook(BookDetail.ACTION_BORROW);
							} else {
								if (bookItem.getBook().getAvailableCopy() > 0) {
									new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
								} else {
									// The first argument is ignored by showQueueConfirm; only the
									// book id matters.
									showQueueConfirm(libraryId, bookItem.getBook().getId());
								}
							}
						}
					}
				} else {
					openLibraryChooser();
				}
				
			}
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, loginRequestCode);
		}
	}

	/**
	 * Appends each recommended entry to the adapter as a BookItem holding only its Book. The label
	 * is shown on any ok reply, even when the list is empty. Errors are silent.
	 */
	void loadRecommendedBooks() {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ApiResponse ar = new ApiResponse(activity, response);
				try {
					if (ar.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
						recommendedLabel.setVisibility(View.VISIBLE);
						if (ar.getDataObject().has("Book")) {
							JSONArray recommendedJson = ar.getDataObject().getJSONArray("Book");
							if (recommendedJson.length() > 0) {				
								for (int i = 0; i < recommendedJson.length(); i++) {
									BookItem recommendedBook = new BookItem();
									recommendedBook.setBook(Book.fromJson(
											recommendedJson.getJSONObject(i)));
									recommendedAdapter.add(recommendedBook);
								}
							}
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
			}
		};
		// per_page comes from the app's shared page size, and book_id ties the recommendations to
		// this title.
		String url = app.getBaseUrl() + ApiEndpoints.recommendedBooksUrl
				+ "?access_token=" + app.getAccessToken() 
				+ "&client_id=" + ApiEndpoints.clientId
				+ "&per_page=" + app.perPage
				+ "&book_id=" + bookItem.getBook().getId();
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				listener, errorListener);
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);

	}

	/**
	 * Fetches full book details and fills the screen. bookItem is replaced by the parsed object,
	 * and the item from checkHasBook is carried over when the response has none.
	 */
	void loadBookDetail() {
		// The bar is hidden again on every path: after parsing, after a caught exception, and in
		// the error listener.
		progressBar.setVisibility(View.VISIBLE);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				try {
					JSONObject metaObject = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
					int metaCode = metaObject.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if (metaCode == ApiEndpoints.ResponseKeys.statusOk) {
						JSONObject dataObject = response
								.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
						// Ownership data from checkHasBook lives in the item. It is kept aside
						// because the fresh object may have no item, and dropping it would lose
						// "out" and the password.
						Item ownedItem = bookItem.getItem();
						bookItem = BookItem.fromJson(dataObject);
						if (bookItem.getItem() == null) {
							bookItem.setItem(ownedItem);
						}
						populateBook();
						try {
						// A promotion with a non-empty value shows the discount dialog with its
						// value, background and end date; an absent or empty value shows nothing.
						if (bookItem.getPromotion() != null && bookItem.getPromotion().getValue().length() > 0) {
							DiscountPromotionDialogFragment df = new DiscountPromotionDialogFragment();
							Bundle args = new Bundle();
							args.putString("value", bookItem.getPromotion().getValue());
							args.putString("background", bookItem.getPromotion().getBackground());
							args.putString("end", bookItem.getPromotion().getEndDate());
							df.setArguments(args);
							df.show(getSupportFragmentManager(), "promo");
						}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// populateBook runs first, then showBookDetails, so the counters it sets
						// are written twice with the same statistic values.
						showBookDetails();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					app.showToast(getResources().getString(R.string.error_when_load_book_detail));
				} catch (NullPointerException e) {
					e.printStackTrace();
					app.showToast(getResources().getString(R.string.error_when_load_book_detail));
				}
				progressBar.setVisibility(View.GONE);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.GONE);
				// Only timeouts are reported to the user; other failures just hide the
				// progress bar.
				if (error instanceof TimeoutError) {
					app.showToast(getResources().getString(
							R.string.error_when_load_book_detail)
							+ app.getErrorMessage(error));
				}
			}
		};
		
			String url = app.getBaseUrl()
					+ ApiEndpoints.bookDetailV2Url
					+ "?access_token=" + app.getAccessToken()
					+ "&client_id=" + ApiEndpoints.clientId
					+ "&book_id=" + bookItem.getBook().getId();
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				listener, errorListener);
		request.setTag("book-detail");
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Sets the counters and the main button from accessState and the downloaded-file check. It
	 * calls getStatistic() with no null check, so the parsed detail must include statistics.
	 */
	void populateBook() {
		getVideoButton.setClickable(true);
		getVideoButton.setBackgroundResource(R.drawable.selector_base_button);
		totalWantText.setText(String
				.valueOf(bookItem.getStatistic().getWantCount()));
		totalReadsText.setText(String
				.valueOf(bookItem.getStatistic().getTotalReads()));
		totalReviewsText.setText(String
				.valueOf(bookItem.getStatistic().getReviewCount()));
		
		// Owned and on disk gives a green button that reads play for mp4 or mp3 and read for
		// anything else. Owned but missing gives the download label.
		if (accessState == BookDetail.STATE_OWNED) {
			if (app.hasDownloadedFile(bookItem.getItem().getOut())) {
				if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
					getVideoText.setText(getResources().getString(R.string.play));
				} else {
					getVideoText.setText(getResources().getString(R.string.read));
				}
				getVideoButton.setBackgroundResource(R.drawable.selector_green_button);
			} else {
				getVideoText.setText(getResources().getString(
						R.string.download));
			}
		} else {
			// A title that is not owned shows borrow while copies remain and queue at zero.
			if (getAvailableCopies() > 0) {
				getVideoText.setText(getResources()
						.getString(R.string.borrow));
			} else {
				getVideoText.setText(getResources().getString(
						R.string.queue));
			}
		}
		if (bookItem.getAuthors() != null
				&& bookItem.getAuthors().size() > 0) {
			String[] authorsText = new String[bookItem
					.getAuthors().size()];
			int counter = 0;
			for (Author author : bookItem
					.getAuthors()) {
				authorsText[counter] = author.getName();
				counter++;
			}
			// Arrays.toString wraps the names in brackets: {"Ana", "Budi"} becomes "[Ana, Budi]",
			// and the substring strips the first and last characters to give "Ana, Budi".
			String fixedAuthorsText = Arrays.toString(authorsText);
			authorText.setText(fixedAuthorsText.substring(
					1, fixedAuthorsText.length() - 1));
			authorText.setTextColor(getResources().getColor(
					R.color.blue));
		} else {
			authorText.setTextColor(getResources().getColor(
					R.color.black));
		}
	}
	/**
	 * With a library context, returns that library's count when it appears in bookItem's library
	 * list. Otherwise, or when no entry matches libraryId, returns the book-wide count. Example:
	 * library 7 lists 0 copies while the book lists 3, so the result is 0.
	 */
	int getAvailableCopies() {
		if (fromLibrary) {
			for (ELibrary lb : bookItem.getLibraries()) {
				if (lb.getLibrary().getId() == libraryId) {
					return lb.getLibrary().getAvailableCopy();
				}
			}
		} 
		return bookItem.getBook().getAvailableCopy();
	}
	/**
	 * Does nothing until bookItem exists. Statistics are optional here, and the author line falls
	 * back to the book's own author string and then to "-".
	 */
	void showBookDetails() {
		if (bookItem == null) {
			return;
		}
		if (bookItem.getStatistic() != null) {
			ratingBar.setRating(bookItem.getStatistic().getRating());
			wantCountText.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
			readingCountText.setText(String.valueOf(bookItem.getStatistic()
					.getReadingCount()));
			readCountText.setText(String.valueOf(bookItem.getStatistic().getTotalReads()));
			commentsCountText.setText(String.valueOf(bookItem.getStatistic()
					.getReviewCount()));
			totalWantText.setText(String.valueOf(bookItem.getStatistic()
					.getWantCount()));
			totalReadsText.setText(String.valueOf(bookItem.getStatistic()
					.getTotalReads()));
			totalReviewsText.setText(String.valueOf(bookItem.getStatistic()
					.getReviewCount()));
		}
		titleText.setText(bookItem.getBook().getTitle());
		videoTitle.setText(bookItem.getBook().getTitle());
		if (bookItem.getAuthors() != null
				&& bookItem.getAuthors().size() > 0) {
			String[] authorsText = new String[bookItem
					.getAuthors().size()];
			int counter = 0;
			for (Author author : bookItem
					.getAuthors()) {
				authorsText[counter] = author.getName();
				counter++;
			}
			String fixedAuthorsText = Arrays.toString(authorsText);
			authorText.setText(fixedAuthorsText.substring(
					1, fixedAuthorsText.length() - 1));
			authorText.setTextColor(getResources().getColor(
					R.color.blue));
		} else {
			if (bookItem.getBook().getAuthors() != null) {
				authorText.setText(bookItem.getBook().getAuthors());
			} else {
				authorText.setText("-");
			}
		}
		sizeText.setText(bookItem.getBook().getSize());
		pagesText.setText(String.valueOf(bookItem.getBook().getPages()));
		app.logDebug(this, String.valueOf(bookItem.getBook().getPublishedDate()));
		// A date with a dash shows only the part before the first dash, so "2015-06-01" shows
		// "2015". A date without a dash, null included, is set as it stands.
		if (bookItem.getBook().getPublishedDate() != null && bookItem.getBook().getPublishedDate().indexOf("-") != -1) {
			publicationDateText.setText(((bookItem.getBook().getPublishedDate()!=null)&&(bookItem.getBook().getPublishedDate().length() != 0))?
					bookItem.getBook().getPublishedDate().substring(0, bookItem.getBook().getPublishedDate().indexOf("-")):
						"-");
		} else {
			publicationDateText.setText(bookItem.getBook().getPublishedDate());
		}
		app.logDebug(this, bookItem.getBook().getIsbn());
		isbnText.setText(bookItem.getBook().getIsbn());
		if (bookItem.getPublisher() != null) {
			publisherText.setText(bookItem.getPublisher().getName());
		} else {
			publisherText.setText(bookItem.getBook().getPublisherName());
		}
		
		// The expiry panel appears only when the owned item has a non-empty expiry text.
		if (bookItem.getItem() != null
				&& bookItem.getItem().getExpiredIn() != null
				&& bookItem.getItem().getExpiredIn().length() > 0) {
			expiredPanel.setVisibility(View.VISIBLE);
			expiredInText.setText(bookItem.getItem().getExpiredIn());
		} else {
			expiredPanel.setVisibility(View.GONE);
		}
		
		if (bookItem.getBook().getDescription() != null) {
			synopsisText.setText(Html.fromHtml(bookItem.getBook().getDescription()));
		} else {
			synopsisText.setText(getResources().getString(
					R.string.no_description));
		}
		// The count shown is the same library-first count that getAvailableCopies gives the borrow
		// decision.
		pointText.setText(getAvailableCopies() + " COPY");
		
		String cover;
		// The original-size cover is preferred, and the standard cover is used when none is given.
		if (bookItem.getBook().getCoverOrigin() != null) {
			cover = bookItem.getBook().getCoverOrigin();
		} else {
			cover = bookItem.getBook().getCover();
		}
		app.logDebug(this, "COVER " +cover);
		app.getImageLoader().displayImage(cover, thumbnail, app.getPlainOptions(AksaramayaApp.coverType),
    		   app.getImageDownloader());
	  app.logDebug(this, "Harga : " +bookItem.getBook().getPrice());
		// A price of 0 greys out and disables the donate button; any other price enables it.
		if(bookItem.getBook().getPrice() == 0){
			donateButton.setEnabled(false);
			donateButton.setClickable(false);
			donateButton.setBackgroundResource(R.drawable.grey_button);
		}else {
			donateButton.setEnabled(true);
			donateButton.setClickable(true);
			donateButton.setBackgroundResource(R.drawable.selector_green_roundbutton);
		}
			
	}
	/**
	 * Stores the screen height now and each panel's height on its first global layout. Each
	 * listener removes itself after one reading, using removeOnGlobalLayoutListener from
	 * JELLY_BEAN on and the older removeGlobalOnLayoutListener name before it.
	 */
	void observeLayoutHeights() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenHeight = size.y;
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(
				new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						
						toolbarHeight = toolbar.getHeight();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(
			                		this);
			            } else {
			                toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(
			                		this);
			            }
					}
				});
		infoPanel.getViewTreeObserver().addOnGlobalLayoutListener(
				new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {					
						infoPanelHeight = infoPanel.getHeight();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                infoPanel.getViewTreeObserver().removeOnGlobalLayoutListener(
			                		this);
			            } else {
			                infoPanel.getViewTreeObserver().removeGlobalOnLayoutListener(
			                		this);
			            }
					}
				});
		buttonPanel.getViewTreeObserver().addOnGlobalLayoutListener(
				new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						buttonPanelHeight = buttonPanel.getHeight();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                buttonPanel.getViewTreeObserver().removeOnGlobalLayoutListener(
			                		this);
			            } else {
			                buttonPanel.getViewTreeObserver().removeGlobalOnLayoutListener(
			                		this);
			            }
					}
				});
		buttonPanel2.getViewTreeObserver().addOnGlobalLayoutListener(
				new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						buttonPanel2Height = buttonPanel2.getHeight();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							buttonPanel2.getViewTreeObserver().removeOnGlobalLayoutListener(
			                		this);
			            } else {
			            	buttonPanel2.getViewTreeObserver().removeGlobalOnLayoutListener(
			                		this);
			            }
					}
				});
		tabsPanel.getViewTreeObserver().addOnGlobalLayoutListener(
				new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						tabsPanelHeight = tabsPanel.getHeight();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                tabsPanel.getViewTreeObserver().removeOnGlobalLayoutListener(
			                		this);
			            } else {
			                tabsPanel.getViewTreeObserver().removeGlobalOnLayoutListener(
			                		this);
			            }
					}
				});
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// A recommended title opens in a new detail screen with FROM_STORE as its origin, so that
		// screen asks the server about ownership.
		app.openBookDetail(activity, 
				recommendedAdapter.getItem(position).getBook().getId(),
				recommendedAdapter.getItem(position).getBook().getExtension(),
				false,
				BookDetail.FROM_STORE);
	}
	@Override
	public void onPageScrolled(int position,
			float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		// The selected page index feeds the same four parallel id arrays used in bindViews.
		app.selectTabWithVisibility(this, position,
				activeIndicatorIds, 
				valueIds, captionIds,
				inactiveIndicatorIds);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	/**
	 * Reacts to download broadcasts. Completion and progress events apply only when their "bookId"
	 * extra matches this book. A cannot-start event shows its error for any book.
	 */
	class BookActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			app.logDebug(this, "GET BROADCAST " + intent.getAction());
			if (intent.getAction().equals( 
					AksaramayaApp.downloadUpdateStatusAction)) {
				long bookId = intent.getExtras().getLong("bookId");
				// Ids are compared as longs, so broadcasts for other downloads running at the same
				// time are ignored.
				if (bookItem.getBook().getId() == bookId) {
					markAvailable();
				}
			} else if (intent.getAction()
					.equals(AksaramayaApp.downloadProgressAction)) {
				long bookId = intent.getExtras().getLong("bookId");
				if (bookItem.getBook().getId() == bookId) {
					float progress = intent.getExtras().getFloat("progress");
					updateDownloadProgress(progress);
				}
			} else if (intent.getAction()
					.equals(AksaramayaApp.downloadCannotStartAction)) {
				String errorMessage = intent.getExtras().getString("message");
				// Cannot-start errors carry only a message, not a book id, so every open detail
				// screen shows them.
				app.showMessageDialog(activity, getResources().getString(
						R.string.error_when_download_book), errorMessage);
			}
		}
	}
	public void onWifiDetectClosed() {
		
	}

	public void onShareDismissed() {
	}

	/** Linked: the Twitter share; not linked: TwitterActivity links first and answers RESULT_OK. */
	public void onTwitterShare(boolean isTwitterLinked) {
		if (isTwitterLinked) {
			showShareDialog();
		} else {
			startActivityForResult(new Intent(activity, TwitterActivity.class), shareRequestCode);
		}
	}

	/**
	 * Shares the title and profile link through the app's share helper; the linked flag does not
	 * change what is sent.
	 */
	public void onFacebookShare(boolean isFacebookLinked) {
		app.shareText(activity, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
	}

	public void shareOrRecommend(View v) {
		PopupMenu popup = new PopupMenu(activity, v);
		MenuInflater inflater = popup.getMenuInflater();
		// Logged-in users get the menu with recommend and share; others get the reduced menu.
		if (app.isLoggedIn()) {
			inflater.inflate(R.menu.book_item_menu,
					popup.getMenu());	
		} else {
			inflater.inflate(R.menu.book_item_menu_no_conn,
					popup.getMenu());
		}

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.book_item_menu_recommend:
                	// Recommending needs a token and hands the whole bookItem to
                	// SendThingToFriends; without a token it goes to login.
                	if (app.hasAccessToken()) {
                		Intent i = new Intent(activity, SendThingToFriends.class);
                		i.putExtra(SendThingToFriends.sendWhatKey,
                				SendThingToFriends.modeRecommend);
                		i.putExtra(SendThingToFriends.bookItemKey, bookItem);
                		startActivity(i);
                	} else {
                		startLoginActivity();
                	}
                    break;
                case R.id.book_item_menu_share:
                	app.trackEvent("Book", "Share", bookItem.getBook().getTitle(),
                			0);
                	// Sharing first records a tracking event, then opens ShareDialog, whose
                	// Twitter and Facebook answers come back to onTwitterShare and
                	// onFacebookShare.
                	new ShareDialog().show(getSupportFragmentManager(), "share");
                	break;
                }
                return true;
            }
        });
        popup.show();
	}

	public void showAuthors(View v) {
		// One author opens directly. Several authors open a chooser whose index maps back into
		// getAuthors(). No authors does nothing.
		if (bookItem.getAuthors() != null && bookItem.getAuthors().size() != 0) {
			int size = bookItem.getAuthors().size();
			if (size == 1) {
				Author author = bookItem.getAuthors().get(0);
				app.openAuthorDetail(activity, author);
			} else if (bookItem.getAuthors().size() > 1) {
				String[] authorNames = new String[bookItem.getAuthors().size()];
				for (int i = 0; i < bookItem.getAuthors().size(); i++) {
					String name = authorNames[i] = bookItem.getAuthors().get(i).getName();
					app.logDebug(this, "ADD   " + name);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Choose Author");
				builder.setItems(authorNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.logDebug(this, bookItem.getAuthors().get(which).getName());
						app.openAuthorDetail(activity, bookItem.getAuthors().get(which));
					}
				});
				builder.create().show();
			}
		}
	}

	public void showRateDialog(View v) {
		new RateDialog().show(getSupportFragmentManager(), "rate");
	}

	public void showSynopsis(View v) {
		// The synopsis screen gets all it needs as extras, so it can show text, cover and authors
		// without loading the book again.
		Intent i = new Intent(this, SynopsisActivity.class);
		i.putExtra("bookId", bookItem.getBook().getId());
		i.putExtra("title", bookItem.getBook().getTitle());
		i.putExtra("desc", bookItem.getBook().getDescription());
		i.putExtra("extension", bookItem.getBook().getExtension());
		i.putExtra("coverUrl", bookItem.getBook().getCover());
		i.putExtra("authors", bookItem.getAuthors());
		i.putExtra("authorNames", bookItem.getBook().getAuthors());
		app.trackEvent("Book", "Show Synopsis", bookItem.getBook().getTitle(), 0);
		startActivity(i);
	}

	void loadArguments(Bundle savedInstanceState) {
		// Saved state wins over everything, then a view link, then the launch extras; each source
		// fills the same keys that are read below.
		Bundle args = null;
		if (savedInstanceState != null) {
			args = savedInstanceState;
		} else if (getIntent().getAction() != null
					&& getIntent().getAction().equals(
							Intent.ACTION_VIEW)) {
			args = new Bundle();
			args.putBoolean(BookDetail.IS_EPUSTAKA_BOOK, false);
			args.putBoolean(BookDetail.FROM_CURRENT_TAB, false);
			args.putInt(BookDetail.FROM_WHERE, BookDetail.FROM_STORE);
		} else {
			args = getIntent().getExtras();
		}
		// A library launch must carry the "elibrary" parcel, because libraryId is read from it at
		// once.
		fromLibrary = args.getBoolean(BookDetail.IS_EPUSTAKA_BOOK);
		if (fromLibrary) {
			library = (ELibrary) args.getParcelable("elibrary");
			member = args.getBoolean("isMember");
			expired = args.getBoolean("isExpired");
			libraryId = library.getLibrary().getId();
		}
		fromExternal = args.getBoolean(BookDetail.FROM_CURRENT_TAB);
		if (!fromExternal) {
			origin = args.getInt(BookDetail.FROM_WHERE);
		}
		// After recreation, bookItem is rebuilt from the separate parcels onSaveInstanceState
		// wrote; parts that were null when saved stay null.
		if (savedInstanceState != null) {
			bookItem = new BookItem();
			bookItem.setBook((Book) args.getParcelable(BookItem.bookKey));
			if (args.containsKey(BookItem.statisticKey)) {
				bookItem.setStatistic((Statistic) args
						.getParcelable(BookItem.statisticKey));
			}
			if (args.containsKey(BookItem.storeKey)) {
				bookItem.setStore((Store) args
						.getParcelable(BookItem.storeKey));
			}
			if (args.containsKey(BookItem.publisherKey)) {
				bookItem.setPublisher((Publisher) args
						.getParcelable(BookItem.publisherKey));
			}
			if (args.containsKey(BookItem.itemKey)) {
				bookItem.setItem((Item) args.getParcelable(BookItem.itemKey));
			}
		} else {
			if (getIntent().getAction() != null
					&& getIntent().getAction().equals(
							Intent.ACTION_VIEW)) {
				// For a view link, the book id is the last path segment as an integer; for
				// example, a path ending in "/book/1234" gives 1234. If parsing fails, the id
				// stays 0.
				String lastSegment = getIntent().getData()
						.getLastPathSegment();
				if (lastSegment.contains("/")) {
					lastSegment = lastSegment.replace("/", "");
				}
				int bookId = 0;
				try {
					bookId = Integer.parseInt(lastSegment);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bookItem = new BookItem();
				Book book = new Book();
				book.setId(bookId);
				bookItem.setBook(book);
			} else {
				bookItem = new BookItem();
				Book book = new Book();
				// A normal launch passes only the id and extension; the rest arrives with
				// loadBookDetail.
				book.setId(args.getLong("bookId"));
				book.setExtension(args.getString("extension"));
				bookItem.setBook(book);
			}
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AksaramayaApp) getApplication();
		activity = this;
		setContentView(R.layout.video_detail);
		receiver = new BookActionReceiver();
		// Arguments are loaded first because bindViews reads origin and resolveSource reads
		// bookItem, member and the library fields.
		loadArguments(savedInstanceState);
		bindViews();
		resolveSource();
		loadBookDetail();
		recommendedList.setFocusable(false);
		loadRecommendedBooks();
		scrollView.smoothScrollTo(0, 0);
		loadBookDetail();
		// The account validity service starts after the screen's own requests are queued.
		startValidityCheck();
	}
	float touchDownY, touchUpY;
	/**
	 * Builds a tweet dialog prefilled with the promo text and the book's profile link. Share
	 * uploads the cover file from the image loader's disk cache together with the edited text,
	 * then records the share with the app.
	 */
	void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Share to Twitter");
		LayoutInflater inflater = LayoutInflater.from(activity);
		View vg = inflater.inflate(R.layout.share_to_twitter_dialog,
				null);
		ImageView cover = (ImageView) vg
				.findViewById(R.id.share_to_twitter_cover);
		ImageView image = (ImageView) vg
				.findViewById(R.id.share_to_twitter_image);
		image.setVisibility(View.GONE);
		final MocoEditText input = (MocoEditText) vg
				.findViewById(R.id.share_to_twitter_text);
		app.getImageLoader().displayImage(bookItem.getBook().getCover(), cover, app.getPlainOptions(AksaramayaApp.coverType),
	    		   app.getImageDownloader());
		input.setText(getResources().getString(
				R.string.get_this_book) + bookItem.getBook().getUrlProfile() +
				" via @sampleapp");
		builder.setPositiveButton(
				getResources().getString(com.folioreader.R.string.share),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						app.trackEvent("Book",
								"Share Via Twitter", bookItem
										.getBook().getTitle(), 0);
		        		// The upload runs on a separate thread because Android does not allow
		        		// network calls on the main thread. Failures are only printed.
		        		new Thread() {
		        			public void run() {
		        				ImageUpload twitterClient = app.getTwitterImageUpload();
		        				try {
		        					twitterClient.upload(app
			                    				.getImageLoader().getDiskCache()
			                    				.get(bookItem.getBook().getCover()), 
			                    				input.getText().toString());
		        					app.share(
		        							"Book",
		        							String.valueOf(bookItem
		        									.getBook().getId()),
		        							AksaramayaApp.twitterName,
		        							null);
		        				} catch (TwitterException e) {
		        					e.printStackTrace();
		        				}
		        			}
		        		}.start();
					}
				});
		builder.setView(vg);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Asks whether the membership in libraryId has expired. expired is reset to false before
	 * parsing. An active membership borrows or offers queue or library choice by copy counts, the
	 * same way getBook does, and an expired one prompts for renewal.
	 */
	void showExtendDialog() {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				expired = false;
				try {
					JSONObject metaJSONObject = response.getJSONObject("meta");
					int metaCode = metaJSONObject.getInt("code");
					if (metaCode == ApiEndpoints.ResponseKeys.statusOk) {
						expired = response.getBoolean("data");
						if (!expired) {
							if (getAvailableCopies() > 0) {
								addBook(BookDetail.ACTION_BORROW);
							} else {
								if (bookItem.getBook().getAvailableCopy() > 0) {
									new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
								} else {
									showQueueConfirm(libraryId, bookItem.getBook().getId());
								}
							}
						} else {
							promptMembership();
						}
					} else {
						app.showToast(metaJSONObject.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast(app.getErrorMessage(error));
			}
		};
		String url = app.getBaseUrl() + ApiEndpoints.isMembershipExpiredUrl
				+ "?access_token="
				+ app.getPrefs().getString(
						"access_token", "")
				+ "&library_id=" + libraryId;
		JsonObjectRequest request = new JsonObjectRequest(url, null, listener,
				errorListener);
		app.getRequestQueue().add(request);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null) {
			app.logDebug(this, requestCode + " ; " + resultCode + " ; " + data.toString());
		} else {
			app.logDebug(this, requestCode + " ; " + resultCode + " ; ");
		}
		// A chosen library switches the screen into library mode and checks membership with
		// prompting on, which leads to the join alert or the expiry check. The result extras must
		// include library_id and elibrary.
		if (requestCode == BookDetail.REQUEST_CHOOSE_LIBRARY && resultCode == Activity.RESULT_OK) {
			fromLibrary = true;
			libraryId = data.getExtras().getInt("library_id");
			library = (ELibrary) data.getExtras().getParcelable("elibrary");
			checkMembership(true);
			app.logDebug(this, "Charge " + library.getMembership().getFee());
		} 
		// TwitterActivity answering RESULT_OK means the account is now linked, so the share dialog
		// opens.
		if (requestCode == shareRequestCode && resultCode == Activity.RESULT_OK) {
			showShareDialog();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity first, then the progress loop is removed and the timing
		// fields are zeroed, as in back().
		super.onBackPressed();
		handler.removeCallbacks(progressUpdater);
		currentPosition = 0.0;
		duration = 0.0;
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The reviews list gets the book id inside a "data" bundle. The want and reads buttons
		// need a token and open user lists of queue and borrower type for this book.
		case R.id.video_detail_new_btnTotalReviews:
			Intent intent = new Intent(activity, ReviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("bookid", bookItem.getBook().getId());
			intent.putExtra("data",bundle);
			startActivity(intent);
			break;
		case R.id.video_detail_new_btnTotalWant:
			if (app.hasAccessToken()) {
            	Intent i = new Intent(activity, UserActionActivity.class);
            	Bundle data = new Bundle();
            	data.putInt(BookUserListFragment.LOAD_TYPE_KEY, 
            			BookUserListFragment.TYPE_QUEUE);
            	data.putLong("key", bookItem.getBook().getId());
            	i.putExtra("data", data);
            	startActivity(i);
            } else {
            	startLoginActivity();
            }
			break;
		case R.id.video_detail_new_btnTotalReads:
			if (app.hasAccessToken()) {
				intent = new Intent(activity, UserActionActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putInt(BookUserListFragment.LOAD_TYPE_KEY, 
						BookUserListFragment.TYPE_BORROWERS);
				bundle1.putLong("key", bookItem.getBook().getId());
				intent.putExtra("data", bundle1);
				startActivity(intent);
			} else {
				startLoginActivity();
			}
			break;
		case R.id.video_detail_ibFullScreen:
			// The current orientation decides the toggle. Portrait goes full screen in landscape
			// and hides the toolbar, footer and details. Landscape restores portrait and shows
			// them again, and the icon flips each time.
			int orientation = getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				toolbarRoot.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				scrollView.setVisibility(View.GONE);
				fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit);
			}else{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				toolbarRoot.setVisibility(View.VISIBLE);
				footer.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.VISIBLE);
				fullScreenButton.setImageResource(R.drawable.ic_fullscreen);
			}
			break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; a pause without a matching resume would make
		// unregisterReceiver throw.
		unregisterReceiver(receiver);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				AksaramayaApp.downloadUpdateStatusAction);
		IntentFilter filter1 = new IntentFilter(
				AksaramayaApp.downloadProgressAction);
		IntentFilter filter2 = new IntentFilter(
				AksaramayaApp.downloadCannotStartAction);
		// The same receiver is registered once per action, so a single instance gets all three
		// download broadcasts.
		registerReceiver(receiver, filter);
		registerReceiver(receiver, filter1);
		registerReceiver(receiver, filter2);
		// A look-inside event with the title is logged on every resume, not only the first.
		app.onLogEvent("Book.LookInside." + bookItem.getBook().getTitle());
	}
	/**
	 * Saves the launch flags, the library with its membership flags and the parcelable parts of
	 * bookItem under the keys loadArguments reads back. Null parts of bookItem are left out.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(BookDetail.IS_EPUSTAKA_BOOK, fromLibrary);
		outState.putBoolean(BookDetail.FROM_CURRENT_TAB, fromExternal);
		outState.putInt(BookDetail.FROM_WHERE, origin);
		outState.putParcelable("elibrary", library);
		outState.putBoolean("isMember", member);
		outState.putBoolean("isExpired", expired);
		outState.putParcelable(BookItem.bookKey, bookItem.getBook());
		if (bookItem.getStore() != null) {
			outState.putParcelable(BookItem.storeKey, bookItem.getStore());
		}
		if (bookItem.getStatistic() != null) {
			outState.putParcelable(BookItem.statisticKey, bookItem.getStatistic());
		}
		if (bookItem.getPublisher() != null) {
			outState.putParcelable(BookItem.publisherKey, bookItem.getPublisher());
		}
		if (bookItem.getItem() != null) {
			outState.putParcelable(BookItem.itemKey, bookItem.getItem());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Each start scrolls the details back to the top.
		scrollView.fullScroll(View.FOCUS_UP);
		
		if (hasStarted) {
			loadBookDetail();
		} else {
			hasStarted = true;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Rating bar touches open the rate dialog for logged-in users and login for others.
		// Returning false still lets the bar react to the touch.
		if (v.getId() == R.id.video_detail_rating) {
			if (app.hasAccessToken()) {
				showRateDialog(v);
			} else {
				startLoginActivity();
			}
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			app.logDebug(this, "DOWN");
			// Other views only record the vertical touch positions; false leaves normal touch
			// handling in place.
			touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			app.logDebug(this, "CANCEL");
			break;
		case MotionEvent.ACTION_UP:
			app.logDebug(this, "UP");
			touchUpY = event.getY();
			break;
		case MotionEvent.ACTION_SCROLL:
			app.logDebug(this, "SCROLL");
			break;
		}
		return false;
	}
	/**
	 * Reuses PasswordDialog with the extend-membership title; its answer reaches
	 * onPasswordEntered.
	 */
	void promptMembership() {
		PasswordDialog dialog = new PasswordDialog();
		dialog.setListener(this);
		Bundle args = new Bundle();
		args.putString(PasswordDialog.titleKey, getResources().getString(
				R.string.extend_your_membership));
		args.putInt(PasswordDialog.actionKey, BookDetail.REQUEST_EXTEND_MEMBERSHIP);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "signup");
	}


	
	// Mengubah scene play dan pause
	public void pause(View v) {
		
		// Only the player pauses; the progress loop keeps running and keeps reading the paused
		// position.
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		videoView.pause();
	}
	
	// Digunakan untuk men-play-kan video
	public void play(View v) {	
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		// This first text uses the duration from the previous play (0 on the first one); it is
		// replaced below once getDuration has been read after start().
		durationText.setText(String.format("%d : %d",
				TimeUnit.MILLISECONDS.toMinutes((long) duration),
				TimeUnit.MILLISECONDS.toSeconds((long) duration)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes((long) duration))));
		videoView.requestFocus();
		thumbnail.setVisibility(View.GONE);
		videoView.start();
		// The duration is read right after start(), so the seek bar maximum and the end check in
		// progressUpdater use this value.
		duration = videoView.getDuration();
		currentPosition = videoView.getCurrentPosition();
		app.logDebug(this, "Start Timeee : " + currentPosition);
		durationText.setText(String.format(
				"%d : %d",
				TimeUnit.MILLISECONDS.toMinutes((long) duration),
				TimeUnit.MILLISECONDS.toSeconds((long) duration)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes((long) duration))));

		// The bar's max and progress are both in milliseconds, matching the value set by
		// progressUpdater.
		seekBar.setMax((int)duration);
		videoTitle.setVisibility(View.GONE);
        centerControls.setVisibility(View.GONE);
		bottomControls.setVisibility(View.GONE);
		blackScreen.setVisibility(View.GONE);
		seekBar.setProgress((int) currentPosition);
		// Each call posts the updater again; removeCallbacks in back(), onBackPressed() or
		// onDestroy() is what clears it.
		handler.postDelayed(progressUpdater, 100);
	}

	/**
	 * Records a non-member add-to-collection event, then shows an alert whose action
	 * REQUEST_JOIN_LIBRARY leads to the join dialog through onCommentCountChanged.
	 */
	void checkAddToCollection() {
		app.trackEvent("Book", "AddToCollection_NonMember", bookItem
				.getBook().getTitle(), 0);
		app.showAlertDialog(
    			this,
    			this,
    			BookDetail.REQUEST_JOIN_LIBRARY,
    			getResources().getString(
						R.string.yet_a_member),
				getResources().getString(
						R.string.please_input_password),
				getResources().getString(
						R.string.register_now));
	}

	/**
	 * Offers only the libraries listed on bookItem; the choice comes back through onActivityResult
	 * with REQUEST_CHOOSE_LIBRARY. An empty or missing list shows a toast.
	 */
	void openLibraryChooser() {
		if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {
			Intent i = new Intent(activity, ChooseLibrary.class);
			i.putParcelableArrayListExtra("elibraries",
					bookItem.getLibraries());
			startActivityForResult(i, BookDetail.REQUEST_CHOOSE_LIBRARY);
		} else {
			app.showToast(
					getResources().getString(
							R.string.no_epustaka_providing));
		}
	}
	
	//Mundurkan 5 detik
	public void rewind(View v) {
		// The test is strictly greater than 0. At 4000 ms, 4000 - 5000 = -1000, so nothing
		// happens; any position up to 5000 ms cannot rewind at all.
		if ((int) currentPosition - rewindStep > 0) {
			currentPosition -= rewindStep;
			videoView.seekTo((int) currentPosition);		
		}
	}

	public void onSucceedClosed() {
	}
	@Override
	public void onBorrowConfirmed() {
		// The user accepted the confirmation the server asked for, so the borrow is repeated with
		// confirm=1.
		confirmBorrow = true;
		addBook(BookDetail.ACTION_BORROW);
	}
	public void onBorrowCancelled() {
	}
	@Override
	public void onChooseLibSelected() {
		// The user picked another library, so the chooser opens; its result re-runs the membership
		// check.
		openLibraryChooser();
	}
	@Override
	public void onQueueSelected() {
		showQueueConfirm(libraryId, bookItem.getBook().getId());	
	}
	/**
	 * Adds the book to the waiting queue. The want count is raised before the request is sent, and
	 * the error listener or a refused reply lowers it again, so the shown count tracks the pending
	 * request.
	 */
	public void addToQueue(long bookId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject
					.put("book_id", bookId);
			jsonObject
					.put("access_token", app.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				JSONObject queueMeta = response.optJSONObject(ApiEndpoints.ResponseKeys.metaKey);
				// optInt defaults to statusOk, so a reply without a meta code counts as success;
				// only an explicit non-ok code undoes the count.
				if (queueMeta != null && queueMeta.optInt(ApiEndpoints.ResponseKeys.codeKey,
						ApiEndpoints.ResponseKeys.statusOk) != ApiEndpoints.ResponseKeys.statusOk) {
					app.showToast(queueMeta.optString(ApiEndpoints.ResponseKeys.errorMessageKey));
					bookItem.getStatistic()
							.setWantCount(bookItem.getStatistic().getWantCount() - 1);
					totalWantText.setText(String
							.valueOf(bookItem.getStatistic().getWantCount()));
					return;
				}
				SucceedDialogFragment succeedDialog = new SucceedDialogFragment();
				Bundle args = new Bundle();
				args.putString(SucceedDialogFragment.ARG_TITLE,
						getResources().getString(R.string.succes));
				args.putString(
						SucceedDialogFragment.ARG_MESSAGE,
						getResources()
						.getString(R.string.this_book_has_been_added_in_queue));
				succeedDialog.setArguments(args);
				succeedDialog.show(getSupportFragmentManager(), "succeed");
				// Any response without an error meta code is treated as success.
				setResult(Activity.RESULT_OK);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.showToast(app.getErrorMessage(error));
				error.printStackTrace();
				bookItem.getStatistic()
						.setWantCount(bookItem.getStatistic().getWantCount() - 1);
				totalWantText.setText(String
						.valueOf(bookItem.getStatistic().getWantCount()));
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()
				+ ApiEndpoints.addQueueUrl, jsonObject, listener, errorListener);
		// The count goes up before the request is sent, so the label shows the new want total at
		// once.
		bookItem.getStatistic().setWantCount(bookItem.getStatistic().getWantCount() + 1);
		totalWantText.setText(String
				.valueOf(bookItem.getStatistic().getWantCount()));
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	public void playLocalVideo (String file) {
		
		// Builds the path from the app's private storage. getDir("") gives a directory under the
		// app data folder; cutting at its last "/" and adding "/files" gives the sibling files
		// folder. Only the file name after the last "/" of the given path is kept, so
		// "a/b/clip.mp4" becomes ".../files/clip.mp4".
		try {
			File appDir = this.getDir("", Context.MODE_PRIVATE);
			//create a file instance (doesn't create a file)
			File videoFile = new File(appDir.toString().substring(0, appDir.toString().lastIndexOf("/"))+"/files", 
					file.substring(file.lastIndexOf("/")+1));
			// Readable by the app alone: the player and the retriever open the file in the app's
			// own process.
			videoFile.setReadable(true, true);			
			String internalFilePath = videoFile.getPath();
			
			Uri uri = Uri.fromFile(new File(internalFilePath));
			// Setting the URI prepares the player; playback does not start until play() is tapped.
			videoView.setVideoURI(uri);
			
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(internalFilePath);
			// The duration read from metadata is only logged; play() reads the duration from the
			// VideoView instead.
			String timeDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			retriever.release();
			app.logDebug(this, "Durasi : " + timeDuration);
			
			// The seek bar only displays progress; seeking goes through the forward and rewind
			// buttons.
			seekBar.setClickable(false);
		} catch (Exception e) {
			app.logDebug(this, e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onReady(String path) {
		app.logDebug(this,"Path : " + path);
		// The path is kept in downloadPath before the file is loaded into the VideoView.
		downloadPath = path;
		
		playLocalVideo(path);
	}
	
	String downloadPath;
	
	/**
	 * Asks the server whether the user already holds this title. On success the item is rebuilt
	 * from "out" and "pass", and the state, button and player controls are set to match. Timeout
	 * errors re-issue the same check at once, with no limit on attempts.
	 */
	public void checkHasBook(final boolean startDownload) {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()  {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject metaJSONObject = response
							.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
					int metaCode = metaJSONObject
							.getInt(ApiEndpoints.ResponseKeys.codeKey);
					if (metaCode == ApiEndpoints.ResponseKeys.statusOk) {
						JSONObject dataObject = response
								.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
						boolean hasBook;
						// The flag is accepted either as a JSON boolean or as the string "true" in
						// any letter case.
						if (dataObject.getString("has_book").equalsIgnoreCase(
								"true") || dataObject.getBoolean("has_book")) {
							hasBook = true;
						} else {
							hasBook = false;
						}
						if (hasBook) {
							// The item is rebuilt from "out" and "pass" only, so other item fields
							// from earlier loads are dropped, and accessState becomes owned.
							String out = dataObject.getString("out");
							String pass = dataObject.getString("pass");
							
							Item item = new Item();
							item.setOut(out);
							item.setPassword(pass);
							bookItem.setItem(item);
							accessState = BookDetail.STATE_OWNED;
							app.logDebug(this, item.getOut());
							// A file already on disk opens in the reader and enables the controls;
							// otherwise the download button is shown and the player stays
							// disabled.
							if(app.hasDownloadedFile(item.getOut())) {
								app.openBookReader(VideoDetail.this, 
										bookItem.getBook().getId(),
										bookItem.getBook().getTitle(),
										bookItem.getItem().getOut(),
										bookItem.getBook().getCover(),
										bookItem.getBook().getExtension(),
										bookItem.getItem().getType(),
										bookItem.getItem().getPassword(),
										bookItem.getAuthors(),
										bookItem.getBook().getUrlProfile());
								getVideoButton.setVisibility(View.GONE);
								centerControls.setVisibility(View.VISIBLE);
								bottomControls.setVisibility(View.VISIBLE);
								videoView.setEnabled(true);
							}else {
								getVideoButton.setVisibility(View.VISIBLE);
								getVideoText.setText(getResources().getString(R.string.download));
								
								centerControls.setVisibility(View.GONE);
								bottomControls.setVisibility(View.GONE);
								videoView.setEnabled(false);
							}
						} else {
							accessState = BookDetail.STATE_NOT_OWNED;
							centerControls.setVisibility(View.GONE);
							bottomControls.setVisibility(View.GONE);
							videoView.setEnabled(false);
						}
						
						// The download is requested after the state update whatever the ownership
						// answer; startDownload itself rejects paths that do not end in ".zip".
						if (startDownload) {
							startDownload();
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
				if (error instanceof TimeoutError) {
					checkHasBook(startDownload);
				}
			}

		};
		// The token is read from preferences as in checkMembership. The tag lets queued ownership
		// checks be found by name.
		String url = app.getBaseUrl()
				+ ApiEndpoints.isMyBookUrl
				+ "?access_token="
				+ app.getPrefs().getString(
						"access_token", "") + "&book_id="
				+ bookItem.getBook().getId();
		JsonObjectRequest request = new JsonObjectRequest(
				url, null, listener, errorListener);
		request.setTag("is-this-my-book");
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
}
