/*
 * On the dialog's button, sends the file whose URL is stored under SHARE_FILE_URL to the current
 * chatroom through FileSharing, then deletes that key.
 */
package com.solberix.activities;

import android.content.DialogInterface;
import android.net.Uri;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.plugins.FileSharing;

class ShareFileDialogListener implements DialogInterface.OnClickListener {
    final ChatroomActivity activity;

    ShareFileDialogListener(ChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.shareFilePath = PreferenceHelper.get("SHARE_FILE_URL");
        activity.shareFilePath = activity.shareFilePath.replace("file://", "");

        Uri fileUri = Uri.parse(activity.shareFilePath);

        FileSharing.sendFile(activity, fileUri, activity.chatroomId, true);

        PreferenceHelper.removeKey("SHARE_FILE_URL");

    }
}
