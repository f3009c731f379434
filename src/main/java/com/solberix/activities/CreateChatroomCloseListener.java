/*
 * Finishes the chatroom creation activity when the attached view is clicked, with no checks or
 * confirmation.
 */
package com.solberix.activities;

import android.view.View;

class CreateChatroomCloseListener implements View.OnClickListener {
    final CreateChatroomActivity activity;

    CreateChatroomCloseListener(CreateChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
