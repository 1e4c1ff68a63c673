/*
 * Shows one paged list of books in a pull-to-refresh staggered grid, where the int mode picks the
 * server endpoint, the item layout, and whether the borrowed/queue/history switcher panel or a
 * book count is shown. requestBooks builds the request for the next page, and its callbacks feed
 * appendBooks. appendBooks takes the page number and total from the response, fills the adapter
 * and tells the host ShelfListener. loadMore asks for further pages until the adapter holds
 * totalBooks items, while reload, onRefresh and setMode start again from page one. For the
 * borrowed, queue and history modes the first page is also kept in private files named by the
 * stored email, the mode and the app version code, and read back when a request fails. onAttach
 * sets app, activity and listener, which the other lifecycle methods use afterwards.
 */
package mam.reader.ilibrary.shelf;

import android.app.Activity;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import java.io.File;
import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfBookFragment extends Fragment
		implements StaggeredGridView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		PullToRefreshBase.OnRefreshListener, ListDialogFragment.ItemSelectListener,
		ConfirmDialogFragment.ConfirmListener
{
	/**
	 * Argument keys read in onCreate: loadWhat carries the mode as an int, withEditMode the
	 * optional editMode flag.
	 */
	public static String KEY_LOAD_WHAT = "loadWhat";
	public static String KEY_WITH_EDIT_MODE = "withEditMode";

	/**
	 * Mode values compared against mode throughout; they choose the endpoint in requestBooks and
	 * the layout in getItemLayout, and only MODE_BORROWED, MODE_QUEUE and MODE_HISTORY cache their
	 * first page.
	 */
	public static int MODE_BORROWED = 1;
	public static int MODE_QUEUE = 2;
	public static int MODE_AUTHOR = 4;
	public static int MODE_USER_BOOKS = 5;
	public static int MODE_USER_LIBRARY = 6;
	public static int MODE_USER_LIST = 7;
	public static int MODE_HISTORY = 8;
	public static int MODE_POST_BOOKS = 9;

	/**
	 * Host activity, cast in onAttach; receives load counts, item clicks and swipe direction.
	 */
	ShelfListener listener;
	View rootView;
	Activity activity;
	ProgressBar progressBar;
	PullToRefreshStaggeredGridView gridView;
	MocoTextView emptyText, loadingMoreText, booksCountText;
	BookItemAdapter adapter;
	View showWhatPanel;
	MocoTextView showWhatLabel;
	ImageButton showWhatButton;
	/**
	 * Position chosen in the show-what dialog (0 borrowed, 1 queue, 2 history); passed back to the
	 * dialog as the preselected entry.
	 */
	int showWhatIndex = 0;

	int mode;

	// used when mode is MODE_AUTHOR
	long authorId;
	// used when mode is MODE_USER_BOOKS or MODE_USER_LIBRARY or MODE_USER_LIST
	long userId;

	/**
	 * Page size from R.integer.per_page, sent with each request.
	 */
	int perPage;
	/**
	 * Total count reported by the server for the current list; loadMore stops once the adapter
	 * holds this many items.
	 */
	int totalBooks;
	/**
	 * Last page asked for or received: 0 after resetList, incremented as a request is built,
	 * replaced by the response page in appendBooks and decremented when a later page fails.
	 */
	int currentPage;
	/**
	 * True from showLoadingState until showLoadedState, which keeps loadMore from starting a
	 * second request.
	 */
	boolean loading;
	/**
	 * Set by reload and onRefresh, cleared once a response or error has been handled.
	 */
	boolean refreshPending;
	// this fragment's request in flight, cancelled by reload and refresh
	JsonObjectRequest booksRequest;

	// by default false
	boolean editMode;

	AksaramayaApp app;

	/**
	 * Y positions of the last down and up touch events, compared in onTouch.
	 */
	float touchDownY, touchUpY;

	/**
	 * Fallback after a failed first-page request: appends books from the offline cache file with
	 * enabled true, then from the online file with enabled false. A missing file or bad JSON just
	 * skips that part. Both passes call appendBooks, so currentPage and totalBooks end up from the
	 * last file read.
	 */
	private void loadCachedBooks()
	{
		/* OFFLINE */
		String offlineJson = app.readPrivateFile(
				"." + app.getPrefs().getString("email", "") + "_shelf_offline_"
						+ mode + "_" + app.appVersionCode + ".txt");
		if (offlineJson != null)
		{
			app.logDebug(this, "GOOKS : READ OFFLINE BOOKS");
			try
			{
				JSONObject offlineObj = new JSONObject(offlineJson);
				ApiResponse offlineResp = new ApiResponse(activity, offlineObj);
				appendBooks(offlineResp, true);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		/* ONLINE */
		String json = app.readPrivateFile(
				"." + app.getPrefs().getString("email", "") + "_shelf_" + mode
						+ "_" + app.appVersionCode + ".txt");
		if (json != null)
		{
			app.logDebug(this, "GOOKS : READ ONLINE BOOKS");
			try
			{
				JSONObject obj = new JSONObject(json);
				ApiResponse resp = new ApiResponse(activity, obj);
				appendBooks(resp, false);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the cache file of the status opposite to the current one: online status reads the
	 * offline file, offline status the online file. Its books are appended enabled only when
	 * online. requestBooks calls this right after saving the response for the current status, so
	 * the other file's books are added ahead of the fresh page.
	 */
	private void loadBooksFromCacheFile()
	{
		String json;
		if (!app.isOfflineStatus())
		{
			/* ONLINE MODE */
			app.logDebug(this, "GOF : GET ONLINE BOOK FROM SD CARD");
			json = app.readPrivateFile("." + app.getPrefs()
					.getString("email", "") + "_shelf_offline_" + mode + "_"
					+ app.appVersionCode + ".txt");
		} else {
			/* OFFLINE MODE */
			app.logDebug(this, "GOF : GET OFFLINE BOOK FROM SD CARD");
			json = app.readPrivateFile("." + app.getPrefs()
					.getString("email", "") + "_shelf_" + mode + "_"
					+ app.appVersionCode + ".txt");
		}

		if (json != null)
		{
			try
			{
				JSONObject obj = new JSONObject(json);
				ApiResponse resp = new ApiResponse(activity, obj);
				appendBooks(resp, !app.isOfflineStatus());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Author lists use the small item layout, borrowed books the one with info, history the one
	 * without a menu; every other mode falls through to the queue layout.
	 */
	int getItemLayout()
	{
		if (mode == MODE_AUTHOR)
			return R.layout.book_item;
		else if (mode == MODE_BORROWED)
			return R.layout.book_item_xlarge_new_with_info;
		else if (mode == MODE_HISTORY)
			return R.layout.book_item_xlarge_new_no_menu;
		return R.layout.book_item_xlarge_queue;
	}

	/**
	 * Setting the same mode again does nothing. Layout and mode go into the adapter's constructor,
	 * so a new adapter is built. It is attached before reload, so resetList clears the new one.
	 */
	public void setMode(int mode)
	{
		if (this.mode != mode)
		{
			this.mode = mode;
			adapter = new BookItemAdapter(activity, getItemLayout(), this.mode,
					((StaggeredGridView) gridView.getRefreshableView())
							.getColumnCount());
			((StaggeredGridView) gridView.getRefreshableView())
					.setAdapter(adapter);
			reload();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent; no request is started here.
		rootView = inflater.inflate(R.layout.shelf_book_fragment, null);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.shelf_book_fragment_progress);
		gridView = (PullToRefreshStaggeredGridView) rootView
				.findViewById(R.id.shelf_book_fragment_grid);
		emptyText = (MocoTextView) rootView
				.findViewById(R.id.shelf_book_fragment_tvEmpty);
		loadingMoreText = (MocoTextView) rootView
				.findViewById(R.id.shelf_book_fragment_tvLoadingMore);
		booksCountText = (MocoTextView) rootView
				.findViewById(R.id.shelf_book_fragment_tvBooks);
		// The grid's column count is given to the adapter, and activity must already have been set
		// by onAttach.
		adapter = new BookItemAdapter(activity, getItemLayout(), this.mode,
				((StaggeredGridView) gridView.getRefreshableView())
						.getColumnCount());
		((StaggeredGridView) gridView.getRefreshableView())
				.setOnItemClickListener(this);
		((StaggeredGridView) gridView.getRefreshableView())
				.setOnTouchListener(this);
		((StaggeredGridView) gridView.getRefreshableView()).setAdapter(adapter);
		gridView.setOnRefreshListener(this);

		showWhatPanel = rootView
				.findViewById(R.id.shelf_book_fragment_panelShowWhat);
		showWhatLabel = (MocoTextView) rootView
				.findViewById(R.id.shelf_book_fragment_tvShowWhat);
		showWhatButton = (ImageButton) rootView
				.findViewById(R.id.shelf_book_fragment_ibShowWhat);
		showWhatButton.setOnClickListener(this);

		// Author, user books, user library, post books and the user list inside UserDetail show
		// the count label; the other modes show the switcher panel.
		if (mode == MODE_USER_LIBRARY || mode == MODE_USER_BOOKS
				|| mode == MODE_AUTHOR
				|| (mode == MODE_USER_LIST && getActivity() instanceof UserDetail) || mode == MODE_POST_BOOKS)
		{
			showWhatPanel.setVisibility(View.GONE);
			booksCountText.setVisibility(View.VISIBLE);
		} else {
			showWhatPanel.setVisibility(View.VISIBLE);
			booksCountText.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Starts the list again from page one. Cancelling the earlier request means Volley no longer
	 * delivers its response, so it is not appended to the cleared adapter.
	 */
	public void reload()
	{
		refreshPending = true;
		if (booksRequest != null) booksRequest.cancel();
		resetList();
		requestBooks();
	}

	/**
	 * currentPage still holds the value from before the coming increment, so 0 means the first
	 * page. The full progress bar shows for that page or for an empty adapter; later pages show
	 * only the loading-more text.
	 */
	void showLoadingState()
	{
		app.logDebug(this, "BEFORE LOAD : ");
		loading = true;

		if (refreshPending && !loading)
		{
			progressBar.setVisibility(View.GONE);
			loadingMoreText.setVisibility(View.GONE);
		} else if (currentPage == 0 || adapter.getCount() == 0)
		{
			progressBar.setVisibility(View.VISIBLE);
			loadingMoreText.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			loadingMoreText.setVisibility(View.VISIBLE);
		}
		emptyText.setVisibility(View.GONE);
	}

	/**
	 * Called by both request callbacks. With no items the grid is hidden behind the empty text;
	 * onRefreshComplete ends any pull-to-refresh animation.
	 */
	void showLoadedState()
	{
		app.logDebug(this, "AFTER LOAD : ");
		loading = false;
		refreshPending = false;
		progressBar.setVisibility(View.GONE);
		loadingMoreText.setVisibility(View.GONE);
		if (adapter.getCount() == 0)
		{
			emptyText.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
		gridView.onRefreshComplete();
	}

	public void requestBooks()
	{
		showLoadingState();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				ApiResponse resp = new ApiResponse(activity, response);
				try
				{
					// Success only when meta.code equals statusOk; any other code goes to the
					// cache branch below.
					boolean success = resp.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;
					if (success)
					{
						// First page of a cacheable mode: the raw response is stored under the
						// current offline status, then the other status's file is read back before
						// the fresh page is appended.
						if (resp.getCurrentPage() == 1
								&& ((mode == MODE_BORROWED)
										|| (mode == MODE_QUEUE)
										|| (mode == MODE_HISTORY)))
						{
							saveCacheFile(app.isOfflineStatus(),
									response.toString());
							loadBooksFromCacheFile();
						}
						// Books from the response get enabled equal to the offline status.
						appendBooks(resp, app.isOfflineStatus());
					} else
					{
						// currentPage is 1 here for a first-page request, since it was incremented
						// before sending. The other status's file is shown and the current
						// status's file is removed.
						if (((mode == MODE_BORROWED) || (mode == MODE_QUEUE)||(mode == MODE_HISTORY))
								&& (currentPage == 1))
						{
							loadBooksFromCacheFile();
							deleteCacheFile(app.isOfflineStatus());
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				showLoadedState();
			}
		};

		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app.logDebug(this, "CURRENT PAGE " + currentPage);
				// A first page of a cacheable mode falls back to both cache files; otherwise, for
				// example, a failed page 3 sets currentPage back to 2.
				if (currentPage == 1 && ((mode == MODE_BORROWED)
						|| (mode == MODE_QUEUE) ||(mode == MODE_HISTORY)))
				{
					loadCachedBooks();
				} else {
					// the same page is requested again on the next loadMore
					currentPage--;
				}
				showLoadedState();
			}
		};
		// Modes not listed leave url null. Borrowed, queue, user list and history put the access
		// token in the URL; author, user books and user library send client_id with an id instead.
		String url = null;
		if (mode == MODE_BORROWED)
			url = app.getBaseUrl() + ApiEndpoints.itemsIndexUrl + "?access_token=" + app.getAccessToken();
		else if (mode == MODE_QUEUE)
			url = app.getBaseUrl() + ApiEndpoints.queuesIndexUrl + "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId;
		else if (mode == MODE_AUTHOR)
			url = app.getBaseUrl() + ApiEndpoints.authorBooksUrl + "?client_id=" + ApiEndpoints.clientId + "&author_id=" + authorId;
		else if (mode == MODE_USER_BOOKS)
			url = app.getBaseUrl() + ApiEndpoints.queuesIndexUrl + "?client_id=" + ApiEndpoints.clientId + "&user_id=" + userId;
		else if (mode == MODE_USER_LIBRARY)
			url = app.getBaseUrl() + ApiEndpoints.userReadsUrl + "?client_id=" + ApiEndpoints.clientId + "&user_id=" + userId;
		else if (mode == MODE_USER_LIST)
			url = app.getBaseUrl() + ApiEndpoints.borrowHistoriesUrl + "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId + "&user_id=" + userId;
		else if (mode == MODE_HISTORY)
			url = app.getBaseUrl() + ApiEndpoints.borrowHistoriesUrl + "?access_token=" + app.getAccessToken() + "&user_id=" + app.getPrefs().getInt("user_id", 0);
		else if (mode == MODE_POST_BOOKS)
			url = app.getBaseUrl() + ApiEndpoints.usersDonationListUrl;

		// paging goes into the query string for GET requests, into the body for MODE_POST_BOOKS
		if (url != null && mode != MODE_POST_BOOKS)
			url += "&per_page=" + perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);

		// Either branch pre-increments currentPage, so after resetList the first request asks for
		// page 1, and each loadMore asks for the page after the last one received.
		JsonObjectRequest req;
		if (mode == MODE_POST_BOOKS) {
			JSONObject json = new JSONObject();
			try {
				json.put("access_token", app.getAccessToken());
				json.put("per_page", perPage);
				json.put("page", ++currentPage);
				json.put("language", getResources().getString(R.string.language_param));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			req = new JsonObjectRequest(Request.Method.POST, url, json, success, error);
			// log the request body without the access token
			JSONObject loggedJson = new JSONObject();
			try {
				loggedJson = new JSONObject(json, new String[] { "per_page", "page", "language" });
			} catch (JSONException e) {
				e.printStackTrace();
			}
			app.logDebug(this, loggedJson.toString());
		}
		else {
			req = new JsonObjectRequest(url, null, success, error);
		}
		// The request is kept in booksRequest so reload and onRefresh can cancel it.
		req.setTag("get-books");
		app.logDebug(this, req.getUrl());
		booksRequest = req;
		app.getRequestQueue().add(req);
	}

	/**
	 * Setting totalBooks to 0 also keeps loadMore idle until the next response sets a real total.
	 */
	public void resetList()
	{
		currentPage = 0;
		totalBooks = 0;
		adapter.clear();
	}

	/**
	 * Example: perPage 12 and totalBooks 30 give pages 1, 2 and 3; after that 30 items are shown
	 * and no more requests go out.
	 */
	public void loadMore()
	{
		if (!loading)
		{
			if ((adapter != null) && (adapter.getCount() < totalBooks))
			{
				// still has something to show
				requestBooks();
			}
		}
	}

	@Override
	public void onItemClick(StaggeredGridView parent, View view, int pos, long id)
	{
		// The item is read from the grid's own adapter and passed on with the current mode.
		BookItem item = ((BookItemAdapter) parent.getAdapter()).getItem(pos);
		listener.onBookSelected(item, mode);
	}

	@Override
	public void onRefresh(PullToRefreshBase view)
	{
		// Pull-to-refresh does the same as reload.
		refreshPending = true;
		if (booksRequest != null) booksRequest.cancel();
		resetList();
		requestBooks();
	}

	/**
	 * The response, not the request, sets currentPage and totalBooks. Each entry of the data array
	 * becomes an adapter item with enabled set to isDownloaded. The count label is only set while
	 * the fragment is added, because getResources needs an attached fragment. A JSON error stops
	 * the loop and skips onBooksLoaded, leaving any items already added in place.
	 */
	void appendBooks(ApiResponse resp, boolean isDownloaded)
	{
		currentPage = resp.getCurrentPage();
		totalBooks = resp.getTotalResult();

		if (isAdded())
			booksCountText
					.setText(totalBooks + " " + getResources()
							.getString(R.string.books));

		JSONObject bookObj;
		BookItem book;
		try
		{
			for (int i = 0; i < resp.getDataArray().length(); i++)
			{
				bookObj = resp.getDataArray().getJSONObject(i);
				book = BookItem.fromJson(bookObj);
				book.setEnabled(isDownloaded);
				app.logDebug(this, book.getItem().getOut());
				adapter.add(book);
			}

			// Stale files are checked only on the first borrowed page, when that page's books are
			// already in the adapter.
			if (currentPage == 1 && (mode == MODE_BORROWED)) {
				deleteStaleFiles();
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}

		listener.onBooksLoaded(resp.getTotalResult());
	}

	/**
	 * Deletes the file that saveCacheFile would write for the same status and the current mode.
	 */
	void deleteCacheFile(boolean isOffline)
	{
		File cacheFile;
		if (isOffline)
			cacheFile = new File(app.getFilesDir(),
					"." + app.getPrefs().getString("email", "") + "_shelf_offline_"
							+ mode + "_" + app.appVersionCode + ".txt");
		else
			cacheFile = new File(app.getFilesDir(),
					"." + app.getPrefs().getString("email", "") + "_shelf_" + mode
							+ "_" + app.appVersionCode + ".txt");
		app.deleteRecursively(cacheFile);
	}

	/**
	 * Two names per mode, with the offline flag adding _offline_. Both carry the stored email and
	 * appVersionCode, so another account or app version reads no old cache.
	 */
	void saveCacheFile(boolean isOffline, String json)
	{
		if (isOffline)
			app.saveToPrivateFile(
					"." + app.getPrefs().getString("email", "") + "_shelf_offline_"
							+ mode + "_" + app.appVersionCode + ".txt",
					json);
		else
			app.saveToPrivateFile(
					"." + app.getPrefs().getString("email", "") + "_shelf_" + mode
							+ "_" + app.appVersionCode + ".txt",
					json);
	}

	/**
	 * Drops as many leading characters as the dot, email and underscore prefix has, then takes the
	 * rest up to its next underscore as a prefix. Example: after a 7-character prefix, a remainder
	 * of 12_book.zip has prefix 12. Returns true at the first adapter item whose output file name
	 * equals the remainder or whose own prefix differs from 12. Returns false for an empty
	 * adapter. Both names need an underscore, or substring gets an end of -1 and throws.
	 */
	boolean isFileOutdated(String input)
	{
		String nextLine = input.substring(
				("." + app.getPrefs().getString(AppConstants.EMAIL_KEY, "") + "_").length(),
				input.length());
		String linename = nextLine.substring(0, nextLine.indexOf("_"));

		if (adapter != null && adapter.getCount() > 0)
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				String path = adapter.getItem(i).getItem().getOut();
				String name = path.substring(path.lastIndexOf("/") + 1);
				String newLine = name.substring(0, name.indexOf("_"));
				if (name.equalsIgnoreCase(nextLine))
				{
					return true;
				} else {
					if (!newLine.equalsIgnoreCase(linename))
						return true;
				}
			}
		}
		return false;
	}

	void deleteStaleFiles()
	{
		File file = new File(AppConstants.DATA_DIR);
		if (file.exists())
		{
			String lines[] = file.list();
			// list() can return null, for example on an I/O error; that case and an empty
			// directory leave everything as it is.
			if (lines != null && lines.length > 0)
			{
				for (int i = 0; i < lines.length; i++)
				{
					String nextLine = lines[i];

					if (nextLine.startsWith(".") || nextLine.endsWith(".zip"))
					{
						// hidden or zip files not accepted by isFileOutdated() are deleted
						if (!isFileOutdated(nextLine))
						{
							File cacheFile = new File(AppConstants.dataDir,
									nextLine);
							app.deleteRecursively(cacheFile);
						}
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must implement ShelfListener or the cast throws ClassCastException. app and
		// activity are used by onCreate and onCreateView, which run after this.
		app = (AksaramayaApp) activity.getApplication();
		this.activity = activity;
		listener = (ShelfListener) this.activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments must be set; a missing loadWhat gives 0, which matches no mode.
		mode = getArguments().getInt(KEY_LOAD_WHAT);
		perPage = getResources().getInteger(R.integer.per_page);
		if (mode == MODE_AUTHOR)
			authorId = getArguments().getLong("authorId");
		if (mode == MODE_USER_BOOKS || mode == MODE_USER_LIBRARY
				|| mode == MODE_USER_LIST)
			userId = getArguments().getLong("userId");
		// editMode stays false unless the key is present.
		if (getArguments().containsKey(KEY_WITH_EDIT_MODE))
			editMode = getArguments().getBoolean(KEY_WITH_EDIT_MODE);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Empties the adapter and resets paging when the view is destroyed.
		resetList();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.shelf_book_fragment_ibShowWhat)
		{
			// Entry order must match onListItemSelected: 0 borrowed, 1 queue, 2 history.
			ArrayList<String> list = new ArrayList<String>();
			list.add(0, getResources().getString(R.string.books_borrowed));
			list.add(1, getResources().getString(R.string.books_queue));
			list.add(2, getResources().getString(R.string.books_history));
			ListDialogFragment fragment = new ListDialogFragment();
			Bundle args = new Bundle();
			args.putInt(ListDialogFragment.KEY_SELECTED_POSITION, showWhatIndex);
			args.putInt(ListDialogFragment.KEY_ACTION, 1);
			args.putStringArrayList(ListDialogFragment.KEY_ITEMS, list);
			args.putString(ListDialogFragment.KEY_TITLE,
					getResources().getString(R.string.title_selfbooks));
			fragment.setArguments(args);
			fragment.setListener(this);
			fragment.show(getChildFragmentManager(), "shelf");
		}
	}

	@Override
	public void onListItemSelected(int action, int selected)
	{
		// Any index above 1 picks history, but titles has only three entries, so only 0 to 2 are
		// expected.
		showWhatIndex = selected;
		String[] titles =
		{ getResources().getString(R.string.books_borrowed),
				getResources().getString(R.string.books_queue),
				getResources().getString(R.string.books_history) };
		showWhatLabel.setText(titles[selected]);
		if (selected == 0)
			setMode(MODE_BORROWED);
		else if (selected == 1)
			setMode(MODE_QUEUE);
		else
			setMode(MODE_HISTORY);
	}

	/**
	 * The host hands on BookItemAdapter's confirm dialog: a borrowed book is returned (and its
	 * downloaded file deleted), a queue entry or a history entry is removed, and the shelf is then
	 * loaded again.
	 */
	@Override
	public void onConfirm(final int action, long id, int position)
	{
		String path;
		JSONObject json = new JSONObject();
		try
		{
			json.put("access_token", app.getAccessToken());
			json.put("language", getResources().getString(R.string.language_param));
			// Any action other than return or delete goes to the history endpoint with item_id.
			if (action == BookItemAdapter.ACTION_RETURN)
			{
				path = ApiEndpoints.returnItemUrl;
				json.put("item_id", id);
			} else if (action == BookItemAdapter.ACTION_DELETE)
			{
				path = ApiEndpoints.deleteQueueUrl;
				json.put("queue_id", id);
			} else {
				path = ApiEndpoints.deleteHistoryUrl;
				json.put("item_id", id);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			// No request is sent if the body could not be built.
			return;
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				ApiResponse resp = new ApiResponse(activity, response);
				if (resp.getCode() == ApiEndpoints.ResponseKeys.statusOk)
				{
					// pendingFile is a static field on BookItemAdapter. It is deleted only after a
					// successful return, and reload then fetches the list again from page one.
					if (action == BookItemAdapter.ACTION_RETURN && BookItemAdapter.pendingFile != null)
						app.deleteRecursively(BookItemAdapter.pendingFile);
					reload();
				} else {
					app.showToast(resp.getErrorMessage());
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app.showToast(app.getErrorMessage(error));
			}
		};
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + path, json, success, error);
		app.getRequestQueue().add(req);
	}

	@Override
	public void onConfirmCancelled()
	{
	}

	/**
	 * Callbacks the host activity must implement.
	 */
	public interface ShelfListener
	{
		public void onBooksLoaded(int booksCount);

		public void onBookSelected(BookItem item, int mode);

		public void onScrolledUp();

		public void onScrolledDown();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Example: down at 500 and up at 300 with toolbarHideInterval 100 is a 200-pixel upward
		// swipe and calls onScrolledUp; equal positions call nothing.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			app.logDebug(this, "DOWN");
			touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			app.logDebug(this, "UP");
			touchUpY = event.getY();
			if (touchUpY < touchDownY)
			{
				if ((touchDownY - touchUpY) > app.toolbarHideInterval)
				{
					listener.onScrolledUp();
				}
			}
			else if (touchUpY > touchDownY)
			{
				if ((touchUpY - touchDownY) > app.toolbarHideInterval)
				{
					listener.onScrolledDown();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			app.logDebug(this, "CANCEL");
			break;
		case MotionEvent.ACTION_SCROLL:
			app.logDebug(this, "SCROLL");
			break;
		default:
			break;
		}
		// Returning false lets the grid still handle the touch for scrolling and item clicks.
		return false;
	}
}
