/*
 * Shows one library catalogue entry for a book: its details, statistics and catalogue fields. It
 * also offers actions to order a loan, print a copy, list wanting or reading users, open reviews,
 * and share or recommend. onCreate first builds the launch state and a bare book id in
 * loadBookItem, then binds the views, then requests the full record; the reply replaces bookItem
 * and is drawn by bindBookDetail. onSaveInstanceState writes the same keys that loadBookItem
 * reads, so a recreated screen restores from its saved bundle instead of the intent. Actions that
 * need an account send the user to login when no access token is held.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Item;
import mam.reader.ilibrary.model.book.Publisher;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.opac.CetakCopyActivity;
import mam.reader.ilibrary.opac.PesanPinjamActivity;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

@SuppressWarnings("ALL")
public class CatalogDetail extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Starts as a bare book holding only an id, plus an extension when it comes from extras. A
     * successful detail reply replaces the whole object.
     */
    BookItem bookItem;
    AksaramayaApp app;
    FragmentActivity activity;

    VerticalScrollview scrollView;
    View layoutRoot;
    View borrowOrderView, printCopyView, totalWantView, totalReadsView, totalReviewsView;
    MocoTextView tvGetBorrowMessage, tvPrintCopy;

    ImageView cover;
    MocoTextView tvTitle, tvTotalExemplar, tvAuthor, tvPublisher, tvSubject, tvTypeOfMaterial;
    MocoTextView tvPublicationDate, tvDialNumber, tvIsbn, tvDdc, tvSynopsis;
    MocoTextView tvAvailableCollection;
    ListView collectionList;

    /**
     * Set from IS_EPUSTAKA_BOOK. Only when it is true are library, isMember, isExpired and
     * libraryId read from the bundle.
     */
    boolean isFromLibrary = false;
    boolean isMember = false;
    boolean isExpired = false;
    /**
     * Set from FROM_CURRENT_TAB. When it is true, sourceType is not read and keeps its previous
     * value, which is 0 on a fresh screen.
     */
    boolean isFromExternal = false;
    int sourceType;
    /**
     * Also decides whether borrowOrder and printCopy pass a library_id.
     */
    ELibrary library;
    int libraryId;
    @SuppressWarnings("all")
	ProgressBar progressBar;

    private void initViews() {

        scrollView = (VerticalScrollview) findViewById(R.id.catalog_detail_scroll);
        layoutRoot = findViewById(R.id.layout);
        borrowOrderView = findViewById(R.id.catalog_detail_vBorrowOrder);
        printCopyView = findViewById(R.id.catalog_detail_vPrintCopy);
        totalWantView = findViewById(R.id.catalog_detail_new_tvTotalWant);
        totalReadsView = findViewById(R.id.catalog_detail_new_tvTotalReads);
        totalReviewsView = findViewById(R.id.catalog_detail_new_tvTotalReviews);

        // The three statistic counters also act as buttons. onClick tells them apart by comparing
        // the clicked view with these fields.
        totalWantView.setOnClickListener(this);
        totalReadsView.setOnClickListener(this);
        totalReviewsView.setOnClickListener(this);

        tvGetBorrowMessage = (MocoTextView) findViewById(R.id.catalog_detail_tvGetBorrowMessag);
        tvPrintCopy = (MocoTextView) findViewById(R.id.catalog_detail_tvPrintCopy);

        // Adding book info to their own view
        tvTitle = (MocoTextView) findViewById(R.id.catalog_detail_tvTitle);
        tvTotalExemplar = (MocoTextView) findViewById(R.id.catalog_detail_tvTotalExemplar);
        tvAuthor = (MocoTextView) findViewById(R.id.catalog_detail_tvAuthor);
        tvPublisher = (MocoTextView) findViewById(R.id.catalog_detail_tvPublisher);
        tvSubject = (MocoTextView) findViewById(R.id.catalog_detail_tvSubject);
        tvTypeOfMaterial = (MocoTextView) findViewById(R.id.catalog_detail_tvTypeOfMaterial);
        tvPublicationDate = (MocoTextView) findViewById(R.id.catalog_detail_tvPublicationDate);
        tvDialNumber = (MocoTextView) findViewById(R.id.catalog_detail_tvDialNumber);
        tvIsbn = (MocoTextView) findViewById(R.id.catalog_detail_tvISBN);
        tvDdc = (MocoTextView) findViewById(R.id.catalog_detail_tvDDC);
        tvSynopsis = (MocoTextView) findViewById(R.id.catalog_detail_tvSynopsis);
        tvAvailableCollection = (MocoTextView) findViewById(R.id.catalog_detail_tvAvailableCollection);

        cover = (ImageView) findViewById(R.id.catalog_detail_ivCover);

        collectionList = (ListView) findViewById(R.id.catalog_detail_lvCollection);
        collectionList.setOnItemClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.catalog_detail_progress_bar);

    }

    /**
     * The login result comes back under AksaramayaApp.loginRequestCode.
     */
    void requireLogin() {
        startActivityForResult(new Intent(this, LoginActivity.class), AksaramayaApp.loginRequestCode);
    }

    /**
     * Builds the launch flags and a starting bookItem from one of three sources, in this order:
     * the saved bundle, a VIEW intent's URI, or the launching extras.
     */
    void loadBookItem(Bundle savedInstanceState) {
        Bundle extra = null;
        // A saved bundle wins over the intent, so a recreated screen keeps its state even when a
        // link opened it.
        if (savedInstanceState != null) extra = savedInstanceState;
        else {
            // A VIEW intent brings no extras, so defaults are built here: not a library book, not
            // from the current tab, source FROM_EPUSTAKA.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {

                extra = new Bundle();
                extra.putBoolean(BookDetail.IS_EPUSTAKA_BOOK, false);
                extra.putBoolean(BookDetail.FROM_CURRENT_TAB, false);
                extra.putInt(BookDetail.FROM_WHERE, BookDetail.FROM_EPUSTAKA);

            }else {
                extra = getIntent().getExtras();
            }
        }

        isFromLibrary = extra.getBoolean(BookDetail.IS_EPUSTAKA_BOOK);
        if (isFromLibrary) {
            library = extra.getParcelable("elibrary");
            isMember = extra.getBoolean("isMember");
            isExpired = extra.getBoolean("isExpired");
            // Needs an "elibrary" parcel with its inner library set whenever IS_EPUSTAKA_BOOK is
            // true.
            libraryId = library.getLibrary().getId();
        }
        isFromExternal = extra.getBoolean(BookDetail.FROM_CURRENT_TAB);
        if (!isFromExternal) sourceType = extra.getInt(BookDetail.FROM_WHERE);

        // Only the book parcel is read without a check. The other parts are optional because
        // onSaveInstanceState writes each one only when it is non-null.
        if (savedInstanceState != null) {
            // Only set bookItem to whatever stored in savedInstanceState
            bookItem = new BookItem();
            bookItem.setBook((Book) extra.getParcelable(BookItem.bookKey));
            if (extra.containsKey(BookItem.statisticKey))
                bookItem.setStatistic((Statistic) extra.getParcelable(BookItem.statisticKey));
            if (extra.containsKey(BookItem.storeKey))
                bookItem.setStore((Store) extra.getParcelable(BookItem.storeKey));
            if (extra.containsKey(BookItem.publisherKey))
                bookItem.setPublisher((Publisher) extra.getParcelable(BookItem.publisherKey));
            if (extra.containsKey(BookItem.itemKey))
                bookItem.setItem((Item) extra.getParcelable(BookItem.itemKey));
        } else {
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                // The id comes from the URI's last path segment, e.g. a link ending in
                // "/book/1234" gives "1234".
                String dataString = getIntent().getData().getLastPathSegment();

                // Any slash left in the segment is stripped before parsing.
                if (dataString.contains("/")) dataString = dataString.replace("/", "");

                int bookId = 0;

                // A segment that is not an integer is printed and leaves bookId at 0, and that id
                // is then used for the detail request.
                try {
                    bookId = Integer.parseInt(dataString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bookItem = new BookItem();
                Book book = new Book();
                book.setId(bookId);
                bookItem.setBook(book);

            } else {
                // create new bookItem with the variable that we get from extras
                bookItem = new BookItem();
                Book book = new Book();
                // Bundle.getLong returns 0 when "bookId" is absent.
                book.setId(extra.getLong("bookId"));
                book.setExtension(extra.getString("extension"));
                bookItem.setBook(book);
            }
        }
    }

    /** Loads the entry by its id with the book-detail request; the progress bar shows until any reply. */
    void loadBookDetail() {
        progressBar.setVisibility(View.VISIBLE);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    // Only a meta code equal to statusOk replaces bookItem and redraws. Any other
                    // code leaves the current views as they are.
                    if (meta.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        bookItem = BookItem.fromJson(response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey));
                        bindBookDetail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after both a handled reply and a JSON parse error, so every
                // success-listener path hides the bar.
                progressBar.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
            }
        };

        // The query carries the access token, client id and book id. The language string resource
        // is appended as is after the book id.
        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl()
                        + ApiEndpoints.bookDetailV2Url + "?access_token=" + app.getAccessToken() + "&client_id=" + ApiEndpoints.clientId + "&book_id=" + bookItem.getBook().getId() + getResources().getString(R.string.language),
                null,
                successListener,
                errorListener);
        // The request runs on the app's shared queue and its listeners are called back later, so
        // bindBookDetail never runs inside onCreate itself.
        app.getRequestQueue().add(request);
    }

    /** The book's own fields, its authors, publisher and statistics, and what only the catalogue entry has. */
    void bindBookDetail() {
        tvTitle.setText(bookItem.getBook().getTitle());
        // The original cover is preferred; the plain cover is used when getCoverOrigin is null.
        String coverUrl = bookItem.getBook().getCoverOrigin() != null ? bookItem.getBook().getCoverOrigin() : bookItem.getBook().getCover();
        app.getImageLoader().displayImage(coverUrl, cover, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
        // Author objects are joined by name, e.g. authors "A" and "B" show "A, B". With none, the
        // book's own author string is used, or "-" when that is null too.
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
            ArrayList<String> authors = new ArrayList<String>();
            for (Author author : bookItem.getAuthors()) authors.add(author.getName());
            tvAuthor.setText(TextUtils.join(", ", authors));
        } else {
            tvAuthor.setText(bookItem.getBook().getAuthors() != null ? bookItem.getBook().getAuthors() : "-");
        }
        // The publisher object's name is preferred over the book's flat publisher name.
        tvPublisher.setText(bookItem.getPublisher() != null ? bookItem.getPublisher().getName() : bookItem.getBook().getPublisherName());
        tvPublicationDate.setText(bookItem.getBook().getPublishedDate());
        tvIsbn.setText(bookItem.getBook().getIsbn());
        // The description is rendered as HTML. A null description shows the no_description string.
        tvSynopsis.setText(bookItem.getBook().getDescription() != null ? Html.fromHtml(bookItem.getBook().getDescription()) : getResources().getString(R.string.no_description));
        // Without statistics, the counters keep whatever text they already show.
        if (bookItem.getStatistic() != null) {
            ((MocoTextView) totalWantView).setText(String.valueOf(bookItem.getStatistic().getWantCount()));
            ((MocoTextView) totalReadsView).setText(String.valueOf(bookItem.getStatistic().getTotalReads()));
            ((MocoTextView) totalReviewsView).setText(String.valueOf(bookItem.getStatistic().getReviewCount()));
        }
        // These fields exist only on a catalogue entry. They stay as laid out when the reply has
        // no catalog.
        if (bookItem.getCatalog() != null) {
            tvTotalExemplar.setText(String.valueOf(bookItem.getCatalog().getExemplar()));
            tvSubject.setText(bookItem.getCatalog().getSubject());
            tvTypeOfMaterial.setText(bookItem.getCatalog().getTypeOfMaterial());
            tvDialNumber.setText(bookItem.getCatalog().getCallNumber());
            tvDdc.setText(bookItem.getCatalog().getDdc());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalog_detail);
        app = (AksaramayaApp) getApplication();
        activity = this;

        // Order matters here: loadBookItem sets the book id, initViews finds the progress bar, and
        // loadBookDetail needs both.
        loadBookItem(savedInstanceState);

        initViews();
        loadBookDetail();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when a VIEW intent opened the screen, so the restore path in loadBookItem
        // never needs the intent.
        outState.putBoolean(BookDetail.IS_EPUSTAKA_BOOK, isFromLibrary);
        outState.putBoolean(BookDetail.FROM_CURRENT_TAB, isFromExternal);
        outState.putInt(BookDetail.FROM_WHERE, sourceType);
        if (isFromLibrary) {
            outState.putParcelable("elibrary", library);
            outState.putBoolean("isMember", isMember);
            outState.putBoolean("isExpired", isExpired);
        }
        // With no bookItem, the flags are still saved but no book parcel is written.
        if (bookItem == null) return;
        outState.putParcelable(BookItem.bookKey, bookItem.getBook());
        if (bookItem.getStatistic() != null) outState.putParcelable(BookItem.statisticKey, bookItem.getStatistic());
        if (bookItem.getStore() != null) outState.putParcelable(BookItem.storeKey, bookItem.getStore());
        if (bookItem.getPublisher() != null) outState.putParcelable(BookItem.publisherKey, bookItem.getPublisher());
        if (bookItem.getItem() != null) outState.putParcelable(BookItem.itemKey, bookItem.getItem());
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        // The want count opens the queue list of users for this book. It and the reads count need
        // login; the reviews count does not.
        if (v == totalWantView) {
            if (!app.hasAccessToken()) {
                requireLogin();
                return;
            }

            intent = new Intent(activity, UserActionActivity.class);
            bundle = new Bundle();
            bundle.putInt(BookUserListFragment.LOAD_TYPE_KEY, BookUserListFragment.TYPE_QUEUE);
            // The book id goes as a long under "key", inside a bundle nested in the intent under
            // "data".
            bundle.putLong("key", bookItem.getBook().getId());
            intent.putExtra("data", bundle);
            startActivity(intent);
        } else if (v == totalReadsView) {
            if (!app.hasAccessToken()) {
                requireLogin();
                return;
            }

            intent = new Intent(activity, UserActionActivity.class);
            bundle = new Bundle();
            bundle.putInt(BookUserListFragment.LOAD_TYPE_KEY, BookUserListFragment.TYPE_BORROWERS);
            bundle.putLong("key", bookItem.getBook().getId());
            intent.putExtra("data", bundle);
            startActivity(intent);
        } else if (v == totalReviewsView) {
            // Reviews take the id under "bookid", again nested under "data".
            intent = new Intent(activity, ReviewActivity.class);
            bundle = new Bundle();
            bundle.putLong("bookid", bookItem.getBook().getId());
            intent.putExtra("data", bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    public void borrowOrder(View view) {
        Intent intent = new Intent(activity, PesanPinjamActivity.class);
        app.logDebug(this, "bookId : " + bookItem.getBook().getId());
        intent.putExtra("book_id", bookItem.getBook().getId());
        // library_id is added only when the entry came from a library. Otherwise the started
        // screen gets book_id alone.
        if (library != null) intent.putExtra("library_id", library.getLibrary().getId());

        startActivity(intent);
    }

    public void printCopy(View view) {
        Intent intent = new Intent(activity, CetakCopyActivity.class);
        app.logDebug(this, "bookId : " + bookItem.getBook().getId());
        intent.putExtra("book_id", bookItem.getBook().getId());
        if (library != null) intent.putExtra("library_id", library.getLibrary().getId());

        startActivity(intent);
    }

    public void shareOrRecommend(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        // A logged-in user gets the full menu. Others get the reduced book_item_menu_no_conn menu.
        if (app.isLoggedIn())
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu, popupMenu.getMenu());
        else popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;

                switch (item.getItemId()) {
                    case R.id.book_item_menu_share:
                        app.trackEvent("Book", "Share", bookItem.getBook().getTitle(), 0l);
                        // Tracks a Share event, then shares the book's profile URL with its title.
                        app.shareText(activity, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());

                        break;

                    case R.id.book_item_menu_recommend:
                        // Recommending needs an access token, and the whole bookItem is sent along
                        // as an extra.
                        if (app.hasAccessToken()) {
                            intent = new Intent(CatalogDetail.this.activity, SendThingToFriends.class);
                            intent.putExtra(SendThingToFriends.sendWhatKey, SendThingToFriends.modeRecommend);
                            intent.putExtra(SendThingToFriends.bookItemKey, bookItem);
                            CatalogDetail.this.startActivity(intent);
                        } else requireLogin();
                        break;
                }

                // Every item click is reported as handled.
                return true;
            }
        });
        popupMenu.show();
    }

}
