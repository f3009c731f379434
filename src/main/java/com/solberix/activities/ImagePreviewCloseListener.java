/*
 * Finishes the image preview activity when the attached view is clicked, with no checks or
 * confirmation.
 */
package com.solberix.activities;

import android.view.View;

class ImagePreviewCloseListener implements View.OnClickListener {
    final ImagePreviewActivity activity;

    ImagePreviewCloseListener(ImagePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
