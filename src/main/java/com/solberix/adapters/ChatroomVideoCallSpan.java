/*
 * Provides a tappable span that opens VideoChatActivity in chatroom broadcast mode for the room in
 * parts[1]. It sets iam_broadcaster to false, turns local VIDEO and AUDIO off, and passes the
 * buddy id as a string.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.videochat.VideoChatActivity;

class ChatroomVideoCallSpan extends ClickableSpan {
  final ChatroomMessageAdapter adapter;
  final String[] parts;
  final Long buddyId;

  ChatroomVideoCallSpan(ChatroomMessageAdapter adapter,
                        String[] parts,
                        Long buddyId) {
    this.adapter = adapter;
    this.parts = parts;
    this.buddyId = buddyId;
  }

  @Override
  public void onClick(View tv) {
    Intent i = new Intent(adapter.context, VideoChatActivity.class);
    // parts needs at least two entries; a shorter array throws here.
    i.putExtra("ROOM_NAME", parts[1]);
    i.putExtra("VIDEO", false);
    i.putExtra("AUDIO", false);
    i.putExtra("BUDDY_ID", String.valueOf(buddyId));
    i.putExtra("avbroadcast", true);
    i.putExtra("iam_broadcaster", false);
    i.putExtra("CHATROOMMODE", true);
    adapter.context.startActivity(i);
  }
}
