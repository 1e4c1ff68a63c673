/*
 * Signs a fresh stub-server user in, opens the main screen and waits for its asynchronous profile
 * fetch to write the user's id and email into the app's preferences. It then checks that choosing
 * the shelf tab recolours the tab captions, and that each menu item starts its own screen. The
 * guest test opens a book detail with no sign-in and expects the login screen. `colourBehind`
 * supplies the background colour that each caption is compared with.
 */
package mam.reader.ilibrary.landingpage;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static mam.reader.ilibrary.login.LoginTesting.addUser;
import static mam.reader.ilibrary.login.LoginTesting.newEmail;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.library.SearchActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.note.NoteActivity;
import mam.reader.ilibrary.subscribe.SubscribtionStatus;
import stubserver.AccountRoutes;
import stubserver.StubServer;

/** The main screen fetches the signed-in profile, switches its tabs and opens its menu's screens. */
@RunWith(AppTestRunner.class)
public class LandingPageActivityTest {

	@Test
	public void profileTabsAndMenu() throws Exception {
		String email = newEmail("maya");
		signIn(addUser(email, "rahasia9", true));
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		// The profile arrives asynchronously, so the test polls until the stored id equals the one
		// the stub server assigned to this email.
		waitFor(() -> app().getPrefs().getInt("user_id", 0) == AccountRoutes.userId(StubServer.shared(), email));
		assertEquals(email, app().getPrefs().getString("email", ""));

		// This colour marks an unchosen caption: after the shelf click, the feeds caption carries
		// it and the shelf caption does not.
		int active = main.getResources().getColor(R.color.deactive);
		main.findViewById(R.id.landing_page_tabShelf).performClick();
		// The shelf tab corresponds to pager page 3.
		assertEquals(3, main.pager.getCurrentItem());
		TextView shelf = (TextView) main.findViewById(R.id.landing_page_tabShelf_tvCaption);
		TextView feeds = (TextView) main.findViewById(R.id.landing_page_tabFeeds_tvCaption);
		assertEquals(active, feeds.getCurrentTextColor());
		org.junit.Assert.assertNotEquals(active, shelf.getCurrentTextColor());
		// each caption stands out from the colour behind it, chosen or not
		for (int id : main.captionIds) {
			TextView caption = (TextView) main.findViewById(id);
			org.junit.Assert.assertNotEquals(colourBehind(caption), caption.getCurrentTextColor());
		}

		// `getNextStartedActivity` removes the intent it returns, so each assertion sees only the
		// screen started by the click just before it.
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_search);
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_notes);
		assertEquals(NoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_help);
		assertEquals(LegalHelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// a new user has never subscribed: the subscription hub offers to pay
		shadowOf(main).clickMenuItem(R.id.landing_page_menu_subscription);
		Intent hub = shadowOf(main).getNextStartedActivity();
		assertEquals(SubscribtionStatus.class.getName(), hub.getComponent().getClassName());
		// The subscription state travels as the strings "no", not as booleans.
		assertEquals("no", hub.getStringExtra("is_subscribing"));
		assertEquals("no", hub.getStringExtra("ever_subscribed"));
	}

	/**
	 * Climbs from the view through its parents and returns the first plain-colour background. The
	 * loop ends only by returning, so the view or one of its ancestors must have a `ColorDrawable`
	 * background.
	 */
	static int colourBehind(View view) {
		for (View v = view; ; v = (View) v.getParent()) {
			if (v.getBackground() instanceof ColorDrawable) return ((ColorDrawable) v.getBackground()).getColor();
		}
	}

	@Test
	public void aGuestOpeningABookIsAskedToSignIn() {
		// No `signIn` call comes first, so the app holds no access token.
		LandingPageActivity main = launch(LandingPageActivity.class, new Intent(app(), LandingPageActivity.class));
		app().openBookDetail(main, 1, "pdf", false, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The stored id keeps the default 0, so no profile was saved for the guest.
		assertEquals(0, app().getPrefs().getInt("user_id", 0));
	}
}
