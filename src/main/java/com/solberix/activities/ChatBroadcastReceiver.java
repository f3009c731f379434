/*
 * Receives chat broadcasts and routes each one to a single chat activity callback, chosen by which
 * extra key the intent carries.
 */
package com.solberix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solberix.utils.SessionData;

class ChatBroadcastReceiver extends BroadcastReceiver
{
	final CometChatActivity activity;

	ChatBroadcastReceiver (CometChatActivity cometChatActivity) {
		activity = cometChatActivity;
	}

	@Override
	public void onReceive (final Context context, final Intent intent) {
		Bundle extras = intent.getExtras();
		// Keys are checked in this order, so an intent carrying several of them triggers only the
		// first match, and one carrying none does nothing.
		if (extras.containsKey("REFRESH_ANNOUNCEMENT_BADGE")) {
			activity.refreshAnnouncementBadge();
			// Resets the session's announcement-list-broadcast-missed flag to false once the badge
			// has been refreshed.
			SessionData.getInstance().setAnnouncementListBroadcastMissed(false);
		} else if (extras.containsKey("NEW_MESSAGE")) {
			activity.onNewMessage();
		} else if (extras.containsKey("NEW_CHATROOM_MESSAGE")) {
			activity.onNewChatroomMessage();
		}
	}
}
