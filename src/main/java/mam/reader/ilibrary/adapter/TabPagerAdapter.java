package mam.reader.ilibrary.adapter;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of a tabbed screen: one fragment per page, with the title of the tab at the same index.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
	ArrayList<Fragment> fragments;
	String[] titles;

	public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles)
	{
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles[position];
	}
}
