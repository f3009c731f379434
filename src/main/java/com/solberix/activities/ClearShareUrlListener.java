/*
 * Dialog click handler that, whichever button is pressed, removes the SHARE_FILE_URL key from
 * stored preferences through PreferenceHelper.
 */
package com.solberix.activities;

import android.content.DialogInterface;

import com.solberix.helpers.PreferenceHelper;

class ClearShareUrlListener implements DialogInterface.OnClickListener {

	final ChatroomActivity activity;

	ClearShareUrlListener(ChatroomActivity appCompatActivity) {
		this.activity = appCompatActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PreferenceHelper.removeKey("SHARE_FILE_URL");
	}
}
