package com.solberix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solberix.plugins.AudioSharing;

/**
 * Sends the recorded audio file to the current buddy when the dialog button is pressed.
 */
class AudioShareClickListener implements DialogInterface.OnClickListener {

    final SingleChatActivity activity;
    final Intent audioIntent;

    AudioShareClickListener(SingleChatActivity activity,
                            Intent intent) {

        this.activity = activity;
        audioIntent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.audioPath =
                audioIntent
                        .getStringExtra("AudioUri");
        // Strips the file scheme so that a plain path is parsed and sent; a missing "AudioUri"
        // extra would throw here.
        activity.audioPath = activity.audioPath.replace("file://", "");
        Uri targetUri = Uri.parse(activity.audioPath);
        AudioSharing.sendAudio(activity, targetUri,
                activity.buddyId, false);

    }
}
