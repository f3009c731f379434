package com.solberix.activities;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

/**
 * Confirmation dialog that requests a conference, of the type given by flag, once the user agrees.
 */
class ChatroomConfirmationWindow extends ConfirmationWindow {
    final ChatroomActivity activity;
    final boolean flag;

    ChatroomConfirmationWindow(ChatroomActivity activity, Context context, String title, String message,
                               boolean flag) {
        super(context, title, message);
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    protected void setNegativeResponse() {
        super.setNegativeResponse();
    }

    @Override
    protected void setPositiveResponse() {
        super.setPositiveResponse();
        // Runs only on the positive answer; declining does nothing more.
        activity.requestConference(flag);
    }
}
