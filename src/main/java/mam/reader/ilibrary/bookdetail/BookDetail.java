/*
 * Shows one book, audio or video title with its details, statistics, donators and recommendations,
 * and drives how the user gets it: borrowing from a library, buying, renting, free download or
 * queueing, then downloading and opening it. onCreate reads the arguments, sets the starting
 * ownership state and sends the detail, ownership and recommendation requests, and their Volley
 * replies rebuild bookItem and rebind the views. The fields bookItem, ownership, isMember,
 * isExpired, libraryId and eLibrary are shared by all the listeners and decide what getBook does
 * on a tap. Downloads run in a service that reports back through broadcasts to DetailReceiver,
 * which is registered in onResume and removed in onPause. For mp3 titles a MediaPlayer, a seek bar
 * and a self-rescheduling Runnable give playback inside the page.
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
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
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
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.donation.DonationAct;
import mam.reader.ilibrary.donation.ThankDonatorsDialog;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.fragment.DiscountPromotionDialogFragment;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Item;
import mam.reader.ilibrary.model.book.Publisher;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.service.CheckAccountValidityService;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many listener interfaces so that dialogs, adapters, fragments and the application
 * object can call back into this screen; several of these callbacks have empty bodies. Every
 * network call is added to the application's shared Volley request queue, and each reply handler
 * reads or writes the shared state fields declared below.
 */
