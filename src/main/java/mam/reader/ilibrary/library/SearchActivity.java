/*
 * Hosts a three-page search screen (library, ePustaka, people), each page a SearchFragment, with
 * tab buttons and an underline indicator kept in step with the ViewPager. Typing restarts a
 * two-second timer that sends the text to all three fragments, while the search icon or Enter
 * sends it only to the visible page. The filter icon opens FilteringActivity for a result, and the
 * returned parameter string goes to the visible page's fragment together with the current query.
 * Searches started by the timer or by a filter result show the progress bar and disable the
 * controls until a fragment calls onSearchFinished.
 */
package mam.reader.ilibrary.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.SmartViewPager;

public class SearchActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, TextWatcher, View.OnClickListener, View.OnKeyListener, ListDialogFragment.ItemSelectListener, SearchFragment.SearchListener {
    /**
     * Request code for FilteringActivity, checked in onActivityResult.
     */
    static int REQUEST_FILTER = 888;
    public static String EXTRA_FILTER_WHAT = "filter_what", EXTRA_QUERY = "q";

    /**
     * These equal the page positions: library 0, ePustaka 1, people 2. FilteringActivity compares
     * the page index it receives with SOURCE_LIBRARY.
     */
    public static int
            SOURCE_LIBRARY = 0,
            SOURCE_EPUSTAKA = 1,
            SOURCE_PEOPLE = 2
    ;

    public static String EXTRA_SEARCH_QUERY = "query", EXTRA_SEARCH_WHAT = "searchWhat";

    AksaramayaApp app;

    /**
     * Latest text of the search box; the timer task reads it when it fires, not when it was
     * scheduled.
     */
    String query;

    ProgressBar progressBar;

    EditText searchInput;
    ImageView searchButton, clearButton, filterButton;

    SmartViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    SearchFragment allFragment, libraryFragment, peopleFragment, epustakaFragment;
    UnderlinePageIndicator pageIndicator;

    int tabButtonIds[] = {R.id.search_activity_btnLibrary, R.id.search_activity_btnEpustaka, R.id.search_activity_btnPeople};

    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Debounce timer, replaced on every text change and cancelled in onDestroy.
     */
    Timer searchTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        app = (AksaramayaApp) getApplication();

        if(getIntent().hasExtra(EXTRA_SEARCH_QUERY)) {
            query = getIntent().getStringExtra(EXTRA_SEARCH_QUERY);
        } else query = "";

        for(int a=0; a < tabButtonIds.length; a++) {
            findViewById(tabButtonIds[a]).setOnClickListener(this);
        }

        progressBar = (ProgressBar) findViewById(R.id.search_activity_progress);

        searchInput = (EditText) findViewById(R.id.search_activity_etSearch);

        searchButton = (ImageView) findViewById(R.id.search_activity_ivSearch);
        clearButton = (ImageView) findViewById(R.id.search_activity_ivClear);
        filterButton = (ImageView) findViewById(R.id.search_activity_ivFilter);

        // Hidden while offline; onPageSelected repeats this check on every page change.
        if(app.isOfflineStatus()) {
            filterButton.setVisibility(View.GONE);
        } else filterButton.setVisibility(View.VISIBLE);

        viewPager = (SmartViewPager) findViewById(R.id.search_activity_viewPager);
        // A limit of 2 with three pages keeps the views of all three pages alive while switching.
        viewPager.setOffscreenPageLimit(2);

