/*
 * Handles a click by passing ChatroomManager the list adapter's context, the captured chatroom's
 * id, its current name and the Chatroom object itself, so the rename is applied to that row's
 * chatroom.
 */
package com.solberix.adapters;

import android.view.View;

import com.solberix.models.Chatroom;
import com.solberix.plugins.ChatroomManager;

class ChatroomRenameListener implements View.OnClickListener {
  final ChatroomListAdapter adapter;
  final Chatroom chatroom;

  ChatroomRenameListener(ChatroomListAdapter adapter, Chatroom chatroom) {
    this.adapter = adapter;
    this.chatroom = chatroom;
  }

  @Override
  public void onClick(View v) {
    ChatroomManager.renameChatroom(
      adapter.getContext(),
      chatroom.chatroomId,
      chatroom.name,
      chatroom
    );
  }
}
