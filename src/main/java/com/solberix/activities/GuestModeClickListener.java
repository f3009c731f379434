/*
 * Switches the URL screen to login mode 2, the guest login, hides the guest-mode button and lets
 * updateLoginMode refresh the form.
 */
package com.solberix.activities;

import android.view.View;

class GuestModeClickListener implements View.OnClickListener {
    final UrlInitializerActivity activity;

    GuestModeClickListener(UrlInitializerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loginMode = 2;
        // Hiding is wrapped so an exception there cannot stop the mode update.
        try {
            activity.guestModeButton.setAnimation(null);
            activity.guestModeButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.updateLoginMode();
    }
}