public class BookDetail extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, BookItemAdapter.LastItemListener, UserAdapter.UserActionListener,
        AksaramayaApp.PlayableReadyListener, ConfirmBorrow.BorrowConfirmListener, PasswordDialog.PasswordListener,
        QueueOrChooseLibDialog.QueueOrChooseListener, ReviewFragment.ReviewListener, VerificationDialog.VerificationDialogListener, RateDialog.RatingListener, BookUserListFragment.UsersLoadedListener, AlertDialogFragment.ActionListener, ConfirmDialogFragment.ConfirmListener, WifiBroadcastReceiver.WifiStateListener, WifiDetectDialog.WifiDetectListener, ThankDonatorsDialog.ThanksListener {

    /**
     * Intent and saved-state keys. readArguments reads them and onSaveInstanceState writes the
     * same keys back, so the two methods must stay in step when a key is added or renamed.
     */
    public static String IS_EPUSTAKA_BOOK = "isEpustakaBook";
    public static String LIBRARY_ID = "libraryId";
    public static String FROM_CURRENT_TAB = "fromCurrentTab";
    public static String FROM_WHERE = "fromWhere";
    public static String EXTRA_RELOAD = "reload";
    /**
     * Action codes passed to addBook. Each one picks the progress label, the request parameters
     * and the endpoint; any other value makes addBook return before the request is built.
     */
    public static int ACTION_BORROW = 1;
    public static int ACTION_BUY = 2;
    public static int ACTION_RENT = 3;
    public static int ACTION_DOWNLOAD = 4;
    /**
     * Origin codes stored in fromWhere. resolveOwnership sorts them into two groups: home, store,
     * collection, comment and search leave ownership unset until the server answers, while the
     * three library origins start at STATE_NOT_OWNED. FROM_COMMENT also makes initViews select the
     * comments tab.
     */
    public static int FROM_HOME = 1;
    public static int FROM_COLLECTION = 2;
    public static int FROM_STORE = 3;
    public static int FROM_SEARCH = 6;
    public static int FROM_EPUSTAKA = 4;
    public static int FROM_EPUSTAKA_SHELF = 5;
    public static int FROM_COMMENT = 7;
    public static int FROM_LIBRARY_SHELF = 86;
    AksaramayaApp app;
    FragmentActivity activity;
    ImageView ivCover;
    ImageView ivFreeBookBadge;
    RatingBar ratingBar;
    MocoTextView tvTitle;
    MocoTextView tvAuthor;
    MocoTextView tvPages;
    MocoTextView tvIsbn;
    MocoTextView tvSize;
    MocoTextView tvPublisher;
    MocoTextView tvPublicationDate;
    MocoTextView tvSynopsis;
    View vGetBook;
    MocoTextView tvGetBook;
    View vDonate;
    MocoTextView tvDonate;
    View panelExpired;
    MocoTextView tvExpiredIn;
    View tabWantThis;
    View tabIsReading;
    View tabHasRead;
    View tabComments;
    View vPoint;
    MocoTextView tvPoint;
    MocoTextView tvWantThisValue;
    MocoTextView tvIsReadingValue;
    MocoTextView tvHasReadValue;
    MocoTextView tvCommentsValue;
    View vDonators;
    /**
     * The book on screen. It starts as a shell holding only an id, and for the intent path an
     * extension, and is replaced whole by BookItem.fromJson when loadBookDetail succeeds.
     */
    BookItem bookItem;
    /**
     * With libraryId and eLibrary this ties the screen to one library. getAvailableCopies reads
     * that library's copy count, and onActivityResult sets all three together when the user picks
     * a library.
     */
    boolean isEpustakaBook;
    int libraryId;
    /**
     * Membership state for libraryId. It comes from the extras or saved state and is refreshed by
     * checkMembership, checkMembershipExpired, joinLibrary and extendMembership; getBook branches
     * on both flags.
     */
    boolean isMember;
    boolean isExpired;
    boolean fromCurrentTab;
    int fromWhere;
    /**
     * Holds STATE_OWNED, STATE_NOT_OWNED, or 0 while still unknown. With 0 a logged-in tap on the
     * get-book button does nothing, because getBook tests only the two named states.
     */
    int ownership;
    /**
     * Password typed in askPassword. addBook sends it while it is non-null, and a successful add
     * sets it back to null.
     */
    String bookPassword;
    MocoTextView tvRecBooks;
    View btnTotalWant;
    View btnTotalReads;
    View btnTotalReviews;
    MocoTextView tvTotalWant;
    MocoTextView tvTotalReads;
    MocoTextView tvTotalReviews;
    ELibrary eLibrary;
    /**
     * Set by onBorrowConfirmed so that the repeated borrow request carries confirm=1; nothing
     * shown here sets it back to false.
     */
    boolean confirmBorrow;
    View panelInfo;
    View panelButton;
    View panelButton2;
    View tabs;
    VerticalScrollview scrollView;
    ProgressBar progressBar;
    /**
     * Finger heights recorded by onTouch for down and up events on views other than the rating
     * bar.
     */
    float touchDownY;
    float touchUpY;
    LinearLayout layout;
    MocoTextView tvTotalCopy;
    MocoTextView tvTitleToolbar;
    int screenHeight;
    int toolbarHeight;
    int panelInfoHeight;
    int panelButtonHeight;
    int panelButton2Height;
    int tabsHeight;
    View toolbar;
    HListView hlistRecommendedBooks;
    /**
     * False until the first onStart. It lets onStart skip a reload on the first show, because
     * onCreate has already called loadBookDetail.
     */
    boolean started;
    BookItemAdapter recommendedAdapter;
    /**
     * Used both as the request code of the not-member alert and as the PasswordDialog action for
     * joining; onCommentCountChanged and onPasswordEntered route on this value.
     */
    public static int REQUEST_JOIN_LIBRARY = 1;
    /**
     * Action code of the out-of-stock confirm dialog; onConfirm matches it before calling
     * addToQueue.
     */
    public static int REQUEST_CONFIRM_QUEUE = 1234;
    public static int EXTRA_CODE;
    /**
     * One receiver instance, created in onCreate, registered for three download actions in
     * onResume and unregistered in onPause.
     */
    private DetailReceiver receiver;
    //MP3
    View vAudio;
    View vBook;
    View vMediaPlayer;
    MocoTextView tvPlayAudio;
    MocoTextView tvTimePlay;
    MocoTextView tvDuration;
    MocoTextView tvTitleAudio;
    ImageButton ibPlay;
    ImageButton ibPause;
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    ImageButton ibFastRewind;
    ImageButton ibFastForward;
    View toolbarView;
    View footer;
    View vBlackAudio;
    /**
     * Last path handed to onReady, stored for every file type, not only mp3.
     */
    String audioPath;
    /**
     * Playback position and total length in milliseconds. updateSeekBar refreshes currentPosition
     * every 100 ms, and forward and rewind step from that value.
     */
    private double currentPosition = 0;
    private double totalDuration = 0;
    /**
     * Created with the looper of the thread that constructs the activity; updateSeekBar is posted
     * to it.
     */
    private Handler handler = new Handler();
    /**
     * Skip step in milliseconds for forward and rewind, 5000 ms each way.
     */
    private int forwardTime = 5000;
    private int rewindTime = 5000;

    // Ownership states of the shown book
    static int STATE_OWNED = 1;
    static int STATE_NOT_OWNED = 2;
    /**
     * Request code for the ChooseLibrary activity; onActivityResult handles only this code.
     */
    static int REQUEST_CHOOSE_LIBRARY = 1;
    /**
     * PasswordDialog action for renewing a membership, matched in onPasswordEntered to call
     * extendMembership.
     */
    static int REQUEST_EXTEND_MEMBERSHIP = 13;

    /**
     * Four parallel arrays with one entry per tab in the same order: want, reading, read,
     * comments. selectTabWithVisibility receives all four together with a tab index from 0 to 3,
     * so the orders must match.
     */
    int[] tabActiveIndicatorIds = {R.id.book_detail_tab_want_this_active_indicator, R.id.book_detail_tab_is_reading_active_indicator, R.id.book_detail_tab_has_read_active_indicator, R.id.book_detail_tab_comments_active_indicator};
    int[] tabValueIds = {R.id.book_detail_tab_want_this_tvValue, R.id.book_detail_tab_is_reading_tvValue, R.id.book_detail_tab_has_read_tvValue, R.id.book_detail_tab_comments_tvValue};
    int[] tabCaptionIds = {R.id.book_detail_tab_want_this_tvCaption, R.id.book_detail_tab_is_reading_tvCaption, R.id.book_detail_tab_has_read_tvCaption, R.id.book_detail_tab_comments_tvCaption};
    int[] tabInactiveIndicatorIds = {R.id.book_detail_tab_want_this_inactive_indicator, R.id.book_detail_tab_is_reading_inactive_indicator, R.id.book_detail_tab_has_read_inactive_indicator, R.id.book_detail_tab_comments_inactive_indicator};
    //Donator
    int loginRequestCode = 123;
    /**
     * Parallel arrays for the three donator slots. bindActionViews fills slot i from the i-th
     * user, and follow() uses the same index to reset that slot's icons, so every array must keep
     * three entries in matching order.
     */
    int[] donatorViewIds = {R.id.book_detail_vDonator1, R.id.book_detail_vDonator2, R.id.book_detail_vDonator3};
    int[] donatorPhotoIds = {R.id.book_detail_ivPhoto_donator1, R.id.book_detail_ivPhoto_donator2, R.id.book_detail_ivPhoto_donator3};
    int[] donatorNameIds = {R.id.book_detail_tvName_donator1, R.id.book_detail_tvName_donator2, R.id.book_detail_tvName_donator3};
    int[] donatorDescIds = {R.id.book_detail_tvDesc_donator1, R.id.book_detail_tvDesc_donator2, R.id.book_detail_tvDesc_donator3};
    int[] donatorAddIds = {R.id.book_detail_ivAdd_donator1, R.id.book_detail_ivAdd_donator2, R.id.book_detail_ivAdd_donator3};
    int[] donatorRemoveIds = {R.id.book_detail_ivRemove_donator1, R.id.book_detail_ivRemove_donator2, R.id.book_detail_ivRemove_donator3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AksaramayaApp) getApplication();
        activity = this;
        setContentView(R.layout.book_detail);
        receiver = new DetailReceiver();
        // readArguments must run before initViews, because initViews picks the start tab from
        // fromWhere, and both must run before the branch below, which reads bookItem and the
        // looked-up views.
        readArguments(savedInstanceState);
        initViews();
        // Deep link. The id comes from the first path segment made only of digits; for example
        // segments book, 1234, some-title give 1234, and with no such segment the id stays 0. This
        // replaces the bookItem that readArguments built from the last segment.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri data = this.getIntent().getData();
            List<String> params = data.getPathSegments();
            app.logDebug(this, "host : " + data.getHost());
            // The logging reads segments 0 to 2, so it runs only when the link has at least three
            // path segments.
            if (params.size() > 2) {
                app.logDebug(this, "param 1 : " + params.get(0));
                app.logDebug(this, "param 2 : " + params.get(1));
                app.logDebug(this, "param 3 : " + params.get(2));
            }

            bookItem = new BookItem();
            Book book = new Book();
            int bookId = 0;
            for (String param : params) {
                if (TextUtils.isDigitsOnly(param)) {
                    bookId = Integer.parseInt(param);
                    break;
                }
            }

            book.setId(bookId);
            bookItem.setBook(book);
        }
        else {

            // Intent path: the extension arrived in the extras, and an mp3 switches the toolbar
            // title and shows the audio panels as well as the book panel.
            if (bookItem.getBook().getExtension().endsWith("mp3")) {
                tvTitleToolbar.setText(getResources().getString(R.string.title_toolbar_audio));
                vBook.setVisibility(View.VISIBLE);
                vAudio.setVisibility(View.VISIBLE);
                tvTitleAudio.setVisibility(View.VISIBLE);
                vBlackAudio.setVisibility(View.VISIBLE);
            } else {
                tvTitleToolbar.setText(getResources().getString(R.string.title_toolbar_book));
                vAudio.setVisibility(View.GONE);
                vBook.setVisibility(View.VISIBLE);
            }

        }
        // The player must exist before any listener or button can reach it, since back(), play,
        // onPause and onDestroy call it. prepareAudio later swaps in a new, prepared instance.
        mediaPlayer = new MediaPlayer();

        // The ownership, detail and recommendation requests are sent without waiting on each
        // other, so their replies can arrive in any order, and both checkOwnership and
        // bindActionViews set the get-book label and panels.
        resolveOwnership();

        loadBookDetail();

        hlistRecommendedBooks.setFocusable(false);
        loadRecommendedBooks();
        scrollView.smoothScrollTo(0, 0);
        // Starts CheckAccountValidityService on every creation of this screen, with no extras and
        // no result read back.
        checkAccountValidity();
    }

    private void checkAccountValidity() {
        Intent intent = new Intent(this, CheckAccountValidityService.class);
        startService(intent);
    }

    /**
     * Asks the server whether the user belongs to libraryId. With checkSignup true, as after a
     * library is chosen, a non-member gets the join alert and a member moves on to
     * checkMembershipExpired, which borrows or queues. With false a member still runs the expiry
     * check, and a non-member only sees the get-book button greyed. A timeout sends the same
     * request again with no limit on attempts; other errors show a toast.
     */
    void checkMembership(final boolean checkSignup) {

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Set to false first, so a non-OK code or a parse error leaves the user treated as
                // a non-member.
                isMember = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        isMember = response.getBoolean("data");
                        if (checkSignup) {
                            if (!isMember) showNotMemberAlert();
                            else checkMembershipExpired();
                        } else {
                            if (isMember) checkMembershipExpired();
                            else vGetBook.setBackgroundResource(R.color.deactive);
                        }
                    } else {
                        app.showToast(meta.getString("error_message"));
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
                    checkMembership(checkSignup);
                } else {
                    app.showToast(app.getErrorMessage(error));
                }
            }
        };

        // GET request with the token and library id in the query. The language resource is
        // appended directly after the library id, with no separator added here.
        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.isMemberUrl + "?access_token=" + app.getPrefs().getString("access_token", "") + "&library_id=" + libraryId + getResources().getString(R.string.language),
                null,
                successListener,
                errorListener);

        app.getRequestQueue().add(request);
    }

    /**
     * Resend callback from VerificationDialog. It posts a resend request for the saved user and,
     * on any reply it can parse, closes this activity, returning RESULT_OK with the confirm text
     * or RESULT_CANCELED with the error text under the message extra. A network error shows a
     * retry alert with code 1 and keeps the activity open.
     */
    @Override
    public void onResend() {
        JSONObject params = new JSONObject();
        try {
            params.put("pass_code", ApiEndpoints.apiToken);
            params.put("client_id", ApiEndpoints.clientId);
            params.put("username", app.getSavedUser().getUsername());
            params.put("confirm", ApiEndpoints.appVersion);
        } catch (JSONException e) {
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    Intent intent = new Intent();
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        intent.putExtra("message", meta.getString(ApiEndpoints.ResponseKeys.confirmKey));
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        intent.putExtra("message", meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                        setResult(Activity.RESULT_CANCELED, intent);
                    }
                    finish();
                } catch (JSONException e) {

                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showAlertDialog(activity, BookDetail.this, 1, "Failed!", app.getErrorMessage(error), getString(R.string.try_again));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                app.getBaseUrl() + ApiEndpoints.resendEmailUrl,
                params,
                successListener,
                errorListener
        );

        app.getRequestQueue().add(request);
    }

    /**
     * Shows the server's text in a DialogWarning; addBook uses it for a bad-request reply that has
     * neither an error code nor an error-message array.
     */
    private void showWarning(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        DialogWarning dialogWarning = new DialogWarning();
        dialogWarning.setArguments(bundle);
        dialogWarning.show(getSupportFragmentManager(), "Alert-dialog-warning");
    }

    /**
     * Shows VerificationDialog with the server's text; its resend action comes back through
     * onResend.
     */
    private void showVerification(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(VerificationDialog.MESSAGE_KEY, message);
        VerificationDialog dialogFragment = new VerificationDialog();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "verification-dialog");
    }

    /**
     * Prompts for a password. Continue stores it in bookPassword and calls addBook again with the
     * same action, so the repeated request carries the password. Cancel does nothing, and
     * bookPassword keeps whatever value it had.
     */
    private void askPassword(final int action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.simple_input_text, null);
        final EditText passwordInput = (EditText) view.findViewById(R.id.simple_input_text_input);
        builder.setTitle(getResources().getString(R.string.input_your_password));
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.continues), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bookPassword = passwordInput.getText().toString();
                addBook(action);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Posts a queue request for bookId. A success shows a confirmation dialog and sets RESULT_OK
     * so that the opening screen knows the user's lists changed.
     */
    public void addToQueue(long bookId) {
        JSONObject params = new JSONObject();
        try {
            params.put("book_id", bookId);
            params.put("access_token", app.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                JSONObject meta = response.optJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                // optInt falls back to statusOk, so a meta object without a code counts as
                // success, and so does a reply with no meta at all.
                if (meta != null && meta.optInt(ApiEndpoints.ResponseKeys.codeKey, ApiEndpoints.ResponseKeys.statusOk) != ApiEndpoints.ResponseKeys.statusOk) {
                    // A refused queue takes back the early increment, as the error listener does.
                    app.showToast(meta.optString(ApiEndpoints.ResponseKeys.errorMessageKey));
                    bookItem.getStatistic().setWantCount(bookItem.getStatistic().getWantCount() - 1);
                    tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
                    return;
                }
                SucceedDialogFragment succeedDialog = new SucceedDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString(SucceedDialogFragment.ARG_TITLE, getResources().getString(R.string.succes));
                bundle.putString(SucceedDialogFragment.ARG_MESSAGE, getResources().getString(R.string.this_book_has_been_added_in_queue));
                succeedDialog.setArguments(bundle);
                succeedDialog.show(getSupportFragmentManager(), "succeed");
                setResult(RESULT_OK);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showToast(app.getErrorMessage(error));
                error.printStackTrace();

                bookItem.getStatistic().setWantCount(bookItem.getStatistic().getWantCount() - 1);
                tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                app.getBaseUrl() + ApiEndpoints.addQueueUrl,
                params,
                successListener,
                errorListener
        );

        // The want count is raised and shown before the request is queued, so the number moves at
        // once; the error listener or a refused reply lowers it by one again. Success leaves it as
        // raised.
        bookItem.getStatistic().setWantCount(bookItem.getStatistic().getWantCount() + 1);
        tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Signs the user up to a library, by unique code when uniqueCode is non-null, otherwise by
     * password plus libraryId. On success both membership flags are set and the borrow choice from
     * getBook follows: a copy in this library means borrow, a copy elsewhere offers queue or
     * another library, and no copy anywhere asks to queue.
     */
    void joinLibrary(final String uniqueCode, final String password) {

        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.register_epustaka));
        progressDialog.show(getSupportFragmentManager(), "sign-up");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("access_token", app.getPrefs().getString("access_token", ""));
            if (uniqueCode != null) jsonObject.put("unique_code", uniqueCode);
            else {
                jsonObject.put("password", password);
                jsonObject.put("library_id", libraryId);
            }
            jsonObject.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            return;
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        // The tracked value is 0 for a password join and the membership fee for a
                        // code join; both read eLibrary, so it must be set before joining.
                        if (uniqueCode == null)
                            app.trackEvent("Library", "Joined", eLibrary.getLibrary().getName(), 0L);
                        else
                            app.trackEvent("Library", "Joined", eLibrary.getLibrary().getName(), eLibrary.getMembership().getFee());
                        isMember = true;
                        isExpired = false;

                        if (getAvailableCopies() > 0) {
                            addBook(ACTION_BORROW);
                        } else if (bookItem.getBook().getAvailableCopy() > 0) {
                            new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                        } else {
                            confirmQueue(libraryId, bookItem.getBook().getId());
                        }
                    } else {
                        app.showAlertDialog(activity, BookDetail.this, 1, getResources().getString(R.string.failed), meta.getString("error_message"), getResources().getString(R.string.try_again));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // A timeout runs the whole sign-up again, which shows a fresh progress dialog;
                // there is no limit on attempts.
                if (error instanceof TimeoutError) {
                    joinLibrary(uniqueCode, password);
                } else
                    app.showToast(getResources().getString(R.string.wrong_message) + app.getErrorMessage(error));
            }
        };

        String locUrl = app.getBaseUrl() + ApiEndpoints.signupMemberUrl;
        JsonObjectRequest signUpRequest = new JsonObjectRequest(locUrl, jsonObject, successListener, errorListener);
        app.logDebug(this, signUpRequest.getUrl());
        app.getRequestQueue().add(signUpRequest);
    }

    /**
     * Toolbar back. Playback stops first; a screen started from a deep link goes to the landing
     * page, any other closes. The seek bar reset and callback removal still run after finish(),
     * which only schedules the close.
     */
    public void back(View view) {
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW))
            app.openLandingPage(this);
        else
            finish();

        seekBar.setProgress(0);
        handler.removeCallbacks(updateSeekBar);
    }

    /**
     * Shares the book's profile URL with its title and logs a share event.
     */
    public void share(View view) {
        app.trackEvent("Book", "Share", bookItem.getBook().getTitle(), 0L);
        app.shareText(BookDetail.this, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
    }

    /**
     * Logged-in users get the menu with a recommend entry, others the other menu. The recommend
     * case checks login again and opens login when needed.
     */
    public void shareOrRecommend(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        if (app.isLoggedIn())
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu, popupMenu.getMenu());
        else
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_item_menu_recommend:
                        if (app.isLoggedIn()) {
                            Intent intent = new Intent(activity, SendThingToFriends.class);
                            intent.putExtra(SendThingToFriends.sendWhatKey, SendThingToFriends.modeRecommend);
                            intent.putExtra(SendThingToFriends.bookItemKey, bookItem);
                            startActivity(intent);
                        } else openLogin();
                        break;
                    case R.id.book_item_menu_share:
                        app.trackEvent("Book", "Share", bookItem.getBook().getTitle(), 0L);
                        app.shareText(activity, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * RateDialog reports the chosen stars back through onRated, which posts them.
     */
    public void showRateDialog(View view) {
        RateDialog rateDialog = new RateDialog();
        rateDialog.show(getSupportFragmentManager(), "rate");
    }

    /**
     * Seeks only if the step stays within the length. For example, position 58000 with length
     * 60000 gives 63000, which is too far, so nothing happens; position 50000 gives 55000 and
     * seeks there.
     */
    public void forward(View view) {

        app.logDebug(this, "Forward : "+currentPosition +" - "+forwardTime +" - "+totalDuration);
        if((int)currentPosition+forwardTime <= totalDuration){
            currentPosition = currentPosition+forwardTime;
            mediaPlayer.seekTo((int)currentPosition);
        }

    }

    /**
     * Seeks only if the result stays above 0. Position 4000 gives -1000 and position 5000 gives 0,
     * and both leave playback where it is; position 8000 seeks to 3000.
     */
    public void rewind(View view) {
        if((int)currentPosition-rewindTime > 0){
            currentPosition = currentPosition-rewindTime;
            mediaPlayer.seekTo((int)currentPosition);
        }
    }

    /**
     * Swaps the buttons and pauses. updateSeekBar stays scheduled, so currentPosition keeps
     * tracking the paused position.
     */
    public void pause(View view){
        ibPlay.setVisibility(View.VISIBLE);
        ibPause.setVisibility(View.GONE);
        mediaPlayer.pause();
    }

    /**
     * Handler for the play button. If the player is already playing it is stopped and prepared
     * again, leaving it ready but silent. Otherwise it starts, the length and position are read
     * back, the seek bar range becomes the length in milliseconds, and updateSeekBar is first run
     * after 100 ms.
     */
    public void play(View view) {
        ibPlay.setVisibility(View.GONE);
        ibPause.setVisibility(View.VISIBLE);

        // Minutes then leftover seconds, without padding: 125000 ms gives 2 minutes and 125 - 120
        // = 5 seconds, shown as "2 : 5". Here totalDuration still holds the value from an earlier
        // start, and it is written again below once the player reports its length.
        tvDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) totalDuration),
                TimeUnit.MILLISECONDS.toSeconds((long) totalDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) totalDuration))));

        if(mediaPlayer.isPlaying()){
            try {
                mediaPlayer.stop();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            mediaPlayer.start();

            totalDuration = mediaPlayer.getDuration();
            currentPosition = mediaPlayer.getCurrentPosition();
            tvDuration.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) totalDuration),
                    TimeUnit.MILLISECONDS.toSeconds((long) totalDuration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) totalDuration))));

            seekBar.setMax((int) totalDuration);
            seekBar.setProgress((int) currentPosition);

            handler.postDelayed(updateSeekBar, 100);
        }
    }

    /**
     * Copies the player position into the seek bar and the elapsed label on each run. When the
     * position equals totalDuration exactly the play button comes back; the completion listener
     * set in prepareAudio does the same at the end of the file.
     */
    private Runnable updateSeekBar = new Runnable() {

        @Override
        public void run() {
            currentPosition = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int)currentPosition);

            tvTimePlay.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));

            if(currentPosition == totalDuration){
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }
            // Reschedules itself every 100 ms. back(), onBackPressed() and onDestroy() remove it.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Logged-in users go to DonationAct with the bookItem; others go to login with
     * loginRequestCode, a code whose result onActivityResult leaves alone.
     */
    public void donate(View view) {
        if (app.isLoggedIn()) {
            Intent donationActivity = new Intent(this, DonationAct.class);
            donationActivity.putExtra("bookItem", bookItem);
            startActivity(donationActivity);
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), loginRequestCode);
        }
    }

    /**
     * Sends follow or unfollow for one donator, choosing unfollow when user.isFollowing() is true.
     * The icon click handlers in bindActionViews flip the icons before this request returns, and
     * position is the donator slot index used to reach them again.
     */
    public void follow(View view, final User user, final int position) {
        String url;
        if (user.isFollowing()) url = app.getBaseUrl() + ApiEndpoints.unfollowUrl;
        else url = app.getBaseUrl() + ApiEndpoints.followUrl;

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getPrefs().getString("access_token", ""));
            params.put("recipient_type", "User");
            params.put("recipient_key", user.getId());
            params.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(activity, response);
                // On an unsuccessful reply the icons are reset to match user.isFollowing(), undoing
                // the flip done by the click handler.
                if (!apiResponse.isSuccess()) {
                    if (user.isFollowing()) {
                        ((ImageView) findViewById(donatorAddIds[position])).setVisibility(View.GONE);
                        ((ImageView) findViewById(donatorRemoveIds[position])).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) findViewById(donatorAddIds[position])).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(donatorRemoveIds[position])).setVisibility(View.GONE);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, error.toString());
                app.showToast(app.getErrorMessage(error));
                // Same icon reset as an unsuccessful reply, after a toast with the error text.
                if (user.isFollowing()) {
                    ((ImageView) findViewById(donatorAddIds[position])).setVisibility(View.GONE);
                    ((ImageView) findViewById(donatorRemoveIds[position])).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) findViewById(donatorAddIds[position])).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(donatorRemoveIds[position])).setVisibility(View.GONE);
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                url,
                params,
                successListener,
                errorListener
        );

        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Fills the screen state from, in order of preference, the saved bundle, a bundle built for a
     * deep link (not a library book, not from the current tab, opened from the store) or the
     * intent extras.
     */
    void readArguments(Bundle instanceState) {
        Bundle bundle;
        if (instanceState != null) {
            bundle = instanceState;
        } else {
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                bundle = new Bundle();
                bundle.putBoolean(IS_EPUSTAKA_BOOK, false);
                bundle.putBoolean(FROM_CURRENT_TAB, false);
                bundle.putInt(FROM_WHERE, FROM_STORE);
            } else {
                bundle = getIntent().getExtras();
            }
        }
        // When the flag is true, eLibrary must be in the bundle, since its library id is read at
        // once.
        isEpustakaBook = bundle.getBoolean(IS_EPUSTAKA_BOOK);
        if (isEpustakaBook) {
            eLibrary = bundle.getParcelable("elibrary");
            isMember = bundle.getBoolean("isMember");
            isExpired = bundle.getBoolean("isExpired");
            libraryId = eLibrary.getLibrary().getId();
        }
        fromCurrentTab = bundle.getBoolean(FROM_CURRENT_TAB);
        // fromWhere is read only when the screen was not opened from the current tab; otherwise it
        // keeps its default 0.
        if (!fromCurrentTab) fromWhere = bundle.getInt(FROM_WHERE);

        // Restoring rebuilds bookItem from the parcelables onSaveInstanceState wrote: book,
        // statistic, store, publisher and item. Authors, libraries, users and other parts come
        // back only when loadBookDetail replaces bookItem.
        if (instanceState != null) {
            bookItem = new BookItem();
            bookItem.setBook((Book) bundle.getParcelable(BookItem.bookKey));

            if (bundle.containsKey(BookItem.statisticKey)) bookItem.setStatistic((Statistic) bundle.getParcelable(BookItem.statisticKey));
            if (bundle.containsKey(BookItem.storeKey)) bookItem.setStore((Store) bundle.getParcelable(BookItem.storeKey));
            if (bundle.containsKey(BookItem.publisherKey))
                bookItem.setPublisher((Publisher) bundle.getParcelable(BookItem.publisherKey));
            if (bundle.containsKey(BookItem.itemKey))
                bookItem.setItem((Item) bundle.getParcelable(BookItem.itemKey));

        } else {

            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                // Deep-link id taken from the last path segment; a segment that is not a number
                // leaves the id at 0. onCreate then sets the id again from the first all-digit
                // segment.
                String pathParams = this.getIntent().getData().getLastPathSegment();

                if (pathParams.contains("/")) {
                    pathParams.replace("/", "");
                }
                int bookId = 0;
                try {
                    bookId = Integer.parseInt(pathParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bookItem = new BookItem();
                Book book = new Book();
                book.setId(bookId);
                bookItem.setBook(book);
            } else {
                // The extras carry only bookId and extension; the rest of the book arrives with
                // loadBookDetail.
                bookItem = new BookItem();
                Book book = new Book();
                book.setId(bundle.getLong("bookId"));
                book.setExtension(bundle.getString("extension"));
                bookItem.setBook(book);
            }

        }
    }

    /**
     * Sets the starting ownership from where the screen was opened. Opening from the current tab
     * means owned, with no request. Store-type origins and library origins both call
     * checkOwnership(false) when logged in, but library origins first set STATE_NOT_OWNED so that
     * getBook can act before the reply, while store-type origins leave ownership at 0 until then.
     * A logged-out user gets no request at all.
     */
    void resolveOwnership() {

        app.logDebug(this, "From Shelf : " + fromWhere);

        if (fromCurrentTab) {
            ownership = STATE_OWNED;
        } else {
            if (fromWhere == FROM_HOME || fromWhere == FROM_STORE || fromWhere == FROM_COLLECTION || fromWhere == FROM_COMMENT || fromWhere == FROM_SEARCH) {
                if (!app.isLoggedIn()) return;
                else checkOwnership(false);
            } else if (fromWhere == FROM_EPUSTAKA || fromWhere == FROM_EPUSTAKA_SHELF || fromWhere == FROM_LIBRARY_SHELF) {
                ownership = STATE_NOT_OWNED;
                if (!app.isLoggedIn()) return;
                else checkOwnership(false);
            } else {
                // Any other fromWhere lands here and ownership stays 0.
                app.showToast("Unknown from where");
            }
        }
    }

    /**
     * Asks whether the user already has the book. If so it stores the file name (out) and password
     * in a new Item on bookItem, marks the book owned and sets panels and button: a downloaded mp3
     * opens the reader and shows the player, another downloaded file gets Read, and a file not yet
     * on the device gets Download. Otherwise ownership becomes STATE_NOT_OWNED. With downloadAfter
     * true, downloadBook runs after either outcome, which is how addBook starts the download after
     * a successful add.
     */
    public void checkOwnership(final boolean downloadAfter) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey).getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject data = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                        // has_book counts as yes when it is the string "true" in any letter case
                        // or a JSON boolean true.
                        if (data.getString("has_book").equalsIgnoreCase("true") || data.getBoolean("has_book")) {
                            String out = data.getString("out");
                            String pass = data.getString("pass");
                            Item item = new Item();
                            item.setOut(out);
                            item.setPassword(pass);
                            bookItem.setItem(item);
                            ownership = STATE_OWNED;
                            app.logDebug(this, item.getOut());
                            if (app.hasDownloadedFile(item.getOut())) {
                                app.logDebug(this, "Extension : " + bookItem.getBook().getExtension());
                                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                                    vBook.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.VISIBLE);
                                    vMediaPlayer.setVisibility(View.VISIBLE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                    vGetBook.setVisibility(View.GONE);
                                    app.openBookReader(BookDetail.this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(), bookItem.getBook().getExtension(), bookItem.getItem().getType(), bookItem.getItem().getPassword(), bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                                } else {
                                    vBook.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.GONE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                    tvGetBook.setText(getResources().getString(R.string.read));
                                }
                                vGetBook.setBackgroundResource(R.drawable.selector_green_button);
                            } else {
                                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                                    vBook.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.VISIBLE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.VISIBLE);
                                } else {
                                    vBook.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.GONE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                }
                                tvGetBook.setText(getResources().getString(R.string.download));
                            }
                        } else {
                            ownership = STATE_NOT_OWNED;
                        }
                        if (downloadAfter) {
                            downloadBook();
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
                // Only a timeout is retried, with no limit on attempts; any other error leaves
                // ownership as it was.
                if (error instanceof TimeoutError) {
                    checkOwnership(downloadAfter);
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.isMyBookUrl + "?access_token=" + app.getPrefs().getString("access_token", "") + "&book_id=" + bookItem.getBook().getId() + getResources().getString(R.string.language),
                null,
                successListener,
                errorListener);
        request.setTag("is-this-my-book");
        app.getRequestQueue().add(request);
    }

    /**
     * Copies the loaded book into the info views. The statistics block is optional; when it is
     * missing, the rating and counters keep whatever they showed before.
     */
    void bindBookDetail() {
        if (bookItem != null) {
            if (bookItem.getStatistic() != null) {
                ratingBar.setRating(bookItem.getStatistic().getRating());
                tvWantThisValue.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
                tvIsReadingValue.setText(String.valueOf(bookItem.getStatistic().getReadingCount()));
                tvHasReadValue.setText(String.valueOf(bookItem.getStatistic().getTotalReads()));
                tvCommentsValue.setText(String.valueOf(bookItem.getStatistic().getReviewCount()));

                tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
                tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalReads()));
                tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getReviewCount()));

            }
            tvTitle.setText(bookItem.getBook().getTitle());
            tvTitleAudio.setText(bookItem.getBook().getTitle());

            // Author names are joined with Arrays.toString and the brackets are cut off: names A
            // and B give "[A, B]" and then "A, B". Linked authors turn blue; without them the
            // book's plain author text, or "-", is shown.
            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
                String[] authors = new String[bookItem.getAuthors().size()];
                int i = 0;
                for (Author author : bookItem.getAuthors()) {
                    authors[i] = author.getName();
                    i++;
                }
                String authors_string = Arrays.toString(authors);
                tvAuthor.setText(authors_string.substring(1, authors_string.length() - 1));
                tvAuthor.setTextColor(getResources().getColor(R.color.blue));
            } else {
                tvAuthor.setText(bookItem.getBook().getAuthors() != null ? bookItem.getBook().getAuthors() : "-");
            }
            tvSize.setText(bookItem.getBook().getSize());
            tvPages.setText(String.valueOf(bookItem.getBook().getPages()));
            app.logDebug(this, bookItem.getBook().getPublishedDate());
            // A date containing "-" shows only the text before the first "-", e.g. "2015-03-01" →
            // "2015". Without "-" the value is shown as is, and a missing date shows "-".
            tvPublicationDate.setText(bookItem.getBook().getPublishedDate() != null && bookItem.getBook().getPublishedDate().length() != 0 ? bookItem.getBook().getPublishedDate().indexOf("-") != -1 ? bookItem.getBook().getPublishedDate().substring(0, bookItem.getBook().getPublishedDate().indexOf("-")) : bookItem.getBook().getPublishedDate() : "-");
            app.logDebug(this, bookItem.getBook().getIsbn());
            tvIsbn.setText(bookItem.getBook().getIsbn());

            // A publisher object's name takes precedence over the book's own publisher name field.
            tvPublisher.setText(bookItem.getPublisher() != null ? bookItem.getPublisher().getName() : bookItem.getBook().getPublisherName());

            // The expiry panel shows only when the owned item has a non-empty expiredIn text.
            if (bookItem.getItem() != null && bookItem.getItem().getExpiredIn() != null && bookItem.getItem().getExpiredIn().length() > 0) {
                panelExpired.setVisibility(View.VISIBLE);
                tvExpiredIn.setText(bookItem.getItem().getExpiredIn());
            } else {
                panelExpired.setVisibility(View.GONE);
            }

            tvSynopsis.setText(bookItem.getBook().getDescription() != null ? Html.fromHtml(bookItem.getBook().getDescription()) : getResources().getString(R.string.no_description));
            ivFreeBookBadge.setVisibility(View.GONE);

            // The count comes from getAvailableCopies, so for a library book it is that library's
            // count, not the book total.
            tvPoint.setText(getAvailableCopies() + " COPY");

            // The original cover URL is preferred, with the regular cover as the fallback.
            String coverUrl = bookItem.getBook().getCoverOrigin() != null ? bookItem.getBook().getCoverOrigin() : bookItem.getBook().getCover();
            app.logDebug(this, "COVER " + coverUrl);
            app.getImageLoader().displayImage(coverUrl, ivCover, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
            app.logDebug(this, "Harga : " + bookItem.getBook().getPrice());

            // A price of exactly 0 disables and greys the donate button; any other price enables
            // it.
            if (bookItem.getBook().getPrice() == 0) {
                vDonate.setEnabled(false);
                vDonate.setClickable(false);
                vDonate.setBackgroundResource(R.drawable.grey_button);
            } else {
                vDonate.setEnabled(true);
                vDonate.setClickable(true);
                vDonate.setBackgroundResource(R.drawable.selector_green_roundbutton);
            }
        }
    }

    /**
     * Sends the add request for one of the four actions and handles every reply. It shows a label
     * and progress dialog, builds the parameters (rent adds the rent price id, borrow adds the
     * library id and maybe confirm=1, buy and download need only the shared fields) and posts to
     * the action's endpoint.
     */
    public void addBook(final int action) {
        String label = "";
        if (action == ACTION_BORROW) {
            if (bookItem.getBook().getExtension().endsWith("mp4")) {
                label = getResources().getString(R.string.borrow_video);
            } else if (bookItem.getBook().getExtension().endsWith("mp3")) {
                label = getResources().getString(R.string.borrow_audio);
            } else {
                label = getResources().getString(R.string.borrow_books);
            }
        } else if (action == ACTION_BUY) {
            label = "Buy book";
        } else if (action == ACTION_RENT) {
            label = "Rent book";
        } else if (action == ACTION_DOWNLOAD) {
            label = getResources().getString(R.string.download);
        }
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(label);
        progressDialog.show(getSupportFragmentManager(), "add-book");

        //Parameters
        JSONObject params = new JSONObject();
        try {
            params.put(AppConstants.ACCESS_TOKEN_KEY, app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
            params.put("book_id", bookItem.getBook().getId());
            if (action == ACTION_RENT) {
                params.put("price_id", bookItem.getRentPricing().getId());
            } else if (action == ACTION_BORROW) {
                params.put("library_id", eLibrary.getLibrary().getId());
                // confirm=1 is sent once ConfirmBorrow has been accepted, which tells the server
                // the user agreed to what it asked to confirm.
                if (confirmBorrow) params.put("confirm", 1);
            } else if (action != ACTION_BUY && action != ACTION_DOWNLOAD) {
                return;
            }

            // Present only after askPassword; it is sent with any action, not just buy or rent.
            if (bookPassword != null) {
                params.put("password", bookPassword);
            }

            params.put("language", getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Response
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                progressDialog.dismiss();
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    // Success clears the password, shows a stored message that matches mp4, mp3 or
                    // other files, logs the action, sets the button to Download and calls
                    // checkOwnership(true), whose reply fills the item and starts downloadBook.
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        bookPassword = null;
                        SucceedDialogFragment succeedDialog = new SucceedDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SucceedDialogFragment.ARG_TITLE, getResources().getString(R.string.succes));
                        bundle.putString("message", bookItem.getBook().getExtension().endsWith("mp4") ? getResources().getString(R.string.this_video_will_be_stored) : (bookItem.getBook().getExtension().endsWith("mp3") ? getResources().getString(R.string.this_audio_will_be_stored) : getResources().getString(R.string.this_book_will_be_stored)));

                        succeedDialog.setArguments(bundle);
                        succeedDialog.show(getSupportFragmentManager(), "Berhasil");
                        setResult(RESULT_OK);

                        if (action == ACTION_BORROW)
                            app.trackEvent("Book", "Borrow", bookItem.getBook().getTitle(), 0L);
                        else if (action == ACTION_BUY)
                            app.trackEvent("Book", "Buy", bookItem.getBook().getTitle(), 0L);
                        else if (action == ACTION_RENT)
                            app.trackEvent("Book", "Rent", bookItem.getBook().getTitle(), 0L);
                        else app.trackEvent("Book", "Download Free", bookItem.getBook().getTitle(), 0L);

                        if (action == ACTION_BUY || action == ACTION_RENT) {
                            app.onLogEvent("Book.Paid." + bookItem.getBook().getTitle());
                        }

                        tvGetBook.setText(getResources().getString(R.string.download));
                        checkOwnership(true);

                    } else if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusBadRequest) {
                        app.logDebug(this, response.toString());
                        // Bad request for borrow or download. Error code request_confirm opens
                        // ConfirmBorrow, whose accept repeats the borrow with confirm=1;
                        // unverified opens VerificationDialog; other codes do nothing. Without an
                        // error code, an error-message array shows its first entry as a toast,
                        // otherwise the text shows in a warning dialog.
                        if (action != ACTION_BUY && action != ACTION_RENT) {
                            if (meta.has("error_code")) {
                                String error = meta.getString("error_code");
                                if (error.equalsIgnoreCase("request_confirm")) {
                                    ConfirmBorrow confirmBorrowDialog = new ConfirmBorrow();
                                    confirmBorrowDialog.show(getSupportFragmentManager(), "confirm-borrow");
                                } else if (error.equalsIgnoreCase("unverified")) {
                                    showVerification(meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                                }
                            } else {
                                if (meta.optJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey) == null) {
                                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusBadRequest) {
                                        showWarning(meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                                    }
                                } else {
                                    app.showToast(meta.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey).getString(0));
                                }

                            }
                        } else {
                            // Buy or rent: request_password or invalid_password opens askPassword,
                            // which sends the same action again with the typed password; any other
                            // error is shown as a toast.
                            if (meta.has("error_code")) {
                                String error = meta.getString("error_code");
                                if (error.equalsIgnoreCase("request_password") ||
                                        error.equalsIgnoreCase("invalid_password")) {
                                    askPassword(action);
                                } else {
                                    app.showToast(meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                                }

                            } else {
                                app.showToast(meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey));
                            }
                        }
                    } else if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == 500) {
                        app.showToast(meta.getString("error_message"));
                    } else {
                        app.showToast(meta.getJSONArray(ApiEndpoints.ResponseKeys.errorMessageKey).getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                app.showToast(getResources().getString(R.string.problem_adding_book_to_collection) + app.getErrorMessage(error));
            }
        };

        String url;
        if (action == ACTION_BORROW)
            url = app.getBaseUrl() + ApiEndpoints.borrowBookAltUrl;
        else if (action == ACTION_BUY)
            url = app.getBaseUrl() + ApiEndpoints.buyBookUrl;
        else if (action == ACTION_RENT)
            url = app.getBaseUrl() + ApiEndpoints.rentBookUrl;
        else if (action == ACTION_DOWNLOAD)
            url = app.getBaseUrl() + ApiEndpoints.downloadFreeUrl;
        else url = "";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                successListener,
                errorListener
        );

        // Timeout of 120000 ms (two minutes), 0 retries, backoff multiplier 2.0: Volley makes a
        // single attempt, so it never sends the add a second time by itself.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 2.0F));

        request.setTag("add-book");
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);

    }

    /**
     * Opens PasswordDialog with action REQUEST_JOIN_LIBRARY; the typed password comes back through
     * onPasswordEntered and goes to joinLibrary(null, password).
     */
    public void showJoinLibraryDialog() {
        PasswordDialog signupDialog = new PasswordDialog();
        signupDialog.setListener(this);
        Bundle args = new Bundle();
        args.putString(PasswordDialog.titleKey, getResources().getString(R.string.join_epustaka));
        args.putInt(PasswordDialog.actionKey, REQUEST_JOIN_LIBRARY);
        signupDialog.setArguments(args);
        signupDialog.show(getSupportFragmentManager(), "signup");
    }

    /**
     * Opens PasswordDialog with action REQUEST_EXTEND_MEMBERSHIP; the typed password comes back
     * through onPasswordEntered and goes to extendMembership.
     */
    void showExtendMembershipDialog() {
        PasswordDialog signupDialog = new PasswordDialog();
        signupDialog.setListener(this);
        Bundle args = new Bundle();
        args.putString(PasswordDialog.titleKey, getResources().getString(R.string.extend_your_membership));
        args.putInt(PasswordDialog.actionKey, REQUEST_EXTEND_MEMBERSHIP);
        signupDialog.setArguments(args);
        signupDialog.show(getSupportFragmentManager(), "signup");
    }

    /**
     * Example: with libraryId 7 and library 7 listing 2 copies, the result is 2 even if the book
     * total is 10; if library 7 is not in the list, the loop finds nothing and the total 10 is
     * returned. For a book that is not a library book the total is returned at once.
     */
    int getAvailableCopies() {
        if (isEpustakaBook) {
            // getLibraries() must be non-null whenever isEpustakaBook is true.
            for (ELibrary library : bookItem.getLibraries()) {
                if (library.getLibrary().getId() == libraryId) return library.getLibrary().getAvailableCopy();
            }
        }
        return bookItem.getBook().getAvailableCopy();
    }


    /**
     * Logs the attempt and shows an alert with code REQUEST_JOIN_LIBRARY; onCommentCountChanged
     * called with that code opens the join dialog.
     */
    void showNotMemberAlert() {
        app.trackEvent("Book", "AddToCollection_NonMember", bookItem.getBook().getTitle(), 0L);
        app.showAlertDialog(this, this, REQUEST_JOIN_LIBRARY, getResources().getString(R.string.yet_a_member), getResources().getString(R.string.please_input_password), getResources().getString(R.string.register_now));
    }

    /**
     * Opens ChooseLibrary with the libraries that offer the book, and the pick returns through
     * onActivityResult; with no such library only a toast appears.
     */
    void chooseLibrary() {
        if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {
            Intent intent = new Intent(activity, ChooseLibrary.class);
            intent.putParcelableArrayListExtra("elibraries", bookItem.getLibraries());
            startActivityForResult(intent, REQUEST_CHOOSE_LIBRARY);
        } else {
            app.showToast(getResources().getString(R.string.no_epustaka_providing));
        }
    }

    /**
     * Runs when the download service reports a status for this book, and acts only if the file is
     * now on the device. Text books get Read. mp4 and mp3 open in the reader at once, get Play and
     * hide the button, and mp3 also shows the in-page player. The button is enabled again in all
     * these cases, undoing the disable in downloadBook.
     */
    public void onDownloadFinished() {
        if (app.hasDownloadedFile(bookItem.getItem().getOut())) {
            if (!bookItem.getBook().getExtension().endsWith("mp4") && !bookItem.getBook().getExtension().endsWith("mp3")) {
                tvGetBook.setText(getResources().getString(R.string.read));
            } else {
                app.openBookReader(this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(), bookItem.getBook().getExtension(), bookItem.getItem().getType(), bookItem.getItem().getPassword(), bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                tvGetBook.setText(getResources().getString(R.string.play));
                if(bookItem.getBook().getExtension().endsWith("mp3")){
                    tvPlayAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.VISIBLE);
                }
                vGetBook.setVisibility(View.GONE);
            }

            vGetBook.setBackgroundResource(R.drawable.selector_green_button);
            vGetBook.setClickable(true);
            vGetBook.setEnabled(true);
            vGetBook.invalidate();
        }
    }

    /**
     * Opens the reader for the given item, which must already hold its out, type and password;
     * getBook passes the owned, downloaded book here directly or after the thanks dialog.
     */
    public void onBookThanked(BookItem bookItem) {
        app.openBookReader(this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(), bookItem.getBook().getExtension(), bookItem.getItem().getType(), bookItem.getItem().getPassword(), bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
    }

    /**
     * Opens the send-to-friends screen in recommend mode with the whole bookItem.
     */
    public void recommendBook(View view) {
        Intent intent = new Intent(activity, SendThingToFriends.class);
        intent.putExtra(SendThingToFriends.sendWhatKey, SendThingToFriends.modeRecommend);
        intent.putExtra(SendThingToFriends.bookItemKey, bookItem);
        startActivity(intent);
    }

    /**
     * Main button handler. Logged-out users go to login. Owned: a downloaded mp4 or mp3 only hides
     * the button, a downloaded text book opens after thanking its donators if it has any, and
     * anything not yet on the device goes to downloadBook. Not owned and not a library book: a
     * library must be chosen first. Ownership 0 falls through both branches and does nothing.
     */
    public void getBook(View view) {
        if (app.isLoggedIn()) {
            if (ownership == STATE_OWNED) {
                if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                    if (app.hasDownloadedFile(bookItem.getItem().getOut())) {
                        vGetBook.setVisibility(View.GONE);
                        return;
                    }
                } else {
                    if (app.hasDownloadedFile(bookItem.getItem().getOut())) {
                        // A donated book first thanks its donators; onBookThanked then opens it.
                        if (bookItem.getBook().hasDonators()) {
                            Bundle args = new Bundle();
                            args.putParcelable("bookItem", bookItem);
                            ThankDonatorsDialog thanks = new ThankDonatorsDialog();
                            thanks.setArguments(args);
                            thanks.show(getSupportFragmentManager(), "thanks");
                            return;
                        }
                        onBookThanked(bookItem);
                        return;
                    }
                }

                downloadBook();
            } else if (ownership == STATE_NOT_OWNED) {
                if (isEpustakaBook) {
                    //Check borrow access first
                    if (!isMember) {
                        showNotMemberAlert();
                    } else if (isMember && isExpired) {
                        showExtendMembershipDialog();
                    } else if (isMember && !isExpired) {
                        // Copy logic by example: 2 copies in this library borrows; 0 here but 3 in
                        // total offers the queue-or-choose dialog; 0 in total asks to confirm a
                        // queue.
                        if (getAvailableCopies() > 0) addBook(ACTION_BORROW);
                        else if (bookItem.getBook().getAvailableCopy() > 0) {
                            new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                        } else {
                            confirmQueue(libraryId, bookItem.getBook().getId());
                        }
                    }
                } else {
                    chooseLibrary();
                }

            }
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), loginRequestCode);
        }
    }

    /**
     * Not expired → borrow or queue; expired → extend-membership dialog. Errors show a message.
     */
    void checkMembershipExpired() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Set to false first, so a non-OK code or a parse error leaves the membership
                // treated as current.
                isExpired = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        isExpired = response.getBoolean("data");
                        if (!isExpired) {
                            if (getAvailableCopies() > 0) addBook(ACTION_BORROW);
                            else if (bookItem.getBook().getAvailableCopy() > 0) {
                                new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                            } else {
                                confirmQueue(libraryId, bookItem.getBook().getId());
                            }
                        } else showExtendMembershipDialog();
                    } else {
                        app.showToast(meta.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };

        // Unlike checkMembership, a timeout here is not retried; every error only shows a toast.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showToast(app.getErrorMessage(error));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.isMembershipExpiredUrl + "?access_token=" + app.getPrefs().getString("access_token", "") + "&library_id=" + libraryId + getResources().getString(R.string.language),
                null,
                successListener,
                errorListener);

        app.getRequestQueue().add(request);
    }

    /**
     * Only REQUEST_CHOOSE_LIBRARY with RESULT_OK is handled. The chosen library becomes the
     * current one, the book is treated as a library book, and checkMembership(true) continues to
     * join or borrow; data must then be non-null and carry library_id and elibrary.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data!=null){
            app.logDebug(this, requestCode + " ; " + resultCode + " ; " + data.toString());
        }else {
            app.logDebug(this, requestCode + " ; " + resultCode + " ; ");
        }
        if (requestCode == REQUEST_CHOOSE_LIBRARY) {
            if (resultCode == RESULT_OK) {
                isEpustakaBook = true;
                libraryId = data.getExtras().getInt("library_id");
                eLibrary = data.getExtras().getParcelable("elibrary");
                checkMembership(true);
                app.logDebug(this, "Charge " + eLibrary.getMembership().getFee());
            }
        }
    }


    public void onQueueDialogCancelled() {

    }

    public void onBorrowCancelled() {

    }

    /**
     * Accepting ConfirmBorrow sets the flag and repeats the borrow; the flag stays set for any
     * later borrow from this screen.
     */
    @Override
    public void onBorrowConfirmed() {
        confirmBorrow = true;
        addBook(ACTION_BORROW);
    }

    @Override
    public void onVerificationCancelled() {

    }

    // Shortens large numbers (German grouping) to thousands with a " k" suffix
    String formatCount(double value) {
        // German grouping uses dots and a comma for decimals, so 1E06 formats as "1.000.000" and
        // 123456.5 as "123.456,5".
        String formatted = NumberFormat.getInstance(Locale.GERMANY).format(value);
        // Up to seven characters, that is up to "999.999" for whole numbers, comes back unchanged.
        if (formatted.length() < 8) {
            return formatted;
        }
        int end;
        // Lengths 9, 10 and 11 keep the part before the last group: "1.000.000" gives "1.000 k",
        // "10.000.000" gives "10.000 k", "100.000.000" gives "100.000 k". A decimal counts too, so
        // "123.456,5" (9 characters) gives "123.4 k". Length 8 and lengths above 11 come back
        // unchanged.
        if (formatted.length() == 9) {
            end = 5;
        } else if (formatted.length() == 10) {
            end = 6;
        } else if (formatted.length() == 11) {
            end = 7;
        } else {
            return formatted;
        }
        return formatted.substring(0, end) + " k";
    }

    /**
     * Looks up every view. It must run after setContentView and after readArguments, because the
     * start tab depends on fromWhere.
     */
    void initViews() {

        toolbar = findViewById(R.id.book_detail_toolbar);
        scrollView = (VerticalScrollview) findViewById(R.id.book_detail_scroll);
        layout = (LinearLayout) findViewById(R.id.layout);
        panelInfo = findViewById(R.id.book_detail_panelInfo);
        panelButton = findViewById(R.id.book_detail_panelButton);
        panelButton2 = findViewById(R.id.book_detail_panelButton2);
        tabs = findViewById(R.id.library_fragment_tabs);

        ivCover = (ImageView) findViewById(R.id.book_detail_ivCover);
        ivFreeBookBadge = (ImageView) findViewById(R.id.book_detail_ivFreeBookBadge);
        progressBar = (ProgressBar) findViewById(R.id.book_detail_progress_bar);
        ratingBar = (RatingBar) findViewById(R.id.book_detail_rating);
        // Index 2 is the progress layer of the rating bar's layer drawable, so only the filled
        // stars take the tint.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);
        tvTitle = (MocoTextView) findViewById(R.id.book_detail_tvTitle);
        tvAuthor = (MocoTextView) findViewById(R.id.book_detail_tvAuthor);
        tvSize = (MocoTextView) findViewById(R.id.book_detail_tvSize);
        tvPages = (MocoTextView) findViewById(R.id.book_detail_tvPages);
        tvPublisher = (MocoTextView) findViewById(R.id.book_detail_tvPublisher);
        tvIsbn = (MocoTextView) findViewById(R.id.book_detail_tvISBN);
        tvPublicationDate = (MocoTextView) findViewById(R.id.book_detail_tvPublicationDate);
        tvSynopsis = (MocoTextView) findViewById(R.id.book_detail_tvSynopsis);
        tabWantThis = findViewById(R.id.book_detail_tab_want_this);
        tabIsReading = findViewById(R.id.book_detail_tab_is_reading);
        tabHasRead = findViewById(R.id.book_detail_tab_has_read);
        tabComments = findViewById(R.id.book_detail_tab_comments);
        tvWantThisValue = (MocoTextView) findViewById(R.id.book_detail_tab_want_this_tvValue);
        tvIsReadingValue = (MocoTextView) findViewById(R.id.book_detail_tab_is_reading_tvValue);
        tvHasReadValue = (MocoTextView) findViewById(R.id.book_detail_tab_has_read_tvValue);
        tvCommentsValue = (MocoTextView) findViewById(R.id.book_detail_tab_comments_tvValue);
        btnTotalWant = findViewById(R.id.book_detail_new_btnTotalWant);
        btnTotalReads = findViewById(R.id.book_detail_new_btnTotalReads);
        btnTotalReviews = findViewById(R.id.book_detail_new_btnTotalReviews);
        tvTotalWant = (MocoTextView) findViewById(R.id.book_detail_new_tvTotalWant);
        tvTotalReads = (MocoTextView) findViewById(R.id.book_detail_new_tvTotalReads);
        tvTotalReviews = (MocoTextView) findViewById(R.id.book_detail_new_tvTotalReviews);
        vGetBook = findViewById(R.id.book_detail_vGetBook);
        tvGetBook = (MocoTextView) findViewById(R.id.book_detail_tvGetBook);
        vDonate = findViewById(R.id.book_detail_vDonate);
        tvDonate = (MocoTextView) findViewById(R.id.book_detail_tvDonate);
        panelExpired = findViewById(R.id.book_detail_panelExpired);
        tvExpiredIn = (MocoTextView) findViewById(R.id.book_detail_tvExpiredIn);

        vPoint = findViewById(R.id.book_detail_vPoint);
        tvPoint = (MocoTextView) findViewById(R.id.book_detail_tvPoint);
        tvTotalCopy = (MocoTextView) findViewById(R.id.book_detail_tvTotalCopy);
        // Fixed value: formatCount(1E06) gives "1.000 k".
        tvTotalCopy.setText(formatCount(1E06));
        vDonators = findViewById(R.id.book_detail_vDonators);
        // measureViews needs the toolbar, panels and tabs, which are all looked up above.
        measureViews();
        ratingBar.setOnTouchListener(this);
        //Recommended books
        tvRecBooks = (MocoTextView) findViewById(R.id.book_detail_new_recBooks);
        btnTotalWant.setOnClickListener(this);
        btnTotalReads.setOnClickListener(this);
        btnTotalReviews.setOnClickListener(this);
        // Opens on tab 3, comments, when the screen came from a comment, otherwise on tab 0.
        app.selectTabWithVisibility(this, fromWhere == FROM_COMMENT ? 3 : 0, tabActiveIndicatorIds, tabValueIds, tabCaptionIds, tabInactiveIndicatorIds);
        hlistRecommendedBooks = (HListView) findViewById(R.id.book_detail_new_hlistRecommendedBooks);
        hlistRecommendedBooks.setFocusable(false);
        recommendedAdapter = new BookItemAdapter(activity, R.layout.book_item_xlarge_no_title, BookFragment.TYPE_RECOMMENDED, 3);
        recommendedAdapter.setShowTitle(false);
        hlistRecommendedBooks.setAdapter(recommendedAdapter);
        hlistRecommendedBooks.setOnItemClickListener(this);

        vAudio = findViewById(R.id.book_detail_vAudio);
        vBook = findViewById(R.id.book_detail_vBuku);
        seekBar = (SeekBar) findViewById(R.id.book_detail_seekBar);
        vMediaPlayer = findViewById(R.id.book_detail_vMediaPlayer);
        tvPlayAudio = (MocoTextView) findViewById(R.id.book_detail_tvPlayAudio);
        tvTitleAudio = (MocoTextView) findViewById(R.id.book_detail_tvTitleAudio);
        ibPlay = (ImageButton) findViewById(R.id.book_detail_ibPlay);
        ibPause = (ImageButton) findViewById(R.id.book_detail_ibPause);
        ibFastForward = (ImageButton) findViewById(R.id.book_detail_ibFastForward);
        ibFastRewind = (ImageButton) findViewById(R.id.book_detail_ibFastRewind);
        tvTimePlay = (MocoTextView) findViewById(R.id.book_detail_tvTimePlay);
        tvDuration = (MocoTextView) findViewById(R.id.book_detail_tvDuration);
        toolbarView = findViewById(R.id.book_detail_toolbar);
        footer = findViewById(R.id.book_detail_footer);
        vBlackAudio = findViewById(R.id.book_detail_vBlackAudio);
        tvTitleToolbar = (MocoTextView) findViewById(R.id.book_detail_tvTitleToolbar);
    }

    /**
     * Starts DownloadService only for a file not yet on the device whose name ends in .zip, and
     * disables the button until DetailReceiver enables it again on a finished download or a
     * failure. Any other name gets a toast and no download. bookItem must already hold an item,
     * which comes from a successful ownership reply.
     */
    private void downloadBook() {
        if (!app.hasDownloadedFile(bookItem.getItem().getOut())) {
            if (bookItem.getItem().getOut().endsWith(".zip")) {
                vGetBook.setEnabled(false);
                vGetBook.setClickable(false);
                Intent intent = new Intent(activity, DownloadService.class);
                intent.putExtra("title", bookItem.getBook().getTitle());
                intent.putExtra("out", bookItem.getItem().getOut());
                intent.putExtra("bookId", bookItem.getBook().getId());
                app.logDebug(this, "download " + bookItem.getItem().getOut());
                startService(intent);
            } else {
                app.showToast("Link is not valid, please report it to " + getResources().getString(com.folioreader.R.string.app_name) + " Customer Service");
            }
        }
    }

    /**
     * Sets the get-book button and the counters from the freshly loaded bookItem and fills the
     * donator slots; getStatistic() must be non-null here. Owned: Read or Play on a green
     * background when the file is on the device, else Download. Not owned: the label ends as
     * Borrow when getAvailableCopies() is above 0 and as Queue otherwise, with the audio panel
     * shown for mp3.
     */
    void bindActionViews() {

        vGetBook.setClickable(true);
        vGetBook.setBackgroundResource(R.drawable.selector_base_button);

        tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getWantCount()));
        tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalReads()));
        tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getReviewCount()));

        if (ownership == STATE_OWNED) {
            if (app.hasDownloadedFile(bookItem.getItem().getOut())) {
                if (!bookItem.getBook().getExtension().endsWith("mp4") && !bookItem.getBook().getExtension().endsWith("mp3")) {
                    tvGetBook.setText(getResources().getString(R.string.read));
                } else {
                    tvGetBook.setText(getResources().getString(R.string.play));
                }
                vGetBook.setBackgroundResource(R.drawable.selector_green_button);
            } else {
                tvGetBook.setText(getResources().getString(R.string.download));
            }
        } else {
            if (getAvailableCopies() > 0) {
                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    vBook.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.VISIBLE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.VISIBLE);
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    vBook.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.GONE);
                }

                tvGetBook.setText(getResources().getString(R.string.borrow));
            } else {
                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    vBook.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.VISIBLE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.VISIBLE);
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    vBook.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.GONE);
                }
                tvGetBook.setText(getResources().getString(R.string.queue));
            }


        }


        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
            String[] authors = new String[bookItem.getAuthors().size()];
            int i = 0;
            for (Author author : bookItem.getAuthors()) {
                authors[i] = author.getName();
                i++;
            }
            String authors_string = Arrays.toString(authors);
            tvAuthor.setText(authors_string.substring(1, authors_string.length() - 1));
            tvAuthor.setTextColor(getResources().getColor(R.color.blue));
        } else
            tvAuthor.setTextColor(getResources().getColor(R.color.black));

        //DONATOR
        if (bookItem.getUsers() != null && bookItem.getUsers().size() > 0) {
            vDonators.setVisibility(View.VISIBLE);
            int index = 0;
            for (final User user : bookItem.getUsers()) {
                // Only the first three users fill slots, though the loop still walks the whole
                // list.
                if (index < 3) {
                    findViewById(donatorViewIds[index]).setVisibility(View.VISIBLE);
                    findViewById(donatorViewIds[index]).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.openUserDetail(BookDetail.this, user);
                        }
                    });

                    app.getImageLoader().displayImage(user.getAvatar(), (ImageView) findViewById(donatorPhotoIds[index]), app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
                    ((MocoTextView) findViewById(donatorNameIds[index])).setText(user.getName());
                    ((MocoTextView) findViewById(donatorDescIds[index])).setText(user.getTotalCopy() + " " + getResources().getString(com.folioreader.R.string.copy));
                    // The user's own entry hides both follow icons; a missing user_id preference
                    // reads as 0.
                    if (user.getId() == app.getPrefs().getInt("user_id", 0)) {
                        ((ImageView) findViewById(donatorAddIds[index])).setVisibility(View.GONE);
                        ((ImageView) findViewById(donatorRemoveIds[index])).setVisibility(View.GONE);
                    } else {
                        if (user.isFollowing()) {
                            ((ImageView) findViewById(donatorAddIds[index])).setVisibility(View.GONE);
                            ((ImageView) findViewById(donatorRemoveIds[index])).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) findViewById(donatorAddIds[index])).setVisibility(View.VISIBLE);
                            ((ImageView) findViewById(donatorRemoveIds[index])).setVisibility(View.GONE);
                        }

                        // Copied into a final local so that each click listener captures this
                        // slot's index rather than the counter, which keeps moving.
                        final int position = index;

                        ((ImageView) findViewById(donatorAddIds[index])).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The icons flip at once. follow() restores them from
                                // user.isFollowing() if the request fails.
                                follow(v, user, position);
                                ((ImageView) findViewById(donatorAddIds[position])).setVisibility(View.GONE);
                                ((ImageView) findViewById(donatorRemoveIds[position])).setVisibility(View.VISIBLE);
                            }
                        });

                        ((ImageView) findViewById(donatorRemoveIds[index])).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                follow(v, user, position);
                                ((ImageView) findViewById(donatorAddIds[position])).setVisibility(View.VISIBLE);
                                ((ImageView) findViewById(donatorRemoveIds[position])).setVisibility(View.GONE);
                            }
                        });
                    }
                    index++;
                }
            }
            MocoButton more = (MocoButton) findViewById(R.id.book_detail_btnMoreDonators);
            // More than three users shows a button that opens the full donator list in
            // UserActionActivity.
            if (bookItem.getUsers().size() > 3) {
                more.setVisibility(View.VISIBLE);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BookDetail.this, UserActionActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt(BookUserListFragment.LOAD_TYPE_KEY, BookUserListFragment.TYPE_DONATORS);
                        bundle.putLong("key", bookItem.getBook().getId());
                        intent.putExtra("data", bundle);
                        startActivity(intent);
                    }
                });
            } else {
                more.setVisibility(View.GONE);
            }
        } else {
            vDonators.setVisibility(View.GONE);
        }
    }

    /**
     * Passes id, extension, title, description and cover to SynopsisActivity, and logs the view.
     */
    public void showSynopsis(View view) {
        Intent intent = new Intent(this, SynopsisActivity.class);
        intent.putExtra("bookId", bookItem.getBook().getId());
        intent.putExtra("extension", bookItem.getBook().getExtension());
        intent.putExtra("title", bookItem.getBook().getTitle());
        intent.putExtra("desc", bookItem.getBook().getDescription());
        intent.putExtra("coverUrl", bookItem.getBook().getCover());
        app.trackEvent("Book", "Show Synopsis", bookItem.getBook().getTitle(), 0L);
        startActivity(intent);
    }

    /**
     * A single author opens directly; several open a chooser whose tapped index maps back into
     * getAuthors(). With no authors nothing happens.
     */
    public void showAuthors(View view) {
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() != 0) {
            if (bookItem.getAuthors().size() == 1) {
                Author author = bookItem.getAuthors().get(0);
                app.openAuthorDetail(activity, author);
            } else if (bookItem.getAuthors().size() > 1) {
                String[] list = new String[bookItem.getAuthors().size()];
                for (int i = 0; i < bookItem.getAuthors().size(); i++) {
                    list[i] = (bookItem.getAuthors().get(i).getName());
                    app.logDebug(this, "ADD   " + list[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Choose Author");
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        app.logDebug(this, bookItem.getAuthors().get(which).getName());
                        app.openAuthorDetail(activity, bookItem.getAuthors().get(which));
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Unlike back(), the seek bar loop stops before super.onBackPressed(), which closes the screen
     * by default; the player stops afterwards, and onPause would stop it as well.
     */
    @Override
    public void onBackPressed() {
        seekBar.setProgress(0);
        handler.removeCallbacks(updateSeekBar);
        super.onBackPressed();
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }

    @Override
    public void onCloseClicked() {

    }

    /**
     * A touch on the rating bar opens RateDialog when logged in, or login otherwise, and returning
     * false lets the bar still handle the event. Other views only get their down and up heights
     * recorded.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.book_detail_rating) {
            if (app.isLoggedIn())
                showRateDialog(view);
            else {
                openLogin();
            }
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                app.logDebug(this, "DOWN");
                touchDownY = event.getY();
            }
            break;
            case MotionEvent.ACTION_UP: {
                app.logDebug(this, "UP");
                touchUpY = event.getY();
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                app.logDebug(this, "CANCEL");
            }
            break;
            case MotionEvent.ACTION_SCROLL: {
                app.logDebug(this, "SCROLL");
            }
            break;
        }
        return false;
    }

    /**
     * Reads the screen height at once and each panel's height after its first layout pass. Each
     * listener removes itself on that pass, using the newer method name from API 16 and the older
     * one below it, so each height is written only once.
     */
    void measureViews() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        panelInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelInfoHeight = panelInfo.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    panelInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    panelInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        panelButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight = panelButton.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    panelButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    panelButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        panelButton2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButton2Height = panelButton2.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    panelButton2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    panelButton2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        tabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tabsHeight = tabs.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    tabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }

    /**
     * Writes back the keys readArguments reads. The book is always written; store, statistic,
     * publisher and item only when present, matching the containsKey checks there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_EPUSTAKA_BOOK, isEpustakaBook);
        outState.putBoolean(FROM_CURRENT_TAB, fromCurrentTab);
        outState.putInt(FROM_WHERE, fromWhere);
        outState.putParcelable("elibrary", eLibrary);
        outState.putBoolean("isMember", isMember);
        outState.putBoolean("isExpired", isExpired);
        outState.putParcelable(BookItem.bookKey, bookItem.getBook());

        if (bookItem.getStore() != null) outState.putParcelable(BookItem.storeKey, bookItem.getStore());
        if (bookItem.getStatistic() != null) outState.putParcelable(BookItem.statisticKey, bookItem.getStatistic());
        if (bookItem.getPublisher() != null) outState.putParcelable(BookItem.publisherKey, bookItem.getPublisher());
        if (bookItem.getItem() != null) outState.putParcelable(BookItem.itemKey, bookItem.getItem());

        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the average rating after a successful rate. A step size of 0.1 lets a value such as
     * 3.7 show as it is rather than rounded to a whole star. Errors are ignored.
     */
    private void loadRating() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    boolean success = meta.getInt("code") == ApiEndpoints.ResponseKeys.statusOk;

                    if (success) {
                        float rating = (float) response.getDouble("data");
                        ratingBar.setStepSize((float) 0.1);
                        ratingBar.setRating(rating);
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

        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.getRateUrl + "?access_token=" + app.getAccessToken() + "&key=" + bookItem.getBook().getId() + "&type=book",
                null,
                successListener,
                errorListener);

        app.getRequestQueue().add(request);
    }

    /**
     * Posts the star rating. Success shows the server's data text and reloads the rating; a
     * refused rating shows an alert with code 3 unless the activity is finishing.
     */
    public void rateBook(final int stars) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(activity, response);
                try {
                    if (apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        app.showToast(apiResponse.getDataString());
                        loadRating();
                    } else {
                        if (!isFinishing())
                            app.showAlertDialog(activity, BookDetail.this, 3, getResources().getString(R.string.failed)
                                    , apiResponse.getErrorMessage(), "OK");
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

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getAccessToken());
            params.put("type", "Book");
            params.put("key", bookItem.getBook().getId());
            params.put("star_rating", stars);
            params.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {

        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.addRatingUrl, params, successListener, errorListener);
        request.setTag("rate");
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onRated(int stars) {
        //Called when the user rates this book
        rateBook(stars);
    }

    /**
     * Review callback that writes the count into the comments tab value.
     */
    @Override
    public void setTotalReviews(int counter) {
        tvCommentsValue.setText(String.valueOf(counter));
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

    @Override
    public void onUnfollowClick(int position) {

    }

    @Override
    public void onFollowClick(int position) {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onLastItemShown(int position) {

    }

    @Override
    public void onUsersLoaded(int total, int loadType) {
        // TYPE_BORROWERS updates the total-reads counter, not a tab value.
        if (loadType == BookUserListFragment.TYPE_WANTED) tvWantThisValue.setText(String.valueOf(total));
        else if (loadType == BookUserListFragment.TYPE_BORROWERS) tvTotalReads.setText(String.valueOf(total));
        else if (loadType == BookUserListFragment.TYPE_OTHER) tvHasReadValue.setText(String.valueOf(total));
    }

    @Override
    public void onReady(String path) {
        app.logDebug(this, "Path : "+path);
        // Stored for every file type; only the mp3 check below decides whether the player is
        // prepared.
        audioPath = path;
        // Only mp3 paths are prepared here. Other playable types are handled by openBookReader.
        if(bookItem.getBook().getExtension().endsWith("mp3"))
            prepareAudio(path);
    }

    /**
     * Opens another detail screen for the tapped recommendation, marked as from the store, so its
     * ownership is checked by request.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        app.openBookDetail(activity, recommendedAdapter.getItem(position).getBook().getId(), recommendedAdapter.getItem(position).getBook().getExtension(), false, FROM_STORE);
    }

    /**
     * The want and reads counters open user lists only when logged in; the reviews counter opens
     * for anyone.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle args;
        switch (v.getId()) {
            case R.id.book_detail_new_btnTotalWant:
                if (app.isLoggedIn()) {
                    intent = new Intent(activity, UserActionActivity.class);
                    args = new Bundle();
                    args.putInt(BookUserListFragment.LOAD_TYPE_KEY, BookUserListFragment.TYPE_QUEUE);
                    args.putLong("key", bookItem.getBook().getId());
                    intent.putExtra("data", args);
                    startActivity(intent);
                } else openLogin();
                break;
            case R.id.book_detail_new_btnTotalReads:
                if (app.isLoggedIn()) {
                    intent = new Intent(activity, UserActionActivity.class);
                    args = new Bundle();
                    args.putInt(BookUserListFragment.LOAD_TYPE_KEY, BookUserListFragment.TYPE_BORROWERS);
                    args.putLong("key", bookItem.getBook().getId());
                    intent.putExtra("data", args);
                    startActivity(intent);
                } else openLogin();
                break;
            case R.id.book_detail_new_btnTotalReviews:
                intent = new Intent(activity, ReviewActivity.class);
                args = new Bundle();
                args.putLong("bookid", bookItem.getBook().getId());
                intent.putExtra("data", args);
                startActivity(intent);
                break;
        }
    }


    //Queue dialog listener
    @Override
    public void onQueueSelected() {
        // The queue choice in QueueOrChooseLibDialog leads to the out-of-stock confirm dialog, and
        // accepting that adds the book to the queue through onConfirm.
        confirmQueue(libraryId, bookItem.getBook().getId());
    }

    @Override
    public void onChooseLibSelected() {
        // The other choice in the same dialog lets the user pick a different library.
        chooseLibrary();
    }

    //Password dialog listener
    @Override
    public void onPasswordEntered(int action, String password) {
        // Routes the PasswordDialog result by the action code that was put in its arguments; other
        // codes are ignored.
        if (action == REQUEST_JOIN_LIBRARY)
            joinLibrary(null, password);
        else if (action == REQUEST_EXTEND_MEMBERSHIP)
            extendMembership(password);
    }

    /**
     * Renews the membership of eLibrary's library with the typed password. On success both flags
     * are set and the same borrow choice as in joinLibrary follows; a refused renewal shows an
     * alert with code 0.
     */
    void extendMembership(String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("access_token", app.getAccessToken());
            jsonObject.put("password", password);
            jsonObject.put("library_id", eLibrary.getLibrary().getId());
            jsonObject.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(BookDetail.this, response);
                if (apiResponse.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
                    isMember = true;
                    isExpired = false;

                    if (getAvailableCopies() > 0) {
                        addBook(ACTION_BORROW);
                    } else if (bookItem.getBook().getAvailableCopy() > 0) {
                        new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                    } else {
                        confirmQueue(libraryId, bookItem.getBook().getId());
                    }
                } else {
                    app.showAlertDialog(BookDetail.this, BookDetail.this, 0, getResources().getString(R.string.failed), apiResponse.getErrorMessage(), getResources().getString(R.string.try_again));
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

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.extendMembershipUrl, jsonObject, successListener, errorListener);
        app.getRequestQueue().add(request);
        app.logDebug(this, request.toString());
    }

    /**
     * Fetches the full book and replaces bookItem with the parsed reply. bindActionViews runs
     * before bindBookDetail, and a promotion with a non-empty value shows its dialog between them.
     */
    void loadBookDetail() {
        progressBar.setVisibility(View.VISIBLE);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject data = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                        bookItem = BookItem.fromJson(data);
                        bindActionViews();
                        try {
                            if (bookItem.getPromotion() != null && bookItem.getPromotion().getValue().length() > 0) {
                                DiscountPromotionDialogFragment discountPromotionDialog = new DiscountPromotionDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("value", bookItem.getPromotion().getValue());
                                bundle.putString("background", bookItem.getPromotion().getBackground());
                                bundle.putString("end", bookItem.getPromotion().getEndDate());
                                discountPromotionDialog.setArguments(bundle);
                                discountPromotionDialog.show(getSupportFragmentManager(), "promo");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        bindBookDetail();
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
                // Only a timeout is reported; any other error just hides the progress bar.
                if (error instanceof TimeoutError) {
                    app.showToast(getResources().getString(R.string.error_when_load_book_detail) + app.getErrorMessage(error));
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.bookDetailV2Url + "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId + "&book_id=" + bookItem.getBook().getId() + getResources().getString(R.string.language),
                null,
                successListener,
                errorListener);
        request.setTag("book-detail");
        app.getRequestQueue().add(request);
    }

    /**
     * Requests up to app.perPage recommendations. Any OK reply shows the heading; books are added
     * only when the data holds a non-empty Book array, and errors are ignored.
     */
    void loadRecommendedBooks() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiResponse apiResponse = new ApiResponse(activity, response);
                try {
                    if (apiResponse.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk) {
                        tvRecBooks.setVisibility(View.VISIBLE);
                        if (apiResponse.getDataObject().has("Book")) {
                            JSONArray books = apiResponse.getDataObject().getJSONArray("Book");
                            if (books.length() > 0) {
                                for (int index = 0; index < books.length(); index++) {
                                    BookItem item = new BookItem();
                                    item.setBook(Book.fromJson(books.getJSONObject(index)));
                                    recommendedAdapter.add(item);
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

        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.recommendedBooksUrl + "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId + "&per_page=" + app.perPage + "&book_id=" + bookItem.getBook().getId(),
                null,
                successListener,
                errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Opens login with the application's login request code; onActivityResult does not act on its
     * result.
     */
    void openLogin() {
        startActivityForResult(new Intent(this, LoginActivity.class), AksaramayaApp.loginRequestCode);
    }

    /**
     * Routes the download broadcasts. Status and progress apply only when the bookId extra matches
     * the book on screen; a failure enables the button again and shows the message whatever book
     * it names.
     */
    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            app.logDebug(this, "GET BROADCAST " + intent.getAction());
            if (intent.getAction().equals(AksaramayaApp.downloadUpdateStatusAction)) {
                long bookId = intent.getExtras().getLong("bookId");
                if (bookItem.getBook().getId() == bookId) {
                    onDownloadFinished();
                }
            } else if (intent.getAction().equals(AksaramayaApp.downloadProgressAction)) {
                long bookId = intent.getExtras().getLong("bookId");
                if (bookItem.getBook().getId() == bookId) {

                    float progress = intent.getExtras().getFloat("progress");
                    updateProgress(progress);
                }
            } else if (intent.getAction().equals(AksaramayaApp.downloadFailedAction)) {
                vGetBook.setEnabled(true);
                vGetBook.setClickable(true);
                String message = intent.getExtras().getString("message");
                app.showMessageDialog(activity, getResources().getString(R.string.error_when_download_book), message);
            }
        }
    }

    /**
     * progress is a fraction from 0 to 1: 0.456 gives Math.round(45.6) = 46, shown as the wait
     * text followed by "46 %".
     */
    void updateProgress(float progress) {
        tvGetBook.setText(getResources().getString(R.string.wait) + " " + Math.round(progress * 100) + " %");
        vGetBook.invalidate();
    }

    /**
     * Scrolls to the top on every start. The first start comes right after onCreate, which has
     * already loaded, so only later starts, such as returning from another screen, reload the
     * details.
     */
    @Override
    protected void onStart() {
        super.onStart();
        scrollView.fullScroll(View.FOCUS_UP);
        if (started) loadBookDetail();
        else started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter statusIntentFilter = new IntentFilter(
                AksaramayaApp.downloadUpdateStatusAction);

        IntentFilter progressIntentFilter = new IntentFilter(
                AksaramayaApp.downloadProgressAction);

        IntentFilter filter = new IntentFilter(
                AksaramayaApp.downloadFailedAction);

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onPause removes all three registrations.
        registerReceiver(receiver, statusIntentFilter);
        registerReceiver(receiver, progressIntentFilter);
        registerReceiver(receiver, filter);

        app.onLogEvent("Book.LookInside." + bookItem.getBook().getTitle());
    }

    /**
     * Playback stops whenever the screen leaves the foreground, and download broadcasts are no
     * longer received until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        unregisterReceiver(receiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The seek bar loop is stopped before the player is released, since updateSeekBar reads
        // the player on each run.
        handler.removeCallbacks(updateSeekBar);
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onWifiStateChanged(boolean connected) {

    }

    public void onOpenWifiSettings() {
        app.openWifiSettings(activity);
    }


    @Override
    public void onPageSelected(int position) {
        // Moves the tab highlight to the selected page using the four parallel tab arrays.
        app.selectTabWithVisibility(this, position, tabActiveIndicatorIds, tabValueIds, tabCaptionIds, tabInactiveIndicatorIds);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * When called with REQUEST_JOIN_LIBRARY, the code showNotMemberAlert gives its alert, this
     * opens the join password dialog; other codes do nothing.
     */
    @Override
    public void onCommentCountChanged(int requestCode) {
        if (requestCode == REQUEST_JOIN_LIBRARY) {
            showJoinLibraryDialog();
        }
    }

    public void onAlertCancelled(int requestCode) {

    }

    @Override
    public void onConfirm(int requestCode, long data, int position) {
        // data is the book id that confirmQueue put under KEY_ID.
        if (requestCode == REQUEST_CONFIRM_QUEUE) {
            addToQueue(data);
        }
    }

    @Override
    public void onConfirmCancelled() {

    }

    /**
     * Shows the out-of-stock confirm with action REQUEST_CONFIRM_QUEUE and the book id; accepting
     * it leads to onConfirm and addToQueue.
     */
    public void confirmQueue(int targetLibraryId, long bookId) {
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ConfirmDialogFragment.KEY_ACTION, REQUEST_CONFIRM_QUEUE);
        bundle.putString(ConfirmDialogFragment.KEY_TITLE, getResources().getString(R.string.out_of_stock));
        bundle.putString(ConfirmDialogFragment.KEY_MESSAGE, getResources().getString(R.string.queue_confirmation));
        bundle.putString(ConfirmDialogFragment.KEY_BTN_TEXT, getResources().getString(R.string.queue));
        bundle.putLong(ConfirmDialogFragment.KEY_ID, bookId);
        confirmDialog.setArguments(bundle);
        confirmDialog.show(getSupportFragmentManager(), "confirm-queue");
    }

    /**
     * Builds the local path of the audio file, reads its duration for the log, and replaces the
     * player with a new one prepared on that file.
     */
    public void prepareAudio(String path){
        File file = BookDetail.this.getDir("", Context.MODE_PRIVATE);
        // Takes the parent of the folder getDir returns and adds /files, then the name after the
        // last slash of path: path /a/b/track.mp3 gives <parent>/files/track.mp3.
        String strFile = file.toString().substring(0, file.toString().lastIndexOf("/"))+ "/files";

        file = new File(strFile, path.substring(path.lastIndexOf("/") + 1));
        // The second argument true keeps the file readable by its owner, the app, alone.
        file.setReadable(true, true);
        String strPath = file.getPath();
        Uri uri = Uri.fromFile(new File(strPath));

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(strPath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        app.logDebug(this, "Durasi : "+duration);

        try {
            retriever.release();
            // The old player is released before a new one is assigned, so play, pause and the seek
            // buttons all use the new instance from here on.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            seekBar.setClickable(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            // A synchronous prepare. It blocks until the file is ready and throws IOException on
            // failure, leaving the new player unprepared, so play stays off until a file prepares.
            mediaPlayer.prepare();
            ibPlay.setEnabled(true);
            // At the end of the file the buttons go back to showing Play.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ibPause.setVisibility(View.GONE);
                    ibPlay.setVisibility(View.VISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            ibPlay.setEnabled(false);
            app.showToast(getResources().getString(R.string.error_occured));
        }
    }
}
