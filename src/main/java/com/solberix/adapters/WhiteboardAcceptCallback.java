/*
 * Receives the result of the whiteboard accept request. On success it opens WhiteboardActivity for
 * the span's room, using the span's adapter context; failures are ignored.
 */
package com.solberix.adapters;

import android.content.Intent;

import com.solberix.activities.WhiteboardActivity;
import com.solberix.interfaces.VolleyAjaxCallbacks;

class WhiteboardAcceptCallback implements VolleyAjaxCallbacks {
  final WhiteboardInviteSpan span;

  WhiteboardAcceptCallback(WhiteboardInviteSpan span) {
    this.span = span;
  }

  @Override
  public void successCallback(String response) {
    Intent i = new Intent(span.adapter.context, WhiteboardActivity.class);
    i.putExtra("ROOM_NAME", span.roomName);
    span.adapter.context.startActivity(i);
  }

  @Override
  public void failCallback(String error, boolean criticalFail) {

  }
}
