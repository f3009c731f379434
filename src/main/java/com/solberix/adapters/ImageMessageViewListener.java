/*
 * Runs the same steps as ImageMessagePreviewListener: a click opens ImagePreviewActivity with the
 * chatroom message's text as INTENT_IMAGE_MESSAGE, using the adapter's context.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.ImagePreviewActivity;
import com.solberix.models.ChatroomMessage;

class ImageMessageViewListener implements View.OnClickListener {
  final ChatroomMessageAdapter adapter;
  final ChatroomMessage message;

  ImageMessageViewListener(ChatroomMessageAdapter adapter, ChatroomMessage message) {
    this.adapter = adapter;
    this.message = message;
  }

  @Override
  public void onClick(View v) {
    // A failure to start the preview is caught and printed, so the click simply has no effect.
    try {
      Intent i = new Intent(adapter.getContext(), ImagePreviewActivity.class);
      i.putExtra("INTENT_IMAGE_MESSAGE", message.message);
      adapter.getContext().startActivity(i);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
