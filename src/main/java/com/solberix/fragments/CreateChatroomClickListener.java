/*
 * Starts the chatroom creation screen when the chatroom tab's create button is tapped, using the
 * fragment's activity as the context.
 */
package com.solberix.fragments;

import android.content.Intent;
import android.view.View;

import com.solberix.activities.CreateChatroomActivity;

/**
 * Opens the screen that creates a chatroom.
 */
class CreateChatroomClickListener implements View.OnClickListener {

	final ChatroomFragment fragment;

	CreateChatroomClickListener(ChatroomFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startActivity(new Intent(fragment.getActivity(), CreateChatroomActivity.class));
	}
}