        // The calls run in order 0, 2, 1, and each switch case appends its fragment. Case 2 builds
        // the ePustaka fragment and case 1 the people one, so the list is library, ePustaka,
        // people, matching the titles and the SOURCE values as page positions.
        createFragment(SOURCE_LIBRARY);
        createFragment(SOURCE_PEOPLE);
        createFragment(SOURCE_EPUSTAKA);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, new String[]{
                "Library", "ePustaka", "People"});
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.search_activity_pager_indicator);
        pageIndicator.setViewPager(viewPager);

        selectTab(0);

        searchInput.setText(query);

        searchInput.setOnKeyListener(this);
        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);

        searchInput.addTextChangedListener(this);
    }

    /**
     * Greys all tab buttons, colours the chosen one and moves the pager; onPageSelected also calls
     * this, and that second setCurrentItem targets the page already shown.
     */
    void selectTab(int index) {
        for(int a=0; a < tabButtonIds.length; a++) {
            ((MocoButton) findViewById(tabButtonIds[a])).setTextColor(getResources().getColor(R.color.grey));
        }

        ((MocoButton) findViewById(tabButtonIds[index])).setTextColor(getResources().getColor(R.color.base_color));

        viewPager.setCurrentItem(index);
    }

    /**
     * Each fragment receives the starting query and its result type in its arguments.
     */
    void createFragment(int index) {
        Bundle args = new Bundle();

        switch (index) {
            case 0:
                libraryFragment = new SearchFragment();

                args.putString(EXTRA_SEARCH_QUERY, query);
                args.putInt(EXTRA_SEARCH_WHAT, SearchFragment.TYPE_BOOK);

                libraryFragment.setArguments(args);

                fragments.add(libraryFragment);

                break;
            case 1:
                peopleFragment = new SearchFragment();

                args.putString(EXTRA_SEARCH_QUERY, query);
                args.putInt(EXTRA_SEARCH_WHAT, SearchFragment.TYPE_USER);

                peopleFragment.setArguments(args);

                fragments.add(peopleFragment);

                break;
            case 2:
                epustakaFragment = new SearchFragment();

                args.putString(EXTRA_SEARCH_QUERY, query);
                args.putInt(EXTRA_SEARCH_WHAT, SearchFragment.TYPE_LIBRARY);

                epustakaFragment.setArguments(args);

                fragments.add(epustakaFragment);

                break;
            case 123:
                allFragment = new SearchFragment();

                args.putString(EXTRA_SEARCH_QUERY, query);
                args.putInt(EXTRA_SEARCH_WHAT, SearchFragment.TYPE_GENERAL);

                allFragment.setArguments(args);

                fragments.add(allFragment);

                break;
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the request code equals LandingPageActivity.requestSearch, the result code is
        // forwarded as this activity's own result.
        if(requestCode == LandingPageActivity.requestSearch) {
            setResult(resultCode);
        }

        // data is present here because FilteringActivity returns RESULT_OK only from apply, which
        // always attaches an intent.
        if(requestCode == REQUEST_FILTER && resultCode == RESULT_OK) {
            progressBar.setVisibility(View.VISIBLE);

            searchInput.setEnabled(false);
            clearButton.setEnabled(false);
            filterButton.setEnabled(false);

            String url = data.getStringExtra("url");

            app.logDebug(this, "QUERY " + query);
            app.logDebug(this, "FILTER URL " + url);

            // Only the library and ePustaka pages take filters; the filter is set on the fragment
            // before the query is passed to it.
            if(viewPager.getCurrentItem() == 0) {
                libraryFragment.setFilter(url);
                libraryFragment.setQuery(query);
            } else if(viewPager.getCurrentItem() == 1) {
                epustakaFragment.setFilter(url);
                epustakaFragment.setQuery(query);
            } else return;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);

        // Also hidden on the people page, which takes no filter.
        if(app.isOfflineStatus() || position == 2) {
            filterButton.setVisibility(View.GONE);
        } else filterButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the field current so the delayed task and onActivityResult use the latest text.
        query = s.toString();

        // restart the delay so the search only runs once typing pauses
        if(searchTimer == null) {
            searchTimer = new Timer();
        } else {
            // A cancelled java.util.Timer cannot schedule again, so a new one replaces it.
            searchTimer.cancel();

            searchTimer = new Timer();
        }

        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view and fragment calls are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty text, as after the clear button, starts no search.
                        if(query.length() > 0) {
                            if(viewPager.getCurrentItem() == 0) {
                                // A new typed query drops the current page's filter.
                                libraryFragment.setFilter("");
                            } else if(viewPager.getCurrentItem() == 1) {
                                epustakaFragment.setFilter("");
                            }

                            progressBar.setVisibility(View.VISIBLE);

                            searchInput.setEnabled(false);
                            clearButton.setEnabled(false);
                            filterButton.setEnabled(false);

                            // All three pages are searched, not only the visible one.
                            libraryFragment.setQuery(query);
                            peopleFragment.setQuery(query);
                            epustakaFragment.setQuery(query);
                        }
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_activity_ivSearch:
                // Sends the text to the visible page only. Unlike the timer path, it leaves the
                // input enabled, shows no progress bar and keeps any filter. The three ifs are
                // independent, but the page index matches exactly one of them.
                String q1 = searchInput.getText().toString();

                if(q1.length() > 0) {
                    clearButton.setEnabled(false);
                    filterButton.setEnabled(false);

                    if(viewPager.getCurrentItem() == 0) {
                        libraryFragment.setQuery(q1);
                    } if(viewPager.getCurrentItem() == 2) {
                        peopleFragment.setQuery(q1);
                    } if(viewPager.getCurrentItem() == 1) {
                        epustakaFragment.setQuery(q1);
                    }
                }

                break;
            case R.id.search_activity_ivClear:
                searchInput.setText("");

                break;
            case R.id.search_activity_btnEpustaka:
                selectTab(1);

                break;
            case R.id.search_activity_btnLibrary:
                selectTab(0);

                break;
            case R.id.search_activity_btnPeople:
                selectTab(2);

                break;
            case R.id.search_activity_ivFilter:
                // Filtering needs typed text; the visible page index tells FilteringActivity which
                // tab group to show.
                String q = searchInput.getText().toString();

                if(q.length() > 0) {
                    Intent filterIntent = new Intent(this, FilteringActivity.class);

                    filterIntent.putExtra(EXTRA_FILTER_WHAT, viewPager.getCurrentItem());
                    filterIntent.putExtra(EXTRA_QUERY, q);

                    startActivityForResult(filterIntent, REQUEST_FILTER);
                }

                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // An Enter key-down runs the search on the visible page and is consumed even with empty
        // text; every other key event is left to the EditText.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            String q = ((EditText) v).getText().toString();

            if(q.length() > 0) {
                if(viewPager.getCurrentItem() == 0) {
                    libraryFragment.setQuery(q);
                } if(viewPager.getCurrentItem() == 2) {
                    peopleFragment.setQuery(q);
                } if(viewPager.getCurrentItem() == 1) {
                    epustakaFragment.setQuery(q);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onListItemSelected(int searchWhat, int whichItem) {
        // searchWhat 1 with item 0 sorts the library results by title, and other items of that
        // list do nothing; any other searchWhat treats whichItem as a page index and jumps to it.
        if(searchWhat == 1) {
            if(whichItem == 0) {
                libraryFragment.sortBooks(SearchFragment.SORT_BY_TITLE);
            }
        } else {
            viewPager.setCurrentItem(whichItem);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending debounced search from running after the activity is destroyed.
        if(searchTimer != null) {
            searchTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * SearchFragment.SearchListener callback that undoes the progress bar and the disabled
     * controls set when a search started.
     */
    @Override
    public void onSearchFinished() {
        progressBar.setVisibility(View.GONE);

        searchInput.setEnabled(true);
        clearButton.setEnabled(true);
        filterButton.setEnabled(true);
    }
}
