/*
 * Shows ePustaka libraries in a pull-to-refresh staggered grid and pages through them from the
 * server. fetchEpustakas builds the URL from mode, categoryId and currentPage, and may show a
 * cached first page first. Its success and error callbacks update the paging counters and then
 * call updateEmptyState. Refreshing, changing the category through ListDialogFragment, or
 * returning from the create screen resets the list and fetches again. Scrolling to the bottom
 * loads the next page. Swipes hide or show the host's toolbar through ScrollListener. A separate
 * categories request fills the category dialog, and a status check decides whether the create
 * button is shown.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.EPustakaAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.api.ApiEndpoints.ResponseKeys;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.epustaka.CreateEpustaka;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpustakaFragment extends Fragment implements StaggeredGridView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, PullToRefreshBase.OnRefreshListener,
		ListDialogFragment.ItemSelectListener {

	/**
	 * The host activity must implement this, because onAttach casts it. The fragment calls
	 * hideToolbar and showToolbar on vertical swipes, and showRetryButton on connectivity errors.
	 */
	public interface ScrollListener {
		public void showToolbar();

		public void hideToolbar();

		public void showRetryButton();
	}

	ScrollListener callback;
	AksaramayaApp app;
	Context context;
	PullToRefreshStaggeredGridView gridView;
	ProgressBar pageProgress;
	ProgressBar loadingProgress;
	MocoTextView noResultText;
	/**
	 * Only MODE_ALL and MODE_RECOMMENDED get their own URL in fetchEpustakas. Every other mode
	 * uses the popular endpoint. REQUEST_CREATE is the request code for the create screen.
	 */
	public static int MODE_ALL = 0;
	public static int MODE_NEWEST = 1;
	public static int MODE_RECOMMENDED = 2;
	public static int MODE_POPULAR = 3;
	public static int MODE_FEATURED = 4;
	public static int MODE_OTHER = 5;
	public static int REQUEST_CREATE = 6;
	int mode = MODE_ALL;
	EPustakaAdapter adapter;
	MocoButton loadButton;
	MocoButton refreshButton;
	View rootView;
	ImageView createButton;
	MocoTextView categoryLabel;
	ImageButton categoryButton;
	boolean loading;
	float touchStartY;
	float touchEndY;
	/**
	 * Holds the last page requested. fetchEpustakas increments it before each request, and the
	 * error listener decrements it again.
	 */
	int currentPage;
	int totalResults;
	String status;
	boolean refreshing;
	boolean showingCache;
	/**
	 * Passed to the dialog under KEY_ACTION. onListItemSelected does not read the action back.
	 */
	static int categoryAction = 1;
	ArrayList<Category> categories;
	/**
	 * Cleared by both network callbacks. While it is set, onItemSelected will not change the mode.
	 */
	boolean requesting;
	/**
	 * Position in the category dialog. 0 is "All", and position n maps to categories[n - 1].
	 */
	int selectedCategoryIndex = MODE_ALL;
	/**
	 * -1 means no category filter. Any other value selects the category endpoint.
	 */
	int categoryId = -1;

	// Shows the last saved first page while the network request is running
	private void loadCachedEpustakas() {
		// Uses the same name the success listener writes: stored email plus app version code.
		String value = app.readPrivateFile("." + app.getPrefs().getString("email", "") + "_epustakas_" + app.appVersionCode + ".txt");

		if (value != null) {
			try {
				parseEpustakas(new JSONObject(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An unchanged id does nothing. Otherwise a new adapter replaces the old one before the list
	 * is reset and page 1 is fetched.
	 */
	public void setCategory(int id) {
		if (categoryId != id) {
			adapter = new EPustakaAdapter(context, R.layout.epustaka_adapter);
			gridView.getRefreshableView().setAdapter(adapter);

			this.categoryId = id;
			resetList();
			fetchEpustakas();
		}
	}

	public void setMode(int mode) {
		if (mode != this.mode) {
			this.mode = mode;
			resetList();
			fetchEpustakas();
		}
	}

	@Override
	public void onItemClick(StaggeredGridView parent, View view, int position, long arg3) {
		ELibrary library = ((EPustakaAdapter) parent.getAdapter()).getItem(position);
		Intent epustakaIntent = new Intent(getActivity(), EpustakaActivity.class);
		epustakaIntent.putExtra("elibrary", library);
		getActivity().startActivityForResult(epustakaIntent, LandingPageActivity.REQUEST_EPUSTAKA);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Setting refreshing makes updateLoadingViews hide both the page spinner and the load
		// button. The pull-to-refresh view shows its own indicator instead. resetList sets
		// currentPage to 0, so the next request asks for page 1.
		refreshing = true;
		resetList();
		fetchEpustakas();
	}

	void parseEpustakas(JSONObject json) {
		try {
			// Items sit under data.data. total_result and current_page are read from the same data
			// object in the success listener.
			JSONArray epustakaArray = json.getJSONObject("data").getJSONArray("data");
			for (int i = 0; i < epustakaArray.length(); i++) {
				adapter.add(ELibrary.fromJson(epustakaArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fetchEpustakas() {
		// The cache is shown only when the list is empty and no filter is set, so loading later
		// pages never reloads it.
		if (adapter.isEmpty() && categoryId == -1 && mode == MODE_ALL) {
			loadCachedEpustakas();
			showingCache = true;
		}

		String url;

		// This runs before currentPage is incremented. A value of 0, meaning the first page, shows
		// the page spinner. A value of 1 or more shows the load button.
		updateLoadingViews();

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
				requesting = false;
				try {
					if (response.getJSONObject(ResponseKeys.metaKey).getInt(ResponseKeys.codeKey) == ResponseKeys.statusOk) {
						// Drops the cached first page before the fresh rows are added.
						if (showingCache) {
							showingCache = false;
							adapter.clear();
						}

						// onTouch compares adapter.getCount() with totalResults to decide whether
						// another page exists.
						totalResults = response.getJSONObject("data").getInt("total_result");
						currentPage = response.getJSONObject("data").getInt("current_page");
						app.logDebug(this, "TOTAL RESULT + PAGE " + totalResults + ":" + currentPage);

						parseEpustakas(response);

						// Only page 1 of the unfiltered list is cached, matching what
						// loadCachedEpustakas restores into an empty list. The file name does not
						// include mode or category.
						if (currentPage == 1 && categoryId == -1 && mode == MODE_ALL) {
							app.saveToPrivateFile("." + app.getPrefs().getString("email", "") + "_epustakas_" + app.appVersionCode + ".txt", response.toString());
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				gridView.onRefreshComplete();
				updateEmptyState();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				requesting = false;
				updateEmptyState();
				gridView.onRefreshComplete();
				// Undoes the increment done before the request. Example: page 2 fails, currentPage
				// returns to 1, and the next fetch asks for page 2 again.
				currentPage--;

				// Only connectivity-type errors offer a retry. Other errors just update the views.
				if (error instanceof TimeoutError || error instanceof NetworkError || error instanceof NoConnectionError) {
					refreshButton.setVisibility(View.VISIBLE);
					callback.showRetryButton();
				}
			}
		};

		String accessToken = app.getAccessToken();

		// Without a category, MODE_ALL uses the libraries index, MODE_RECOMMENDED uses the
		// "recommended" sort and any other mode uses "populer". With a category, mode is ignored
		// and category_id is added. Example: categoryId 7 on page 0 produces
		// ...category?client_id=..&page=1&category_id=7&per_page=.. .
		if (categoryId == -1) {

			if (mode == MODE_ALL) {
				url = app.getBaseUrl() + ApiEndpoints.librariesIndexUrl + "?client_id=" + ApiEndpoints.clientId;
			} else if (mode == MODE_RECOMMENDED) {
				url = app.getBaseUrl() + ApiEndpoints.librariesSortBaseUrl + "recommended?client_id=" + ApiEndpoints.clientId;
			} else {
				url = app.getBaseUrl() + ApiEndpoints.librariesSortBaseUrl + "populer?client_id=" + ApiEndpoints.clientId;
			}

			currentPage++;
			url += "&page=" + currentPage;

		} else {
			url = app.getBaseUrl() + ApiEndpoints.librariesSortBaseUrl + "category?client_id=" + ApiEndpoints.clientId;
			currentPage++;
			url += "&page=" + currentPage + "&category_id=" + categoryId;
		}
		url += "&per_page=" + app.perPage;

		// The access token is added only to the request URL. The logged url leaves it out.
		JsonObjectRequest request = new JsonObjectRequest(url + "&access_token=" + accessToken, null, successListener, errorListener);
		loading = true;
		requesting = true;

		app.logDebug(this, url);
		app.getRequestQueue().add(request);
	}

	/**
	 * Called before each request. It sets loading, which onTouch checks so it does not start a
	 * second page load.
	 */
	void updateLoadingViews() {

		loading = true;

		if (!refreshing) {
			if (currentPage >= 1) {
				pageProgress.setVisibility(View.GONE);
				loadButton.setVisibility(View.VISIBLE);
			} else {
				pageProgress.setVisibility(View.VISIBLE);
				loadButton.setVisibility(View.GONE);
			}
		} else {
			pageProgress.setVisibility(View.GONE);
			loadButton.setVisibility(View.GONE);
		}

		noResultText.setVisibility(View.GONE);
	}

	/**
	 * Both callbacks end here. It clears loading and refreshing, and swaps the grid for the
	 * no-result text when the adapter holds no items.
	 */
	void updateEmptyState() {
		loading = false;
		refreshing = false;
		pageProgress.setVisibility(View.GONE);
		loadButton.setVisibility(View.GONE);

		app.logDebug(this, "ADAPTER COUNT " + adapter.getCount());
		if (adapter.getCount() == 0) {
			noResultText.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			noResultText.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}

		loadingProgress.setVisibility(View.GONE);
		app.logDebug(this, "visible ? " + (gridView.getVisibility() == View.VISIBLE));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A created ePustaka joins the list.
		if (requestCode == REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
			resetList();
			fetchEpustakas();
		}
	}

	/**
	 * adapter can still be null here when this runs before onCreateView has created it.
	 */
	public void resetList() {
		currentPage = 0;
		totalResults = 0;
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement ScrollListener throws ClassCastException here.
		callback = (ScrollListener) activity;
		app = (AksaramayaApp) activity.getApplication();
		context = activity;
	}

	@Override
	public void onClick(View view) {
		// Fetches without resetting. After an error has decremented currentPage, this asks for the
		// failed page again.
		if (view == refreshButton) {
			refreshButton.setVisibility(View.GONE);
			fetchEpustakas();
		} else if (view == categoryButton) {
			// Nothing happens until the categories request has returned at least one category.
			if (categories != null && categories.size() > 0)
				showCategories();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.epustaka_fragment, null);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.epustaka_fragment_progressBarLibrary);
		categoryLabel = (MocoTextView) rootView.findViewById(R.id.epustaka_fragment_tvLoadWhat);
		categoryButton = (ImageButton) rootView.findViewById(R.id.epustaka_fragment_ibShowWhat);
		categoryButton.setOnClickListener(this);
		pageProgress = (ProgressBar) rootView.findViewById(R.id.epustaka_fragment_progress);
		noResultText = (MocoTextView) rootView.findViewById(R.id.epustaka_fragment_tvNoResult);
		loadButton = (MocoButton) rootView.findViewById(R.id.epustaka_fragment_btnLoad);
		refreshButton = (MocoButton) rootView.findViewById(R.id.epustaka_fragment_btnRefresh);
		refreshButton.setOnClickListener(this);
		gridView = (PullToRefreshStaggeredGridView) rootView.findViewById(R.id.epustaka_fragment_gridEpustaka);
		adapter = new EPustakaAdapter(context, R.layout.epustaka_adapter);
		gridView.getRefreshableView().setAdapter(adapter);
		gridView.getRefreshableView().setOnItemClickListener(this);
		gridView.getRefreshableView().setOnTouchListener(this);
		gridView.setOnRefreshListener(this);
		createButton = (ImageView) rootView.findViewById(R.id.epustaka_fragment_ivCreate);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.hasAccessToken()) {
					Intent intent = new Intent(getActivity(), CreateEpustaka.class);
					intent.putExtra("edit", false);
					startActivityForResult(intent, REQUEST_CREATE);
				} else {
					openLogin();
				}
			}
		});

		// Without a token the status check is skipped and the create button keeps its layout
		// visibility.
		if (app.hasAccessToken()) {
			checkStatus();
		}
		fetchCategories();
		fetchEpustakas();
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
		ELibrary library = ((EPustakaAdapter) parent.getAdapter()).getItem(position);
		Intent epustakaIntent = new Intent(getActivity(), EpustakaActivity.class);
		epustakaIntent.putExtra("elibrary", library);
		getActivity().startActivityForResult(epustakaIntent, LandingPageActivity.REQUEST_EPUSTAKA);

	}

	void openLogin() {
		Intent intent = new Intent(getContext(), LoginActivity.class);
		startActivityForResult(intent, AksaramayaApp.loginRequestCode);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
		// Only position 0, which setMode treats as MODE_ALL, takes effect. Other positions just
		// show a toast.
		if (position == 0) {
			if (!requesting)
				setMode(position);
		} else {
			app.showLongToast("Will be available soon");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			app.logDebug(this, "DOWN");
			touchStartY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			app.logDebug(this, "UP");
			touchEndY = event.getY();
			// Example: with toolbarHideInterval 100, a press at y=500 released at y=300 moves 200
			// up and hides the toolbar. Moving 200 down shows it. A move of 100 or less changes
			// nothing.
			if (touchEndY < touchStartY) {
				if (touchStartY - touchEndY > app.toolbarHideInterval) {
					// hide
					callback.hideToolbar();
				}
			} else if (touchEndY > touchStartY && touchEndY - touchStartY > app.toolbarHideInterval) {
				// show
				callback.showToolbar();
			}

			// The next page loads only when the touched view is a ScrollView at its bottom, no
			// load is running and fewer items are shown than totalResults.
			if (view instanceof ScrollView && isScrolledToBottom((ScrollView) view)) {

				if (!loading && adapter.getCount() < totalResults)
					fetchEpustakas();
				app.logDebug(this, "Has reached bottom");
			}

			break;
		default:
			break;
		}

		// Returning false leaves the event to the view's own scrolling and clicks.
		return false;
	}

	boolean isScrolledToBottom(ScrollView scrollView) {

		LinearLayout childView = (LinearLayout) rootView.findViewById(R.id.epustaka_fragment_linear);

		// At the bottom once scrollY reaches content height minus viewport height. Example: a
		// 2000px child in an 800px view counts from scrollY 1200.
		if (childView.getMeasuredHeight() - scrollView.getHeight() <= scrollView.getScrollY())
			return true;
		else
			return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onListItemSelected(int action, int pos) {
		// Position 0 sets mode directly rather than through setMode. If categoryId is already -1,
		// setCategory then returns without fetching.
		selectedCategoryIndex = pos;
		if (pos == 0) {
			mode = MODE_ALL;
			setCategory(-1);
			categoryLabel.setText(getResources().getString(R.string.category_epustaka));
		} else {
			// Subtracts 1 because the dialog lists "All" at position 0 ahead of the categories.
			setCategory(categories.get(pos - 1).getId());
			categoryLabel.setText(categories.get(pos - 1).getName());
		}
	}

	void fetchCategories() {
		loadingProgress.setVisibility(View.VISIBLE);
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				loadingProgress.setVisibility(View.GONE);
				try {

					// categories is replaced only on an OK status, from the data.Category array.
					// Before that it stays null, and the category button does nothing.
					if (response.getJSONObject(ResponseKeys.metaKey).getInt(ResponseKeys.codeKey) == ResponseKeys.statusOk) {
						categories = new ArrayList<Category>();
						JSONArray ctgArray = response.getJSONObject("data").getJSONArray("Category");

						for (int i = 0; i < ctgArray.length(); i++) {

							categories.add(Category.fromJson(ctgArray.getJSONObject(i)));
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
				loadingProgress.setVisibility(View.GONE);
				app.showToast("Problem loading books categories, " + app.getErrorMessage(error));
			}
		};

		String url = app.getBaseUrl() + ApiEndpoints.categoriesIndexUrl + "?client_id=" + ApiEndpoints.clientId + "&type_id=2";

		JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
		app.logDebug(this, request.getUrl());
		request.setTag("get-categories");
		app.getRequestQueue().add(request);
	}

	public void showCategories() {
		// Puts "All" first so dialog positions line up with the pos - 1 offset in
		// onListItemSelected.
		ArrayList<String> ctgStrings = new ArrayList<String>();

		ctgStrings.add(getResources().getString(R.string.all));

		for (Category category : categories)
			ctgStrings.add(category.getName());

		ListDialogFragment dialog = new ListDialogFragment();
		Bundle args = new Bundle();

		args.putInt(ListDialogFragment.KEY_SELECTED_POSITION, selectedCategoryIndex);
		args.putInt(ListDialogFragment.KEY_ACTION, categoryAction);
		args.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.category));
		args.putStringArrayList(ListDialogFragment.KEY_ITEMS, ctgStrings);

		dialog.setArguments(args);
		dialog.setListener(this);
		dialog.show(getChildFragmentManager(), "epustaka-category");

	}

	void checkStatus() {
		// The token travels in the JSON body of a POST rather than in the URL.
		JSONObject reqJson = new JSONObject();
		try {
			reqJson.put("access_token", app.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ApiResponse res = new ApiResponse(getActivity(), response);

				if (res.getCode() == ResponseKeys.statusOk) {
					try {
						status = res.getDataObject().getString("status");

						// Status "1" or "0", or offline mode, hides the create button. Any other
						// status shows it.
						if (status.equals("1") || status.equals("0") || app.isOfflineStatus()) {

							createButton.setVisibility(View.GONE);
						} else {

							createButton.setVisibility(View.VISIBLE);
						}
						app.logDebug(this, "Status : " + status);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only printed, so the create button keeps whatever visibility it
				// had.
				error.printStackTrace();
			}
		};

		String url = app.getBaseUrl() + ApiEndpoints.checkUsersEpustakaUrl;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, reqJson, successListener, errorListener);
		app.logDebug(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
}
