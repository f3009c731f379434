/*
 * Handles a click by opening ImagePreviewActivity with parts[1] as the INTENT_IMAGE_MESSAGE extra,
 * using the adapter's context.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.ImagePreviewActivity;

class ImageUrlPreviewListener implements View.OnClickListener {
  final ChatroomMessageAdapter adapter;
  final String[] parts;

  ImageUrlPreviewListener(ChatroomMessageAdapter adapter,
                          String[] parts) {
    this.adapter = adapter;
    this.parts = parts;
  }

  @Override
  public void onClick(View v) {
    try {
      Intent i = new Intent(adapter.getContext(), ImagePreviewActivity.class);
      // parts needs at least two entries; a shorter array throws inside the try and the error is
      // only printed.
      i.putExtra("INTENT_IMAGE_MESSAGE", parts[1]);
      adapter.getContext().startActivity(i);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
