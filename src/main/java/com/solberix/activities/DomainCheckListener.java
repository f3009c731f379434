/*
 * Handles the answer of the site check made by UrlSubmitClickListener for the URL typed on its
 * activity. A success, or an aborted request, goes to DomainCheckCallback. Any other error makes
 * the typed URL the base URL and starts the config search, which LoginTypeCallback follows up.
 */
package com.solberix.activities;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * The site checker's answer for the typed URL. A site the checker does not host (it answers with an
 * error while the device is online) is looked up at the URL itself, by its config.
 */
class DomainCheckListener implements VolleyAjaxCallbacks {
    final UrlSubmitClickListener parent;

    DomainCheckListener(UrlSubmitClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback(String response) {
        new DomainCheckCallback(this).successCallback(response);
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // An aborted request is handed on as a failure. Only a real error answer makes the URL be
        // tried directly.
        if (isAborted) {
            new DomainCheckCallback(this).failCallback(response, true);
        } else {
            PreferenceHelper.save("BASE_URL", parent.activity.url);
            // Both values are saved before the search starts, so it runs with the typed URL and an
            // empty folder.
            PreferenceHelper.save("COMETCHAT_FOLDER", "");
            PreferenceHelper.searchJsonPhp(new LoginTypeCallback(this));
        }
    }
}
