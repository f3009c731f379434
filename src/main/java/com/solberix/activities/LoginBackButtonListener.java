/*
 * Back button on the login screen; a tap runs the activity's onBackPressed, as the system back key
 * would.
 */
package com.solberix.activities;

import android.view.View;

class LoginBackButtonListener implements View.OnClickListener {

	private final LoginActivity activity;

	LoginBackButtonListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();

	}
}
