/*
 * Provides a tappable span in a chatroom message that opens VideoChatActivity for the room named
 * in parts[1]. It starts either an audio-only call or a video call depending on audioOnly, and
 * passes the buddy id as a string.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.videochat.VideoChatActivity;

class ChatroomCallSpan extends ClickableSpan {
  final ChatroomMessageAdapter adapter;
  final String[] parts;
  final boolean audioOnly;
  final Long buddyId;

  ChatroomCallSpan(ChatroomMessageAdapter adapter, String[] parts, boolean audioOnly, Long budyId) {
    this.adapter = adapter;
    this.parts = parts;
    this.audioOnly = audioOnly;
    this.buddyId = budyId;
  }

  @Override
  public void onClick(View tv) {
    Intent i = new Intent(adapter.context, VideoChatActivity.class);

    // parts must have at least two entries, because the room name is read from index 1.
    i.putExtra("ROOM_NAME", parts[1]);

    // CR_AUDIO and VIDEO are always set opposite to each other, and AUDIO below is true in both
    // cases.
    if (audioOnly) {
      i.putExtra("CR_AUDIO", true);
      i.putExtra("VIDEO", false);
    } else {
      i.putExtra("CR_AUDIO", false);
      i.putExtra("VIDEO", true);
    }

    i.putExtra("AUDIO", true);
    i.putExtra("BUDDY_ID", String.valueOf(buddyId));
    adapter.context.startActivity(i);
  }
}
