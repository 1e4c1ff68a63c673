/*
 * Lets the user pick search filters on one of two panels and returns them to SearchActivity as a
 * query-parameter string. The caller's page index chooses the panel: page 0 shows the collection
 * tabs (category, publisher, author, year), and any other value shows the library tabs (library
 * category, area). Opening a tab through selectFilter restyles the tabs and cancels pending
 * requests. It then either fills the two year spinners locally or fetches the tab's choices from
 * the catalog listing endpoint through the app's Volley queue. Picks are kept per tab in id lists
 * and year strings that outlive tab switches, and apply joins all of them into the result intent.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.FilterItem;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilteringActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Tab indices that index the four parallel arrays below, so each of those arrays must keep
     * this order and hold six entries.
     */
    static int TYPE_CATEGORY = 0, TYPE_PUBLISHER = 1, TYPE_AUTHOR = 2, TYPE_YEAR = 3, TYPE_LIB_CATEGORY = 4, TYPE_AREA = 5;
    public static String KEY_CATEGORY_IDS = "book_category_ids", KEY_PUBLISHER_IDS = "publishers_ids", KEY_AUTHOR_IDS = "authors_ids", KEY_YEAR_IDS = "years_ids";
    /**
     * Field names sent as the field parameter of the choice request and also used as request tags;
     * selectFilter fetches choices only for a tab whose name is non-empty.
     */
    static String FILTER_CATEGORY = "category", FILTER_PUBLISHER = "publisher", FILTER_AUTHOR = "", FILTER_DATE_FROM = "date_from", FILTER_LIB_CATEGORY = "libraries_category", FILTER_AREA = "";

    AksaramayaApp app;

    MocoTextView titleView;
    View filterCollectionsView;
    View categoryView;
    View publisherView;
    View authorView;
    View yearView;
    View filterLibrariesView;
    View libCategoryView;
    View areaView;

    ListView choiceList;
    View yearPanel;
    Spinner yearFromSpinner;
    Spinner yearToSpinner;

    FilterAdapter choiceAdapter;

    /**
     * searchType is the SearchActivity page index the filter was opened from; filterType is the
     * open tab, one of the TYPE_ values.
     */
    int searchType, filterType;
    String query;

    /**
     * Chosen years as strings, null until picked; apply adds a date range only when yearFrom is
     * set.
     */
    String yearFrom, yearTo;

    /**
     * Row, label and marker icon ids per tab in TYPE_ order; editFilter maps a clicked row back to
     * its tab by its position in filterViewIds.
     */
    int filterViewIds[] = {R.id.filtering_activity_vCategory, R.id.filtering_activity_vPublisher, R.id.filtering_activity_vAuthor, R.id.filtering_activity_vYear, R.id.filtering_activity_vLibCategory, R.id.filtering_activity_vArea};
    int filterLabelIds[] = {R.id.filtering_activity_tvCategory, R.id.filtering_activity_tvPublisher, R.id.filtering_activity_tvAuthor, R.id.filtering_activity_tvYear, R.id.filtering_activity_tvLibCategory, R.id.filtering_activity_tvArea};
    int filterIconIds[] = {R.id.filtering_activity_ivCategory, R.id.filtering_activity_ivPublisher, R.id.filtering_activity_ivAuthor, R.id.filtering_activity_ivYear, R.id.filtering_activity_ivLibCategory, R.id.filtering_activity_ivArea};
    String filterFields[] = {FILTER_CATEGORY, FILTER_PUBLISHER, FILTER_AUTHOR, FILTER_DATE_FROM, FILTER_LIB_CATEGORY, FILTER_AREA};

    /**
     * Picked ids per tab; collectSelected replaces the open tab's list after each click, and the
     * lists survive tab switches so reloaded choices get their ticks back through isSelected.
     */
    List<Integer> selectedCategoryIds = new ArrayList<Integer>();
    List<Integer> selectedPublisherIds = new ArrayList<Integer>();
    List<Integer> selectedLibCategoryIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtering_activity);

        app = (AksaramayaApp) getApplication();

        titleView = (MocoTextView) findViewById(R.id.filtering_activity_tvTitle);
        filterCollectionsView = findViewById(R.id.filtering_activity_filterCollections);
        categoryView = findViewById(R.id.filtering_activity_vCategory);
        publisherView = findViewById(R.id.filtering_activity_vPublisher);
        authorView = findViewById(R.id.filtering_activity_vAuthor);
        yearView = findViewById(R.id.filtering_activity_vYear);
        filterLibrariesView = findViewById(R.id.filtering_activity_filterLibraries);
        libCategoryView = findViewById(R.id.filtering_activity_vLibCategory);
        areaView = findViewById(R.id.filtering_activity_vArea);

        choiceList = (ListView) findViewById(R.id.filtering_activity_lvChoice);
        yearPanel = findViewById(R.id.filtering_activity_vYearPanel);
        yearFromSpinner = (Spinner) findViewById(R.id.filtering_activity_spinYearFrom);
        yearToSpinner = (Spinner) findViewById(R.id.filtering_activity_spinYearTo);

        // Falls back to 0, the library page, when the extra is absent; SearchActivity sends its
        // current page index here.
        searchType = getIntent().getIntExtra(SearchActivity.EXTRA_FILTER_WHAT, 0);
        query = getIntent().getStringExtra(SearchActivity.EXTRA_QUERY);

        if (searchType == SearchActivity.SOURCE_LIBRARY) {
            filterType = TYPE_CATEGORY;

            titleView.setText(getString(R.string.filter));

            // Only one of the two tab groups stays visible, so a tab from the other group can't be
            // opened.
            filterLibrariesView.setVisibility(View.GONE);

            selectFilter(TYPE_CATEGORY);
        } else {
            filterType = TYPE_LIB_CATEGORY;

            titleView.setText(getString(R.string.filter_epustaka));

            filterCollectionsView.setVisibility(View.GONE);

            selectFilter(TYPE_LIB_CATEGORY);
        }
    }

    /**
     * Opens tab index: empties the current choice list, marks the tab as active by background,
     * label colour and icon, swaps between choice list and year panel, and starts loading.
     * Emptying the old adapter first also makes collectSelected skip it, so the previous tab's
     * saved ids are not overwritten.
     */
    void selectFilter(int index) {
        if (choiceAdapter != null)
            choiceAdapter.clear();

        filterType = index;

        // Every tab gets the inactive look first, then only the chosen one is highlighted.
        for (int i = 0; i < filterViewIds.length; i++) {
            findViewById(filterViewIds[i]).setBackgroundColor(getResources().getColor(R.color.background));
        }

        findViewById(filterViewIds[index]).setBackgroundColor(getResources().getColor(R.color.white));

        for (int j = 0; j < filterLabelIds.length; j++) {
            ((MocoTextView) findViewById(filterLabelIds[j])).setTextColor(getResources().getColor(R.color.text_black));
        }

        ((MocoTextView) findViewById(filterLabelIds[index])).setTextColor(getResources().getColor(R.color.blue));

        for (int k = 0; k < filterIconIds.length; k++) {
            findViewById(filterIconIds[k]).setVisibility(View.INVISIBLE);
        }

        findViewById(filterIconIds[index]).setVisibility(View.VISIBLE);

        // the year filter uses two spinners instead of the choice list
        if (index == TYPE_YEAR) {
            choiceList.setVisibility(View.GONE);
            yearPanel.setVisibility(View.VISIBLE);
        } else {
            choiceList.setVisibility(View.VISIBLE);
            yearPanel.setVisibility(View.GONE);
        }

        // Drops requests still pending for the previous tab, because a late response would be
        // parsed with the new filterType and fill this tab's list.
        cancelRequests();

        if (filterFields[index].length() > 0)
            loadFilterData();
    }

    /**
     * Cancels queued requests tagged with any of the tab field names, which is the tag
     * loadFilterData gives its request.
     */
    void cancelRequests() {
        for (int a = 0; a < filterFields.length; a++) {
            app.getRequestQueue().cancelAll(filterFields[a]);
        }
    }

    /**
     * Fills the open tab: the year tab gets two spinner adapters built locally, and every other
     * tab sends one request whose response becomes a new FilterAdapter on choiceList.
     */
    public void loadFilterData() {
        cancelRequests();

        app.logDebug(this, "ACTIVE FILTER " + filterType);

        if (filterType == TYPE_YEAR) {
            // Year choices run from startYear up to the current calendar year, inclusive.
            int now = Calendar.getInstance().get(Calendar.YEAR);
            int startYear = 2000;

            ArrayAdapter yearFromAdapter = new ArrayAdapter<String>(this, R.layout.simple_text_large_base_color, R.id.simple_text_text);
            yearFromSpinner.setAdapter(yearFromAdapter);

            yearFromSpinner.setOnItemSelectedListener(this);

            // The year startYear + n sits at position n, so a saved yearFrom three years after
            // 2000 is reselected at position 3.
            int yearFromPosition = 0;
            for (int year = startYear; year <= now; year++) {
                yearFromAdapter.add(String.valueOf(year));

                if (yearFrom != null) {
                    if (String.valueOf(year).equalsIgnoreCase(yearFrom))
                        yearFromSpinner.setSelection(yearFromPosition);
                }

                yearFromPosition += 1;
            }

            ArrayAdapter yearToAdapter = new ArrayAdapter<String>(this, R.layout.simple_text_large_base_color, R.id.simple_text_text);
            yearToSpinner.setAdapter(yearToAdapter);

            yearToSpinner.setOnItemSelectedListener(this);

            int yearToPosition = 0;
            // The to-list starts at the saved from-year, so no earlier year can be offered;
            // position 0 is then yearFrom itself rather than startYear.
            for (int year = yearFrom != null ? Integer.parseInt(yearFrom) : startYear; year <= now; year++) {
                yearToAdapter.add(String.valueOf(year));

                if (yearTo != null) {
                    if (String.valueOf(year).equalsIgnoreCase(yearTo))
                        yearToSpinner.setSelection(yearToPosition);
                }

                yearToPosition += 1;
            }
        } else {
            // On success a fresh adapter is built from the "data" array; an empty array leaves
            // choiceList on the adapter that selectFilter just emptied.
            Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray array = response.getJSONArray("data");

                        app.logDebug(this, "DATA " + response.toString());

                        if (array.length() > 0) {
                            choiceAdapter = new FilterAdapter(FilteringActivity.this, R.layout.filter_item);

                            for (int i = 0; i < array.length(); i++) {
                                app.logDebug(this, array.getJSONObject(i).toString());

                                // Parsed for the tab open when the response arrives, and ticked
                                // when its id is in that tab's saved list.
                                FilterItem item = FilterItem.parse(array.getJSONObject(i), filterType);
                                item.setSelected(isSelected(item.getId(), filterType));
                                choiceAdapter.add(item);
                            }

                            choiceList.setAdapter(choiceAdapter);
                            choiceList.setOnItemClickListener(FilteringActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener onErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            JsonObjectRequest request = new JsonObjectRequest(buildSearchUrl(), null, onSuccessListener, onErrorListener);

            app.logDebug(this, request.getUrl());

            // tagged with the field name so cancelRequests() can drop it
            request.setTag(filterFields[filterType]);

            app.getRequestQueue().add(request);
        }
    }

    String buildSearchUrl() {
        // The open tab's field name selects which listing the endpoint returns.
        return ApiEndpoints.catalogListingUrl + "?app=ijakarta&field=" + filterFields[filterType];
    }

    /**
     * Looks itemId up in the saved list for filterType; the author, year and area tabs have no
     * list and always answer false.
     */
    boolean isSelected(int itemId, int filterType) {
        if (filterType == TYPE_CATEGORY) {
            if (selectedCategoryIds != null && selectedCategoryIds.size() > 0) {
                return selectedCategoryIds.contains(itemId);
            } else return false;
        } else if (filterType == TYPE_PUBLISHER) {
            if (selectedPublisherIds != null && selectedPublisherIds.size() > 0) {
                return selectedPublisherIds.contains(itemId);
            } else return false;
        } else if (filterType == TYPE_LIB_CATEGORY) {
            if (selectedLibCategoryIds != null && selectedLibCategoryIds.size() > 0) {
                return selectedLibCategoryIds.contains(itemId);
            } else return false;
        }

        return false;
    }

    /**
     * Builds the "&"-prefixed parameters from all saved picks, not just the open tab. Example:
     * categories 3 and 7, publisher 5, yearFrom "2010" give
     * "&category_id=3&category_id=7&publisher_id=5&date_from=2010&date_to=" plus the chosen end year
     * (the current year when none is chosen).
     * Library categories use the same category_id key. With nothing picked the string is empty.
     */
    public void apply(View v) {
        app.logDebug(this, "TES APPLY");

        String params = "";

        if (selectedCategoryIds != null && selectedCategoryIds.size() > 0) {
            for (int i = 0; i < selectedCategoryIds.size(); i++) {
                params += ("&category_id=" + String.valueOf(selectedCategoryIds.get(i)));
            }
        }

        if (selectedLibCategoryIds != null && selectedLibCategoryIds.size() > 0) {
            for (int j = 0; j < selectedLibCategoryIds.size(); j++) {
                params += ("&category_id=" + String.valueOf(selectedLibCategoryIds.get(j)));
            }
        }

        if (selectedPublisherIds != null && selectedPublisherIds.size() > 0) {
            for (int k = 0; k < selectedPublisherIds.size(); k++) {
                params += ("&publisher_id=" + String.valueOf(selectedPublisherIds.get(k)));
            }
        }

        if (yearFrom != null) {
            params += ("&date_from=" + yearFrom + "&date_to=" + (yearTo != null ? yearTo : String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        }

        // SearchActivity reads the string back under "url" in onActivityResult and hands it to its
        // current page's fragment; searchType echoes the page the filter was opened from.
        Intent result = new Intent();
        result.putExtra(SearchActivity.EXTRA_SEARCH_WHAT, searchType);
        result.putExtra("url", params);

        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Clears every saved pick, not only the open tab's, and unticks the visible choices. The
     * spinners go back to their first entry, which onItemSelected ignores for the from-spinner
     * because yearFrom is now null.
     */
    public void reset(View v) {
        if (selectedCategoryIds != null)
            selectedCategoryIds.clear();

        if (selectedPublisherIds != null)
            selectedPublisherIds.clear();

        if (selectedLibCategoryIds != null)
            selectedLibCategoryIds.clear();

        if (choiceAdapter != null && choiceAdapter.getCount() > 0) {
            choiceAdapter.clearSelection();
        }

        yearFrom = null;
        yearTo = null;

        yearFromSpinner.setSelection(0);
        yearToSpinner.setSelection(0);
    }

    public void back(View v) {
        finish();
    }

    /**
     * Opens the tab whose row id matches the clicked view; a view whose id is not in filterViewIds
     * changes nothing.
     */
    public void editFilter(View v) {
        for (int i = 0; i < filterViewIds.length; i++) {
            app.logDebug(this, "SAMA ? " + (v.getId() == filterViewIds[i]));

            if (v.getId() == filterViewIds[i]) {
                selectFilter(i);

                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the tapped choice, then rebuilds the open tab's id list from all ticked items at
        // once, so the saved picks never lag behind the list.
        choiceAdapter.toggleItem(position);

        collectSelected(filterType);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A new from-year rebuilds the to-spinner so it offers only years from that start year on.
        if (parent.getId() == R.id.filtering_activity_spinYearFrom) {
            // Position 0 with no start year set is the spinner's initial or reset selection, not a pick.
            if (yearFrom == null && position == 0)
                return;

            yearFrom = (String) parent.getItemAtPosition(position);

            app.logDebug(this, yearFrom);

            int now = Calendar.getInstance().get(Calendar.YEAR);

            // the "to" spinner only offers years from the chosen start year on
            ArrayAdapter yearToAdapter = new ArrayAdapter<String>(this, R.layout.simple_text_large_base_color, R.id.simple_text_text);
            yearToSpinner.setAdapter(yearToAdapter);

            yearToSpinner.setOnItemSelectedListener(this);

            // Same position counting as in loadFilterData, but starting from yearFrom: the saved
            // to-year is reselected at its offset from yearFrom.
            int yearToPosition = 0;
            for (int year = Integer.parseInt(yearFrom); year <= now; year++) {
                yearToAdapter.add(String.valueOf(year));

                if (yearTo != null) {
                    if (String.valueOf(year).equalsIgnoreCase(yearTo))
                        yearToSpinner.setSelection(yearToPosition);
                }

                yearToPosition += 1;
            }

            // A to-year earlier than the new from-year is not in the rebuilt list, so it is
            // replaced by the list's first entry, the from-year itself.
            if (yearTo != null && yearFrom != null) {
                if (Integer.parseInt(yearTo) < Integer.parseInt(yearFrom)) {
                    yearTo = (String) yearToSpinner.getItemAtPosition(0);

                    yearToSpinner.setSelection(0);
                }
            }
        } else {
            // Any other spinner is the to-spinner, the only other view given this listener; its
            // pick is stored as shown.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();

            yearTo = adapter.getItem(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shows FilterItem choices as rows with a checkbox icon. The selected flag lives on each
     * FilterItem, so clearSelection and toggleItem change the items and then redraw.
     */
    class FilterAdapter extends ArrayAdapter<FilterItem> {
        int layoutId;

        /**
         * Scratch holder reassigned from the row's tag on every getView, so it carries no state
         * from one row to the next.
         */
        ViewHolder holder;

        public FilterAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);

            layoutId = layoutResourceId;
        }

        public void clearSelection() {
            for (int i = 0; i < this.getCount(); i++) {
                getItem(i).setSelected(false);
            }

            notifyDataSetChanged();
        }

        public void toggleItem(int position) {
            getItem(position).setSelected(!getItem(position).isSelected());

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows already carry their ViewHolder as tag; only new rows are inflated and
            // get one.
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(FilteringActivity.this);

                row = inflater.inflate(layoutId, null);

                holder = new ViewHolder();
                holder.indicator = (ImageView) row.findViewById(R.id.filter_item_ivIndicator);
                holder.description = (MocoTextView) row.findViewById(R.id.filter_item_tvDesc);

                row.setTag(holder);
            }

            holder = (ViewHolder) row.getTag();

            FilterItem item = getItem(position);

            holder.indicator.setImageResource(item.isSelected() ? R.drawable.ic_chekbox : R.drawable.ic_uncheckbox);
            holder.description.setText(item.getName());

            return row;
        }

        class ViewHolder {
            ImageView indicator;
            MocoTextView description;
        }
    }

    /**
     * Replaces filterType's id list with the ids of all ticked items in the current adapter. For
     * example, ticking ids 3 and 7 on the category tab leaves selectedCategoryIds as [3, 7]. Tabs
     * without a list, or an empty or missing adapter, leave every list unchanged.
     */
    void collectSelected(int filterType) {
        if (choiceAdapter != null && choiceAdapter.getCount() > 0) {
            if (filterType == TYPE_CATEGORY) {
                selectedCategoryIds = new ArrayList<Integer>();
            } else if (filterType == TYPE_PUBLISHER) {
                selectedPublisherIds = new ArrayList<Integer>();
            } else if (filterType == TYPE_LIB_CATEGORY) {
                selectedLibCategoryIds = new ArrayList<Integer>();
            } else return;

            for (int i = 0; i < choiceAdapter.getCount(); i++) {
                FilterItem item = choiceAdapter.getItem(i);

                if (item.isSelected()) {
                    if (filterType == TYPE_CATEGORY) {
                        selectedCategoryIds.add(item.getId());
                    } else if (filterType == TYPE_PUBLISHER) {
                        selectedPublisherIds.add(item.getId());
                    } else if (filterType == TYPE_LIB_CATEGORY) {
                        selectedLibCategoryIds.add(item.getId());
                    }
                }
            }
        }
    }
}
