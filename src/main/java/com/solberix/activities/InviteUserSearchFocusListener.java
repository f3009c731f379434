/*
 * Keeps the user-invite search view in step with focus. Losing focus with an empty query collapses
 * the view to its icon and clears the activity's isSearching flag. Gaining focus while expanded
 * keeps it expanded.
 */
package com.solberix.activities;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

/**
 * Collapses the search view when it loses focus with an empty query.
 */

class InviteUserSearchFocusListener implements View.OnFocusChangeListener {

    final InviteUserActivity activity;

    InviteUserSearchFocusListener(InviteUserActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (TextUtils.isEmpty(activity.searchView.getQuery())) {
                activity.searchView.setIconified(true);
                // The flag is reset only together with the collapse, so a non-empty query keeps
                // search mode on.
                activity.isSearching = false;
            }
        } else {
            if (!activity.searchView.isIconified()) {
                activity.searchView.setIconified(false);
            }
        }
    }
}
