/*
 * Ends the progress dialog that is shown while a chatroom join is in flight.
 */
package com.solberix.fragments;

import android.app.ProgressDialog;

import com.solberix.interfaces.CometchatCallbacks;

/**
 * Closes the join's progress dialog once the server answered, whatever it answered.
 */
class ChatroomJoinDialogCallback implements CometchatCallbacks {

	final ProgressDialog dialog;

	ChatroomJoinDialogCallback(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void successCallback() {
		dialog.dismiss();
	}

	@Override
	public void failCallback() {
		// A failure is not reported here; the dialog closes just as it does on success.
		dialog.dismiss();
	}
}
