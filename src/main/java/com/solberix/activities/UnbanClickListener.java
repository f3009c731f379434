/*
 * Dialog button handler that lifts chatroom bans: for each user id the adapter reports as
 * selected, it posts the activity's room id and that user id to the unban URL.
 */
package com.solberix.activities;

import android.content.DialogInterface;

import com.solberix.adapters.UnbanChatroomUserAdapter;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

/**
 * Asks the server to lift the ban of each user checked in the list.
 */
class UnbanClickListener implements DialogInterface.OnClickListener {

	final ChatroomActivity activity;
	final UnbanChatroomUserAdapter adapter;

	UnbanClickListener(ChatroomActivity activity, UnbanChatroomUserAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// One request goes out per user, with no callback, so an empty selection sends nothing and
		// a failed request is not reported here.
		for (Long userId : adapter.getSelectedUsers()) {
			VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(), URLFactory.getUnbanChatroomUserURL());
			volleyHelper.addNameValuePair("roomid", activity.chatroomId);
			volleyHelper.addNameValuePair("userid", userId);
			volleyHelper.sendAjax();
		}
	}
}
