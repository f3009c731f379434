/*
 * Click handler that opens the activity's sticker keyboard in the layout passed at construction,
 * on every click of the attached view.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.RelativeLayout;

class ShowStickerKeyboardClickListener implements
        View.OnClickListener {

    final SingleChatActivity activity;
    final RelativeLayout layout;


    ShowStickerKeyboardClickListener(SingleChatActivity activity,
                                     RelativeLayout layout) {

        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {

        activity.stickerKeyboard.showKeyboard(layout);
    }
}
