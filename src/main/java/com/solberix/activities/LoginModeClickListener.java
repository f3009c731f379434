/*
 * Switches the URL screen to login mode 1, site URL entry, hides the URL-mode button and has
 * updateLoginMode rebuild the form.
 */
package com.solberix.activities;

import android.view.View;

class LoginModeClickListener implements View.OnClickListener {
    final UrlInitializerActivity activity;

    LoginModeClickListener(UrlInitializerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loginMode = 1;
        // Hiding is wrapped so an exception there still lets the mode update run.
        try {
            activity.urlModeButton.setAnimation(null);
            activity.urlModeButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.updateLoginMode();
    }
}
