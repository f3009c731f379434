/*
 * Opens the login screen chosen by the domain check once searchJsonPhp succeeds.
 * DomainCheckCallback fixes the flags and the redirect URL at construction. use_ccauth wins: a
 * value of 1 opens SocialAuthActivity whatever guest mode is, and without the Url extra. Otherwise
 * guest_mode 1 picks CoDLoginTypesActivity and any other value picks CoDLoginActivity, both given
 * the Url.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;

class RedirectCallback implements CometchatCallbacks {
    final DomainCheckCallback parent;
    final int useCcauth;
    final int guestMode;
    final String redirectUrl;

    RedirectCallback(DomainCheckCallback parent, int useCcauth, int guestMode, String redirectUrl) {
        this.parent = parent;
        this.useCcauth = useCcauth;
        this.guestMode = guestMode;
        this.redirectUrl = redirectUrl;
    }

    @Override
    public void successCallback() {
        Intent intent;
        if (useCcauth == 1) {
            intent = new Intent(parent.parent.parent.activity.getApplicationContext(), SocialAuthActivity.class);
        } else {
            if (guestMode == 1) {
                intent = new Intent(parent.parent.parent.activity.getApplicationContext(), CoDLoginTypesActivity.class);
                intent.putExtra("Url", redirectUrl);
            } else {
                intent = new Intent(parent.parent.parent.activity.getApplicationContext(), CoDLoginActivity.class);
                intent.putExtra("Url", redirectUrl);
            }
        }
        // NEW_TASK is required because the start goes through the application context rather than
        // an activity; the URL screen itself is not finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.parent.parent.activity.getApplicationContext().startActivity(intent);
        parent.parent.parent.activity.urlInput.setEnabled(true);
        parent.parent.parent.activity.hideProgress();
    }

    @Override
    public void failCallback() {
        // Failure keeps the user on the URL screen with the input and submit re-enabled for
        // another try.
        parent.parent.parent.activity.urlInput.setError("CometChat was not found on this website. Please check the URL.");
        parent.parent.parent.activity.urlInput.setEnabled(true);
        parent.parent.parent.activity.submitButton.setEnabled(true);
        parent.parent.parent.activity.hideProgress();
    }
}
