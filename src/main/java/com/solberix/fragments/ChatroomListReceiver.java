/*
 * Redraws the chatroom tab from storage when the heartbeat reports that the chatroom list changed.
 */
package com.solberix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.utils.SessionData;

/**
 * Reloads the chatroom list when the chatrooms changed.
 */
class ChatroomListReceiver extends BroadcastReceiver {

	final ChatroomFragment fragment;

	ChatroomListReceiver(ChatroomFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other extras on the same action, such as NEW_MESSAGE or REFRESH_CHATROOM_MEMBERS, are
		// ignored here.
		if (intent.hasExtra("REFRESH_FULL_CHATROOM_LIST_FRAGMENT")) {
			SessionData.getInstance().setChatroomListBroadcastMissed(false);
			fragment.showChatrooms();
		}
	}
}
