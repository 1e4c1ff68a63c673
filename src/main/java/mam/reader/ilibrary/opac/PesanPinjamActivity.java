/*
 * Runs a booking for one book at one library in steps: choose dates, agree to the rules, then POST
 * the order. onCreate reads book_id and library_id from the launching intent and shows
 * WaktuPemesanan. Its onDatesChosen callback stores the dates and swaps in AturanLayanan, whose
 * onAgreed callback sends the order. On an OK reply the server's message is shown in a dialog. The
 * dates must be chosen before agreement, since the request reads them from fields.
 */
package mam.reader.ilibrary.opac;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class PesanPinjamActivity extends FragmentActivity implements AturanLayanan.AgreementListener,
WaktuPemesanan.DateSelectionListener {

    AksaramayaApp app;
    WaktuPemesanan waktuPemesanan;
    AturanLayanan aturanLayanan;

    long bookId, libraryId;
    /**
     * Set only by onDatesChosen; both are null until the date step completes.
     */
    String tanggalPemesanan, tanggalPengambilan;

    private void tampilkanDialogBerhasilPesan(String pesan) {
        OrderCompleteDialog orderCompleteDialog = new OrderCompleteDialog();
        Bundle bundle = new Bundle();
        bundle.putString(OrderCompleteDialog.MESSAGE_KEY, pesan);
        orderCompleteDialog.setArguments(bundle);
        orderCompleteDialog.show(getSupportFragmentManager(), "order_complete");
    }

    private void tampilkanFragmentWaktuPemesanan() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        waktuPemesanan = new WaktuPemesanan();
        transaction.replace(R.id.pesan_pinjam_conatiner, waktuPemesanan);
        transaction.commit();
    }

    /**
     * Replaces the date fragment in the same container without adding to the back stack, so the
     * system back key leaves the activity rather than returning to the date step.
     */
    private void tampilkanFragmentAturanLayanan() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        aturanLayanan = new AturanLayanan();
        transaction.replace(R.id.pesan_pinjam_conatiner, aturanLayanan);
        transaction.commit();
    }

    public void back(View view) {
        finish();
    }

    private void kirimPemesanan() {
        JSONObject postObject = new JSONObject();

        try {
            // An absent stored token is sent as an empty string.
            postObject.put(AppConstants.ACCESS_TOKEN_KEY, app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
            postObject.put("book_id", bookId);
            postObject.put("library_id", libraryId);
            postObject.put("confirm", 1);
            postObject.put("request_date", tanggalPemesanan);
            postObject.put("taken_date", tanggalPengambilan);
            postObject.put("taken_time", tanggalPengambilan);
        } catch (JSONException e) {
            // If a put throws, the request is still sent with the fields added before it.
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject metaObject = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    // Only an OK meta code shows the server's message; any other code is only
                    // logged and nothing is shown to the user.
                    if (metaObject.getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject dataObject = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);
                        String pesan = dataObject.getString("message");
                        tampilkanDialogBerhasilPesan(pesan);
                    } else {
                        app.logDebug(this, "Code : " + metaObject.getInt(ApiEndpoints.ResponseKeys.codeKey));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Network and HTTP failures show a short message, and the screen stays on the rules fragment.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.logDebug(this, "Error : " + error);
                Toast.makeText(PesanPinjamActivity.this, "Pemesanan gagal, silakan coba lagi", Toast.LENGTH_SHORT).show();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                app.getBaseUrl() + ApiEndpoints.borrowBookAltUrl,
                postObject, listener, errorListener);
        app.logDebug(this, jsonObjectRequest.getUrl());
        app.getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesan_pinjam);

        app = (AksaramayaApp) getApplication();
        // getExtras() must be non-null, so the activity has to be started with these extras;
        // library_id is read as an int extra and widened to long.
        bookId = getIntent().getExtras().getLong("book_id");
        libraryId = getIntent().getExtras().getInt("library_id");
        app.logDebug(this, "bookId : " + bookId);

        tampilkanFragmentWaktuPemesanan();
    }

    @Override
    public void onAgreed() {
        kirimPemesanan();
    }

    @Override
    public void onDatesChosen(String tanggalPesan, String tanggalAmbil, String tanggalKembali) {
        tanggalPemesanan = tanggalPesan;
        tanggalPengambilan = tanggalAmbil;
        app.logDebug(this, "requestDate : " + tanggalPemesanan + " / takenDate : " + tanggalPengambilan);
        tampilkanFragmentAturanLayanan();
    }
}
