/*
 * A span that starts VideoChatActivity for the room named at index 1 of the split message. VIDEO
 * and AUDIO are off, and the broadcast flags are set for a non-broadcaster.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.videochat.VideoChatActivity;

/**
 * Joins the broadcast room named in the message as a viewer
 */
class VideoChatJoinSpan extends ClickableSpan {

    final OneToOneMessageAdapter adapter;
    final String[] parts;
    final Long buddyId;

    VideoChatJoinSpan(OneToOneMessageAdapter adapter, String[] parts, Long buddyId) {
        this.adapter = adapter;
        this.parts = parts;
        this.buddyId = buddyId;
    }

    @Override
    public void onClick(View v) {
        Intent in = new Intent(adapter.context, VideoChatActivity.class);
        in.putExtra("ROOM_NAME", parts[1]);
        in.putExtra("VIDEO", false);
        in.putExtra("AUDIO", false);
        // buddyId is a boxed Long, so String.valueOf gives "null" for a null id rather than
        // throwing.
        in.putExtra("BUDDY_ID", String.valueOf(buddyId));
        in.putExtra("avbroadcast", true);
        in.putExtra("iam_broadcaster", false);
        adapter.context.startActivity(in);
    }
}
