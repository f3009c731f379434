/*
 * Takes the same steps as VideoDownloadClickListener2, but downloads from the message's imageUrl
 * rather than its body. It starts the download, shows the spinning wheel, hides the icon and saves
 * type "10".
 */
package com.solberix.adapters;

import android.view.View;
import android.widget.ImageView;

import com.solberix.models.OneOnOneMessage;
import com.solberix.plugins.VideoSharing;
import com.pnikosis.materialishprogress.ProgressWheel;

class VideoDownloadRetryListener2 implements View.OnClickListener {

    final OneToOneMessageAdapter adapter;
    final OneOnOneMessage message;
    final ProgressWheel progressWheel;
    final ImageView iconView;

    VideoDownloadRetryListener2(OneToOneMessageAdapter adapter, OneOnOneMessage message, ProgressWheel progressWheel, ImageView iconView) {
        this.adapter = adapter;
        this.message = message;
        this.progressWheel = progressWheel;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {
        try {
            // The remote id is passed in string form, so remoteId 901 goes in as "901". A throw
            // here skips every UI and type change below.
            VideoSharing.downloadAndStoreVideo(String.valueOf(message.remoteId), message.imageUrl, false, false);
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
