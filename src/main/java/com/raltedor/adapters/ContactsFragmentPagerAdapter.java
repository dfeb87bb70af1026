/*
 * Backs a ViewPager with a fixed list of fragments, giving the page at each position and the
 * number of pages.
 */
package com.raltedor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages through the given fragments in their list order.
 */
public class ContactsFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Held by reference, so the page count follows the caller's list as it is at each getCount
	 * call.
	 */
	private final List<Fragment> mFragments;

	public ContactsFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
