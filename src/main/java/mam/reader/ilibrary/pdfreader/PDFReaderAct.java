/*
 * Hosts a PDF reader for a document whose path and password come from the intent. It shows the
 * page count on each page turn and posts the read percentage to the server. Bookmarks are kept in
 * a bookmark database file on external storage, looked up by the PDF path, and toggled per page.
 * They are listed with the outline in a separate screen that can return a page to jump to. The
 * chosen display mode is stored in shared preferences, and the current page is stored through
 * LastReadStore on close or back, then restored in onCreate. onCreate opens the document before
 * the reader, the bookmark database and the page restore use it, and onDestroy closes both.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.radaee.pdf.BMDatabase;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.db.LastReadStore;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.fragment.ListDialogFragment.ItemSelectListener;
import mam.reader.ilibrary.model.LastRead;
import mam.reader.ilibrary.model.TocOrBm;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver.WifiStateListener;
import mam.reader.ilibrary.olcm.WifiDetectDialog.WifiDetectListener;
import mam.reader.ilibrary.pdfreader.PDFReader.PdfReaderListener;
import mam.reader.ilibrary.pdfreader.PdfOptionDialog.PdfOptionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFReaderAct extends FragmentActivity implements OnClickListener,
		OnSeekBarChangeListener, ItemSelectListener,
		WifiStateListener, WifiDetectListener,
		PdfReaderListener, PdfOptionListener {

	View topBar, bottomBar;
	PDFReader pdfReader;
	ImageButton tocButton, viewButton, bookmarkButton, backButton;
	View container;
	Toast toast;
	BMDatabase bookmarkDb;
	/**
	 * Current background mode from the option dialog, passed back to that dialog so it opens in
	 * the same state.
	 */
	boolean switched;

	FragmentActivity activity;
	AksaramayaApp app;

	String pdfPath;
	String pdfPassword;
	Document document;
	boolean resumed;
	/**
	 * 0-based page that saving, bookmarking and instance state all use; it is updated only by
	 * onPageChanged.
	 */
	int currentPage;
	long bookId;
	ArrayList<LastRead> lastReads;

	/**
	 * Returns the stored last-read rows for this book through LastReadStore.
	 */
	ArrayList<LastRead> loadLastReads(long bookId) {
		app.logDebug(this, "BOOK ID : " + bookId);
		return new LastReadStore(activity).getLastReads(bookId);
	}

	@Override
	public void onBarToggleRequested() {
		toggleBars();
	}

	@Override
	public void onCloseClicked() {
		// Saves the page before leaving, since restarting the landing screen leaves this screen.
		saveLastRead();
		app.restartLanding(activity);
	}

	@Override
	public void onLoadFinished() {
	}

	@Override
	public void onViewReady() {
	}

	/**
	 * Takes a 0-based page index and reports the pages read so far, so the last page reports 100.
	 * Integer division truncates: page index 3 of 10 gives 40, and 6 of 15 gives 46.
	 */
	void sendReadProgress(int page) {
		JSONObject postBody = new JSONObject();
		try {
			postBody.put("access_token", app.getAccessToken());
			postBody.put("type", "Book");
			postBody.put("key", bookId);
			// Integer division, so the result is truncated to a whole percent.
			postBody.put("read_percentage", (page + 1) * 100 / document.GetPageCount());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				app.logDebug(this, response.toString());
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.logDebug(this, error.toString());
			}
		};

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				app.getBaseUrl() + ApiEndpoints.updatePercentageUrl, postBody,
				responseListener, errorListener);

		app.logDebug(this, jsonObjReq.getUrl());
		// the body holds the access token, so only its other fields are logged
		app.logDebug(this, "key : " + bookId + ", read_percentage : " + postBody.opt("read_percentage"));

		// Fire and forget: the response and any error are only logged.
		app.getRequestQueue().add(jsonObjReq);
	}

	@Override
	public void onPageChanged(int index) {
		// Cancelling the previous toast keeps rapid page turns from queueing a backlog of
		// counters.
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(this,
				(index + 1) + " of " + pdfReader.getDocument().GetPageCount(),
				Toast.LENGTH_SHORT);
		toast.show();
		currentPage = index;
		// Refreshes the bookmark icon for the new page.
		if (findBookmarkIndex(currentPage) > -1)
			bookmarkButton.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_active));
			
		else
			bookmarkButton.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_inactive));

		// Runs on every page change, so each page turn sends one request.
		sendReadProgress(index);
	}

	@Override
	public void onTextSelected(String text) {
	}

	@Override
	public void onPageScrolled(int index) {
	}

	@Override
	public void onSwitchChanged(boolean checked) {
		switched = checked;
		if (checked) {
			container.setBackgroundResource(R.color.black);
		} else {
			container.setBackgroundResource(R.color.white);
		}
	}

	@Override
	public void onPdfViewEvent(PDFView pdfView, Page.Annotation event) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rpdf_reader);
		container = findViewById(R.id.container);

		app = (AksaramayaApp) getApplication();
		activity = this;

		// Runs before any Document is created or opened.
		Global.Init(this);

		pdfReader = (PDFReader) findViewById(R.id.rpdf_reader_pdfreader);
		document = new Document();
		// FLAG_SECURE blocks screenshots and screen recording of this window.
		getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);

		bookId = getIntent().getExtras().getLong("bookId");
		pdfPath = getIntent().getExtras().getString("PDFPath");
		pdfPassword = getIntent().getExtras().getString("PDFPswd");

		// Open returns 0 on success. Any other code ends the activity before the reader, bars and
		// bookmark database are set up.
		if (document.Open(pdfPath, pdfPassword) != 0) {
			Toast.makeText(this, "Unable to open the document", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		pdfReader.open(document, true, this);
		// Uses the same preference key that the display-mode selection writes, defaulting to
		// scrolling down.
		pdfReader.setViewType(((AksaramayaApp) getApplication())
				.getPrefs()
				.getInt("pdf_view_type", PDFReader.VIEW_TYPE_DOWN));

		topBar = findViewById(R.id.rpdf_reader_bar_top);
		bottomBar = findViewById(R.id.rpdf_reader_bar_bottom);

		tocButton = (ImageButton) findViewById(R.id.rpdf_reader_ivToc);
		viewButton = (ImageButton) findViewById(R.id.rpdf_reader_ivView);
		bookmarkButton = (ImageButton) findViewById(R.id.rpdf_reader_ivBookmark);

		tocButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.rpdf_reader_btnBack);
		backButton.setOnClickListener(this);

		bookmarkDb = new BMDatabase();
		// One database file serves every PDF; records are grouped per document by passing pdfPath
		// to RecOpen.
		bookmarkDb.OpenOrCreate(Environment.getExternalStorageDirectory().getPath()
				+ "/ibookmarks");
		// Must follow pdfReader.open so there is a document to move in.
		restoreLastPage();
	}

	/**
	 * Linear scan of this PDF's bookmark records. It returns the index of the first record on the
	 * given page, or -1 when none matches.
	 */
	int findBookmarkIndex(int page) {
		long db_handle = bookmarkDb.RecOpen(pdfPath);
		for (int i = 0; i < bookmarkDb.RecGetCount(db_handle); i++) {
			if (bookmarkDb.RecItemGetPage(db_handle, i) == page) {
				return i;
			}
		}

		return -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so a saved page and scale override the page chosen by
		// restoreLastPage.
		super.onRestoreInstanceState(savedInstanceState);
		if (pdfReader != null) {
			pdfReader.gotoPage(savedInstanceState.getInt("pageNo"));
			pdfReader.setScale(savedInstanceState.getFloat("scale"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pageNo", currentPage);
		outState.putFloat("scale", pdfReader.getPDFView().vGetScale());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one used when the contents and bookmarks screen is opened; its
		// result carries the target page in "page_no".
		if (requestCode == 1 && resultCode == RESULT_OK) {
			int targetPage = data.getIntExtra("page_no", 0);
			pdfReader.gotoPage(targetPage);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		// The document and the bookmark database opened in onCreate are released with the screen.
		document.Close();
		// bookmarkDb is still null when onCreate returned early after a failed open.
		if (bookmarkDb != null)
			bookmarkDb.Close();
		super.onDestroy();
	}

	void toggleBars() {
		// Only the bottom bar is checked because both bars are always switched together. INVISIBLE
		// keeps their layout space.
		if (bottomBar.getVisibility() == View.VISIBLE) {
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
		} else {
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onClick(View arg0) {

		if (arg0 == tocButton) {
			Intent tocAct = new Intent(this, PDFTocBmActivity.class);

			ArrayList<TocOrBm> tocs = new ArrayList<TocOrBm>();
			// Collects outline entries by following GetNext from the first outline, as destination
			// and title pairs.
			Document.Outline rt = document.GetOutlines();
			int i = 0;
			if (rt != null) {
				while (rt != null) {
					tocs.add(i, new TocOrBm(rt.GetDest(), rt.GetTitle()));
					rt = rt.GetNext();
					i++;
				}
			}

			ArrayList<TocOrBm> bms = new ArrayList<TocOrBm>();

			long db_handle = bookmarkDb.RecOpen(pdfPath);
			// Reuses i as the bookmark count for this PDF.
			i = bookmarkDb.RecGetCount(db_handle);
			if (i > 0) {
				for (int j = 0; j < i; j++) {
					bms.add(j, new TocOrBm(bookmarkDb
							.RecItemGetPage(db_handle, j), bookmarkDb.RecItemGetName(db_handle,
							j)));
				}
			}

			tocAct.putExtra("tocs", tocs);
			tocAct.putExtra("bms", bms);
			startActivityForResult(tocAct, 1);

		} else if (arg0 == viewButton) {
			Bundle args = new Bundle();

			ArrayList<String> items = new ArrayList<String>();
			items.add(getResources().getString(R.string.transition_down));
			items.add(getResources().getString(R.string.transition_to_the_side));
			items.add(getResources().getString(R.string.transition_paper));

			args.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.select_display));
			args.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
			PdfOptionDialog options = new PdfOptionDialog();
			
			// Lets the option dialog show the current background switch state.
			args.putBoolean("switched", switched);
			options.setArguments(args);
			options.show(getSupportFragmentManager(), "option");
		} else if (arg0 == bookmarkButton) {
			long db_handle = bookmarkDb.RecOpen(pdfPath);
			int idx;
			// Toggles: it removes the bookmark on this page if present, otherwise inserts one
			// labelled with the 1-based number, so currentPage 4 is stored as "Page 5".
			if ((idx = findBookmarkIndex(currentPage)) > -1) {
				bookmarkDb.RecItemRemove(db_handle, idx);
			} else {
				bookmarkDb.RecItemInsert(db_handle, "Page " + (currentPage + 1),
						currentPage);
			}
			// Rechecks the database rather than assuming, so the icon matches what was actually
			// stored.
			if (findBookmarkIndex(currentPage) > -1)
				bookmarkButton.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_active));
			else
				bookmarkButton.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_inactive));
		} else if (arg0 == backButton) {
			// Saves before finishing; pressing the system back key saves through onBackPressed
			// instead.
			saveLastRead();
			finish();
		}
	}

	@Override
	public void onListItemSelected(int id, int position) {
		SharedPreferences.Editor editor = app.getPrefs().edit();
		switch (position) {
		case 0:
			pdfReader.setViewType(PDFReader.VIEW_TYPE_DOWN);
			editor.putInt("pdf_view_type", PDFReader.VIEW_TYPE_DOWN);
			break;

		case 1:
			pdfReader.setViewType(PDFReader.VIEW_TYPE_SIDE);
			editor.putInt("pdf_view_type", PDFReader.VIEW_TYPE_SIDE);
			break;

		case 2:
			pdfReader.setViewType(PDFReader.VIEW_TYPE_PAPER);
			editor.putInt("pdf_view_type", PDFReader.VIEW_TYPE_PAPER);
			break;

		}
		// commit() writes synchronously on this thread.
		editor.commit();

	}

	@Override
	public void onItemSelected(int position) {
		SharedPreferences.Editor editor = app.getPrefs().edit();
		switch (position) {
		case 0:
			pdfReader.setViewType(PDFReader.VIEW_TYPE_DOWN);
			editor.putInt("pdf_view_type", PDFReader.VIEW_TYPE_DOWN);
			break;

		case 1:
			pdfReader.setViewType(PDFReader.VIEW_TYPE_SIDE);
			editor.putInt("pdf_view_type", PDFReader.VIEW_TYPE_SIDE);
			break;

		case 2:
			pdfReader.setViewType(PDFReader.VIEW_TYPE_PAPER);
			editor.putInt("pdf_view_type", PDFReader.VIEW_TYPE_PAPER);
			break;

		}
		editor.commit();
	}

	@Override
	public void onWifiStateChanged(boolean on) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Moves to the page on any progress change, whether or not it came from the user.
		pdfReader.gotoPage(progress);
	}
	
	
	/**
	 * Uses the page of the last row that loadLastReads returns, or 0 when there are none. For rows
	 * with pages 3 then 10 it opens page 10, so the result depends on the order in which
	 * LastReadStore returns rows.
	 */
	void restoreLastPage() {
		lastReads = loadLastReads(bookId);
		int thisPageNo = 0;
		for (LastRead lastRead : lastReads) {
			app.logDebug(this, "Page yang disimpan : " + lastRead.getBookId() + "/" + lastRead.getPageNo());
			thisPageNo = lastRead.getPageNo();
		}
		
		app.logDebug(this, "SELECTED LAST PAGE "+thisPageNo);
		
		pdfReader.gotoPage(thisPageNo);
	}
	
	/**
	 * Passes the book id and currentPage to insertLastRead; the returned status is only logged.
	 */
	void saveLastRead() {
		LastReadStore storage = new LastReadStore(activity);
		LastRead lastRead = new LastRead();
		lastRead.setBookId(bookId);
		lastRead.setPageNo(currentPage);
		app.logDebug(this, "Path Last Read : " + bookId+"/"+ currentPage);
		long status = storage.insertLastRead(lastRead);
		app.logDebug(this, "Status simpan : " + status);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() finishes the activity first, but currentPage still holds the page
		// being read when it is saved.
		super.onBackPressed();
		saveLastRead();
	}
}
