/*
 * Finishes the SMS invite activity when the attached view is clicked, with no checks or
 * confirmation.
 */
package com.solberix.activities;

import android.view.View;

class InviteViaSmsCloseListener implements View.OnClickListener {

    final InviteViaSmsActivity activity;

    InviteViaSmsCloseListener(InviteViaSmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
