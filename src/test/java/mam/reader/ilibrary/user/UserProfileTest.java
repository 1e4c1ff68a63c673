/*
 * Drives the profiles shown by UserDetail against the stub server, signed in as user 3 by its
 * token. Profiles are opened through the app's openUserDetail and openAuthorDetail from the main
 * screen, and each intent the app asks to start is launched by hand. followAndUnfollow clicks the
 * follow button twice and checks through LibraryRoutes that user 3's follow appears on the server
 * and then goes away. The followers list is reached through showFriends and searched for the row
 * whose key is 4.
 */
package mam.reader.ilibrary.user;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;

import stubserver.LibraryRoutes;

/** Profiles of users and authors, their follow button, and a user's followers list. */
@RunWith(AppTestRunner.class)
public class UserProfileTest {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * type names what is followed, "User" or "Author", and key is its id on the server.
	 */
	static void followAndUnfollow(final UserDetail profile, final String type, final int key) throws Exception {
		// the button acts once the profile's own load has brought its follow counts
		waitFor(() -> profile.findViewById(R.id.user_detail_new_btnFollow).isClickable()
				&& text(profile, R.id.user_detail_new_btnFollow).equals("+ Follow")
				&& (profile.userDetailModel != null && profile.userDetailModel.getUserFollowing() != null
						|| profile.authorDetailModel != null && profile.authorDetailModel.getFollowing() != null));
		profile.findViewById(R.id.user_detail_new_btnFollow).performClick();
		// 3 is the signed-in user, so the server must record that user following this profile.
		waitFor(() -> LibraryRoutes.follows(3, type, key));
		// After the server records the follow the button text becomes "Following".
		assertEquals("Following", text(profile, R.id.user_detail_new_btnFollow));
		profile.findViewById(R.id.user_detail_new_btnFollow).performClick();
		// The second click undoes the follow on the server.
		waitFor(() -> !LibraryRoutes.follows(3, type, key));
	}

	@Test
	public void aFollowersRowOpensAProfileThatCanBeFollowed() throws Exception {
		signIn("token-sari-3");
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		User rina = new User();
		rina.setId(1);
		rina.setName("Rina Putri");
		app().openUserDetail(landing, rina);
		final UserDetail profile = launch(UserDetail.class, nextStarted(landing));
		// The expected text is built from the server's own count, so the test holds no fixed
		// number.
		waitFor(() -> text(profile, R.id.user_detail_new_tab_followers_tvValue).equals(LibraryRoutes.followerCount("User", 1) + " Follower"));
		// Another user's profile shows no edit button.
		assertEquals(View.GONE, profile.findViewById(R.id.user_detail_new_ibEdit).getVisibility());

		// showFriends is called directly instead of through its button, with null for the clicked
		// view.
		profile.showFriends(null);
		UserFriendAct friends = launch(UserFriendAct.class, nextStarted(profile));
		final ListView followers = (ListView) friends.findViewById(R.id.user_friend_pager).findViewById(R.id.user_action_of_book_lvUsers);
		// A one-element array lets the lambda store a result; it holds the row index of key 4 and
		// stays -1 until that row is in the adapter.
		final int[] dewi = {-1};
		waitFor(() -> {
			for (int i = 0; followers.getAdapter() != null && i < followers.getAdapter().getCount(); i++) {
				if (((MObject) followers.getAdapter().getItem(i)).getKey() == 4) dewi[0] = i;
			}
			return dewi[0] >= 0;
		});
		// populateItems makes the list create its row views, so getChildAt returns the row found
		// above.
		shadowOf(followers).populateItems();
		// Tapping the row's photo opens that follower's profile.
		followers.getChildAt(dewi[0]).findViewById(R.id.mobject_adapter_ivPhoto).performClick();
		final UserDetail dewiProfile = launch(UserDetail.class, nextStarted(friends));
		waitFor(() -> text(dewiProfile, R.id.user_detail_new_tvName).equals("Dewi Anggraini"));
		followAndUnfollow(dewiProfile, "User", 4);
	}

	@Test
	public void anAuthorsProfileCanBeFollowed() throws Exception {
		signIn("token-sari-3");
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		Author author = new Author();
		author.setId(2);
		app().openAuthorDetail(landing, author);
		final UserDetail profile = launch(UserDetail.class, nextStarted(landing));
		waitFor(() -> text(profile, R.id.user_detail_new_tvName).equals("Bima Santoso"));
		followAndUnfollow(profile, "Author", 2);
		// The pager is still visible after following and unfollowing.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.user_detail_new_pager).getVisibility());
	}
}
