/*
 * A dialog button handler that sends audio shared into the app to the current chatroom, then
 * removes the stored shared-audio preference.
 */
package com.solberix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.plugins.AudioSharing;

class ShareAudioClickListener implements DialogInterface.OnClickListener
{
	final ChatroomActivity activity;

	final Intent intent;

	ShareAudioClickListener (final ChatroomActivity chatroomActivity, final Intent i) {
		activity = chatroomActivity;
		intent = i;
	}

	public void onClick (DialogInterface dialog, int id) {
		// The AudioUri extra is kept on the activity as well as being parsed here for sending.
		activity.sharedAudioUri = intent.getStringExtra("AudioUri");
		Uri audioUri = Uri.parse(activity.sharedAudioUri);
		AudioSharing.sendAudio(activity, audioUri, activity.chatroomId, true);
		// The SHARE_AUDIO_URL key is removed only after the send has been started.
		PreferenceHelper.removeKey("SHARE_AUDIO_URL");
	}
}
