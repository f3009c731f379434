/*
 * Dialog button listener that posts the chatroom id as "id" to the delete-chatroom URL. It passes
 * itself to ChatroomDeleteCallback, which reads the id back on success.
 */
package com.solberix.plugins;

import android.content.DialogInterface;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;

final class ChatroomDeleteClickListener implements DialogInterface.OnClickListener {
	
	final long chatroomId;
	ChatroomDeleteClickListener(long chatroomId) {
		super();
		this.chatroomId = chatroomId;
	}
	
	/**
	 * Runs for any button, since which is not checked.
	 */
	@Override
    public void onClick(DialogInterface dialog, int which) {
		VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getDeleteChatroomURL(), new ChatroomDeleteCallback(this));
		volleyHelper.addNameValuePair("id", chatroomId);
		volleyHelper.sendCallBack(false);
		volleyHelper.sendAjax();
    }
}
