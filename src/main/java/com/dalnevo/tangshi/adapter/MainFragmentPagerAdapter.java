/*
 * Pager adapter over two parallel lists that add and clear keep in step, so index i gives both a
 * fragment and its tab title.
 */
package com.dalnevo.tangshi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
	private final List<String> titles = new ArrayList<String>();
	private final List<Fragment> fragments = new ArrayList<Fragment>();

	public MainFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void add(String title, Fragment fragment) {
		titles.add(title);
		fragments.add(fragment);
	}

	/**
	 * Clears both lists together; the pager sees the new count only after notifyDataSetChanged.
	 */
	public void clear() {
		titles.clear();
		fragments.clear();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
