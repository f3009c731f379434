/*
 * Binds a confirmation dialog to a chatroom activity. Declining only runs the base behaviour.
 * Confirming runs the base behaviour first and then calls requestConference with the audio flag
 * fixed at construction.
 */
package com.solberix.activities;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

/**
 * Confirmation dialog that requests a conference, audio or video, once the user agrees.
 */
class ChatroomConfirmationWindow extends ConfirmationWindow {
    final ChatroomActivity activity;
    final boolean audio;

    ChatroomConfirmationWindow(ChatroomActivity activity, Context context, String title, String message,
                               boolean audio) {
        super(context, title, message);
        this.activity = activity;
        this.audio = audio;
    }

    @Override
    protected void setNegativeResponse() {
        super.setNegativeResponse();
    }

    @Override
    protected void setPositiveResponse() {
        super.setPositiveResponse();
        activity.requestConference(audio);
    }
}
