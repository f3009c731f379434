/*
 * A span that saves the message with type "18", refreshes the adapter so its rows are rebound, and
 * starts the video download from imageUrl.
 */
package com.solberix.adapters;

import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.models.OneOnOneMessage;
import com.solberix.plugins.VideoSharing;

class VideoDownloadSpan2 extends ClickableSpan {
    final OneToOneMessageAdapter adapter;
    final OneOnOneMessage message;

    VideoDownloadSpan2(OneToOneMessageAdapter adapter, OneOnOneMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(View widget) {
        message.type = "18";
        message.save();
        // The type is saved before the download starts, so the refreshed rows already see "18".
        adapter.notifyDataSetChanged();
        VideoSharing.downloadAndStoreVideo(String.valueOf(message.remoteId), message.imageUrl, false, true);
    }
}
