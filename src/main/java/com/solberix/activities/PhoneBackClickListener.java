/*
 * Click listener that runs the phone-number screen's onBackPressed, matching the system back key.
 */
package com.solberix.activities;

import android.view.View;

class PhoneBackClickListener implements View.OnClickListener {

	private final PhoneNumberActivity activity;

	PhoneBackClickListener(PhoneNumberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
