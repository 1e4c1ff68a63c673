/*
 * Shows the followers and followed accounts of the user id from the "userid" intent extra (0 when
 * missing) as two pages of a ViewPager. Both pages are UserActionFragment instances whose bundles
 * differ only in EXTRA_LOAD_WHAT: TYPE_USER for the follower page at index 0, TYPE_MIXED for the
 * following page at index 1. Tab highlighting goes through app.selectTab with parallel arrays of
 * indicator and caption ids indexed by page. Load-more requests from the fragments are sent back
 * to the fragment of the current page.
 */
package mam.reader.ilibrary.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.UserActionFragment;

public class UserFriendAct extends AppCompatActivity implements
		ViewPager.OnPageChangeListener,
		UserAdapter.UserActionListener,
		UserActionFragment.PageLoadListener
{
	AksaramayaApp app;
	ViewPager pager;
	ArrayList<Fragment> fragments;
	UserActionFragment followerFragment;
	UserActionFragment followingFragment;
	TabPagerAdapter pagerAdapter;
	/**
	 * Entry i of indicatorIds and captionIds belongs to page i, so their order must match the
	 * fragments list and tabTitles.
	 */
	int[] indicatorIds = {
			R.id.user_friend_tab_follower_active_indicator,
			R.id.user_friend_tab_following_active_indicator
	};
	int[] captionIds = {
			R.id.user_friend_tab_follower_tvCaption,
			R.id.user_friend_tab_following_tvCaption
	};
	String[] tabTitles;
	int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_friend);
		userId = getIntent().getIntExtra("userid", 0);
		
		app = (AksaramayaApp) getApplication();
		pager = (ViewPager) findViewById(R.id.user_friend_pager);
		fragments = new ArrayList<Fragment>();
		
		followerFragment = new UserActionFragment();
		Bundle followerBundle = new Bundle();
		followerBundle.putInt(UserActionFragment.EXTRA_LOAD_WHAT, UserActionFragment.TYPE_USER);
		followerBundle.putString("type", "User");
		followerBundle.putInt("key", userId);
		followerFragment.setArguments(followerBundle);
		
		followingFragment = new UserActionFragment();
		Bundle followingBundle = new Bundle();
		followingBundle.putInt(UserActionFragment.EXTRA_LOAD_WHAT, UserActionFragment.TYPE_MIXED);
		followingBundle.putString("type", "User");
		followingBundle.putInt("key", userId);
		followingFragment.setArguments(followingBundle);
		
		fragments.add(followerFragment);
		fragments.add(followingFragment);
		// Titles are in the same order as the fragments added above.
		tabTitles = new String[]{"follower", "following"};
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		// Highlights the first tab at start, matching the pager's initial page 0.
		selectTab(0);
	}
	
	@Override
	public void onLoadMore()
	{
		UserActionFragment fragment;
		// Page 0 maps to the follower fragment and any other page to the following fragment.
		if(pager.getCurrentItem() == 0){
			fragment = followerFragment;
		} else {
			fragment = followingFragment;
		}
		
		fragment.loadMoreIfNeeded();
	}

	/**
	 * The follow, unfollow and page-loaded callbacks do nothing in this activity.
	 */
	@Override
	public void onFollowClick(int num)
	{
	}

	@Override
	public void onUnfollowClick(int num)
	{
	}

	@Override
	public void onPageLoaded(int userCount, int type)
	{
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	/**
	 * Keeps the tab highlight in step when the user swipes between pages.
	 */
	@Override
	public void onPageSelected(int arg0)
	{
		selectTab(arg0);
	}

	void selectTab(int num)
	{
		app.selectTab(this, num, indicatorIds, captionIds, pager);
	}

	public void back(View v)
	{
		finish();
	}
	
	/**
	 * Both handlers use the same selectTab helper as page swipes, with fixed indexes 0 and 1.
	 */
	public void showFollower(View v)
	{
		selectTab(0);
	}
	
	public void showFollowing(View v)
	{
		selectTab(1);
	}
}
