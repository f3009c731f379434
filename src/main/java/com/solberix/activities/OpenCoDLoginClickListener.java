/*
 * Opens the web login screen on click, passing along the Url extra this login-types activity was
 * itself started with.
 */
package com.solberix.activities;

import android.content.Intent;
import android.view.View;

class OpenCoDLoginClickListener implements View.OnClickListener
{
	final CoDLoginTypesActivity activity;

	OpenCoDLoginClickListener (final CoDLoginTypesActivity codLoginTypesActivity) {
		activity = codLoginTypesActivity;
	}

	@Override
	public void onClick (View view) {
		Intent intent = new Intent(activity.getApplicationContext(), CoDLoginActivity.class);
		intent.putExtra("Url", activity.getIntent().getStringExtra("Url"));
		// The new-task flag is required here because the activity is started from the application
		// context rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.getApplicationContext().startActivity(intent);
	}
}
