/*
 * Chooses buddies to invite to a chatroom. The room comes from the intent extras or, when they are
 * missing, from the current chatroom in SessionData. Typing in the search box rebuilds the list
 * from Buddy.searchBuddies. The send, close and focus listeners receive this activity to read its
 * fields.
 */
package com.solberix.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SearchView;

import com.christlobby.chat.R;
import com.solberix.adapters.InviteUserListAdapter;
import com.solberix.models.Buddy;
import com.solberix.utils.SessionData;
import com.solberix.utils.SuperActivity;

/**
 * Invites buddies to the chatroom (extras CHATROOM_ID and CHATROOM_NAME): the search narrows the
 * list by name; the invite button sends one invitation per checked buddy.
 */
public class InviteUserActivity extends SuperActivity implements SearchView.OnQueryTextListener {

	long chatroomId;
	String chatroomName;
	InviteUserListAdapter inviteAdapter;
	SearchView searchView;
	boolean isSearching;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_users);
		// Without the CHATROOM_ID extra, the current chatroom's id from SessionData is used.
		chatroomId = getIntent().getLongExtra("CHATROOM_ID", SessionData.getInstance().getCurrentChatroom());
		// hasExtra is checked so a missing name falls back to the session's current chatroom name
		// and does not leave null.
		chatroomName = getIntent().hasExtra("CHATROOM_NAME") ? getIntent().getStringExtra("CHATROOM_NAME")
				: SessionData.getInstance().getCurrentChatroomName();
		setActionBarTitle(getString(R.string.invite_users));
		// An empty query fills the list at start, just as a cleared search box does.
		inviteAdapter = new InviteUserListAdapter(this, Buddy.searchBuddies(""));
		((ListView) findViewById(R.id.listViewInviteUsers)).setAdapter(inviteAdapter);
		searchView = (SearchView) findViewById(R.id.searchViewInviteUsers);
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener(new InviteUserSearchFocusListener(this));
		findViewById(R.id.buttonInviteUsers).setOnClickListener(new InviteUserSendListener(this));
		findViewById(R.id.buttonInviteUsersClose).setOnClickListener(new InviteUserCloseListener(this));
	}

	@Override
	public boolean onQueryTextChange(String text) {
		// Replaces, not appends: clear first, then add the buddies that match the new text.
		inviteAdapter.clear();
		inviteAdapter.addAll(Buddy.searchBuddies(text));
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Submitting the search filters the same way as typing.
		return onQueryTextChange(text);
	}
}
