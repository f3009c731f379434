/*
 * Runs exactly the same steps as VideoDownloadClickListener: a click restarts the VideoSharing
 * download for the message's remote id and URL, shows a spinning wheel in place of the icon and
 * saves type "10".
 */
package com.solberix.adapters;

import android.view.View;
import android.widget.ImageView;

import com.solberix.models.ChatroomMessage;
import com.solberix.plugins.VideoSharing;
import com.pnikosis.materialishprogress.ProgressWheel;

class VideoDownloadRetryListener implements View.OnClickListener {
  final ChatroomMessageAdapter adapter;
  final ChatroomMessage message;
  final ProgressWheel progressWheel;
  final ImageView iconView;

  VideoDownloadRetryListener(ChatroomMessageAdapter adapter, ChatroomMessage message, ProgressWheel progressBar, ImageView iconView) {
    this.adapter = adapter;
    this.message = message;
    this.progressWheel = progressBar;
    this.iconView = iconView;
  }

  @Override
  public void onClick(View view) {
    try {
      // The boolean flags match those of the first download attempt. If this call throws, the
      // wheel, icon and type stay as they were.
      VideoSharing.downloadAndStoreVideo(String.valueOf(message.remoteId), message.imageUrl, true, false);
      progressWheel.setVisibility(View.VISIBLE);
      progressWheel.spin();
      iconView.setVisibility(View.GONE);
      message.type = "10";
      message.save();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


}
