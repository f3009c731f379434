/*
 * Finishes the broadcast user-invite activity when the attached view is clicked, without sending
 * anything.
 */
package com.solberix.activities;

import android.view.View;

class InviteAVBroadcastCloseListener implements View.OnClickListener {

	final InviteAVBroadcastUsers	activity;

	InviteAVBroadcastCloseListener(InviteAVBroadcastUsers activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();

	}
}
