/*
 * Handles a click by asking ChatroomManager to delete the chatroom captured at construction,
 * passing the list adapter's context and that chatroom's id.
 */
package com.solberix.adapters;

import android.view.View;

import com.solberix.models.Chatroom;
import com.solberix.plugins.ChatroomManager;

class ChatroomDeleteListener implements View.OnClickListener {
  final ChatroomListAdapter adapter;
  final Chatroom chatroom;

  ChatroomDeleteListener(ChatroomListAdapter adapter, Chatroom chatroom) {
    this.adapter = adapter;
    this.chatroom = chatroom;
  }

  @Override
  public void onClick(View v) {
    ChatroomManager.deleteChatroom(
      adapter.getContext(),
      chatroom.chatroomId
    );
  }
}
