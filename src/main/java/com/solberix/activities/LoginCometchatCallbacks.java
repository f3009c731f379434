/*
 * Finishes the login flow once the login call reports back. Success and failure both open
 * CometChatActivity as the root of a fresh task, finish the login screen and call
 * LoginActivity.onLoginCompleted.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;

class LoginCometchatCallbacks implements CometchatCallbacks {

	private final LoginActivity activity;

	LoginCometchatCallbacks(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void successCallback() {
		Intent intent = new Intent(activity, CometChatActivity.class);
		// CLEAR_TASK takes effect together with NEW_TASK; combined, they drop the login screens
		// from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
		LoginActivity.onLoginCompleted();

	}

	@Override
	public void failCallback() {
		Intent intent = new Intent(activity, CometChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		// Only the failure path re-enables the login button before the screen finishes.
		activity.loginButton.setEnabled(true);
		activity.finish();
		LoginActivity.onLoginCompleted();
	}
}
