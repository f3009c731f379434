/*
 * Completes profile registration after the server call. On success it stores CURRENT_PHONE as
 * MY_PHONE_NUMBER, first calling handlePhoneNumberChange if the two differ. It then sends
 * contacts, marks the user logged in with registration status "2", removes leftover registration
 * keys and opens CometChatActivity as the root of a new task. Both outcomes dismiss the progress
 * dialog shown by CreateProfileClickListener.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;

/**
 * This callback is called upon completion of registration
 *
 */
class ProfileRegistrationCallback implements CometchatCallbacks {

	final CreateProfileClickListener clickListener;

	ProfileRegistrationCallback(CreateProfileClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void successCallback() {

		// if the previous saved phone number is different from new then
		if (!PreferenceHelper.get("CURRENT_PHONE").equals(PreferenceHelper.get("MY_PHONE_NUMBER"))) {
			clickListener.activity.handlePhoneNumberChange();
		}
		// This save must come after the comparison, or the check would always see equal values.
		PreferenceHelper.save("MY_PHONE_NUMBER", PreferenceHelper.get("CURRENT_PHONE"));
		CreateProfileActivity.sendContacts(clickListener.activity);
		PreferenceHelper.save("LOGGED_IN", "1");
		PreferenceHelper.save("REGISTRATION_STATUS","2");
		// Clearing these keys stops stale registration and email-change data from surviving into
		// the logged-in session.
		PreferenceHelper.removeKey("SECOND_VERI_CODE");
		PreferenceHelper.removeKey("USER_PREVIOUS_AVATAR");
		PreferenceHelper.removeKey("USER_PREVIOUS_NAME");
		PreferenceHelper.removeKey("USER_EMAIL");
		PreferenceHelper.removeKey("CHANGE_EMAIL");

		Intent intent = new Intent(clickListener.activity,CometChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		clickListener.activity.startActivity(intent);
		clickListener.activity.finish();

		clickListener.activity.progressDialog.dismiss();
	}

	@Override
	public void failCallback() {
		clickListener.activity.progressDialog.dismiss();
	}
}
