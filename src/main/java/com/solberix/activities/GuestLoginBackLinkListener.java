/*
 * Treats a click on the attached link as a Back press on the guest login activity.
 */
package com.solberix.activities;

import android.view.View;

class GuestLoginBackLinkListener implements View.OnClickListener {

	final GuestLoginActivity activity;

	GuestLoginBackLinkListener(GuestLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}
}
