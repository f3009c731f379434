/*
 * Key listener for the message input that sends on Enter only in landscape, then shows the
 * empty-input button and consumes the key; other keys and orientations fall through to default
 * handling.
 */
package com.solberix.activities;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener2 implements View.OnKeyListener {

    final SingleChatActivity activity;

    EnterKeyListener2(SingleChatActivity activity) {

        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Action 0 is KeyEvent.ACTION_DOWN and 66 is KEYCODE_ENTER, so one press sends once, not
        // again on release; orientation 2 is ORIENTATION_LANDSCAPE.
        if ((event.getAction() == 0) &&
                (keyCode == 66)) {
            int orientation = activity.getResources()
                    .getConfiguration().orientation;
            if (orientation == 2) {
                activity.sendMessage();
                activity.emptyInputButton.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }
}
