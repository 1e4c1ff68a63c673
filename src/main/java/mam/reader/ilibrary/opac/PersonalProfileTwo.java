/*
 * Collects a mother's name, an identity address and a current address, each address with a
 * province and city chosen from server lists, and hands them to the host activity. onCreateView
 * wires the buttons and starts loadProvinces. A province pick in onListItemSelected clears that
 * side's city and calls loadCities, whose result feeds the matching city picker. All four pickers
 * share one ListDialogFragment flow keyed by the type constants. The host must implement
 * AddressListener, since onAttach casts the context to it.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.opac.Kabupaten;
import mam.reader.ilibrary.model.opac.Provinsi;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalProfileTwo extends Fragment implements View.OnClickListener, ListDialogFragment.ItemSelectListener {

    /**
     * Each type doubles as the dialog's KEY_ACTION and comes back as the action in
     * onListItemSelected, so the four values must stay distinct.
     */
    private static int typeProvinceIdentity = 1;
    private static int typeCityIdentity = 2;
    private static int typeProvinceStay = 3;
    private static int typeCityStay = 4;

    MocoEditText etNamaIbuKandung, etAlamatIdentitas, etAlamatTinggal;
    MocoTextView tvProvinsiIdentitas, tvKabIdentitas, tvProvinsiAlamatTinggal, tvKabAlamatTinggal;
    ImageButton ibProvinsiIdentitas, ibKabIdentitas, ibProvinsiAlamatTinggal, ibKabAlamatTinggal;
    MocoButton btnSelanjutnya;

    /**
     * Last index returned by the list dialog, stored next to pickerType on every selection.
     */
    int selectedIndex;
    /**
     * After a successful load the identity and stay province fields hold the same ArrayList; each
     * city list stays null until the first city response or error for its side.
     */
    ArrayList<Provinsi> provinsiIdentitas;
    ArrayList<Kabupaten> kabIdentitas;
    ArrayList<Provinsi> provinsiTinggal;
    ArrayList<Kabupaten> kabTinggal;
    /**
     * Action of the most recent dialog selection; loadCities copies it at the moment a request is
     * sent.
     */
    int pickerType;
    /**
     * City ids passed to submitAddress; 0 until a city is chosen, and reset to 0 whenever that
     * side's province changes.
     */
    int identityCityId, stayCityId;
    AksaramayaApp app;

    /**
     * Receives the five form values once all three text fields are filled; the hosting activity
     * must implement it.
     */
    public interface AddressListener {
        public void submitAddress(String ibuKandung, String alamatIdentitas, int kabIdentitas,
                                  String alamatTinggal, int kabTinggal);
    }

    AddressListener addressListener;

    /**
     * Fetches the cities of one province. The response fills kabIdentitas or kabTinggal according
     * to pickerType at the moment the request was sent, not when the response arrives.
     */
    private void loadCities(int provId) {
        // Copied into a final local so the callbacks use the picker type of this request even if a
        // later selection changes pickerType first; e.g. picking an identity province sends with
        // 1, so the reply fills kabIdentitas even if a stay province (3) is picked before it
        // arrives.
        final int requestType = pickerType;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiResponse apiResponse = new ApiResponse(getActivity(), response);

                try {
                    if (response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey).
                            getInt(ApiEndpoints.ResponseKeys.codeKey) == ApiEndpoints.ResponseKeys.statusOk) {
                        // The list of the province just picked is reassigned only on an OK status.
                        // A non-OK status leaves the previous lists in place.
                        if (requestType == typeProvinceIdentity) kabIdentitas = new ArrayList<Kabupaten>();
                        if (requestType == typeProvinceStay) kabTinggal = new ArrayList<Kabupaten>();
                        // A missing data array after an OK status leaves the freshly reset list
                        // empty, so the city picker then opens with no items.
                        if (apiResponse.getRootDataArray() != null) {

                            // Province was just picked
                            if (requestType == typeProvinceIdentity) {
                                // Cities are appended in server order, which is both the order the
                                // picker shows and the index onListItemSelected reads back.
                                for (int i = 0; i < apiResponse.getRootDataArray().length(); i++) {
                                    kabIdentitas.add(Kabupaten.fromJson(apiResponse.getRootDataArray().getJSONObject(i)));
                                }
                            } else if (requestType == typeProvinceStay) {    // Province was just picked
                                for (int i = 0; i < apiResponse.getRootDataArray().length(); i++) {
                                    kabTinggal.add(Kabupaten.fromJson(apiResponse.getRootDataArray().getJSONObject(i)));
                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    // A malformed item stops the loop; cities parsed before it stay in the list
                    // that was already assigned.
                    e.printStackTrace();
                }
            }
        };

        // On failure the city list of the picked province is emptied and the error is shown.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestType == typeProvinceIdentity) kabIdentitas = new ArrayList<Kabupaten>();
                if (requestType == typeProvinceStay) kabTinggal = new ArrayList<Kabupaten>();
                app.showToast(app.getErrorMessage(error));

            }
        };

        // A null body makes this a GET; the province id is appended as the provinsi_id query
        // parameter after the client id.
        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl() + ApiEndpoints.kabupatenLocationUrl + "?client_id=" +
                        ApiEndpoints.clientId + "&provinsi_id=" + provId,
                null, listener, errorListener);
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Fetches the provinces once; both province pickers share the list.
     */
    private void loadProvinces() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiResponse apiResponse = new ApiResponse(getActivity(), response);
                try {
                    // Unlike loadCities, the meta status is not checked here; any response
                    // carrying a data array replaces the province list.
                    if (apiResponse.getRootDataArray() != null) {
                        provinsiIdentitas = new ArrayList<Provinsi>();
                        for (int i = 0; i < apiResponse.getRootDataArray().length(); i++) {
                            provinsiIdentitas.add(Provinsi.fromJson(apiResponse.getRootDataArray().getJSONObject(i)));
                        }
                        // Both fields share one list object, so both province pickers show the
                        // same items and a change through one is seen through the other.
                        provinsiTinggal = provinsiIdentitas;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the province lists keep their previous value; while they are still
                // null, the next tap on a province button sends another request.
                app.showToast(app.getErrorMessage(error));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                app.getBaseUrl() + ApiEndpoints.provinsiLocationUrl + "?client_id=" + ApiEndpoints.clientId,
                null, listener, errorListener);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the application is not an AksaramayaApp or the
        // host does not implement AddressListener.
        app = (AksaramayaApp) getActivity().getApplication();
        addressListener = (AddressListener) context;
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference against the fields bound in onCreateView, so each click
        // goes to exactly one picker or to the submit step.
        if (view == ibProvinsiIdentitas) {
            showIdentityProvincePicker();
        } else if (view == ibKabIdentitas) {
            showIdentityCityPicker();
        } else if (view == ibProvinsiAlamatTinggal) {
            showStayProvincePicker();
        } else if (view == ibKabAlamatTinggal) {
            showStayCityPicker();
        } else if (view == btnSelanjutnya) {
            validateAndSubmit();
        }
    }

    /**
     * Only the first empty field, checked in the order mother's name, identity address, stay
     * address, gets an error, and nothing is submitted; city ids are sent as they stand, so a side
     * with no city picked sends 0.
     */
    private void validateAndSubmit() {
        if (etNamaIbuKandung.getText().toString().isEmpty()) {
            etNamaIbuKandung.setError(getResources().getString(R.string.please_fill_name_mothers));
        } else if (etAlamatIdentitas.getText().toString().isEmpty()) {
            etAlamatIdentitas.setError(getResources().getString(R.string.please_fill_address_identity));
        } else if (etAlamatTinggal.getText().toString().isEmpty()) {
            etAlamatTinggal.setError(getResources().getString(R.string.please_fill_address_stay_now));
        } else {
            String motherName = etNamaIbuKandung.getText().toString();
            String identityAddress = etAlamatIdentitas.getText().toString();
            String stayAddress = etAlamatTinggal.getText().toString();
            addressListener.submitAddress(motherName, identityAddress, identityCityId, stayAddress, stayCityId);
        }
    }

    private void showIdentityProvincePicker() {
        // When provinces have not arrived yet, the tap only starts a load and shows no dialog; the
        // user has to tap again after it completes.
        if (provinsiIdentitas == null) {
            loadProvinces();
            return;
        }
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < provinsiIdentitas.size(); i++) {
            // Names are inserted at their list positions, so the index the dialog returns
            // addresses provinsiIdentitas directly in onListItemSelected.
            items.add(i, provinsiIdentitas.get(i).getName());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        // The action tells onListItemSelected which list and which labels the returned index
        // belongs to.
        bundle.putInt(ListDialogFragment.KEY_ACTION, typeProvinceIdentity);
        bundle.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.province));
        bundle.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
        listDialogFragment.setArguments(bundle);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "prov-identitas");
    }

    private void showIdentityCityPicker() {
        // Null until a province on this side has been picked and its city request has finished, so
        // the button does nothing before then.
        if (kabIdentitas == null) return;
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < kabIdentitas.size(); i++) {
            items.add(i, kabIdentitas.get(i).getName());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ListDialogFragment.KEY_ACTION, typeCityIdentity);
        bundle.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.city));
        bundle.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
        listDialogFragment.setArguments(bundle);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "kab-identitas");
    }

    private void showStayProvincePicker() {
        if (provinsiTinggal == null) {
            loadProvinces();
            return;
        }
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < provinsiTinggal.size(); i++) {
            items.add(i, provinsiTinggal.get(i).getName());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ListDialogFragment.KEY_ACTION, typeProvinceStay);
        bundle.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.province));
        bundle.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
        listDialogFragment.setArguments(bundle);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "prov-tinggal");
    }

    private void showStayCityPicker() {
        // Same guard as the identity city picker, applied to the stay side.
        if (kabTinggal == null) return;
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < kabTinggal.size(); i++) {
            items.add(i, kabTinggal.get(i).getName());
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ListDialogFragment.KEY_ACTION, typeCityStay);
        bundle.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.city));
        bundle.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
        listDialogFragment.setArguments(bundle);
        listDialogFragment.setListener(this);
        listDialogFragment.show(getChildFragmentManager(), "kab-tinggal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.personal_profile_two, null);

        etNamaIbuKandung = (MocoEditText) contentView.findViewById(R.id.personal_profile_etNamaIbuKandung);
        etAlamatIdentitas = (MocoEditText) contentView.findViewById(R.id.personal_profile_etAlamatIdentitas);
        etAlamatTinggal = (MocoEditText) contentView.findViewById(R.id.personal_profile_etAlamatTinggal);
        tvProvinsiIdentitas = (MocoTextView) contentView.findViewById(R.id.personal_profile_tvProvinsiIdentitas);
        tvKabIdentitas = (MocoTextView) contentView.findViewById(R.id.personal_profile_tvKabIdentitas);
        tvProvinsiAlamatTinggal= (MocoTextView) contentView.findViewById(R.id.personal_profile_tvProvinsiAlamatTinggal);
        tvKabAlamatTinggal = (MocoTextView) contentView.findViewById(R.id.personal_profile_tvKabAlamatTinggal);

        ibProvinsiIdentitas = (ImageButton) contentView.findViewById(R.id.personal_profile_ibProvinsiIdentitas);
        ibKabIdentitas = (ImageButton) contentView.findViewById(R.id.personal_profile_ibKabIdentitas);
        ibProvinsiAlamatTinggal = (ImageButton) contentView.findViewById(R.id.personal_profile_ibProvinsiAlamatTinggal);
        ibKabAlamatTinggal = (ImageButton) contentView.findViewById(R.id.personal_profile_ibKabAlamatTinggal);
        btnSelanjutnya = (MocoButton) contentView.findViewById(R.id.personal_profile_two_btnSelanjutnya);

        ibProvinsiIdentitas.setOnClickListener(this);
        ibKabIdentitas.setOnClickListener(this);
        ibProvinsiAlamatTinggal.setOnClickListener(this);
        ibKabAlamatTinggal.setOnClickListener(this);
        btnSelanjutnya.setOnClickListener(this);
        // Provinces are requested as soon as the view exists, so a province tap after the response
        // arrives opens the dialog directly.
        loadProvinces();

        return contentView;
    }

    @Override
    public void onListItemSelected(int action, int which) {
        // which is an index into the list that built the dialog; if that list is replaced while
        // the dialog is open, the same index reads the new list.
        selectedIndex = which;
        pickerType = action;

        // Identity provinces were picked
        if (pickerType == typeProvinceIdentity) {
            tvProvinsiIdentitas.setText(provinsiIdentitas.get(which).getName());
            // Picking a province clears the city text and identityCityId until a city is picked.
            tvKabIdentitas.setText("");
            identityCityId = 0;
            // pickerType is already 1 here, so loadCities captures the identity type and its reply
            // fills kabIdentitas.
            loadCities(provinsiIdentitas.get(which).getId());
        }
        // Identity cities were picked
        else if (pickerType == typeCityIdentity) {
            tvKabIdentitas.setText(kabIdentitas.get(which).getName());
            // This id is what submitAddress later sends for the identity address.
            identityCityId = kabIdentitas.get(which).getId();
        }
        // Stay provinces were picked
        else if (pickerType == typeProvinceStay) {
            tvProvinsiAlamatTinggal.setText(provinsiTinggal.get(which).getName());
            tvKabAlamatTinggal.setText("");
            stayCityId = 0;
            // pickerType is 3 here, so the reply from loadCities fills kabTinggal.
            loadCities(provinsiTinggal.get(which).getId());
        }
        else if (pickerType == typeCityStay) {
            tvKabAlamatTinggal.setText(kabTinggal.get(which).getName());
            stayCityId = kabTinggal.get(which).getId();
        }
    }
}
