/*
 * Handles a tap on a chatroom member row. It shows a progress dialog, then routes by user id. The
 * signed-in user opens the main chat activity's settings, and a known buddy opens a one-on-one
 * chat directly. An unknown user is first added through MessageHelper, and AddBuddyCallback then
 * finishes the navigation.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.solberix.helpers.MessageHelper;
import com.solberix.models.Buddy;
import com.solberix.utils.SessionData;

class ChatroomMemberClickListener implements AdapterView.OnItemClickListener {

	final ShowChatroomUsersActivity activity;

	ChatroomMemberClickListener(ShowChatroomUsersActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (activity.members != null && activity.members.size() > 0) {
			// The dialog stays up until the buddy branch or the add-buddy callback dismisses it;
			// the settings branch finishes this activity instead.
			activity.showProgressDialog();
			final Long userId = activity.members.get(position).getId();
			if (userId == SessionData.getInstance().getId()) {
				Intent intent = new Intent(activity.getApplicationContext(), CometChatActivity.class);
				intent.putExtra("OPEN_SETTINGS", "1");
				activity.startActivity(intent);
				activity.finish();
			} else if (Buddy.getBuddyDetails(userId) == null) {
				MessageHelper.getInstance().addNewBuddy(userId, activity.getApplicationContext(), new AddBuddyCallback(this, userId));

			} else {
				Intent intent = new Intent(activity.getApplicationContext(), SingleChatActivity.class);
				intent.putExtra("BUDDY_ID", userId);
				activity.startActivity(intent);
				activity.dismissProgressDialog();
			}
		}
	}
}
