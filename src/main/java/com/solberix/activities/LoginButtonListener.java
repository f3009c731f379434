/*
 * Reads and trims the typed credentials, clears earlier field errors, hides the soft keyboard and
 * hands the values to attemptLogin.
 */
package com.solberix.activities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class LoginButtonListener implements View.OnClickListener {

	private final LoginActivity activity;

	LoginButtonListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String username = activity.usernameField.getText().toString().trim();
		String password = activity.passwordField.getText().toString().trim();
		// Errors are cleared first, so only errors set by this attempt stay visible.
		activity.usernameField.setError(null);
		activity.passwordField.setError(null);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.loginButton.getApplicationWindowToken(), 0);
		activity.attemptLogin(username, password);
	}
}
