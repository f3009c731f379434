/*
 * Asks the server to resend the verification code. It posts to the phone registration URL with
 * action resend_code, plus the phone number and temporary id read from preferences;
 * ResendCodeCallback shows the outcome.
 */
package com.solberix.activities;

import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;

class ResendCodeClickListener implements View.OnClickListener {
    final VerificationActivity activity;

    ResendCodeClickListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(),
                URLFactory.getPhoneRegisterURL(),
                new ResendCodeCallback(this));
        volleyHelper.addNameValuePair("phone", PreferenceHelper.get("CURRENT_PHONE"));
        volleyHelper.addNameValuePair("action", "resend_code");
        volleyHelper.addNameValuePair("temp_id",
                PreferenceHelper.get("TEMP_ID"));
        volleyHelper.sendAjax();
    }
}
