/*
 * When its request succeeds, broadcasts a TYPING_STOP subtitle change for the chat's buddy, in the
 * SUBTITLE_CHANGE form that ChatBroadcastReceiver2 handles, and then refreshes the last-seen text;
 * failures are ignored.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;

class TypingStopCallback implements VolleyAjaxCallbacks {

    final ChatBroadcastReceiver2 receiver;


    TypingStopCallback(ChatBroadcastReceiver2 receiver) {

        this.receiver = receiver;
    }

    @Override
    public void successCallback(String result) {

        Intent i = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
        i.putExtra("SUBTITLE_CHANGE", "TYPING_STOP");
        i.putExtra("BUDDY_ID", receiver.activity.buddyId);
        receiver.activity.sendBroadcast(i);
        receiver.activity.updateLastSeen();
    }

    @Override
    public void failCallback(String result, boolean showError) {

    }
}
