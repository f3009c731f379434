/*
 * Once the request succeeds, opens WriteBoardActivity with the id given at construction as its
 * randomId extra, ignoring the reply body; a failed request does nothing.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;

class WriteBoardLaunchCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;
    /**
     * Held until success, because the reply itself is not used to build the intent.
     */
    final String randomId;


    WriteBoardLaunchCallback(SingleChatActivity activity,
                             String s) {

        this.activity = activity;
        randomId = s;
    }

    @Override
    public void successCallback(String result) {

        Intent intent =
                new Intent(activity.getApplicationContext(),
                        WriteBoardActivity.class);
        intent.putExtra("randomId", randomId);
        activity.startActivity(intent);
    }

    @Override
    public void failCallback(String result, boolean showError) {

    }
}
