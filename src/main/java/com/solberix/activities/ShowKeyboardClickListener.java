package com.solberix.activities;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Opens the smiley keyboard in the given layout.
 */
class ShowKeyboardClickListener implements View.OnClickListener {

    final SingleChatActivity activity;
    final RelativeLayout layout;


    ShowKeyboardClickListener(SingleChatActivity activity,
                              RelativeLayout relativelayout) {

        this.activity = activity;
        layout = relativelayout;
    }

    @Override
    public void onClick(View v) {

        // The layout is the container the keyboard is shown in.
        activity.smileyKeyboard.showKeyboard(layout);
    }
}
