/*
 * Decides how a tapped chatroom is joined. An open one is joined at once; a protected one only
 * after a dialog collects the password and its join button hands it to the fragment.
 */
package com.solberix.fragments;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.solberix.models.Chatroom;

/**
 * Joins the tapped chatroom; a protected one (type 1) asks for its password first.
 */
class ChatroomItemClickListener implements AdapterView.OnItemClickListener {

	final ChatroomFragment fragment;

	ChatroomItemClickListener(ChatroomFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Chatroom chatroom = fragment.adapter.getItem(position);
		if (chatroom.type == 1) {
			EditText passwordField = new EditText(fragment.getActivity());
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(fragment.getActivity())
					.setTitle(R.string.chatroom_password)
					.setView(passwordField)
					.setPositiveButton(R.string.join, new ChatroomPasswordListener(fragment, chatroom, passwordField))
					.setNegativeButton(R.string.cancel, null)
					.show();
		} else {
			// Every type other than 1 is joined with an empty password.
			fragment.joinChatroom(chatroom, "");
		}
	}
}
