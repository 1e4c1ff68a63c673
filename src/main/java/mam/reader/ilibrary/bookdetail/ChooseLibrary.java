/*
 * Lets the user pick one library from the "elibraries" list passed in, then fetches that library's
 * full detail and returns it to the caller. A tap reaches requestLibraryDetail through the
 * adapter's callback. That method shows a progress dialog, sends one request and, on a successful
 * reply, finishes with RESULT_OK carrying "library_id" and the parsed "elibrary". Back returns
 * RESULT_CANCELED.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.ChooseEPustakaAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.elibrary.ELibrary;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLibrary extends AppCompatActivity implements ChooseEPustakaAdapter.ChooseLibraryListener {

    AksaramayaApp app;

    ArrayList<ELibrary> libraries;

    ListView libraryList;

    @Override
    public void onLibraryClick(ELibrary selected) {
        selected.getLibrary().getId();
        requestLibraryDetail(selected);
    }

    void requestLibraryDetail(final ELibrary selected) {
        // Shown before the request is queued and dismissed in both listeners, so it stays up until
        // any reply arrives.
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.load_detail_epustaka));
        progressDialog.show(getSupportFragmentManager(), "epustaka");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                progressDialog.dismiss();
                app.logDebug(this, jObj.toString());
                try {
                    // Only a meta code equal to statusOk returns a result. Any other code, or a
                    // parse error, leaves the list open for another pick.
                    int metaCode = jObj.getJSONObject("meta").getInt("code");
                    if (metaCode == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject jData = jObj.getJSONObject("data");
                        ELibrary library = ELibrary.fromJson(jData);

                        Intent data = new Intent();
                        // The id comes from the tapped entry, while "elibrary" is the freshly
                        // parsed detail rather than the entry from the list.
                        data.putExtra("library_id", selected.getLibrary().getId());
                        data.putExtra("elibrary", library);
                        app.logDebug(this, "pilihan " + library.getLibrary().getName());
                        app.logDebug(this, "config " + (library.getConfig() == null ? "NULL" : "NOT NULL"));
                        setResult(RESULT_OK, data);
                        finish();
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
            }
        };

        // The token is read from preferences, with an empty string when none is stored.
        String url = app.getBaseUrl() + ApiEndpoints.libraryDetailUrl + "?access_token=" + app.getPrefs().getString("access_token", "")
                + "&client_id=" + ApiEndpoints.clientId + "&library_id=" + selected.getLibrary().getId();
        JsonObjectRequest request = new JsonObjectRequest(
                url,
                null, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    public void back(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_library);

        app = (AksaramayaApp) getApplication();

        libraries = getIntent().getExtras().getParcelableArrayList("elibraries");

        libraryList = (ListView) findViewById(R.id.choose_library_lvLibraries);
        ChooseEPustakaAdapter ad = new ChooseEPustakaAdapter(this, R.layout.choose_library_adapter);
        // Entries whose inner library is null are left out, since a tap reads getLibrary().getId()
        // from the entry.
        for (ELibrary library : libraries) {
            if (library.getLibrary() != null)
                ad.add(library);
        }

        libraryList.setAdapter(ad);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen event each time the list comes to the front.
        app.onLogEvent("Book.LibraryList");
    }
}
