/*
 * Routes a click on the attached arrow view to the guest login activity's normal back handling.
 */
package com.solberix.activities;

import android.view.View;

class GuestLoginBackArrowListener implements View.OnClickListener {

	final GuestLoginActivity activity;

	GuestLoginBackArrowListener(GuestLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}
}
