/*
 * Opens the video broadcast screen for the chatroom when the server answers a launch request. The
 * room name is cut out of a response that contains jqcc and an opening parenthesis. It is then
 * passed, with broadcaster and chatroom flags, to VideoChatActivity; failures are only logged.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;
import com.solberix.videochat.VideoChatActivity;

class VideoChatLaunchCallback implements VolleyAjaxCallbacks {
    final ChatroomActivity activity;

    VideoChatLaunchCallback(ChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {
        if (response.contains("jqcc")) {
            if (response.contains("(")) {
                // Takes the text after the first '(' and drops its last character, so a response
                // jqcc.start(room42) yields room42.
                String[] splitResponse = response.split("\\(");
                String roomName = splitResponse[1].substring(0,
                        splitResponse[1].length() - 1);
                Intent i = new Intent(activity, VideoChatActivity.class);
                i.putExtra("ROOM_NAME", roomName);
                i.putExtra("avbroadcast", true);
                i.putExtra("iam_broadcaster", true);
                i.putExtra("BUDDY_ID", String.valueOf(activity.chatroomId));
                i.putExtra("CHATROOMMODE", true);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.getApplicationContext().startActivity(i);
            }
        }
    }

    @Override
    public void failCallback(String result, boolean isNetError) {
        Logger.error("respnse fail =" + result);
    }
}
