/*
 * Starts downloading a one-to-one video message from the URL in its body. It then swaps the row's
 * icon for a spinning progress wheel and saves the message with type "10".
 */
package com.solberix.adapters;

import android.view.View;
import android.widget.ImageView;

import com.solberix.models.OneOnOneMessage;
import com.solberix.plugins.VideoSharing;
import com.pnikosis.materialishprogress.ProgressWheel;

class VideoDownloadClickListener2 implements View.OnClickListener {

    final OneToOneMessageAdapter adapter;
    final OneOnOneMessage message;
    final ProgressWheel progressWheel;
    final ImageView iconView;

    VideoDownloadClickListener2(OneToOneMessageAdapter adapter, OneOnOneMessage message, ProgressWheel progressWheel, ImageView iconView) {
        this.adapter = adapter;
        this.message = message;
        this.progressWheel = progressWheel;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {
        try {
            // The download call comes first, so if it throws, the catch leaves the icon, the wheel
            // and the stored type untouched.
            VideoSharing.downloadAndStoreVideo(String.valueOf(message.remoteId), message.message, false, false);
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
