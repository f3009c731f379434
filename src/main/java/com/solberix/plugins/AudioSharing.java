/*
 * Sends a recorded clip through FileSharing.upload under the field "audio"; a MediaSentHandler
 * given the clip's local path handles the upload's outcome.
 */
package com.solberix.plugins;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Audio clips sent in chats: a recorded clip goes to the server, which passes its URL to the
 * buddy or the chatroom; it shows as sent when the server has it.
 */
public class AudioSharing {

    /** Sends the clip (a file URI or path) to the buddy id, or to the chatroom id with isChatroom. */
    public static void sendAudio(Context context, Uri audioUri, long id, boolean isChatroom) {
        // getPath drops the scheme, so a file URI and a plain path name the same file.
        File audio = new File(audioUri.getPath());
        FileSharing.upload(audio, "audio", id, isChatroom,
                new MediaSentHandler(FileSharing.TYPE_AUDIO, id, isChatroom, audio.getPath()));
    }
}
