/*
 * Closes the unblock screen on a click, hiding its progress indicator first so nothing is left
 * spinning after finish.
 */
package com.solberix.activities;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final UnblockuserActivity activity;

    CancelClickListener(UnblockuserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideProgress();
        activity.finish();
    }
}
