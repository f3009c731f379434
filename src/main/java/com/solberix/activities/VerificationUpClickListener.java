/*
 * Handles the up button on the verification screen. When the activity is the task root, it
 * rebuilds the parent activity stack and starts it; otherwise it falls back to a normal back
 * press.
 */
package com.solberix.activities;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

class VerificationUpClickListener implements View.OnClickListener {
    final VerificationActivity activity;

    VerificationUpClickListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity.verificationActivity);
        // As task root nothing sits behind this screen, so the parent chain is synthesized instead
        // of simply going back.
        if (activity.verificationActivity.isTaskRoot()) {
            TaskStackBuilder.create(activity.verificationActivity)
                    .addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            activity.onBackPressed();
        }
    }
}
