/*
 * Runs on the UI thread to show the localized no-connection toast, and only while the chat
 * activity is in the foreground.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.jsonphp.JsonPhp;

class NoInternetToastRunnable implements Runnable
{
	final NoInternetHandler parent;

	NoInternetToastRunnable (final NoInternetHandler parentHandler) {
		parent = parentHandler;
	}

	@Override
	public void run () {
		if (parent.activity.isInForeground) {
			// Takes the text from the JsonPhp singleton's language data, not from the activity.
			Toast.makeText(parent.activity.getApplicationContext(), JsonPhp.getInstance().getLang().getMobile().get24(), Toast.LENGTH_SHORT).show();
		}
	}
}
