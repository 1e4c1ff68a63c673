/*
 * Hosts BookUserListFragment for a book, passing the intent's data bundle on as the fragment's
 * arguments and setting the screen title from its load type. The listener methods it must provide
 * for the fragment are left empty.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.view.MocoTextView;

public class UserActionActivity extends FragmentActivity implements UserAdapter.UserActionListener, BookUserListFragment.UsersLoadedListener {
    MocoTextView titleView;

    @Override
    public void onFollowClick(int position) {

    }

    @Override
    public void onUnfollowClick(int position) {

    }

    @Override
    public void onUsersLoaded(int totalItems, int loadType) {

    }

    public void back(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_action_activity);
        BookUserListFragment userActionFragment = new BookUserListFragment();
        // The intent must carry a data bundle; it is reused as the fragment's arguments and read
        // again below for the title.
        Bundle bundle = getIntent().getBundleExtra("data");
        userActionFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace( R.id.user_action_activity_container, userActionFragment);
        transaction.commit();

        titleView = (MocoTextView)findViewById(R.id.user_action_activity_title);

        int loadType = bundle.getInt(BookUserListFragment.LOAD_TYPE_KEY);

        // Each type sets its own title; TYPE_OTHER matches none of these checks and leaves the
        // layout's title unchanged.
        if(loadType == BookUserListFragment.TYPE_READ ){
            titleView.setText(getResources().getString(R.string.read_this_book));
        }

        if(loadType == BookUserListFragment.TYPE_BORROWERS ){
            titleView.setText(getResources().getString(R.string.borrowers));
        }

        if(loadType == BookUserListFragment.TYPE_WANTED ){
            titleView.setText(getResources().getString(R.string.wanted_this_book));
        }

        if(loadType == BookUserListFragment.TYPE_QUEUE ){
            titleView.setText(getResources().getString(R.string.queue_list));
        }

        if(loadType == BookUserListFragment.TYPE_DONATORS ){
            titleView.setText(getResources().getString(R.string.donators));
        }
    }

    /**
     * Left empty; the fragment registers itself as its adapter's load-more listener, so paging
     * does not go through here.
     */
    @Override
    public void onLoadMore() {

    }
}
