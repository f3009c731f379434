/*
 * Broadcast receiver that, on any intent it gets, rebuilds the chatroom member list from the value
 * stored under the CHATROOM_MEMBERS preference key.
 */
package com.solberix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.helpers.PreferenceHelper;

class ChatroomMembersReceiver extends BroadcastReceiver {

	private final ShowChatroomUsersActivity activity;

	ChatroomMembersReceiver(ShowChatroomUsersActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.populateMembers(PreferenceHelper.get("CHATROOM_MEMBERS"));
	}
}
