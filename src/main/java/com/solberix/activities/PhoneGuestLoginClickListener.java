/*
 * Opens GuestLoginActivity from the phone-number screen with the CLEAR_TOP and CLEAR_TASK flags;
 * the phone screen itself is not finished here.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class PhoneGuestLoginClickListener implements View.OnClickListener {

	private final PhoneNumberActivity activity;

	PhoneGuestLoginClickListener(PhoneNumberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, GuestLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
}
