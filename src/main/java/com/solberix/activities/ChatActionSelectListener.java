package com.solberix.activities;

import android.content.DialogInterface;

import com.christlobby.chat.R;

/**
 * The chosen chat action (0 block, else a report with the item's text as its issue) is asked to
 * be confirmed.
 */
class ChatActionSelectListener implements DialogInterface.OnClickListener {

    private final SingleChatActivity activity;

    ChatActionSelectListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean block = which == 0;
        if (!block) {
            activity.reportIssue = activity.getString(which == 1 ? R.string.report_spam : R.string.report_abuse);
        }
        new ChatConfirmationWindow(activity, activity, block ? activity.getString(R.string.block_user) : activity.reportIssue,
                activity.getString(block ? R.string.block_user_confirm : R.string.report_confirm), block);
    }
}
