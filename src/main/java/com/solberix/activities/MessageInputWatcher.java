/*
 * A text watcher for the chatroom message field that, on each change, shows the send button when
 * the field has text and the audio record button when it is empty.
 */
package com.solberix.activities;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.solberix.helpers.PreferenceHelper;

class MessageInputWatcher implements TextWatcher
{
	final ChatroomActivity activity;

	MessageInputWatcher (final ChatroomActivity chatroomActivity) {
		activity = chatroomActivity;
	}

	public void beforeTextChanged (CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged (CharSequence s, int start, int before, int count) {
		// The swap happens only when the stored version code is set and at least 564; otherwise
		// both buttons are left as they are. A non-numeric value would throw on parsing.
		if (!TextUtils.isEmpty(PreferenceHelper.get("VERSION_CODE_VALUE")) && Integer.parseInt(PreferenceHelper.get("VERSION_CODE_VALUE")) >= 564) {
			if (activity.messageField.getText().toString().length() > 0) {
				// INVISIBLE, unlike GONE, keeps the hidden button's space in the layout, so the
				// visible button does not shift.
				activity.audioRecordButton.setVisibility(View.INVISIBLE);
				activity.sendButton.setVisibility(View.VISIBLE);
			} else {
				activity.audioRecordButton.setVisibility(View.VISIBLE);
				activity.sendButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void afterTextChanged (Editable s) {
	}
}
