/*
 * Signs a user in and reaches the help screen through the main menu's help item, using the intent
 * that item started. It waits for the help and FAQ addresses to arrive, then calls the screen's
 * button handlers directly with a null view. The first two handlers open the stub server's static
 * help page as a link, and the terms open the license screen with its buttons hidden. Last, it
 * registers a push subscription on the stub server and checks that sign-out returns to the main
 * screen, clears the token and ends that subscription on the server.
 */
package mam.reader.ilibrary.landingpage;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.login.LoginTesting.addUser;
import static mam.reader.ilibrary.login.LoginTesting.newEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.login.LicenseActivity;
import stubserver.AccountRoutes;
import stubserver.StubServer;

/** Help and FAQ pages, the terms, and sign-out (which also ends the user's push subscriptions). */
@RunWith(AppTestRunner.class)
public class LegalHelpActivityTest {

	@Test
	public void helpPagesTermsAndSignOut() throws Exception {
		String email = newEmail("nina");
		signIn(addUser(email, "rahasia9", true));
		final int id = AccountRoutes.userId(StubServer.shared(), email);
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		// The profile must be stored before the menu is used, so the test waits for the id the
		// server gave this user.
		waitFor(() -> app().getPrefs().getInt("user_id", 0) == id);
		shadowOf(main).clickMenuItem(mam.reader.ijakarta.R.id.landing_page_menu_help);
		final LegalHelpActivity help = launch(LegalHelpActivity.class, shadowOf(main).getNextStartedActivity());

		// Both handlers build their links from these fetched addresses, so neither may run before
		// both fields are set.
		waitFor(() -> help.howToUseUrl != null && help.faqUrl != null);
		help.showHowToUse(null);
		Intent page = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith(StubServer.shared().url() + "static/help?id="));
		help.showFAQ(null);
		assertTrue(shadowOf(help).getNextStartedActivity().getDataString().startsWith(StubServer.shared().url() + "static/help?id="));
		help.showTOS(null);
		Intent terms = shadowOf(help).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.getBooleanExtra("hideButtons", false));

		// Gives the user one subscription on the server, so the sign-out has one to end.
		AccountRoutes.subscribe(StubServer.shared(), id, "");
		help.signout(null);
		// The main screen is started through the application, so its intent is read from the app's
		// shadow, not the help screen's.
		assertEquals(LandingPageActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", app().getAccessToken());
		// The server-side removal finishes after `signout` returns, so the count is polled until
		// it reaches 0.
		waitFor(() -> AccountRoutes.subscriptions(StubServer.shared(), id) == 0);
	}
}
