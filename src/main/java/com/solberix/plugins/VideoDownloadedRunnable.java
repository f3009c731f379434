/*
 * Runs on the main thread after a download and applies its result to every message with the
 * thread's remote id.
 */
package com.solberix.plugins;

import com.solberix.helpers.FileOpenIntentHelper;
import com.solberix.helpers.PreferenceHelper;

import java.io.File;

/**
 * Points the video's message at the stored file (opening it when asked), or marks the download failed.
 */
class VideoDownloadedRunnable implements Runnable {

    private final VideoDownloadThread owner;
    private final File video;
    private final boolean done;

    VideoDownloadedRunnable(VideoDownloadThread owner, File video, boolean done) {
        this.owner = owner;
        this.video = video;
        this.done = done;
    }

    @Override
    public void run() {
        // parseLong throws if remoteId is not a number. Stored gives type TYPE_VIDEO_STORED with
        // the file's path as text; failed gives TYPE_VIDEO_FAILED and keeps the old text through a
        // null path.
        FileSharing.update(Long.parseLong(owner.remoteId), owner.isChatroom,
                done ? FileSharing.TYPE_VIDEO_STORED : FileSharing.TYPE_VIDEO_FAILED, done ? video.getPath() : null);
        // Opened only after the row is updated, and only when the download succeeded and the
        // caller asked for it.
        if (done && owner.open) {
            FileOpenIntentHelper.openFile(PreferenceHelper.getContext(), video.getPath());
        }
    }
}
