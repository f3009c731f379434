/*
 * Handles the server reply to an avatar change, delivered as a Message whose obj holds the
 * response text. Only what 200 is handled: the text is parsed as JSON, and a status of "1" reports
 * success through the callbacks and stores the new avatar link in the session. A parse or lookup
 * error reports failure instead.
 */
package com.solberix.fragments;

import android.os.Handler;
import android.os.Message;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import org.json.JSONObject;

class AvatarChangeHandler extends Handler {

    final SettingsFragment fragment;
    final CometchatCallbacks callbacks;

    AvatarChangeHandler(final SettingsFragment fragment, final CometchatCallbacks callbacks) {
        this.fragment = fragment;
        this.callbacks = callbacks;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The response is turned to text and logged before the switch, so every message code is
        // logged. Any other code is then ignored.
        String response = msg.obj.toString();
        Logger.error("Response of change avatar =" + response);
        switch (msg.what) {
            case 200:
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // A parsed reply whose status is not "1" triggers neither callback.
                    if (responseJSON.getString("status").equals("1")) {
                        callbacks.successCallback();
                        SessionData.getInstance().setAvatarLink(responseJSON.getString("avatar"));
                    }
                }
                catch (Exception e) {
                    callbacks.failCallback();
                    e.printStackTrace();
                }
                break;
        }
    }
}
