/*
 * Sends the chatroom message on click and, when the stored version code is 564 or higher, swaps
 * the send button out for the audio record button.
 */
package com.solberix.activities;

import android.text.TextUtils;
import android.view.View;

import com.solberix.helpers.PreferenceHelper;

class ChatroomVisibilityClickListener implements View.OnClickListener
{
	final ChatroomActivity activity;

	ChatroomVisibilityClickListener (final ChatroomActivity chatroomActivity) {
		activity = chatroomActivity;
	}

	public void onClick (View v) {
		activity.sendMessage();
		// A missing or empty stored value skips the swap; a non-numeric one makes parseInt throw.
		if (!TextUtils.isEmpty(PreferenceHelper.get("VERSION_CODE_VALUE")) && Integer.parseInt(PreferenceHelper.get("VERSION_CODE_VALUE")) >= 564) {
			activity.sendButton.setVisibility(View.GONE);
			activity.audioRecordButton.setVisibility(View.VISIBLE);
		}
	}
}
