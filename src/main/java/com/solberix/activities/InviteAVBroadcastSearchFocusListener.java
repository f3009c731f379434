/*
 * Collapses the broadcast invite screen's search view to its icon when it loses focus with an
 * empty query. When it gains focus while expanded, it sets the expanded state again.
 */
package com.solberix.activities;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

class InviteAVBroadcastSearchFocusListener implements View.OnFocusChangeListener {

	final InviteAVBroadcastUsers	activity;

	InviteAVBroadcastSearchFocusListener(InviteAVBroadcastUsers activity) {
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			if (TextUtils.isEmpty(activity.searchView.getQuery())) {
				activity.searchView.setIconified(true);
			}
		} else {
			if (!activity.searchView.isIconified()) {
				activity.searchView.setIconified(false);
			}
		}
	}
}
