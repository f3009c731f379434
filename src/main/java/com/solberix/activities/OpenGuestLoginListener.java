/*
 * Click listener on the login screen that opens GuestLoginActivity on top of it, leaving the login
 * screen in the back stack.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class OpenGuestLoginListener implements View.OnClickListener {

	private final LoginActivity activity;

	OpenGuestLoginListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, GuestLoginActivity.class);
		activity.startActivity(i);
	}
}
