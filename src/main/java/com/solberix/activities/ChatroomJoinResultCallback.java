/*
 * Reports the outcome of joining the newly created chatroom. Both outcomes hide the creation
 * activity's progress dialog, but only success closes the activity, so the form stays open after a
 * failure.
 */
package com.solberix.activities;

import com.solberix.interfaces.CometchatCallbacks;

class ChatroomJoinResultCallback implements CometchatCallbacks {

	final ChatroomJoinCallback joinCallback;

	ChatroomJoinResultCallback(ChatroomJoinCallback joinCallback) {
		this.joinCallback = joinCallback;
	}

	@Override
	public void successCallback() {
		joinCallback.activity.hideProgressDialog();
		joinCallback.activity.finish();
	}

	@Override
	public void failCallback() {
		joinCallback.activity.hideProgressDialog();
	}
}
