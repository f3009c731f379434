/*
 * Handles the answer to the login sent by GuestNameSubmitListener on GuestLoginActivity.
 */
package com.solberix.activities;

import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * The server's reply to a guest login from the guest screen: the session is kept and the main
 * screen opens; a refusal is marked on the name.
 */
class GuestNameLoginCallback implements VolleyAjaxCallbacks {
    final GuestLoginActivity activity;

    GuestNameLoginCallback(GuestLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {
        // Only an answer that saveLogin accepts leads on to the config fetch and then the main
        // screen.
        if (LoginHelper.saveLogin(response)) {
            PreferenceHelper.searchJsonPhp(new MainScreenCallback(activity));
        } else {
            // A non-login answer goes through the same failure path, so its message reaches the
            // name field.
            failCallback(response, false);
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // An aborted request gets a fixed connection message. Otherwise the server's text is
        // shown, with "Guest login failed" as the default. hideProgress then re-enables the
        // button.
        activity.guestNameField.setError(isAborted ? "Please check your internet connection" : LoginHelper.getError(response, "Guest login failed"));
        activity.hideProgress();
    }
}
