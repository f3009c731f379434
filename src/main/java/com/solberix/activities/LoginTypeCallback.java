/*
 * Ends a URL submit the same way JsonPhpCallback does, but it holds a DomainCheckListener instead.
 * On success LoginHelper picks and starts the login screen. On failure the URL field shows a
 * not-found error and submit is re-enabled. Either outcome unlocks the input and hides the
 * progress.
 */
package com.solberix.activities;

import com.solberix.helpers.LoginHelper;
import com.solberix.interfaces.CometchatCallbacks;

class LoginTypeCallback implements CometchatCallbacks {
    final DomainCheckListener parent;

    LoginTypeCallback(DomainCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback() {
        LoginHelper.checkLoginTypeAndStart(parent.parent.activity);
        parent.parent.activity.urlInput.setEnabled(true);
        parent.parent.activity.hideProgress();
    }

    @Override
    public void failCallback() {
        parent.parent.activity.urlInput.setError("CometChat was not found on this website. Please check the URL.");
        parent.parent.activity.urlInput.setEnabled(true);
        parent.parent.activity.submitButton.setEnabled(true);
        parent.parent.activity.hideProgress();
    }
}
