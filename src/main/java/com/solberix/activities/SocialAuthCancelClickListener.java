/*
 * Cancel click handler that behaves exactly like back on the social login activity by calling its
 * onBackPressed.
 */
package com.solberix.activities;

import android.view.View;

class SocialAuthCancelClickListener implements View.OnClickListener {

    final SocialAuthActivity activity;


    SocialAuthCancelClickListener(SocialAuthActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.onBackPressed();
    }
}
