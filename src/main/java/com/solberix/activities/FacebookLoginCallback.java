/*
 * Handles the server's answer to the Facebook login that FacebookUserInfoCallback sent.
 */
package com.solberix.activities;

import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * The server's reply to a login with Facebook details: the session is kept and the main screen
 * opens; a refusal is shown on the social sign-in screen.
 */
class FacebookLoginCallback implements VolleyAjaxCallbacks {
    final FacebookUserInfoCallback parent;

    FacebookLoginCallback(FacebookUserInfoCallback parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback(String response) {
        // saveLogin decides whether the answer is an accepted login. Only then is the config
        // fetched, and MainScreenCallback opens the main screen.
        if (LoginHelper.saveLogin(response)) {
            PreferenceHelper.searchJsonPhp(new MainScreenCallback(parent.activity));
        } else {
            // An answer that is not a login goes the same way as a server error, so its message is
            // shown.
            failCallback(response, false);
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // An aborted request gets a fixed connection message. Otherwise the server's error text is
        // shown, with "Facebook login failed" as the default.
        parent.activity.onLoginFailed(isAborted ? "Please check your internet connection" : LoginHelper.getError(response, "Facebook login failed"));
    }
}
