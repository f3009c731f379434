/*
 * One callback type serves two requests: the profile reply is parsed and drawn through
 * showProfile, while a block or unblock reply only triggers loadProfile, so the buttons follow the
 * server's new state.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.christlobby.chat.R;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

/**
 * The reply to a profile request (profileReply true), which the profile shows, or to a block or
 * unblock, after which the profile is asked for again.
 */
class ViewProfileCallback implements VolleyAjaxCallbacks {
    final ViewUserProfileActivity activity;
    final boolean profileReply;

    ViewProfileCallback(ViewUserProfileActivity activity, boolean profileReply) {
        this.activity = activity;
        this.profileReply = profileReply;
    }

    @Override
    public void successCallback(String response) {
        // A reply that is not valid JSON throws here and is only printed, so the screen stays as
        // it was.
        try {
            if (profileReply) {
                activity.showProfile(new JSONObject(response));
            } else {
                activity.loadProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String response, boolean isNetError) {
        // The same toast shows for a network error and for a refusal by the server.
        Toast.makeText(activity, R.string.profile_failed, Toast.LENGTH_SHORT).show();
    }
}
