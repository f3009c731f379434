/*
 * Starts the two video flows. Sending broadcasts a VIDEO_SENDING notice with the file's name, then
 * uploads with a MediaSentHandler. On success that handler saves the sent copy as
 * TYPE_VIDEO_STORED with the local path, and saveSent removes the row stored under that name.
 * Downloading prepares the target folder and a main-looper handler and leaves the work to
 * VideoDownloadThread.
 */
package com.solberix.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.solberix.helpers.PreferenceHelper;

import java.io.File;

/**
 * Videos sent in chats. A received video comes as a link to the server's copy; downloading it
 * stores it in the app's movies folder, after which its message points at the stored file.
 */
public class VideoSharing {

    /** Sends the video (a file URI) to the buddy id, or the chatroom id; a row shows it being sent meanwhile. */
    public static void sendVideo(Context context, Uri videoUri, long id, boolean isChatroom) {
        File video = new File(videoUri.getPath());
        // Uses the same action the chat reloads on, with VIDEO_SENDING set so receivers can tell
        // this notice from a new message.
        Intent sending = new Intent(FileSharing.action(isChatroom));
        sending.putExtra("VIDEO_SENDING", 1);
        sending.putExtra("name", video.getName());
        context.sendBroadcast(sending);
        // Saved as already stored because the sender has the file locally; its path, not a URL,
        // becomes the message text.
        FileSharing.upload(video, "video", id, isChatroom,
                new MediaSentHandler(FileSharing.TYPE_VIDEO_STORED, id, isChatroom, video.getPath()));
    }

    /**
     * Downloads the video of the received message (its remote id) from the URL on a thread of its
     * own. Stored, the message shows the video on the device (and, with open, it opens); a failed
     * download leaves the message offering a retry.
     */
    public static void downloadAndStoreVideo(String remoteId, String url, boolean isChatroom, boolean open) {
        // Received videos go under Received in the app's external movies folder; the thread
        // creates the folder.
        File folder = new File(PreferenceHelper.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Received");
        // Bound to the main looper, so the result runs on the UI thread whichever thread calls
        // this.
        Handler main = new Handler(Looper.getMainLooper());
        new VideoDownloadThread(remoteId, url, isChatroom, open, folder, main).start();
    }
}
