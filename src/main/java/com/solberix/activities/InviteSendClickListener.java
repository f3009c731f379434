/*
 * Send handler for SMS invites. A non-blank message goes to the contacts currently tokenized in
 * the field, while a blank one only shows a toast.
 */
package com.solberix.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class InviteSendClickListener implements View.OnClickListener {

	private final InviteViaSmsActivity activity;
	private final EditText inputText;

	InviteSendClickListener(InviteViaSmsActivity activity, EditText inputText) {
		this.activity = activity;
		this.inputText = inputText;
	}

	@Override
	public void onClick(View v) {
		String message = inputText.getText().toString().trim();
		if (!TextUtils.isEmpty(message)) {
			// The selection is read at send time, so tokens added or removed just before the tap
			// are included.
			activity.selectedContacts = activity.contactsView.getObjects();
			activity.sendMessageToContacts(message);
		} else {
			Toast.makeText(activity, (activity.mobileLanguage == null) ? "Cannot send empty message." : activity.mobileLanguage.get71(), Toast.LENGTH_LONG)
					.show();
		}
	}
}
