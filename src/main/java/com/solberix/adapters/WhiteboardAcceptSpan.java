package com.solberix.adapters;

import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.models.OneOnOneMessage;

/**
 * Accepts a whiteboard request: tells the sender of the message
 * that the request was accepted and opens the whiteboard on success.
 */

class WhiteboardAcceptSpan extends ClickableSpan {

    final OneToOneMessageAdapter adapter;
    final String roomName;
    final OneOnOneMessage message;

    WhiteboardAcceptSpan(OneToOneMessageAdapter adapter, String roomName, OneOnOneMessage message) {
        this.adapter = adapter;
        this.roomName = roomName;
        this.message = message;
    }

    @Override
    public void onClick(View widget) {

        // The whiteboard opens only from the success callback, so a failed request leaves the user
        // where they are.
        VolleyHelper volleyHelper = new VolleyHelper(adapter.context, URLFactory.getWhiteBoardURL(), new WhiteboardAcceptCallback2(this));
        volleyHelper.addNameValuePair("action", "accept");
        // The acceptance is addressed to the sender of the request message.
        volleyHelper.addNameValuePair("to", Long.valueOf(message.fromId));
        volleyHelper.sendAjax();
    }
}
