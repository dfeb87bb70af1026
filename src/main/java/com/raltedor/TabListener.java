package com.raltedor;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

/**
 * Action bar tab listener that shows the pager page whose number the tag holds.
 */
public class TabListener<T> implements ActionBar.TabListener {
	private final String mTag;
	private final ViewPager mViewPager;

	public TabListener(String tag, ViewPager pager) {
		mTag = tag;
		mViewPager = pager;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tag must hold a decimal page index; Integer.parseInt throws NumberFormatException
		// for anything else, including a null tag.
		mViewPager.setCurrentItem(Integer.parseInt(mTag));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
