package com.solberix.activities;

import android.widget.Toast;

import com.solberix.helpers.LoginHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * The server's reply to a profile creation: the login it answers with is kept before the
 * callbacks hear of it; a refusal is shown.
 */
class ProfileCreationReply implements VolleyAjaxCallbacks {
    final CreateProfileActivity activity;
    final CometchatCallbacks callbacks;

    ProfileCreationReply(CreateProfileActivity activity, CometchatCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public void successCallback(String response) {
        if (LoginHelper.saveLogin(response)) {
            callbacks.successCallback();
        } else {
            failCallback(response, false);
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        Toast.makeText(activity, isAborted ? "Please check your internet connection"
                : LoginHelper.getError(response, "The profile could not be created"), Toast.LENGTH_LONG).show();
        callbacks.failCallback();
    }
}
