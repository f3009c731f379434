/*
 * Treats a click on the attached button as a Back press on the guest login activity.
 */
package com.solberix.activities;

import android.view.View;

class GuestLoginBackButtonListener implements View.OnClickListener {
    final GuestLoginActivity activity;

    GuestLoginBackButtonListener(GuestLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
