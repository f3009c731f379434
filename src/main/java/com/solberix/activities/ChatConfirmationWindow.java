package com.solberix.activities;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

/**
 * Confirmation dialog that passes its stored flag to the activity when the user confirms.
 */
class ChatConfirmationWindow extends ConfirmationWindow {

    final SingleChatActivity activity;
    final boolean enabled;


    ChatConfirmationWindow(SingleChatActivity activity,
                           Context context, String title, String message, boolean flag) {

        super(context, title, message);
        this.activity = activity;
        enabled = flag;
    }

    @Override
    protected void setNegativeResponse() {
        // Cancel only runs the default behaviour and changes nothing in the chat.
        super.setNegativeResponse();
    }

    @Override
    protected void setPositiveResponse() {
        super.setPositiveResponse();
        // Runs after the base handling of the positive button.
        activity.confirmAction(enabled);
    }
}
