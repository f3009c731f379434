package com.solberix.activities;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.plugins.VideoChat;

/**
 * Starts a video or audio conference in the room name taken from the server response.
 */
class VideoConferenceCallback implements VolleyAjaxCallbacks {
    final ChatroomActivity activity;
    final boolean flag;

    VideoConferenceCallback(ChatroomActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void successCallback(String response) {
        String roomName = VideoChat.setAVConferenceRoomName(response);
        // An empty room name means nothing is started.
        if (!roomName.equals("")) {
            // false starts a video conference, true an audio one.
            if (!flag) {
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
