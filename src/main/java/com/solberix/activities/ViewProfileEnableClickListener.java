/*
 * Routes clicks to the profile activity's handleOptionClick with true; the disable listener passes
 * false.
 */
package com.solberix.activities;

import android.view.View;

class ViewProfileEnableClickListener implements View.OnClickListener {
    final ViewUserProfileActivity activity;

    ViewProfileEnableClickListener(ViewUserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handleOptionClick(true);
    }
}
