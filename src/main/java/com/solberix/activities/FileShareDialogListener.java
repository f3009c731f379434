/*
 * Dialog confirm handler that sends the file named by the intent's FileUri extra to the current
 * buddy.
 */
package com.solberix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solberix.plugins.FileSharing;

class FileShareDialogListener implements DialogInterface.OnClickListener {

	private final SingleChatActivity activity;
	private final Intent intent;

	FileShareDialogListener(SingleChatActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.filePath = intent.getStringExtra("FileUri");
		activity.filePath = activity.filePath.replace("file://", "");
		Uri fileUri = Uri.parse(activity.filePath);
		FileSharing.sendFile(activity, fileUri, activity.buddyId, false);
	}
}
