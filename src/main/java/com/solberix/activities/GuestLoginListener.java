/*
 * Handles the answer to a guest login sent from the URL screen. On success it keeps the session
 * and the guest name, and then GuestLoginCallback follows the config search. On failure it
 * re-enables the URL form.
 */
package com.solberix.activities;

import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * The demo server's reply to a guest login from the URL screen.
 */
class GuestLoginListener implements VolleyAjaxCallbacks {
    final UrlSubmitClickListener parent;
    final String guestName;

    GuestLoginListener(UrlSubmitClickListener parent, String guestName) {
        this.parent = parent;
        this.guestName = guestName;
    }

    @Override
    public void successCallback(String response) {
        if (LoginHelper.saveLogin(response)) {
            // The name is stored only after saveLogin has accepted the answer, so a refused login
            // never overwrites USER_NAME.
            PreferenceHelper.save("USER_NAME", guestName);
            PreferenceHelper.searchJsonPhp(new GuestLoginCallback(this));
        } else {
            // A refused login is treated like a server error.
            failCallback(response, false);
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // The error is shown on the URL field, which is the only input on that screen. The submit
        // button and progress are then restored so the user can retry.
        parent.activity.urlInput.setError(isAborted ? "Please check your internet connection" : "Guest login failed");
        parent.activity.submitButton.setEnabled(true);
        parent.activity.hideProgress();
    }
}
