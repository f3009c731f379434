/*
 * Reads the typed name on click, shows a progress dialog and posts the id and name, passing itself
 * to ChatroomRenameCallback so the reply can reach the dialog and the name.
 */
package com.solberix.plugins;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.models.Chatroom;

/**
 * The rename dialog's rename button: sends the typed name to the server, with a progress dialog
 * up until ChatroomRenameCallback has the answer.
 */
class ChatroomRenameRequest implements View.OnClickListener {

	final long chatroomId;
	final Chatroom chatroom;
	final EditText nameField;
	/** The name asked for. */
	String chatroomName;
	/**
	 * Set on each click; ChatroomRenameCallback gets this object and so can reach it.
	 */
	ProgressDialog dialog;

	ChatroomRenameRequest(long chatroomId, Chatroom chatroom, EditText nameField) {
		this.chatroomId = chatroomId;
		this.chatroom = chatroom;
		this.nameField = nameField;
	}

	@Override
	public void onClick(View v) {
		// Trimmed, so surrounding spaces never reach the server; an empty name is still sent.
		chatroomName = nameField.getText().toString().trim();
		dialog = ProgressDialog.show(v.getContext(), "", v.getContext().getString(R.string.renaming_chatroom));
		VolleyHelper volleyHelper = new VolleyHelper(v.getContext(), URLFactory.getRenameChatroomURL(), new ChatroomRenameCallback(this, chatroomName));
		volleyHelper.addNameValuePair("id", chatroomId);
		volleyHelper.addNameValuePair("name", chatroomName);
		// Configured before sendAjax, because the request goes out on that call.
		volleyHelper.sendCallBack(false);
		volleyHelper.sendAjax();
	}
}
