/*
 * Handles a click by treating the chatroom message's text as a file path and handing it to
 * FileOpenIntentHelper. Any exception is printed and the tap otherwise does nothing.
 */
package com.solberix.adapters;

import android.view.View;

import com.solberix.helpers.FileOpenIntentHelper;
import com.solberix.models.ChatroomMessage;

class FileOpenClickListener implements View.OnClickListener {
  final ChatroomMessageAdapter adapter;
  final ChatroomMessage message;

  FileOpenClickListener(ChatroomMessageAdapter adapter, ChatroomMessage message) {
    this.adapter = adapter;
    this.message = message;
  }

  @Override
  public void onClick(View v) {
    try {
      FileOpenIntentHelper.openFile(v.getContext(), message.message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
