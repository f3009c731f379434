/*
 * Launches SocialAuthActivity from the phone-number screen with the CLEAR_TOP and CLEAR_TASK
 * flags, leaving the phone screen unfinished.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class PhoneSocialAuthClickListener implements View.OnClickListener {

	private final PhoneNumberActivity activity;

	PhoneSocialAuthClickListener(PhoneNumberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, SocialAuthActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
}
