package com.solberix.adapters;

import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.utils.SessionData;

/**
 * Provides a tappable span that sends an accept action in chatroom mode to the whiteboard URL,
 * addressed to the session's current chatroom.
 */
class WhiteboardInviteSpan extends ClickableSpan {
  final ChatroomMessageAdapter adapter;
  final String roomName;

  WhiteboardInviteSpan(ChatroomMessageAdapter adapter, String roomName) {
    this.adapter = adapter;
    this.roomName = roomName;
  }

  @Override
  public void onClick(View tv) {
    // The callback keeps a reference to this span so that, on success, it can read roomName and
    // the adapter's context to open the whiteboard.
    VolleyHelper vh = new VolleyHelper(adapter.context, URLFactory.getWhiteBoardURL(), new WhiteboardAcceptCallback(this));
    vh.addNameValuePair("action", "accept");
    vh.addNameValuePair("chatroommode", "1");
    vh.addNameValuePair("to", Long.valueOf(SessionData.getInstance().getCurrentChatroom()));
    vh.sendAjax();
  }
}
