/*
 * When the server reply contains jqcc and an opening parenthesis, extracts a room name and
 * launches VideoChatActivity as broadcaster for that room and the current buddy; any other reply
 * does nothing, and a failed request is only logged.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;
import com.solberix.videochat.VideoChatActivity;

class VideoBroadcastCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;

    VideoBroadcastCallback(SingleChatActivity activity) {

        this.activity = activity;
    }

    @Override
    public void successCallback(String result) {

        if (result.contains("jqcc") && result.contains("(")) {
            String roomName;
            // the room name follows the opening parenthesis, minus the closing character
            String[] arr = result.split("\\(");
            // For a reply like jqcc.x(room42) the piece after the first ( is room42), and dropping
            // its last character gives room42; a second ( would end the piece early.
            String afterParenthesis = arr[1];
            roomName = afterParenthesis.substring(0, afterParenthesis.length() - 1);


            Intent roomIntent = new Intent(activity, VideoChatActivity.class);
            roomIntent.putExtra("ROOM_NAME", roomName);
            roomIntent.putExtra("avbroadcast", true);
            roomIntent.putExtra("iam_broadcaster", true);
            roomIntent.putExtra("BUDDY_ID", String.valueOf(activity.buddyId));
            // NEW_TASK is added because the launch goes through the application context rather
            // than the activity.
            roomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(roomIntent);

        }
    }

    @Override
    public void failCallback(String result, boolean showError) {


        Logger.error("respnse fail =" + result);
    }
}
