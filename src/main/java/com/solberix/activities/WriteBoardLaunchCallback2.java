/*
 * Opens WriteBoardActivity with the caller's randomId as soon as the server reports success,
 * ignoring the response body; a failed request does nothing.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;

class WriteBoardLaunchCallback2 implements VolleyAjaxCallbacks {
    final ChatroomActivity activity;
    final String randomId;

    WriteBoardLaunchCallback2(ChatroomActivity activity, String randomId) {
        this.activity = activity;
        this.randomId = randomId;
    }

    @Override
    public void successCallback(String response) {
        Intent i = new Intent(activity.getApplicationContext(),
                WriteBoardActivity.class);
        i.putExtra("randomId", randomId);
        activity.startActivity(i);
    }

    @Override
    public void failCallback(String result, boolean isNetError) {

    }
}
