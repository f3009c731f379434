/*
 * Click handler that asks the activity's smiley keyboard to show itself in the layout given at
 * construction.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.RelativeLayout;

class ShowKeyboardClickListener implements View.OnClickListener {

    final SingleChatActivity activity;
    final RelativeLayout layout;


    ShowKeyboardClickListener(SingleChatActivity activity,
                              RelativeLayout layout) {

        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {

        activity.smileyKeyboard.showKeyboard(layout);
    }
}
