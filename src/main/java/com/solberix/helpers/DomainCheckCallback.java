/*
 * Wraps the caller's callbacks around a site check. The domain is saved only when the reply holds
 * a success key, and the caller always receives the raw reply afterward.
 */
package com.solberix.helpers;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

/**
 * The site checker's reply: a site it accepts becomes the saved BASE_URL; the reply goes on to the
 * caller's callbacks either way.
 */
class DomainCheckCallback implements VolleyAjaxCallbacks {
    private final VolleyAjaxCallbacks callbacks;
    private final String domainName;

    DomainCheckCallback(VolleyAjaxCallbacks callbacks, String domainName) {
        this.callbacks = callbacks;
        this.domainName = domainName;
    }

    @Override
    public void successCallback(String response) {
        try {
            if (new JSONObject(response).has("success")) {
                PreferenceHelper.save("BASE_URL", domainName);
                // The folder is reset together with the base URL, so a folder saved for an earlier
                // site does not carry over.
                PreferenceHelper.save("COMETCHAT_FOLDER", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callbacks.successCallback(response);
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        callbacks.failCallback(response, isAborted);
    }
}
