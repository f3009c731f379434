/*
 * Provides a tappable span that opens VideoChatActivity in screen-share mode for the given room.
 * It runs in chatroom broadcast mode, sets iam_broadcaster to false and turns local VIDEO and
 * AUDIO off.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.models.ChatroomMessage;
import com.solberix.videochat.VideoChatActivity;

class ScreenShareVideoChatSpan extends ClickableSpan {
  final ChatroomMessageAdapter adapter;
  final String roomName;
  final ChatroomMessage message;

  ScreenShareVideoChatSpan(ChatroomMessageAdapter adapter, String roomName, ChatroomMessage message) {
    this.adapter = adapter;
    this.roomName = roomName;
    this.message = message;
  }

  @Override
  public void onClick(View tv) {
    Intent i = new Intent(adapter.getContext(), VideoChatActivity.class);
    i.putExtra("screenshare_mode", true);
    i.putExtra("ROOM_NAME", roomName);
    i.putExtra("VIDEO", false);
    i.putExtra("AUDIO", false);
    i.putExtra("CHATROOMMODE", true);
    // Unlike the call spans, BUDDY_ID here is the message's chatroom id rather than a buddy id
    // passed in.
    i.putExtra("BUDDY_ID", String.valueOf(message.chatroomId));
    i.putExtra("avbroadcast", true);
    i.putExtra("iam_broadcaster", false);
    adapter.context.startActivity(i);
  }
}
