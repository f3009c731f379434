package com.solberix.activities;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

/**
 * Confirmation dialog that passes the stored extra and flag back to the profile activity on
 * confirm.
 */
class ViewProfileConfirmationWindow extends ConfirmationWindow {
    final ViewUserProfileActivity activity;
    final String extra;
    final boolean flag;

    ViewProfileConfirmationWindow(ViewUserProfileActivity activity, Context context, String title,
                               String message, String extra, boolean flag) {
        super(context, title, message);
        this.activity = activity;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    protected void setNegativeResponse() {
        super.setNegativeResponse();
    }

    @Override
    protected void setPositiveResponse() {
        // The action runs only on the positive answer; declining just closes the dialog.
        super.setPositiveResponse();
        activity.onActionConfirmed(extra, flag);
    }
}
