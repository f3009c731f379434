/*
 * Dialog button listener for the login screen whose click handler takes no action.
 */
package com.solberix.activities;

import android.content.DialogInterface;

class LoginDialogListener implements DialogInterface.OnClickListener {

	private final LoginActivity activity;

	LoginDialogListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
