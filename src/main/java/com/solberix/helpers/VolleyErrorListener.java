/*
 * An error listener on a VolleyHelper request: it logs the error, then reports to the helper's
 * callbacks if any are set.
 */
package com.solberix.helpers;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solberix.utils.Logger;

/**
 * Hands a failed VolleyHelper request to its callbacks, with the server's reply body when there is
 * one; a request that found no connection counts as aborted.
 */
class VolleyErrorListener implements Response.ErrorListener {
    private final VolleyHelper helper;

    VolleyErrorListener(VolleyHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error("Request failed: " + error);
        if (helper.callbacks != null) {
            // A failure with no HTTP response, such as a timeout, has no networkResponse and
            // passes an empty body; reply bytes are decoded with the platform's default charset.
            String body = error.networkResponse == null ? "" : new String(error.networkResponse.data);
            helper.callbacks.failCallback(body, error instanceof NoConnectionError);
        }
    }
}
