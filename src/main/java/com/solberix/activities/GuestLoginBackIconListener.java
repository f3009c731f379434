/*
 * Routes a click on the attached icon to the guest login activity's normal back handling.
 */
package com.solberix.activities;

import android.view.View;

class GuestLoginBackIconListener implements View.OnClickListener {

	final GuestLoginActivity activity;

	GuestLoginBackIconListener(GuestLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}
}
