/*
 * Handles a click by opening ImagePreviewActivity with a path string captured at construction,
 * sent under INTENT_IMAGE_MESSAGE; exceptions are printed and swallowed.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.ImagePreviewActivity;

class ImagePathPreviewListener implements View.OnClickListener {
  final ChatroomMessageAdapter adapter;
  final String path;

  ImagePathPreviewListener(ChatroomMessageAdapter adapter, String path) {
    this.adapter = adapter;
    this.path = path;
  }

  @Override
  public void onClick(View v) {
    try {
      Intent i = new Intent(adapter.getContext(), ImagePreviewActivity.class);
      // This uses the same extra key as the message-based preview listeners; only the value comes
      // from path instead of a message.
      i.putExtra("INTENT_IMAGE_MESSAGE", path);
      adapter.getContext().startActivity(i);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
