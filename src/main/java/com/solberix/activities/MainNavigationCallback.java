/*
 * Opens CometChatActivity as the root of a fresh task once a call made for the holder's listener
 * activity completes, whichever way it ends. It then finishes that activity and hides its progress
 * dialog.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;

/**
 * Opens the main screen whether the call succeeded or failed.
 */
class MainNavigationCallback implements CometchatCallbacks {

	final NavigationHolder	holder;

	MainNavigationCallback(NavigationHolder holder) {
		this.holder = holder;
	}

	@Override
	public void successCallback() {
		final Intent intent = new Intent(holder.listener.activity, CometChatActivity.class);
		// The three flags together clear the back stack, so Back from the main screen does not
		// return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		holder.listener.activity.startActivity(intent);

		holder.listener.activity.finish();
		holder.listener.activity.hideProgressDialog();
	}

	@Override
	public void failCallback() {
		final Intent intent = new Intent(holder.listener.activity, CometChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		holder.listener.activity.startActivity(intent);

		// Only the failure path re-enables the login button before the activity finishes.
		holder.listener.activity.loginButton.setEnabled(true);
		holder.listener.activity.finish();
		holder.listener.activity.hideProgressDialog();
	}
}
