package com.solberix.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.solberix.helpers.FileOpenIntentHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Videos sent in chats. A received video comes as a link to the server's copy; downloading it
 * stores it in the app's movies folder, after which its message points at the stored file.
 */
public class VideoSharing {

    /** Sends the video (a file URI) to the buddy id, or the chatroom id; a row shows it being sent meanwhile. */
    public static void sendVideo(Context context, Uri videoUri, long id, boolean isChatroom) {
        File video = new File(videoUri.getPath());
        Intent sending = new Intent(FileSharing.action(isChatroom));
        sending.putExtra("VIDEO_SENDING", 1);
        sending.putExtra("name", video.getName());
        context.sendBroadcast(sending);
        FileSharing.upload(video, "video", id, isChatroom,
                new MediaSentHandler(FileSharing.TYPE_VIDEO_STORED, id, isChatroom, video.getPath()));
    }

    /**
     * Downloads the video of the received message (its remote id) from the URL on a thread of its
     * own. Stored, the message shows the video on the device (and, with open, it opens); a failed
     * download leaves the message offering a retry.
     */
    public static void downloadAndStoreVideo(final String remoteId, final String url, final boolean isChatroom, final boolean open) {
        final File folder = new File(PreferenceHelper.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Received");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                folder.mkdirs();
                final File video = new File(folder, "VID_" + remoteId + "_" + Uri.parse(url).getLastPathSegment());
                boolean stored;
                try {
                    if (!CommonUtils.isConnected()) {
                        throw new IOException("No internet connection");
                    }
                    FileOutputStream out = new FileOutputStream(video);
                    try {
                        FileSharing.copy(new URL(url).openStream(), out);
                    } finally {
                        out.close();
                    }
                    stored = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    stored = false;
                }
                final boolean done = stored;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        FileSharing.update(Long.parseLong(remoteId), isChatroom,
                                done ? FileSharing.TYPE_VIDEO_STORED : FileSharing.TYPE_VIDEO_FAILED, done ? video.getPath() : null);
                        if (done && open) {
                            FileOpenIntentHelper.openFile(PreferenceHelper.getContext(), video.getPath());
                        }
                    }
                });
            }
        }.start();
    }
}
