/*
 * Forwards every click, whichever view it came from, to the chatroom activity's handleButtonClick.
 */
package com.solberix.activities;

import android.view.View;

class ChatroomButtonClickListener implements View.OnClickListener {
    final ChatroomActivity activity;

    ChatroomButtonClickListener(ChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handleButtonClick();
    }
}
