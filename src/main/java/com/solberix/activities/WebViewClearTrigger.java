/*
 * Runnable that may run on any thread; it posts a WebViewCacheClearer to the UI thread, where web
 * view state must be touched.
 */
package com.solberix.activities;

/**
 * Clears the login web view's cookies, history and cache on the UI thread.
 */
class WebViewClearTrigger implements Runnable {
    final CoDLoginActivity activity;

    WebViewClearTrigger(CoDLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new WebViewCacheClearer(this));
    }
}
