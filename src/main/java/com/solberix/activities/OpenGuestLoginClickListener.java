/*
 * Starts the guest login activity on click, launched from the login-types activity with the
 * new-task flag set.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class OpenGuestLoginClickListener implements View.OnClickListener
{
	final CoDLoginTypesActivity activity;

	OpenGuestLoginClickListener (final CoDLoginTypesActivity codLoginTypesActivity) {
		activity = codLoginTypesActivity;
	}

	@Override
	public void onClick (View view) {
		Intent intent = new Intent(activity, GuestLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
