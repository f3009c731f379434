/*
 * Handles the server's answer to LoginActivity's username and password login.
 */
package com.solberix.activities;

import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * The server's reply to a username and password login: the session is kept and, once the site's
 * config is fetched again, the main screen opens; a refusal is shown on the login screen.
 */
class LoginReplyListener implements VolleyAjaxCallbacks {
    final LoginActivity activity;

    LoginReplyListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {
        // Only an answer that saveLogin accepts leads on to the config fetch.
        // MainNavigationCallback, through NavigationHolder, then decides what opens next.
        if (LoginHelper.saveLogin(response)) {
            PreferenceHelper.searchJsonPhp(new MainNavigationCallback(new NavigationHolder(this)));
        } else {
            // An answer that is not a login shows the server's error text, or "Login failed" when
            // it has none.
            activity.showLoginError(LoginHelper.getError(response, "Login failed"));
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // An aborted request means no answer arrived, so a fixed connection message is shown.
        // Otherwise the server's error is shown.
        activity.showLoginError(isAborted ? "Please check your internet connection" : LoginHelper.getError(response, "Login failed"));
    }
}
