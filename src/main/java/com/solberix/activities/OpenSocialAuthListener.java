/*
 * Click listener on the login screen that opens SocialAuthActivity on top of it, leaving the login
 * screen in the back stack.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class OpenSocialAuthListener implements View.OnClickListener {

	private final LoginActivity activity;

	OpenSocialAuthListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, SocialAuthActivity.class);
		activity.startActivity(i);
	}
}
