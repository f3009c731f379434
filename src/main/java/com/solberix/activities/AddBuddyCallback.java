/*
 * Completion callback for adding a chatroom member as a buddy. On success it opens a one-on-one
 * chat with that user id, and on either outcome it dismisses the progress dialog the member click
 * showed.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;

class AddBuddyCallback implements CometchatCallbacks {

	private final ChatroomMemberClickListener parent;
	private final Long userId;

	AddBuddyCallback(ChatroomMemberClickListener parent, Long userId) {
		this.parent = parent;
		this.userId = userId;
	}

	@Override
	public void successCallback() {
		Intent intent = new Intent(parent.activity.getApplicationContext(), SingleChatActivity.class);
		intent.putExtra("BUDDY_ID", userId);
		parent.activity.startActivity(intent);
		parent.activity.dismissProgressDialog();
	}

	@Override
	public void failCallback() {
		parent.activity.dismissProgressDialog();
	}
}
