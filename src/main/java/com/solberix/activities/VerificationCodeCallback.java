/*
 * Handles the server's answer to a code check. A reply counts as success only when it parses as a
 * JSON object with a "success" key. Every other answer goes through failCallback, which marks the
 * field and stops the progress.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.helpers.LoginHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

/**
 * The server's check of the verification code: a right code ({"success"}) leads on to creating
 * the profile; a wrong one is marked on the code field.
 */
class VerificationCodeCallback implements VolleyAjaxCallbacks {
    final VerificationSubmitClickListener parent;

    VerificationCodeCallback(VerificationSubmitClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback(String response) {
        boolean verified = false;
        try {
            // A reply that is not a JSON object throws, which leaves verified false, so it is
            // reported as a failure with its raw text.
            verified = new JSONObject(response).has("success");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!verified) {
            failCallback(response, false);
            return;
        }
        parent.activity.hideProgress();
        parent.activity.startActivity(new Intent(parent.activity, CreateProfileActivity.class));
        parent.activity.finish();
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // An aborted request gets the connection message; otherwise the text comes from
        // LoginHelper.getError, given the response and a fallback.
        parent.activity.codeEditText.setError(isAborted ? "Please check your internet connection"
                : LoginHelper.getError(response, "The code could not be checked"));
        parent.activity.hideProgress();
    }
}
