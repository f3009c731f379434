/*
 * Handles the profile form's next button. It shows a non-cancelable progress dialog and checks
 * that the trimmed username is non-empty. It then calls createProfile with the static profile
 * picture, the activity's status and details, and a ProfileRegistrationCallback that dismisses the
 * dialog when the call ends. An empty username puts an error on the field and dismisses the dialog
 * instead.
 */
package com.solberix.activities;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;

/**
 * To handle the event when user clicks on next from the view
 */

class CreateProfileClickListener implements View.OnClickListener {
    final CreateProfileActivity activity;

    CreateProfileClickListener(CreateProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Uses fixed English text when the language strings are not loaded.
        activity.progressDialog = ProgressDialog.show(activity, "", activity.profileLang == null ? "Creating your profile." : activity.profileLang.getLoader());
        activity.progressDialog.setCancelable(false);
        activity.usernameField.clearFocus();
        activity.emailField.clearFocus();
        activity.passwordField.clearFocus();
        boolean cancel = false;
        try {
            String username = activity.usernameField.getText().toString().trim();
            activity.lastNameField.getText().toString().trim();
            activity.emailField.getText().toString().trim();
            activity.passwordField.getText().toString().trim();

            // Only the username is checked; for example, "  " trims to "" and is rejected.
            if (TextUtils.isEmpty(username)) {
                activity.usernameField.setError(activity.profileLang == null ? "Please enter a username" : activity.profileLang.getErrUsername());
                cancel = true;
                activity.progressDialog.dismiss();
            }

            if (cancel) {
                activity.progressDialog.dismiss();
            } else {
                // From here the dialog stays open until ProfileRegistrationCallback dismisses it.
                activity.createProfile(CreateProfileActivity.profilePicture, username, activity.profileStatus, activity.profileDetails,
                        "123", "123", "123", new ProfileRegistrationCallback(this));
            }
        } catch (Exception e) {
            // Any exception, including one from createProfile, dismisses the dialog so the screen
            // is not left blocked.
            e.printStackTrace();
            activity.progressDialog.dismiss();
        }
    }
}
