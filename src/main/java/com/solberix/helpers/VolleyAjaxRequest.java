/*
 * A Volley string request that reads its form parameters from the VolleyHelper that built it, at
 * the moment Volley asks for them, so every pair added before sending is included.
 */
package com.solberix.helpers;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * The request VolleyHelper sends: its form parameters are the helper's name-value pairs.
 */
class VolleyAjaxRequest extends StringRequest {
    private final VolleyHelper helper;

    VolleyAjaxRequest(VolleyHelper helper, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.helper = helper;
    }

    @Override
    protected Map<String, String> getParams() {
        return helper.params;
    }
}
