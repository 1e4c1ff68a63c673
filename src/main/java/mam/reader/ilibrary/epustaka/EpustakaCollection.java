/*
 * Shows one library's books in a staggered grid and pages them in from the server in one of four
 * modes: plain browsing, recommended, a chosen category, or a text search. Each loader sets mode
 * and loading, then sends a Volley request for the next page. On success, search appends the
 * results itself, while the other three modes pass the response to showPage, which updates
 * currentPage, total and totalPages and fills the adapter. loadMoreIfNeeded runs the loader for
 * the current mode again while pages remain and no request is pending. Changing mode goes through
 * clearList first so the new list restarts at page 1, and taps and vertical swipes are passed to
 * the host activity through CollectionListener.
 */
package mam.reader.ilibrary.epustaka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.BookItemAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.library.CategoryActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SpinnerTrigger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the search toggle button, the Enter key in the search
 * field, touches on the grid, spinner selection, and item clicks from both AdapterView and
 * StaggeredGridView.
 */
public class EpustakaCollection extends Fragment implements
		OnClickListener, OnKeyListener, OnTouchListener,
		OnItemClickListener, OnItemSelectedListener, StaggeredGridView.OnItemClickListener

{
	private AksaramayaApp app;
	private ELibrary library;
	/**
	 * Set in onAttach by casting the host activity, so a host that does not implement
	 * CollectionListener throws ClassCastException there.
	 */
	CollectionListener listener;
	View rootView;
	View searchPanel;
	ProgressBar progress, booksProgress;
	/**
	 * True from the moment a loader sends its request until the response or error callback runs.
	 * loadMoreIfNeeded checks it so that only one page request is pending at a time.
	 */
	boolean loading;
	StaggeredGridView grid;
    private BookItemAdapter adapter;
	/**
	 * Passed to BookItemAdapter when it is built. The browse request sends app.perPage as its page
	 * size, and the other requests send no page size.
	 */
	public static int itemsPerPage = 21;
	public int offset = 0;
	/**
	 * A loader stores one of these in mode. showPage reads mode to choose how to parse the
	 * response, and loadMoreIfNeeded reads it to choose which loader to run again.
	 */
	static int MODE_BROWSE = 1;
	static int MODE_RECOMMENDED = 2;
	static int MODE_CATEGORY = 3;
	static int MODE_SEARCH = 4;
	/**
	 * Both heights are set by the one-shot layout listeners in measureViews and stay 0 until the
	 * first layout pass.
	 */
	int panelHeight;
	int gridHeight;
	int mode;
	int categoryId;
	int total;
	/**
	 * 0 means nothing is loaded. Most loaders request currentPage + 1, but loadNextPage increments
	 * the field before it sends, and a successful response overwrites it with the page number the
	 * server reports.
	 */
	int currentPage;
	int totalPages;
	MocoTextView totalText;
	private EditText searchEdit;
	private ImageButton toggleSearch;
	private SpinnerTrigger spinner;
	String lastQuery;
	/**
	 * Y positions from the last ACTION_DOWN and ACTION_UP on the grid, compared in onTouch to
	 * detect swipes.
	 */
	float downY, upY;
	private Activity activity;

	/**
	 * Sizes are read inside global layout callbacks because getHeight returns 0 before layout has
	 * run. Each listener removes itself after its first call: it uses removeOnGlobalLayoutListener
	 * from JELLY_BEAN on and the older removeGlobalOnLayoutListener before that.
	 */
	void measureViews() {

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		ViewTreeObserver vto = searchPanel.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				panelHeight = searchPanel.getHeight();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					searchPanel.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					searchPanel.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}
			}
		});

		ViewTreeObserver vto2 = grid.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				gridHeight = grid.getHeight();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					grid.getViewTreeObserver().removeOnGlobalLayoutListener(
							this);
				} else {
					grid.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				}
			}
		});
	}

	/**
	 * Clearing first sets currentPage back to 0, so the category's first request asks for page 1
	 * and starts from an empty adapter.
	 */
	public void showCategory(int categoryId) {
		clearList();
		loadCategoryBooks(categoryId);
	}

	@Override
	public void onItemClick(StaggeredGridView sgv, View v, int index,
			long id) {
		// The clicked index is used directly as a position in the grid's BookItemAdapter.
		listener.onBookSelected(((BookItemAdapter) sgv.getAdapter()).getItem(index));
	}

	/**
	 * Asks for the page after currentPage and adds it to the list. A new search from the key
	 * handler clears the list first, so it starts from an empty adapter and page 0.
	 */
	void searchBooks(final String query) {

		app.trackEvent("Library", "Search", library.getLibrary().getName(), 0);

		// Mode is set before the request goes out, so a loadMoreIfNeeded call made later repeats
		// the search rather than a previous mode.
		mode = MODE_SEARCH;
		loading = true;
		Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				loading = false;
				ApiResponse resp = new ApiResponse(activity, response);

				boolean success;
				try {
					success = resp.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;

					if (success) {

						// lastQuery is saved only on success, and loadMoreIfNeeded passes it back
						// in to fetch later pages of the same search.
						lastQuery = query;
						// Search reads page and result straight from meta and leaves totalPages
						// unchanged, so loadMoreIfNeeded compares against the totalPages from the
						// last showPage call.
						currentPage = resp.getMeta().getInt("page");
						total = resp.getMeta().getInt("result");

						// Every element of the root data array is appended, so a page of 21
						// results adds 21 items to whatever the adapter already holds.
						for (int i = 0; i < resp.getRootDataArray().length(); i++) {
							app.logDebug(this, resp.getRootDataArray()
									.getJSONObject(i).toString());
							adapter.add(BookItem.fromJson(resp
									.getRootDataArray().getJSONObject(i)));
						}
						listener.setResultCount(total);
					} else {
						listener.setResultCount(0);
					}

				} catch (JSONException e) {

				}

			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				// A TimeoutError sends the same search again, with no limit on attempts.
				if (error instanceof TimeoutError) {
					searchBooks(query);
				} else {
					app.showToast(app.getErrorMessage(error));
				}

			}

		};

		// The query is URL-encoded so spaces and symbols survive in the URL: "sejarah kota"
		// becomes "sejarah+kota".
		String encodedQuery;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedQuery = query;
		}

		// The page number is currentPage + 1, so right after clearList the search asks for page 1.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(app.getBaseUrl()
				+ ApiEndpoints.searchAksaramayaUrl + "?q=" + encodedQuery
				+ "&library_id=" + library.getLibrary().getId() + "&page=" + (currentPage + 1), null, myListener,
				errorListener);
		app.logDebug(this, jsonObjReq.getUrl());
		app.getRequestQueue().add(jsonObjReq);
	}

	/**
	 * Shared success handler for browse, recommended and category results. If the meta code
	 * matches statusOk, it copies the paging counters from ApiResponse and updates the total
	 * label, but only when the fragment is attached, because getResources needs an attached
	 * fragment. Any other code reports a count of 0.
	 */
	void showPage(JSONObject response) {

		ApiResponse resp = new ApiResponse(activity, response);

		boolean success;
		try {
			success = resp.getMeta().getInt("code") == ApiEndpoints.ResponseKeys.statusOk;

			if (success) {

				currentPage = resp.getCurrentPage();
				total = resp.getTotalResult();
				totalPages = resp.getNumPages();
				if (isAdded())
					totalText.setText(total + " "
							+ getResources().getString(R.string.collection));

				// Browse responses carry a plain array, which is read from the response's offset
				// to the array's end.
				if (mode == MODE_BROWSE) {

					for (int i = resp.getOffset(); i < resp.getDataArray()
							.length(); i++) {
						adapter.add(BookItem.fromJson(resp.getDataArray()
								.getJSONObject(i)));
					}
				} else {

					// Recommended and category responses carry an object keyed by index strings.
					// With an offset of 21 and 21 results on the page, keys "21" through "41" are
					// read.
					for (int i = resp.getOffset(); i < resp.getOffset()
							+ resp.getCurrentPageResult(); i++) {
						adapter.add(BookItem.fromJson(resp
								.getNestedDataObject()
								.getJSONObject(String.valueOf(i))));

					}
				}
				listener.setResultCount(total);
			} else {
				listener.setResultCount(0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first page shows the full progress bar. Later pages show only the smaller books progress
	 * bar, so the loaded list stays visible.
	 */
	public void loadNextPage() {

		if (currentPage == 0) {
			progress.setVisibility(View.VISIBLE);
		}

		if (currentPage > 0) {
			booksProgress.setVisibility(View.VISIBLE);
		}

		mode = MODE_BROWSE;
		loading = true;

		Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				loading = false;
				progress.setVisibility(View.GONE);
				booksProgress.setVisibility(View.GONE);
				showPage(response);
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progress.setVisibility(View.GONE);
				booksProgress.setVisibility(View.GONE);
				loading = false;
				if (error instanceof TimeoutError) {
					// currentPage was already incremented when the URL was built, so it is stepped
					// back before retrying. A timeout on page 3 sets it to 2, and the retry
					// increments it to 3 again and requests the same page.
					currentPage--;
					loadNextPage();
				} else {
					app.showToast("Problem loading books, "
							+ app.getErrorMessage(error));
				}

			}

		};

		// ++currentPage advances the counter when the request is sent rather than when the reply
		// arrives.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(app.getBaseUrl()
				+ ApiEndpoints.sortLibraryUrl + "?access_token="
				+ app.getAccessToken() + "&library_id=" + library.getLibrary().getId()
				+ "&page=" + (++currentPage) + "&per_page=" + app.perPage
				+ "&client_id=" + ApiEndpoints.clientId, null, myListener,
				errorListener);
		app.logDebug(this, jsonObjReq.getUrl());
		app.getRequestQueue().add(jsonObjReq);
	}

	/**
	 * categoryId is stored so loadMoreIfNeeded can fetch later pages of the same category.
	 */
	public void loadCategoryBooks(final int categoryId) {
		mode = MODE_CATEGORY;
		this.categoryId = categoryId;
		loading = true;
		Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				loading = false;

				showPage(response);
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				EpustakaCollection.this.categoryId = categoryId;
				loading = false;
				if (error instanceof TimeoutError) {
					loadCategoryBooks(categoryId);
				} else {
					app.showToast(app.getErrorMessage(error));
				}

			}

		};

		// IDs are sent in brackets, for example library_ids=[5]&category_ids=[12], and page is
		// currentPage + 1.
		String url = app.getBaseUrl() + ApiEndpoints.browseCollectionsUrl
				+ "?access_token=" + app.getAccessToken() + "&library_ids=["
				+ library.getLibrary().getId() + "]&category_ids=[" + categoryId + "]&page=" + (currentPage + 1);
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null,
				myListener, errorListener);
		app.logDebug(this, jsonObjReq.getUrl());
		app.getRequestQueue().add(jsonObjReq);
	}

	/**
	 * Resets only the adapter, currentPage and total, so the next loader asks for page 1. mode,
	 * totalPages, categoryId and lastQuery keep their values. The adapter is null until
	 * onCreateView has run.
	 */
	public void clearList() {

		if (adapter != null) {
			adapter.clear();
		}

		currentPage = 0;
		total = 0;

	}

	public void showRecommended() {
		clearList();
		loadRecommended();
	}

	/**
	 * Requests page currentPage + 1 of the recommended list. Call showRecommended instead to start
	 * from page 1.
	 */
	public void loadRecommended() {

		mode = MODE_RECOMMENDED;
		loading = true;
		Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				loading = false;

				showPage(response);
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				if (error instanceof TimeoutError) {
					loadRecommended();
				} else {
					app.showToast(app.getErrorMessage(error));
				}

			}

		};

		String url = app.getBaseUrl() + ApiEndpoints.recommendedCollectionsUrl
				+ "?access_token=" + app.getAccessToken() + "&library_ids=["
				+ library.getLibrary().getId() + "]&page=" + (currentPage + 1);
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null,
				myListener, errorListener);
		app.logDebug(this, jsonObjReq.getUrl());
		app.getRequestQueue().add(jsonObjReq);
	}

	/**
	 * Loads another page only when no request is pending, the last page has not been reached, and
	 * the adapter holds fewer items than total. For example, with total 50, totalPages 3,
	 * currentPage 2 and 42 items, page 3 is loaded. Once 50 items are present, nothing more is
	 * requested.
	 */
	public void loadMoreIfNeeded() {

		if (loading) {
			return;
		}

		if (adapter != null) {
			if (currentPage < totalPages && adapter.getCount() < total) {
				if (mode == MODE_BROWSE) {
					loadNextPage();
				} else if (mode == MODE_CATEGORY) {
					loadCategoryBooks(categoryId);
				} else if (mode == MODE_RECOMMENDED) {
					loadRecommended();
				} else if (mode == MODE_SEARCH) {
					searchBooks(lastQuery);
				}
			}
		}
	}

	/**
	 * Only one of the search field and the category spinner is visible at a time, and each call
	 * swaps which one it is.
	 */
	public void toggleSearchPanel() {
		if (searchEdit.getVisibility() == View.VISIBLE) {
			searchEdit.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		} else {
			searchEdit.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * The request code goes to the host activity's startActivityForResult, so the picked category
	 * comes back to the activity and not to this fragment.
	 */
	void openCategoryPicker() {
		Intent i = new Intent(activity, CategoryActivity.class);
		activity.startActivityForResult(i, EpustakaActivity.REQUEST_OTHER);
	}

	/**
	 * Callbacks the host activity provides: a tapped book, the result count after each load, and
	 * vertical swipes on the grid.
	 */
	public interface CollectionListener {
		void onBookSelected(BookItem item);

		void setResultCount(int count);

		void onSwipeUp();

		void onSwipeDown();
	}

	/**
	 * The fragment's arguments must carry the ELibrary under "elibrary". The app and activity are
	 * cached here because the request callbacks and adapters use them later.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.app = (AksaramayaApp) activity.getApplication();
		this.activity = activity;
		listener = (CollectionListener) activity;

		library = getArguments().getParcelable("elibrary");
	}

	@Override
	public void onClick(View v) {
		toggleSearchPanel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.epustaka_collection, null);
		totalText = (MocoTextView) rootView
				.findViewById(R.id.epustaka_collection_tvTotal);
		searchPanel = rootView
				.findViewById(R.id.epustaka_collection_panelSearch);
		progress = (ProgressBar) rootView
				.findViewById(R.id.epustaka_collection_progress);
		booksProgress = (ProgressBar) rootView
				.findViewById(R.id.epustaka_collection_progressBarBooks);
		grid = (StaggeredGridView) rootView
				.findViewById(R.id.epustaka_collection_grid);
		// The grid must be found before this point because the adapter is sized from the grid's
		// column count and from itemsPerPage.
		adapter = new BookItemAdapter(this.activity,
				R.layout.book_item_xlarge_queue, itemsPerPage, grid.getColumnCount());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);

		spinner = (SpinnerTrigger) rootView
				.findViewById(R.id.epustaka_collection_spinner);
		searchEdit = (EditText) rootView
				.findViewById(R.id.epustaka_collection_etSearch);
		searchEdit.setOnKeyListener(this);

		grid.setOnTouchListener(this);

		// Position 0 is only a prompt, position 1 loads recommended books, and position 2 opens
		// the category picker, matching the checks in onItemSelected.
		String[] categoryArray = { "Choose category", "Recommended",
				"Category" };

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this.activity, R.layout.simple_text,
				R.id.simple_text_text, categoryArray);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(this);

		toggleSearch = (ImageButton) rootView
				.findViewById(R.id.epustaka_collection_toggleSearch);
		toggleSearch.setOnClickListener(this);
		// Runs after searchPanel and grid are assigned, because measureViews registers listeners
		// on both.
		measureViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties the adapter and sets the counters back to 0, so a later load starts from page 1.
		clearList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		listener.onBookSelected(((BookItemAdapter) parent.getAdapter()).getItem(position));

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0, the prompt, does nothing.
		if (position == 1) {
			showRecommended();
		} else if (position == 2) {
			openCategoryPicker();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter on key-down with non-empty text starts a new search and consumes the event.
		// Every other key returns false so the EditText still handles typing.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Perform action on key press
			if (searchEdit.getText().toString().length() > 0) {
				clearList();
				searchBooks(searchEdit.getText().toString());
				return true;
			}

		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// An upward swipe needs more than 150 px and a downward swipe more than 300 px. For
		// example, down at 800 and up at 600 is 200 px upward, which fires onSwipeUp. The method
		// returns false so the grid still scrolls and receives clicks.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			app.logDebug(this, "DOWN");
			downY = motionEvent.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			app.logDebug(this, "UP");

			upY = motionEvent.getY();

			if (upY < downY) {
				if (downY - upY > 150) {
					listener.onSwipeUp();
				}
			} else if (upY > downY) {
				if (upY - downY > 300) {
					listener.onSwipeDown();
				}
			}

			break;
		}
		}

		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
