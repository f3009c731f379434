/*
 * Moves the pager to the page of the tab that was clicked.
 */
package com.solberix.custom;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shows the page of the tab that was clicked.
 */
class TabClickListener implements View.OnClickListener {

	final ViewPager viewPager;
	final int position;

	TabClickListener(ViewPager viewPager, int position) {
		this.viewPager = viewPager;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// setCurrentItem scrolls smoothly, so the TabScrollListener moves the bar along the way.
		viewPager.setCurrentItem(position);
	}
}
