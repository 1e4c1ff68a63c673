/*
 * Hosts a two-step personal profile form. The first fragment collects the ID number, gender, birth
 * date and city; its onIdentitySubmitted callback stores these and swaps in the second fragment.
 * The second fragment's submitAddress callback stores the mother's name, the addresses and the
 * city ids, then logs a summary. The four first-step values are saved across recreation, but the
 * address values are not.
 */
package mam.reader.ilibrary.opac;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.opac.PersonalProfileOne.ProfileOneListener;
import mam.reader.ilibrary.opac.PersonalProfileTwo.AddressListener;

public class PersonalProfileActivity extends FragmentActivity implements
		ProfileOneListener, AddressListener {

	PersonalProfileTwo profileTwoFragment;
	PersonalProfileOne profileOneFragment;
	
	AksaramayaApp app;
	
	String idNumber, gender, birthDate, city, motherName, identityAddress, stayAddress;
	int identityCityId, stayCityId;
	
	private void showProfileOne() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		profileOneFragment = new PersonalProfileOne();
		fragmentTransaction.replace(R.id.personal_profile_conatiner,
				profileOneFragment);
		fragmentTransaction.commit();
	}

	private void showProfileTwo() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		profileTwoFragment = new PersonalProfileTwo();
		fragmentTransaction.replace(R.id.personal_profile_conatiner,
				profileTwoFragment);
		fragmentTransaction.commit();
	}
	
	public void back(View v) {
		finish();
	}
	
	@Override
	public void submitAddress(String motherName, String identityAddress, int identityCityId,
			String stayAddress, int stayCityId) {
		
		this.motherName = motherName;
		this.identityAddress = identityAddress;
		this.identityCityId = identityCityId;
		this.stayAddress = stayAddress;
		this.stayCityId = stayCityId;
		
		// The summary includes only the first-step values and the mother's name.
		app.logDebug(this, "Data : "+idNumber + ", " + gender + ", " + birthDate + ", , " + this.motherName);
		
	}

	@Override
	public void onIdentitySubmitted(String idNumber, String gender,
			String date, String city) {
		
		this.idNumber = idNumber;
		this.gender = gender;
		this.birthDate = date;
		this.city = city;
		
		showProfileTwo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_profile_activity);
		
		app = (AksaramayaApp) getApplication();
		// On a fresh start the first step is shown. On recreation the fragment manager restores
		// whichever step was showing, so only the stored fields need to be read back.
		if (savedInstanceState == null) {
			showProfileOne();
		} else {
			idNumber = savedInstanceState.getString("idNumber");
			gender = savedInstanceState.getString("gender");
			birthDate = savedInstanceState.getString("birthDate");
			city = savedInstanceState.getString("city");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("idNumber", idNumber);
		outState.putString("gender", gender);
		outState.putString("birthDate", birthDate);
		outState.putString("city", city);
	}

}
