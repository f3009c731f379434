/*
 * Passes the pager's scroll position to the tab strip so the bar follows the pages.
 */
package com.solberix.custom;

import android.support.v4.view.ViewPager;

/**
 * Moves the tab indicator along with the pages.
 */
class TabScrollListener implements ViewPager.OnPageChangeListener {

	final SlidingTabLayout tabLayout;

	TabScrollListener(SlidingTabLayout tabLayout) {
		this.tabLayout = tabLayout;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// positionOffset runs from 0 to 1 between page position and the page after it.
		tabLayout.scrollToTab(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position) {
		// A selected page snaps the bar fully under its tab.
		tabLayout.scrollToTab(position, 0);
	}

	/**
	 * The scroll state is not needed, because position and offset already say where the bar
	 * belongs.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
