/*
 * Provides a tappable span that sets a chatroom video message's type to "18", saves it and
 * refreshes the adapter, then asks VideoSharing to download the video.
 */
package com.solberix.adapters;

import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.models.ChatroomMessage;
import com.solberix.plugins.VideoSharing;

class VideoDownloadSpan extends ClickableSpan {
  final ChatroomMessageAdapter adapter;
  final ChatroomMessage message;

  VideoDownloadSpan(ChatroomMessageAdapter adapter, ChatroomMessage message) {
    this.adapter = adapter;
    this.message = message;
  }

  @Override
  public void onClick(View tv) {
    message.type = "18";
    message.save();
    adapter.notifyDataSetChanged();
    // The last flag here is true, whereas both download listeners pass false.
    VideoSharing.downloadAndStoreVideo(String.valueOf(message.remoteId), message.imageUrl, true, true);
  }
}
