package com.solberix.activities;

import android.content.Intent;
import android.view.View;

/**
 * Opens phone number login on top of the login screen, which stays in the back stack.
 */
class OpenPhoneLoginListener implements View.OnClickListener {

	private final LoginActivity activity;

	OpenPhoneLoginListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, PhoneNumberActivity.class);
		activity.startActivity(i);
	}
}
