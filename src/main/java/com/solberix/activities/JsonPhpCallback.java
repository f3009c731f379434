/*
 * Finishes a URL submit on the path without a domain check, once searchJsonPhp completes. Success
 * hands the activity to LoginHelper to pick and start the login screen. Failure marks the URL
 * field with an error and re-enables submit. Both paths unlock the input and hide the progress.
 */
package com.solberix.activities;

import com.solberix.helpers.LoginHelper;
import com.solberix.interfaces.CometchatCallbacks;

class JsonPhpCallback implements CometchatCallbacks {
    final UrlSubmitClickListener parent;

    JsonPhpCallback(UrlSubmitClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback() {
        LoginHelper.checkLoginTypeAndStart(parent.activity);
        parent.activity.urlInput.setEnabled(true);
        parent.activity.hideProgress();
    }

    @Override
    public void failCallback() {
        parent.activity.urlInput.setError("CometChat was not found on this website. Please check the URL.");
        parent.activity.urlInput.setEnabled(true);
        parent.activity.submitButton.setEnabled(true);
        parent.activity.hideProgress();
    }
}
