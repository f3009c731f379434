/*
 * A success listener on a VolleyHelper request; a helper without callbacks lets the reply go
 * unused.
 */
package com.solberix.helpers;

import com.android.volley.Response;

/**
 * Hands the reply body of a VolleyHelper request to its callbacks.
 */
class VolleyResponseListener implements Response.Listener<String> {
    private final VolleyHelper helper;

    VolleyResponseListener(VolleyHelper helper, String url) {
        this.helper = helper;
    }

    @Override
    public void onResponse(String response) {
        // The callbacks are read when the reply arrives, not when the listener is created.
        if (helper.callbacks != null) {
            helper.callbacks.successCallback(response);
        }
    }
}
