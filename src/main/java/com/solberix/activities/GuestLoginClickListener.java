/*
 * Click handler on the social login screen that opens GuestLoginActivity on top of it without
 * finishing the current screen.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class GuestLoginClickListener implements View.OnClickListener {

    final SocialAuthActivity activity;


    GuestLoginClickListener(SocialAuthActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent guestLoginIntent =
                new Intent(activity, GuestLoginActivity.class);
        activity
                .startActivity(guestLoginIntent);
    }
}
