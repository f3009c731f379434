/*
 * Submit handler of the verification screen: it checks that a code was typed, shows the progress,
 * and posts the code with the phone and temp id from preferences to the phone register URL.
 * VerificationCodeCallback then handles the answer and hides the progress.
 */
package com.solberix.activities;

import android.text.TextUtils;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;

/**
 * Sends the code typed for the phone number and temp id saved at registration to the server.
 */
class VerificationSubmitClickListener implements View.OnClickListener {
    final VerificationActivity activity;

    VerificationSubmitClickListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String code = activity.codeEditText.getText().toString().trim();
        // Surrounding spaces are trimmed first, so a code of only spaces counts as empty and sends
        // nothing.
        if (TextUtils.isEmpty(code)) {
            activity.codeEditText.setError("Please enter the verification code");
            return;
        }
        activity.showProgress();
        VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(), URLFactory.getPhoneRegisterURL(),
                new VerificationCodeCallback(this));
        volleyHelper.addNameValuePair("action", "verify");
        volleyHelper.addNameValuePair("phone", PreferenceHelper.get("CURRENT_PHONE"));
        volleyHelper.addNameValuePair("temp_id", PreferenceHelper.get("TEMP_ID"));
        volleyHelper.addNameValuePair("code", code);
        volleyHelper.sendAjax();
    }
}
