/*
 * Starts a video or audio conference once the server answers. The response is turned into a room
 * name by VideoChat.setAVConferenceRoomName, and an empty name starts nothing. The audio flag
 * chooses startAudioConference over startConference; failures are ignored.
 */
package com.solberix.activities;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.plugins.VideoChat;

class VideoConferenceCallback implements VolleyAjaxCallbacks {
    final ChatroomActivity activity;
    final boolean audio;

    VideoConferenceCallback(ChatroomActivity activity, boolean audio) {
        this.activity = activity;
        this.audio = audio;
    }

    @Override
    public void successCallback(String response) {
        String roomName = VideoChat.setAVConferenceRoomName(response);
        if (!roomName.equals("")) {
            if (!audio) {
                VideoChat.startConference(roomName, activity);
            } else {
                VideoChat.startAudioConference(roomName, activity);
            }
        }
    }

    @Override
    public void failCallback(String result, boolean isNetError) {

    }
}
