/*
 * Implemented per request: VolleyResponseListener calls successCallback with the body, and
 * VolleyErrorListener calls failCallback.
 */
package com.solberix.interfaces;

/**
 * Receives the reply of a request sent through VolleyHelper.
 */
public interface VolleyAjaxCallbacks {

    void successCallback(String response);

    /** isAborted is true when the request was not sent for want of a connection. */
    void failCallback(String response, boolean isAborted);
}
