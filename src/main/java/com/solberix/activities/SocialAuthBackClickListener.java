/*
 * Click handler that runs the social login activity's back-press handling, as if the system back
 * key were pressed.
 */
package com.solberix.activities;

import android.view.View;

class SocialAuthBackClickListener implements View.OnClickListener {

    final SocialAuthActivity activity;


    SocialAuthBackClickListener(SocialAuthActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.onBackPressed();
    }
}
