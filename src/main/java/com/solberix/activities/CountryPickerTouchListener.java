/*
 * Opens the country selection screen when the country field is pressed down, using request code 1
 * for the result.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

class CountryPickerTouchListener implements View.OnTouchListener {

	private final PhoneNumberActivity activity;

	CountryPickerTouchListener(PhoneNumberActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Intent launchSelectActivityIntent = new Intent(activity.getApplicationContext(), SelectCountryActivity.class);
			activity.startActivityForResult(launchSelectActivityIntent, 1);
		}
		// Returning false leaves the event unconsumed, so the view still gets its normal touch
		// handling.
		return false;
	}
}
