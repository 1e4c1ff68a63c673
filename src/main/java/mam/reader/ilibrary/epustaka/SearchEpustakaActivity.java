/*
 * Searches the books of the library given by the library_id extra and lists them page by page.
 * Each edit of the search field restarts a two-second timer. When the timer fires with non-empty
 * text, the list is cleared and search asks Volley for page 1, and the response handler appends
 * the parsed books to BookAdapter. Binding the last row of a full page calls loadNextPage, which
 * fetches the next page for the stored keyword. currentPage, totalPages and pendingRequest are
 * shared by these steps and keep one request in flight at a time. Tapping a result opens its
 * detail screen.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CatalogDetail;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchEpustakaActivity extends Activity implements TextWatcher, View.OnKeyListener, AdapterView.OnItemClickListener {

	/**
	 * Shared by afterTextChanged and onKey, so a new keystroke cancels a search that is still
	 * waiting, whichever listener scheduled it.
	 */
	Timer searchTimer;
	/**
	 * The request in flight, or null. While set, it blocks loadNextPage and lets clearResults
	 * cancel it.
	 */
	JsonObjectRequest pendingRequest;
	EditText searchField;
	ProgressBar progressBar;
	ListView resultList;
	AksaramayaApp app;
	View emptyView;
	/**
	 * Number of the last page requested. search raises it before sending, the error handler lowers
	 * it again, and an OK response overwrites it with the server's page; zero means nothing has
	 * been requested since clearResults.
	 */
	int currentPage;
	/**
	 * Page count from the last OK response; it stays zero until one arrives, which keeps
	 * loadNextPage idle.
	 */
	int totalPages;

	int libraryId;
	BookAdapter adapter;
	MocoTextView loadMoreText;
	/**
	 * Raw, unencoded keyword of the current search, reused when the next page is fetched.
	 */
	String keyword;
	ELibrary eLibrary;
	boolean isMember, isExpired;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_epustaka);
		app = (AksaramayaApp) getApplication();
		progressBar = (ProgressBar) findViewById(R.id.search_activity_progress);
		searchField = (EditText) findViewById(R.id.search_epustaka_etSearch);
		searchField.setOnKeyListener(this);
		searchField.addTextChangedListener(this);
		progressBar = (ProgressBar) findViewById(R.id.search_epustaka_progress);
		resultList = (ListView) findViewById(R.id.search_epustaka_lv);
		emptyView = findViewById(R.id.search_epustaka_vEmpty);
		loadMoreText = (MocoTextView) findViewById(R.id.user_action_of_book_tvLoadMore);

		// These defaults apply when the launching intent leaves an extra out; a library id of 0 is
		// still sent in the query.
		libraryId = getIntent().getIntExtra("library_id", 0);
		eLibrary = getIntent().getParcelableExtra("eLibrary");
		isMember = getIntent().getBooleanExtra("isMember", false);
		isExpired = getIntent().getBooleanExtra("isExpired", false);

		adapter = new BookAdapter(this, R.layout.search_book_adapter);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		final String text = s.toString();
		if (searchTimer != null) {
			searchTimer.cancel();
		}
		searchTimer = new Timer();
		searchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (text.length() > 0) {
					// TimerTask runs on the timer's own thread, so the view work is posted to the
					// UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.VISIBLE);
							// The field stays disabled until the response or error handler enables
							// it again. clearResults must run before search so the query asks for
							// page 1.
							searchField.setEnabled(false);
							clearResults();
							search(text);

						}
					});
				}
			}
		}, 2000);

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Repeats the debounce of afterTextChanged on key release. Both share searchTimer, so a
		// key that also edits the text still leads to one search. Returning false leaves the key
		// to the field.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			final String text = ((EditText) v).getText().toString();
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (text.length() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.VISIBLE);
								searchField.setEnabled(false);
								clearResults();
								search(text);

							}
						});
					}
				}
			}, 2000);
		}
		return false;
	}

	void search(String keyword) {

		// if client is load more, it means current page has been loaded from previous call
		if (currentPage > 0) {
			loadMoreText.setVisibility(View.VISIBLE);
		}
		this.keyword = keyword;
		// A null or empty keyword sends nothing and leaves pendingRequest null.
		if (keyword != null && keyword.length() > 0) {
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					pendingRequest = null;
					loadMoreText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					searchField.setEnabled(true);
					// The empty view is attached on every reply; once the adapter gains rows, the
					// list hides it.
					resultList.setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
					app.logDebug(this, response.toString());
					progressBar.setVisibility(View.GONE);
					try {
						ApiResponse r = new ApiResponse(SearchEpustakaActivity.this, response);
						if (r.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
							// The server's page numbers replace the local count, so loadNextPage
							// compares against what the server reports. Example: a reply for page
							// 1 of 3 sets currentPage 1 and totalPages 3.
							currentPage = r.getCurrentPage();
							totalPages = r.getNumPages();
							if (r.getTotalResult() > 0) {
								addBooks(r.getDataObject().getJSONArray("book"));
							}
						} else {
							resultList.setEmptyView(emptyView);
							emptyView.setVisibility(View.VISIBLE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			};
			Response.ErrorListener errListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					pendingRequest = null;
					loadMoreText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					searchField.setEnabled(true);
					// Undoes the increment made when the request was built, so the next attempt
					// asks for the same page again.
					currentPage--;
					resultList.setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
				}
			};

			try {
				// Only the local parameter is encoded; this.keyword keeps the raw text, so a later
				// page is not encoded twice.
				keyword = URLEncoder.encode(keyword.trim(), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// ++currentPage both picks the page to request and records it before the reply comes.
			// Example: after clearResults currentPage is 0, so page=1 is sent and currentPage
			// becomes 1.
			JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.librarySearchUrl + "?library_id=" + libraryId + "&keywords=" + keyword + "&access_token="
					+ app.getAccessToken() + "&per_page=" + app.perPage + "&page=" + (++currentPage), null, listener, errListener);
			app.logDebug(this, request.getUrl());
			// Set before queueing so that reaching the end of the list during the wait cannot
			// start a second request.
			pendingRequest = request;
			app.getRequestQueue().add(request);
		}
	}

	void addBooks(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					// Each entry is parsed twice, once as a BookItem and once as its Book. An
					// entry that fails either parse is skipped without notice.
					BookItem item = BookItem.fromJson(array.getJSONObject(i));
					item.setBook(Book.fromJson(array.getJSONObject(i)));
					adapter.add(item);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Cancels the request in flight so a late reply cannot append to the new list, then resets
	 * paging so the next search starts at page 1. totalPages keeps its old value until the next
	 * response.
	 */
	void clearResults() {
		if (pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}
		currentPage = 0;
		adapter.clear();
	}

	void loadNextPage() {
		// Example: with currentPage 1, totalPages 3 and nothing pending, the keyword is searched
		// again for page 2; at page 3 of 3 nothing happens.
		if (pendingRequest == null && currentPage < totalPages) {
			search(keyword);
		}
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops a scheduled search from firing after the activity is gone.
		if (searchTimer != null) {
			searchTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each row shows the cover, title and authors; the add and remove areas of the row layout are
	 * always hidden here.
	 */
	class BookAdapter extends ArrayAdapter<BookItem> {

		class BookViewHolder {
			ImageView cover;
			MocoTextView titleText;
			MocoTextView addressText;
			View addView, removeView;
			MocoButton addButton;
			ImageButton removeButton;
		}

		public BookAdapter(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * Shared across calls; getView reloads it from the row's tag every time.
		 */
		BookViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				convertView = v = LayoutInflater.from(getContext()).inflate(R.layout.search_book_adapter, null);
				holder = new BookViewHolder();
				holder.cover = (ImageView) v.findViewById(R.id.search_book_adapter_ivCover);
				holder.titleText = (MocoTextView) v.findViewById(R.id.search_book_adapter_tvTitle);
				holder.addressText = (MocoTextView) v.findViewById(R.id.search_book_adapter_tvAddress);
				holder.addView = v.findViewById(R.id.search_book_adapter_vAdd);
				holder.removeView = v.findViewById(R.id.search_book_adapter_vRemove);
				holder.addButton = (MocoButton) v.findViewById(R.id.search_book_adapter_btnAdd);
				holder.removeButton = (ImageButton) v.findViewById(R.id.search_book_adapter_btnRemove);
				v.setTag(holder);
			}
			BookItem item = getItem(position);
			holder = (BookViewHolder) convertView.getTag();
			holder.titleText.setText(item.getBook().getTitle());
			holder.addressText.setText(getResources().getString(R.string.by) + " " + item.getBook().getAuthors());
			app.getImageLoader().displayImage(item.getBook().getCover(), holder.cover, app.getRoundedOptions(AksaramayaApp.coverType), app.getImageDownloader());

			holder.addView.setVisibility(View.GONE);
			holder.removeView.setVisibility(View.GONE);
			// Binding the last row asks for more only when the list holds at least one full page,
			// so a result shorter than perPage never pages on. Example: with perPage 10 and 10
			// rows, binding position 9 requests page 2.
			if ((position + 1) == getCount()) {
				if (getCount() >= app.perPage) {
					loadNextPage();
				}
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BookItem item = adapter.getItem(position);
		// A catalog on the item selects CatalogDetail, otherwise BookDetail. Both receive the same
		// extras, including the library and the membership flags this activity was started with.
		Intent intent = new Intent(this, item.getCatalog() != null ? CatalogDetail.class : BookDetail.class);
		intent.putExtra(BookDetail.FROM_CURRENT_TAB, false);
		intent.putExtra(BookDetail.IS_EPUSTAKA_BOOK, true);
		intent.putExtra(BookDetail.FROM_WHERE, BookDetail.FROM_EPUSTAKA);
		intent.putExtra("bookId", item.getBook().getId());
		intent.putExtra("extension", item.getBook().getExtension());
		intent.putExtra("elibrary", eLibrary);
		intent.putExtra("isMember", isMember);
		intent.putExtra("isExpired", isExpired);
		startActivity(intent);
	}

}
