/*
 * Click listener that forwards any tap on its view to the chat activity's performChatAction.
 */
package com.solberix.activities;

import android.view.View;

class ChatActionClickListener implements View.OnClickListener {

	private final SingleChatActivity activity;

	ChatActionClickListener(SingleChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.performChatAction();
	}
}
