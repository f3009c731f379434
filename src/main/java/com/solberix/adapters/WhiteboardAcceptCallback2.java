/*
 * Handles the reply to a whiteboard accept request. A success opens WhiteboardActivity for the
 * span's room using the span adapter's context, and a failure is ignored.
 */
package com.solberix.adapters;

import android.content.Intent;

import com.solberix.activities.WhiteboardActivity;
import com.solberix.interfaces.VolleyAjaxCallbacks;

class WhiteboardAcceptCallback2 implements VolleyAjaxCallbacks {

    final WhiteboardAcceptSpan span;

    WhiteboardAcceptCallback2(WhiteboardAcceptSpan span) {
        this.span = span;
    }

    @Override
    public void successCallback(String response) {
        // The response body is not read; any success opens the room.
        Intent intent = new Intent(span.adapter.context, WhiteboardActivity.class);
        intent.putExtra("ROOM_NAME", span.roomName);
        span.adapter.context.startActivity(intent);
    }

    @Override
    public void failCallback(String response, boolean networkAvailable) {
    }

}
