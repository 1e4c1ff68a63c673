/*
 * Drives the likers list of UserListActivity against LibraryRoutes. The test signs in, launches
 * the activity with the likes type and key 1, and checks the single row. It then presses the row's
 * add and remove controls, polling the follow records after each click. Finally, tapping the name
 * must start UserDetail for the listed user. All steps share one ListView and must run in this
 * order, because each click changes what the row shows.
 */
package mam.reader.ilibrary.dashboard;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.user.UserDetail;

import stubserver.LibraryRoutes;

/** Who liked a feed entry, following one of them from the row, and opening a profile from a name. */
@RunWith(AppTestRunner.class)
public class UserListTest {

	@Test
	public void listsWhoLikedAndFollowsFromTheRow() throws Exception {
		signIn("token-dewi-4");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class);
		intent.putExtra(UserListActivity.EXTRA_LOAD_WHAT, UserListActivity.LIKES_TYPE);
		intent.putExtra(UserListActivity.EXTRA_KEY, 1);
		final UserListActivity likers = launch(UserListActivity.class, intent);
		final ListView list = (ListView) likers.findViewById(R.id.user_following_list);
		// The adapter is filled after launch, so the test polls until the one liker has arrived
		// before building any rows.
		waitFor(() -> list.getAdapter().getCount() == 1);
		// populateItems makes the ListView create its child views, so getChildAt(0) returns a real
		// row. It is repeated after each click because the row may be rebuilt, swapping the add
		// control for the remove control.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("Sari Wulandari", ((TextView) row.findViewById(R.id.mobject_adapter_tvName)).getText().toString());

		row.findViewById(R.id.mobject_adapter_ivAdd).performClick();
		// The click only starts a request, so waitFor polls LibraryRoutes until reader 4 follows
		// user 3 there.
		waitFor(() -> LibraryRoutes.follows(4, "User", 3));
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.mobject_adapter_ivRemove).performClick();
		// Removing must undo the same follow, so the poll waits for the record to disappear.
		waitFor(() -> !LibraryRoutes.follows(4, "User", 3));

		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.mobject_adapter_tvName).performClick();
		Intent profile = nextStarted(likers);
		assertEquals(UserDetail.class.getName(), profile.getComponent().getClassName());
		// The started profile carries a User parcelable under "user", and its id 3 matches the
		// follow target above.
		assertEquals(3, ((User) profile.getParcelableExtra("user")).getId());
	}
}
