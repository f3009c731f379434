/*
 * Validates the phone number typed on the phone screen and posts a register request for it. The
 * loading indicator is shown first and is hidden here when the number is too short. Otherwise,
 * PhoneRegisterCallback receives the reply along with the country code and number.
 */
package com.solberix.activities;

import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.EncryptionHelper;
import com.solberix.helpers.VolleyHelper;

class PhoneRegisterClickListener implements View.OnClickListener {

	final PhoneNumberActivity activity;

	PhoneRegisterClickListener(PhoneNumberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showLoading();
		final String phoneNumber = activity.phoneNumberField.getText().toString().trim();
		final String countryCode = activity.countryCodeField.getText().toString().trim();

		// Only the number part is checked, and by length alone: 7 characters are rejected, while 8
		// pass whatever they contain.
		if (phoneNumber.length() < 8) {
			activity.phoneNumberField.setError((activity.phoneLanguage == null) ? "Phone number can not be short than 8 numbers" : activity.phoneLanguage
					.getInvalidPhone());
			activity.hideLoading();
		} else {
			VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(), URLFactory.getPhoneRegisterURL(),
					new PhoneRegisterCallback(this, countryCode, phoneNumber));

			try {
				volleyHelper.addNameValuePair("action", "register");
				// The server gets the code and number joined without a separator, so 44 and
				// 12345678 give 4412345678, plus the encodeIntoMD5 result of that same string.
				volleyHelper.addNameValuePair("phone", countryCode + phoneNumber);
				volleyHelper.addNameValuePair("phone_hash", EncryptionHelper.encodeIntoMD5(countryCode + phoneNumber));
				volleyHelper.sendAjax();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
