/*
 * Finishes a guest login by opening CometChatActivity in a fresh task and closing the URL screen.
 * Both outcomes open the chat screen. Failure differs only in logging an error and re-enabling the
 * submit button before the same start.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.utils.Logger;

class GuestLoginCallback implements CometchatCallbacks {
    final GuestLoginListener parent;

    GuestLoginCallback(GuestLoginListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback() {
        final Intent login_intent = new Intent(parent.parent.activity, CometChatActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the chat cannot
        // return to this screen.
        login_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        login_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        login_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.parent.activity.startActivity(login_intent);
        parent.parent.activity.finish();
        parent.parent.activity.hideProgress();
    }

    @Override
    public void failCallback() {
        Logger.error("JSONPhp not found");
        final Intent login_intent = new Intent(parent.parent.activity, CometChatActivity.class);
        login_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        login_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        login_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.parent.activity.startActivity(login_intent);
        parent.parent.activity.submitButton.setEnabled(true);
        parent.parent.activity.finish();
        parent.parent.activity.hideProgress();
    }

}
