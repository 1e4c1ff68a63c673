/*
 * Hosts UserActionFragment with a load type and key copied from the intent extras, and titles the
 * screen by that type. Load-more calls from the list are forwarded to the fragment.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.view.MocoTextView;

public class UserFollowingActivity extends AppCompatActivity implements UserAdapter.UserActionListener, UserActionFragment.PageLoadListener{
	UserActionFragment followingFragment;


	@Override
	public void onFollowClick(int position) {

	}

	@Override
	public void onUnfollowClick(int position) {

	}

	@Override
	public void onPageLoaded(int totalCount, int currentPage) {}

	public void back(View v){
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_following_activity);
		Bundle bundle = getIntent().getExtras();
		MocoTextView tvTitle = (MocoTextView)findViewById(R.id.user_following_activity_title);
		// Shows "Following" only when the load type equals TYPE_MIXED; any other type, including a
		// missing one read as 0, shows "Follower".
		tvTitle.setText( getIntent().getExtras().getInt(UserActionFragment.EXTRA_LOAD_WHAT) != UserActionFragment.TYPE_MIXED ? "Follower" : "Following" );

		Bundle b = new Bundle();
		// Only the load type and key are copied into a fresh bundle; no other extras reach the
		// fragment.
		b.putInt(UserActionFragment.EXTRA_LOAD_WHAT, getIntent().getExtras().getInt(UserActionFragment.EXTRA_LOAD_WHAT));
		b.putInt(UserActionFragment.EXTRA_KEY, getIntent().getExtras().getInt(UserActionFragment.EXTRA_KEY));
		followingFragment = new UserActionFragment();
		followingFragment.setArguments(b);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.user_following_activity_container, followingFragment);
		transaction.commit();
	}

	@Override
	public void onLoadMore() {
		// Delegates to the fragment, which decides whether another page is needed.
		followingFragment.loadMoreIfNeeded();
	}

}
