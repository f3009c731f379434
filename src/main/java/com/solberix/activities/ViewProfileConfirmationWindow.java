package com.solberix.activities;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

/**
 * Confirmation dialog that passes the user id, and whether to block, back to the profile
 * activity on confirm.
 */
class ViewProfileConfirmationWindow extends ConfirmationWindow {
    final ViewUserProfileActivity activity;
    final String userId;
    final boolean block;

    ViewProfileConfirmationWindow(ViewUserProfileActivity activity, Context context, String title,
                               String message, String userId, boolean block) {
        super(context, title, message);
        this.activity = activity;
        this.userId = userId;
        this.block = block;
    }

    @Override
    protected void setNegativeResponse() {
        super.setNegativeResponse();
    }

    @Override
    protected void setPositiveResponse() {
        // The action runs only on the positive answer; declining just closes the dialog.
        super.setPositiveResponse();
        activity.onActionConfirmed(userId, block);
    }
}
