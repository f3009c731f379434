/*
 * Receives FileUploadThread's result on the handler's looper thread. A 200 reply saves the sent
 * copy under the id the server returned, with the given type, target and local path. Any other
 * status, including 0 for an I/O failure, is only logged.
 */
package com.solberix.plugins;

import android.os.Handler;
import android.os.Message;

import com.solberix.utils.Logger;

/**
 * Shows an audio clip or video as sent once the server has it: its reply is the message's id.
 */
class MediaSentHandler extends Handler {

    private final String type;
    private final long id;
    private final boolean isChatroom;
    private final String path;

    MediaSentHandler(String type, long id, boolean isChatroom, String path) {
        this.type = type;
        this.id = id;
        this.isChatroom = isChatroom;
        this.path = path;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 200) {
            // The body is trimmed and parsed; a 200 body that is not a number throws
            // NumberFormatException here.
            FileSharing.saveSent(type, Long.valueOf(msg.obj.toString().trim()), id, isChatroom, path);
        } else {
            Logger.error("upload failed: " + msg.obj);
        }
    }
}
