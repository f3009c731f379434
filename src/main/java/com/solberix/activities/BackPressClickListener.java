/*
 * A click listener that forwards any click to the login-types activity's back-press handling, as
 * if the back key were pressed.
 */
package com.solberix.activities;

import android.view.View;

class BackPressClickListener implements View.OnClickListener
{
	final CoDLoginTypesActivity activity;

	BackPressClickListener (final CoDLoginTypesActivity codLoginTypesActivity) {
		activity = codLoginTypesActivity;
	}

	@Override
	public void onClick (View view) {
		activity.onBackPressed();
	}
}
