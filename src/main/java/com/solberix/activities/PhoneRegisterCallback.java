package com.solberix.activities;

import android.content.Intent;

import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

/**
 * The server's reply to a phone number registration ({"temp_id"}): the number and the
 * registration's temp id are kept for the verification screen, which opens; a refusal is marked on
 * the number.
 */
class PhoneRegisterCallback implements VolleyAjaxCallbacks {
    final PhoneRegisterClickListener parent;
    final String countryCode;
    final String phoneNumber;

    PhoneRegisterCallback(PhoneRegisterClickListener parent, String countryCode, String phoneNumber) {
        this.parent = parent;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void successCallback(String response) {
        String tempId = null;
        try {
            tempId = new JSONObject(response).optString("temp_id", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tempId == null) {
            failCallback(response, false);
            return;
        }
        PreferenceHelper.save("CURRENT_PHONE", countryCode + phoneNumber);
        PreferenceHelper.save("TEMP_ID", tempId);
        parent.activity.hideLoading();
        parent.activity.startActivity(new Intent(parent.activity, VerificationActivity.class));
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        parent.activity.phoneNumberField.setError(isAborted ? "Please check your internet connection"
                : LoginHelper.getError(response, "The phone number could not be registered"));
        parent.activity.hideLoading();
    }
}
