/*
 * Gives every tab the activity's primaryColor string parsed by Color.parseColor, so "#FF0000"
 * colors all indicators red whatever the position.
 */
package com.solberix.activities;

import android.graphics.Color;

import com.solberix.custom.SlidingTabLayout;

/**
 * Code to manage the tab indicator color.
 */
class TabIndicatorColorizer implements SlidingTabLayout.TabColorizer {

    final CometChatActivity activity;

    TabIndicatorColorizer(CometChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getIndicatorColor(int position) {
        return Color.parseColor(activity.primaryColor);
    }
}
