/*
 * Finishes a chatroom deletion once the server accepts it. The chatroom id is read from the
 * listener that sent the request, and the local record is removed. A broadcast then asks the
 * chatroom list to refresh fully.
 */
package com.solberix.plugins;

import android.content.Context;
import android.content.Intent;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Chatroom;
import com.solberix.utils.SessionData;

class ChatroomDeleteCallback implements VolleyAjaxCallbacks {

	/**
	 * The listener that issued the delete request, kept here as the source of the chatroom id.
	 */
	final ChatroomDeleteClickListener deleteListener;
	ChatroomDeleteCallback(ChatroomDeleteClickListener deleteListener) { 
		this.deleteListener = deleteListener;
	}

	@Override
	public void successCallback(String ajaxResponse) {
		Chatroom.deleteChatroom(deleteListener.chatroomId);
		final Context context = PreferenceHelper.getContext();
		Intent i = new Intent("CHATROOM_HEARTBEAT_UPDATAION");
		i.putExtra("REFRESH_FULL_CHATROOM_LIST_FRAGMENT", 1);
		context.sendBroadcast(i);
		final SessionData sessionData = SessionData.getInstance();
		sessionData.setChatroomListBroadcastMissed(true);
	}

	/**
	 * On failure nothing happens, so the local chatroom record and the list stay as they were.
	 */
	@Override
	public void failCallback(String failMessage, boolean dismissDialogs) {
	}
}
