/*
 * Routes clicks to the profile activity's handleOptionClick with false, the counterpart of the
 * enable listener, which passes true.
 */
package com.solberix.activities;

import android.view.View;

class ViewProfileDisableClickListener implements View.OnClickListener {
    final ViewUserProfileActivity activity;

    ViewProfileDisableClickListener(ViewUserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handleOptionClick(false);
    }
}
