/*
 * Listens for the heartbeat's buddy broadcasts and redraws the buddy tab from storage.
 */
package com.solberix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.utils.SessionData;

/**
 * Reloads the buddy list when the buddies or their unread counts changed.
 */
class BuddyListReceiver extends BroadcastReceiver {

	final OneOnOneFragment fragment;

	BuddyListReceiver(OneOnOneFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("REFRESH_FULL_BUDDY_LIST_FRAGMENT") || intent.hasExtra("NEW_MESSAGE")) {
			// This broadcast arrived while the tab was listening, so the flag that would make
			// onResume reload again is cleared.
			SessionData.getInstance().setBuddyListBroadcastMissed(false);
			fragment.showBuddies();
		}
	}
}
