/*
 * Joins a chatroom from a link in a one-to-one message. A tap shows a non-cancelable progress
 * dialog and asks ChatroomManager to join. The JoinChatroomCallback it creates dismisses that
 * dialog whether the join succeeds or fails.
 */
package com.solberix.adapters;

import android.app.ProgressDialog;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.plugins.ChatroomManager;

/**
 * Clicking on this Span joins the chatroom with the given id, name and password
 */
class ChatroomJoinSpan extends ClickableSpan {

    final OneToOneMessageAdapter adapter;
    final String chatroomId;
    final String roomName;
    final String roomPassword;

    ChatroomJoinSpan(OneToOneMessageAdapter adapter, String chatroomId, String roomName, String roomPassword) {
        this.adapter = adapter;
        this.chatroomId = chatroomId;
        this.roomName = roomName;
        this.roomPassword = roomPassword;
    }

    @Override
    public void onClick(View v) {

        // All three values must be non-null; otherwise the tap does nothing.
        if (chatroomId != null && roomName != null && roomPassword != null) {
            try {
                ProgressDialog dialog = ProgressDialog.show(adapter.context, "",
                        JsonPhp.getInstance().getLang().getMobile().get30());
                dialog.setCancelable(false);

                // chatroomId must be a decimal number. Otherwise Long.parseLong throws
                // NumberFormatException, which the catch below prints.
                ChatroomManager.joinChatroom(Long.parseLong(chatroomId), roomName, roomPassword, 1,
                        adapter.context, new JoinChatroomCallback(this, dialog));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
