/*
 * Adds or removes one user's id in a shared set as that user's check box changes.
 */
package com.solberix.adapters;

import android.widget.CompoundButton;

import java.util.Set;

/**
 * Keeps a user's id in the set while the user's check box is checked.
 */
class UserSelectListener implements CompoundButton.OnCheckedChangeListener {

	final Set<Long> selectedUsers;
	final Long userId;

	UserSelectListener(Set<Long> selectedUsers, Long userId) {
		this.selectedUsers = selectedUsers;
		this.userId = userId;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Adding an id already present or removing one that is absent leaves the set unchanged, so
		// repeated events do no harm.
		if (isChecked) {
			selectedUsers.add(userId);
		} else {
			selectedUsers.remove(userId);
		}
	}
}
