/*
 * Reports the result of a resend-code request with a long toast on the verification activity.
 * Success shows one message; failure shows a connectivity hint when isNetError is set, or a
 * generic retry message otherwise.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;

class ResendCodeCallback implements VolleyAjaxCallbacks {
    final ResendCodeClickListener parent;

    ResendCodeCallback(ResendCodeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback(String response) {
        Toast.makeText(parent.activity, "Code resent. " +
                "Please check your messages in some time.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void failCallback(String result, boolean isNetError) {
        if (isNetError) {
            Toast.makeText(parent.activity, "Please check your internet connection",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(parent.activity,
                    "An error occurred. Please try again in some time.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
