/*
 * Reacts to page changes in CometChatActivity's view pager. Every selection refreshes the options
 * menu. Selecting the page titled "Announcement" also resets the saved announcement badge count to
 * 0 and redraws the badge. The scroll callbacks are left empty.
 */
package com.solberix.activities;

import android.support.v4.view.ViewPager;

import com.solberix.adapters.ViewPagerAdapter;
import com.solberix.helpers.PreferenceHelper;

/**
 * Listener that checks if the user has switched to "Announcement" tab or not, and take action accordingly.
 */
class PageSelectionListener implements ViewPager.OnPageChangeListener {

    final CometChatActivity activity;
    final ViewPagerAdapter adapter;

    PageSelectionListener(CometChatActivity activity, ViewPagerAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        final String title = adapter.getPageName(position);
        // Refreshing on every page lets the menu change with the selected tab.
        activity.invalidateOptionsMenu();
        // The match is by exact title string from the adapter, so any other title skips the reset.
        if (title.equals("Announcement")) {
            PreferenceHelper.save("ANN_BADGE_COUNT", 0);
            activity.updateAnnouncementBadge();
        }
    }
}
