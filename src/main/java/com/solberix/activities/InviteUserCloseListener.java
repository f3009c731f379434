/*
 * Finishes the user-invite activity when the attached view is clicked, without sending
 * invitations.
 */
package com.solberix.activities;

import android.view.View;

class InviteUserCloseListener implements View.OnClickListener {

	final InviteUserActivity	activity;

	InviteUserCloseListener(InviteUserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();

	}
}
