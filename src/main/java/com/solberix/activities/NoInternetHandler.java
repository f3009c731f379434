/*
 * A no-connectivity callback that posts a toast runnable to the host activity's UI thread, so the
 * toast is shown from that thread.
 */
package com.solberix.activities;

import com.solberix.interfaces.NoInternetCallback;

class NoInternetHandler implements NoInternetCallback
{
	final CometChatActivity activity;

	NoInternetHandler (final CometChatActivity cometChatActivity) {
		activity = cometChatActivity;
	}

	@Override
	public void noInternet () {
		activity.hostActivity.runOnUiThread(new NoInternetToastRunnable(this));
	}
}
