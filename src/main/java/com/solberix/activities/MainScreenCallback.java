/*
 * Opens the main chat screen after a login, whether or not the config search succeeded.
 */
package com.solberix.activities;

import android.app.Activity;
import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;

/**
 * Opens the main screen in a cleared task once the site's config is fetched after a login, as
 * without it; the login screen finishes.
 */
class MainScreenCallback implements CometchatCallbacks {
    final Activity activity;

    MainScreenCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback() {
        Intent intent = new Intent(activity, CometChatActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every earlier screen, so back from the main
        // screen cannot return to a login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void failCallback() {
        // A failed config search still opens the main screen, the same as a success.
        successCallback();
    }
}
