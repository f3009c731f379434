/*
 * Carries the tapped chatroom and the dialog's password field until the join button is pressed.
 */
package com.solberix.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

import com.solberix.models.Chatroom;

/**
 * The password dialog's join button: joins the protected chatroom with the typed password.
 */
class ChatroomPasswordListener implements DialogInterface.OnClickListener {

	final ChatroomFragment fragment;
	final Chatroom chatroom;
	final EditText passwordField;

	ChatroomPasswordListener(ChatroomFragment fragment, Chatroom chatroom, EditText passwordField) {
		this.fragment = fragment;
		this.chatroom = chatroom;
		this.passwordField = passwordField;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The text is read at click time. An empty field joins with an empty password.
		fragment.joinChatroom(chatroom, passwordField.getText().toString());
	}
}
