/*
 * Behaves exactly like ImagePreviewArrayClickListener: the second element of the given array
 * becomes the INTENT_IMAGE_MESSAGE extra of an ImagePreviewActivity launch.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.ImagePreviewActivity;

class ImagePreviewArrayListener implements View.OnClickListener {
    final OneToOneMessageAdapter adapter;
    final String[] parts;

    ImagePreviewArrayListener(OneToOneMessageAdapter adapter, String[] parts) {
        this.adapter = adapter;
        this.parts = parts;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent imageViewer;
            imageViewer = new Intent(adapter.context, ImagePreviewActivity.class);
            // parts needs at least two elements. With fewer, the index throws and the catch only
            // prints it.
            imageViewer.putExtra("INTENT_IMAGE_MESSAGE", parts[1]);
            adapter.context.startActivity(imageViewer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
