/*
 * A clickable span that opens VideoChatActivity as a viewer of a screen share. It names the room
 * and uses the message sender as the buddy.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.models.OneOnOneMessage;
import com.solberix.videochat.VideoChatActivity;

class ScreenShareSpan extends ClickableSpan {
    final OneToOneMessageAdapter adapter;
    final String roomName;
    final OneOnOneMessage message;

    ScreenShareSpan(OneToOneMessageAdapter adapter, String roomName, OneOnOneMessage message) {
        this.adapter = adapter;
        this.roomName = roomName;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // Joins the sender's screen share as a viewer
        Intent video_intent = new Intent(adapter.getContext(), VideoChatActivity.class);
        // The extras match those of VideoChatJoinSpan, with screenshare_mode added.
        video_intent.putExtra("screenshare_mode", true);
        video_intent.putExtra("ROOM_NAME", roomName);
        video_intent.putExtra("VIDEO", false);
        video_intent.putExtra("AUDIO",false);
        // BUDDY_ID is sent as a string, so fromId 42 becomes "42".
        video_intent.putExtra("BUDDY_ID", String.valueOf(message.fromId));
        video_intent.putExtra("avbroadcast", true);
        video_intent.putExtra("iam_broadcaster", false);
        adapter.context.startActivity(video_intent);
    }
}
