/*
 * First step of the personal profile form: ID type chosen from a list dialog, ID number, gender,
 * birth date and city. The next button validates the fields and stops at the first gap, showing a
 * toast or a field error. When every check passes, it hands the values to the hosting activity,
 * which must implement ProfileOneListener. The picker reports back through onListItemSelected,
 * which stores the chosen index and updates the label.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.fragment.ListDialogFragment.ItemSelectListener;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

public class PersonalProfileOne extends Fragment implements OnClickListener,
		ItemSelectListener {

	/**
	 * Sent as KEY_ACTION to the picker dialog. onListItemSelected does not check the action it
	 * receives.
	 */
	private static int requestCode = 1;

	AutoCompleteTextView cityInput;
	RadioButton maleRadio, femaleRadio;
	MocoEditText idNumberInput;
	MocoTextView idTypeText;
	ImageButton idTypeButton;
	DatePicker birthDatePicker;
	MocoButton nextButton;

	AksaramayaApp app;

	String[] idTypes = { "KTP", "SIM", "KTM" };

	/**
	 * -1 means no ID type has been chosen yet. It is passed to the picker as the selected
	 * position, and submitForm refuses to continue while it is negative.
	 */
	int selectedIdType = -1;

	ProfileOneListener listener;

	private void submitForm() {
		// Checks run in the order ID type, ID number, gender, city, and only the first failure is
		// reported.
		if (selectedIdType < 0) {
			app.showLongToast(getResources().getString(
					R.string.please_select_id_number));
			return;
		} else if (idNumberInput.getText().toString().isEmpty()) {
			idNumberInput.setError(getResources().getString(
					R.string.please_fill_id_number));
			return;
		} else if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
			app.showLongToast(getResources().getString(
					R.string.please_select_gender));
			return;
		} else if (cityInput.getText().toString().isEmpty()) {
			app.showLongToast(getResources().getString(
					R.string.please_select_city));
			return;
		}

		// The birth date is built without zero padding, so 5 March 1990 becomes "5-3-1990". The
		// gender is "L" if the male radio is checked and "P" otherwise, and the check above
		// ensures one of the two is checked.
		String idNumber = idNumberInput.getText().toString();
		String gender = maleRadio.isChecked() ? "L" : "P";
		// DatePicker months are zero-based
		String birthDate = birthDatePicker.getDayOfMonth() + "-"
				+ (birthDatePicker.getMonth() + 1) + "-" + birthDatePicker.getYear();
		String city = cityInput.getText().toString();

		listener.onIdentitySubmitted(idNumber, gender, birthDate, city);

	}

	private void showIdTypePicker(String title) {
		ArrayList<String> items = new ArrayList<String>();
		// The fixed types are copied in the same order, so a position chosen in the dialog indexes
		// idTypes directly.
		for (int i = 0; i < idTypes.length; i++) {
			items.add(i, idTypes[i]);
		}
		ListDialogFragment fragment = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ListDialogFragment.KEY_SELECTED_POSITION, selectedIdType);
		args.putInt(ListDialogFragment.KEY_ACTION, requestCode);
		args.putString(ListDialogFragment.KEY_TITLE, title);
		args.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);

		fragment.setArguments(args);
		fragment.setListener(this);
		fragment.show(getChildFragmentManager(), "identitas");
	}
	
	@Override
	public void onListItemSelected(int action, int selected) {
		selectedIdType = selected;
		idTypeText.setText(idTypes[selected]);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		listener = (ProfileOneListener) activity;

		app = (AksaramayaApp) getActivity().getApplication();
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity, so only the two views stored in onCreateView react to
		// clicks.
		if (v == idTypeButton) {
			showIdTypePicker("Kartu Identitas");
		} else if(v == nextButton) {
			submitForm();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.personal_profile_one, null);

		idTypeText = (MocoTextView) v
				.findViewById(R.id.personal_profile_tvKartuIdentitas);
		idTypeButton = (ImageButton) v
				.findViewById(R.id.personal_profile_ibKartuIdentitas);
		idNumberInput = (MocoEditText) v
				.findViewById(R.id.personal_profile_etKartuIdentitas);
		nextButton = (MocoButton) v.findViewById(R.id.personal_profile_one_btnSelanjutnya);

		maleRadio = (RadioButton) v
				.findViewById(R.id.personal_profile_rbLaki);
		femaleRadio = (RadioButton) v
				.findViewById(R.id.personal_profile_rbPerempuan);

		birthDatePicker = (DatePicker) v
				.findViewById(R.id.personal_profile_dpTanggalLahir);
		cityInput = (AutoCompleteTextView) v.findViewById(R.id.personal_profile_actKota);

		idTypeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		return v;
	}

	public interface ProfileOneListener {
		public void onIdentitySubmitted(String idNumber, String gender,
				String date, String city);
	}

}
