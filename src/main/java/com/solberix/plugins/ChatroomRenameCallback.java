/*
 * Handles the server reply to a chatroom rename. The request's dialog and the shared chatroom
 * dialog are closed whatever the result. Only a reply of exactly "1" stores the new name on the
 * chatroom and saves it.
 */
package com.solberix.plugins;

import android.text.TextUtils;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.SessionData;

class ChatroomRenameCallback implements VolleyAjaxCallbacks {

	final ChatroomRenameRequest request;
	final String newName;

	ChatroomRenameCallback(ChatroomRenameRequest request, String newName) { 
		this.request = request;
		this.newName = newName;
	}

	@Override
	public void successCallback(String ajaxResponse) {
		request.dialog.dismiss();
		ChatroomManager.chatroomDialog.dismiss();
		// Any other reply, including an empty one, counts as a refusal: the dialogs close but the
		// name is unchanged.
		if (!TextUtils.isEmpty(ajaxResponse) && ajaxResponse.equals("1")) {
			request.chatroom.name  = newName;
			request.chatroom.save();
			SessionData.getInstance().setCurrentChatroomName(request.chatroomName);
			ChatroomManager.chatroomDialog.dismiss();
		}

	}

	@Override
	public void failCallback(String failMessage, boolean dismissDialogs) {
		// Failure closes the same two dialogs, in reverse order, and leaves the chatroom
		// unchanged.
		ChatroomManager.chatroomDialog.dismiss();
		request.dialog.dismiss();

	}
}
