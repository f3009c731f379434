/*
 * Does the same as OneToOneImagePreviewListener: a tap opens ImagePreviewActivity with the
 * one-to-one message's body as INTENT_IMAGE_MESSAGE.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.ImagePreviewActivity;
import com.solberix.models.OneOnOneMessage;

class OneToOneImageViewListener implements View.OnClickListener {
    final OneToOneMessageAdapter adapter;
    final OneOnOneMessage message;

    OneToOneImageViewListener(OneToOneMessageAdapter adapter, OneOnOneMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent imageViewer;
            imageViewer = new Intent(adapter.context,
                    ImagePreviewActivity.class);
            imageViewer.putExtra("INTENT_IMAGE_MESSAGE", message.message);
            // The activity is started from the adapter's context rather than the tapped view's.
            // Exceptions, such as a missing activity, are only printed.
            adapter.context.startActivity(imageViewer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
