/*
 * Starts OutgoingCallActivity once the call request succeeds, passing the buddy id as CALLER_ID, a
 * room name that VideoChat.setAVConferenceRoomName derives from the reply, and the audio-only flag
 * given at construction.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.plugins.VideoChat;
import com.solberix.videochat.OutgoingCallActivity;

/**
 * Opens the outgoing call screen for the current buddy, in the room the server opened, once the
 * server accepts the call request.
 */
class OutgoingCallCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;
    final boolean audioOnly;


    OutgoingCallCallback(SingleChatActivity activity, boolean audioOnly) {

        this.activity = activity;
        this.audioOnly = audioOnly;
    }

    @Override
    public void successCallback(String result) {
        // Any exception while deriving the room or starting the screen is printed and no call
        // screen opens.
        try {
            Intent intent = new Intent(activity, OutgoingCallActivity.class);
            intent.putExtra("CALLER_ID", String.valueOf(activity.buddyId));
            intent.putExtra("ROOM_NAME", VideoChat.setAVConferenceRoomName(result));
            intent.putExtra("AUDIO_ONLY_CALL", audioOnly);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed request does nothing: no screen opens and no message is shown.
     */
    @Override
    public void failCallback(String result, boolean showError) {

    }
}
