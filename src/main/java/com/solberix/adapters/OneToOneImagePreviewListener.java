/*
 * Passes the body of a one-to-one image message as the INTENT_IMAGE_MESSAGE extra to
 * ImagePreviewActivity, started from the adapter's context.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.ImagePreviewActivity;
import com.solberix.models.OneOnOneMessage;

/**
 * Starts the {@link ImagePreviewActivity} for image messages for 1-1 chats
 */
class OneToOneImagePreviewListener implements View.OnClickListener {
    final OneToOneMessageAdapter adapter;
    final OneOnOneMessage message;

    OneToOneImagePreviewListener(OneToOneMessageAdapter adapter, OneOnOneMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        try {
            // Any failure while building or starting the intent is printed and swallowed, so a bad
            // tap leaves the chat screen as it is.
            Intent intent = new Intent(adapter.context, ImagePreviewActivity.class);
            intent.putExtra("INTENT_IMAGE_MESSAGE", message.message);
            adapter.context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
