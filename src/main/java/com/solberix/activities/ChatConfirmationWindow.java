/*
 * Confirmation dialog for the chat screen: a positive answer runs the base handling and then calls
 * the activity's confirmAction with the block flag fixed at construction, while a negative answer
 * runs only the base handling.
 */
package com.solberix.activities;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

/**
 * Confirmation dialog that tells the activity whether to block when the user confirms.
 */
class ChatConfirmationWindow extends ConfirmationWindow {

    final SingleChatActivity activity;
    final boolean block;


    ChatConfirmationWindow(SingleChatActivity activity,
                           Context context, String title, String message, boolean block) {

        super(context, title, message);
        this.activity = activity;
        this.block = block;
    }

    @Override
    protected void setNegativeResponse() {
        super.setNegativeResponse();
    }

    @Override
    protected void setPositiveResponse() {
        super.setPositiveResponse();
        // Runs after the base response, passing the stored flag unchanged.
        activity.confirmAction(block);
    }
}
