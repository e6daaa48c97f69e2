/*
 * Feeds the caller's fragment list to a ViewPager by position. The list is held, not copied, and
 * FragmentPagerAdapter keeps each fragment it made in the FragmentManager, so getItem is asked for
 * a page only while none exists yet.
 */
package com.dorratia.merchant.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The pages are the caller's fragments, in the list's order.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
	ArrayList<Fragment> fragments;

	public ViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
