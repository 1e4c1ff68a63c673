/*
 * Opens the personal profile from the main menu and walks its two fragment steps in one container.
 * Step one takes an identity number, gender and city. Step two offers province and regency lists
 * loaded from the server, plus the mother's name and addresses. The activity keeps each step's
 * values in its own fields, which the tests read after each next click. An unfilled identity
 * number keeps the first step in place, with an error shown on that field.
 */
package mam.reader.ilibrary.opac;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;

/** The two-step personal profile, with provinces and regencies from the server. */
@RunWith(AppTestRunner.class)
public class PersonalProfileActivityTest {

	/** The profile as the main screen's menu opens it. */
	static PersonalProfileActivity open() throws Exception {
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent());
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_personal_profile);
		return launch(PersonalProfileActivity.class, nextStarted(main));
	}

	@Test
	public void fillsBothStepsWithAProvinceAndRegencyFromTheServer() throws Exception {
		final PersonalProfileActivity profile = open();
		PersonalProfileOne one = (PersonalProfileOne) profile.getSupportFragmentManager().findFragmentById(R.id.personal_profile_conatiner);
		// Both tests make this selection on step one before its next click.
		one.onListItemSelected(1, 0);
		((EditText) profile.findViewById(R.id.personal_profile_etKartuIdentitas)).setText("3171000000000001");
		((RadioButton) profile.findViewById(R.id.personal_profile_rbPerempuan)).setChecked(true);
		((TextView) profile.findViewById(R.id.personal_profile_actKota)).setText("Jakarta");
		profile.findViewById(R.id.personal_profile_one_btnSelanjutnya).performClick();
		// The wait is needed because step two replaces step one in the container only after the
		// click.
		waitFor(() -> profile.getSupportFragmentManager().findFragmentById(R.id.personal_profile_conatiner) instanceof PersonalProfileTwo);
		// The checked female radio button is stored as "P".
		assertEquals("P", profile.gender);

		// the province list comes from the server; picking one loads its regencies
		final PersonalProfileTwo two = (PersonalProfileTwo) profile.getSupportFragmentManager().findFragmentById(R.id.personal_profile_conatiner);
		// The province list arrives from the server asynchronously; its first entry is "DKI
		// Jakarta".
		waitFor(() -> two.provinsiIdentitas != null && two.provinsiIdentitas.size() > 0);
		assertEquals("DKI Jakarta", two.provinsiIdentitas.get(0).getName());
		// Picking a province starts the regency request, which the next wait covers.
		two.onListItemSelected(1, 0);
		waitFor(() -> two.kabIdentitas != null && two.kabIdentitas.size() > 0);
		// This second selection sets the regency shown on the identity label.
		two.onListItemSelected(2, 1);
		assertEquals("Jakarta Selatan", ((TextView) profile.findViewById(R.id.personal_profile_tvKabIdentitas)).getText().toString());

		((EditText) profile.findViewById(R.id.personal_profile_etNamaIbuKandung)).setText("Siti");
		((EditText) profile.findViewById(R.id.personal_profile_etAlamatIdentitas)).setText("Jl. Melati 1");
		((EditText) profile.findViewById(R.id.personal_profile_etAlamatTinggal)).setText("Jl. Mawar 2");
		profile.findViewById(R.id.personal_profile_two_btnSelanjutnya).performClick();
		assertEquals("Siti", profile.motherName);
		// The picked regency's id is stored as the identity city id, 3171.
		assertEquals(3171, profile.identityCityId);
		assertEquals("Jl. Mawar 2", profile.stayAddress);
	}

	@Test
	public void staysOnAStepUntilItsFieldsAreFilled() throws Exception {
		final PersonalProfileActivity profile = open();
		PersonalProfileOne one = (PersonalProfileOne) profile.getSupportFragmentManager().findFragmentById(R.id.personal_profile_conatiner);
		one.onListItemSelected(1, 0);
		profile.findViewById(R.id.personal_profile_one_btnSelanjutnya).performClick();
		EditText idNumber = (EditText) profile.findViewById(R.id.personal_profile_etKartuIdentitas);
		// String.valueOf turns the CharSequence error into a String, and a missing error becomes
		// "null", which fails the comparison.
		assertEquals(profile.getString(R.string.please_fill_id_number), String.valueOf(idNumber.getError()));
		// A failed check stores no identity number on the activity.
		assertEquals(null, profile.idNumber);
		// The first step's fragment is still the one in the container.
		assertEquals(one, profile.getSupportFragmentManager().findFragmentById(R.id.personal_profile_conatiner));
	}
}
