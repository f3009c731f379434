/*
 * Handles the answer to a last-seen request made for SingleChatActivity by setting the chat's
 * subtitle.
 */
package com.solberix.activities;

import android.text.format.DateFormat;

import com.christlobby.chat.R;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

import java.util.Date;

/**
 * Shows when the buddy was last seen ({"lastseen": milliseconds}) as the chat's subtitle.
 */
class LastSeenCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;

    LastSeenCallback(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {
        try {
            // The value is epoch milliseconds, so it goes straight into a Date.
            Date lastSeen = new Date(new JSONObject(response).getLong("lastseen"));
            // 0: the buddy was never seen
            if (lastSeen.getTime() == 0) {
                return;
            }
            // The device's own date and time formats are joined by a space, giving for example
            // "3/14/2024 9:05 PM" in an English locale.
            String time = DateFormat.getDateFormat(activity).format(lastSeen) + " "
                    + DateFormat.getTimeFormat(activity).format(lastSeen);
            // Posted to the UI thread so the subtitle is set there, whichever thread delivers the
            // reply.
            activity.runOnUiThread(new SetSubtitleRunnable(activity, activity.getString(R.string.last_seen, time)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed request also leaves the subtitle as it was.
     */
    @Override
    public void failCallback(String response, boolean isAborted) {
    }
}
