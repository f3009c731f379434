/*
 * Receives the result of loading the device contacts for the SMS invite screen. With at least one
 * contact, it builds the adapter, configures the token field, stops the spinner and enables the
 * field. With none, it shows a toast and hides the spinner, and on failure it only hides the
 * spinner.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.Toast;

import com.solberix.adapters.InviteViaSmsAdapter;
import com.solberix.interfaces.ContactsCallback;
import com.solberix.pojos.ContactPojo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle;

import java.util.ArrayList;

class InviteContactsCallback implements ContactsCallback {

	private final InviteViaSmsActivity activity;
	private final ProgressWheel progressWheel;

	InviteContactsCallback(InviteViaSmsActivity activity, ProgressWheel progressWheel) {
		this.activity = activity;
		this.progressWheel = progressWheel;
	}

	@Override
	public void successCallback(ArrayList<ContactPojo> contacts) {
		if (contacts.size() > 0) {
			activity.adapter = new InviteViaSmsAdapter(activity, contacts);
			// Duplicates are refused so each contact can be picked once, and the Delete click
			// style removes a token when it is tapped.
			activity.contactsView.allowDuplicates(false);
			activity.contactsView.setAdapter(activity.adapter);
			activity.contactsView.setTokenListener(activity);
			activity.contactsView.setTokenClickStyle(TokenClickStyle.Delete);
			// Texts come from the invite and mobile language objects when they are loaded;
			// otherwise the English defaults are used.
			activity.contactsView.setHint((activity.inviteLanguage == null) ? "Type a name" : activity.inviteLanguage.getContactsHint());
			progressWheel.stopSpinning();
			progressWheel.setVisibility(View.GONE);
			activity.contactsView.setEnabled(true);
			activity.contactsView.setAlpha(1.0f);
		} else {
			// An empty list is reported to the user, but the field's enabled state and alpha are
			// left as they were.
			Toast.makeText(activity, (activity.mobileLanguage == null) ? "No contacts found." : activity.mobileLanguage.get73(), Toast.LENGTH_LONG)
					.show();
			progressWheel.stopSpinning();
			progressWheel.setVisibility(View.GONE);
		}
	}

	@Override
	public void failCallback(String reason) {
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.GONE);
	}
}
