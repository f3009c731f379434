/*
 * Closes the progress dialog that ChatroomJoinSpan shows once the chatroom join reports back.
 * Success and failure are handled the same way, by dismissing the dialog if one was given.
 */
package com.solberix.adapters;

import android.app.ProgressDialog;

import com.solberix.interfaces.CometchatCallbacks;

class JoinChatroomCallback implements CometchatCallbacks {
    final ChatroomJoinSpan parentSpan;
    final ProgressDialog dialog;

    JoinChatroomCallback(ChatroomJoinSpan parentSpan, ProgressDialog dialog) {
        this.parentSpan = parentSpan;
        this.dialog = dialog;
    }

    @Override
    public void successCallback() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void failCallback() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
