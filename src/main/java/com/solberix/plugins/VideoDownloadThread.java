/*
 * Fetches one video URL into a file off the main thread. It then posts the file, and whether it
 * was stored, to VideoDownloadedRunnable on the main handler, which reads remoteId, isChatroom and
 * open from this object.
 */
package com.solberix.plugins;

import android.net.Uri;
import android.os.Handler;

import com.solberix.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads a received video into the folder and posts the outcome to the main thread.
 */
class VideoDownloadThread extends Thread {

    final String remoteId;
    private final String url;
    final boolean isChatroom;
    final boolean open;
    private final File folder;
    private final Handler main;

    VideoDownloadThread(String remoteId, String url, boolean isChatroom, boolean open, File folder, Handler main) {
        this.remoteId = remoteId;
        this.url = url;
        this.isChatroom = isChatroom;
        this.open = open;
        this.folder = folder;
        this.main = main;
    }

    @Override
    public void run() {
        folder.mkdirs();
        // Named by the remote id and the URL's last path segment: remote id 42 and a URL ending in
        // /v/clip.mp4 give VID_42_clip.mp4, so a second download of the same message writes the
        // same file.
        File video = new File(folder, "VID_" + remoteId + "_" + Uri.parse(url).getLastPathSegment());
        boolean stored;
        try {
            // Having no connection takes the same IOException path, so it ends as a failed
            // download without trying the URL.
            if (!CommonUtils.isConnected()) {
                throw new IOException("No internet connection");
            }
            // The file is created, or emptied, before any byte arrives.
            FileOutputStream out = new FileOutputStream(video);
            try {
                // copy closes the network stream, and the finally closes the file even if the copy
                // throws.
                FileSharing.copy(new URL(url).openStream(), out);
            } finally {
                out.close();
            }
            stored = true;
        } catch (IOException e) {
            e.printStackTrace();
            stored = false;
        }
        // Posted after a success or an IOException alike, with stored telling them apart.
        main.post(new VideoDownloadedRunnable(this, video, stored));
    }
}
