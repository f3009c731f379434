/*
 * A key listener that sends the chatroom message when Enter goes down, but only while the device
 * is in landscape orientation.
 */
package com.solberix.activities;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener
{
	final ChatroomActivity activity;

	EnterKeyListener (final ChatroomActivity chatroomActivity) {
		activity = chatroomActivity;
	}

	public boolean onKey (View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.sendMessage();
				// Returning true consumes the key; in portrait, or on key-up, it returns false so
				// the view handles Enter itself.
				return true;
			}
		}
		return false;
	}
}
