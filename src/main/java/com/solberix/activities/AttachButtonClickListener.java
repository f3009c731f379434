/*
 * Sends the activity's pending message on click, and then, when the stored VERSION_CODE_VALUE is
 * set and at least 564, hides the clicked button and shows the activity's empty-input button in
 * its place.
 */
package com.solberix.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.solberix.helpers.PreferenceHelper;

class AttachButtonClickListener implements View.OnClickListener {

    final SingleChatActivity activity;
    final ImageButton button;


    AttachButtonClickListener(SingleChatActivity activity, ImageButton button) {

        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        activity.sendMessage();
        // A missing, empty or lower value returns right after sending, so both buttons stay as
        // they were.
        if (TextUtils.isEmpty(PreferenceHelper
                .get("VERSION_CODE_VALUE"))
                || Integer.parseInt(PreferenceHelper.get("VERSION_CODE_VALUE")) < 564)
            return;
        button.setVisibility(View.GONE);
        activity.emptyInputButton.setVisibility(View.VISIBLE);
    }
}
