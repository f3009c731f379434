/*
 * Keeps the chatroom tab in step with storage. The list is filled when the view is made, and
 * filled again in onResume when a chatroom broadcast came while the tab was paused. The receiver
 * listens only between onResume and onPause, so the missed flag is what catches changes made in
 * between. Joining hands the request to ChatroomManager and holds a progress dialog until the
 * callback answers.
 */
package com.solberix.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.adapters.ChatroomListAdapter;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.Chatroom;
import com.solberix.plugins.ChatroomManager;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SessionData;

import java.util.ArrayList;

/**
 * The chatroom tab: the stored chatrooms; a tapped one is joined (a protected one asks for its
 * password first); its button creates one. Reloads on the heartbeat's chatroom broadcasts.
 */
public class ChatroomFragment extends Fragment {

	/**
	 * Package-visible so that the item click listener can read the tapped chatroom.
	 */
	ChatroomListAdapter adapter;
	private ChatroomListReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chatrooms, container, false);
		adapter = new ChatroomListAdapter(getActivity(), new ArrayList<Chatroom>());
		ListView listView = (ListView) view.findViewById(R.id.listViewChatrooms);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ChatroomItemClickListener(this));
		view.findViewById(R.id.buttonCreateChatroom).setOnClickListener(new CreateChatroomClickListener(this));
		receiver = new ChatroomListReceiver(this);
		showChatrooms();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and unregistered on every pause, so the two calls must stay
		// paired.
		CommonUtils.registerReceiver(getActivity(), receiver, "CHATROOM_HEARTBEAT_UPDATAION");
		// The flag is cleared before reloading, because a list read from storage now already holds
		// whatever the missed broadcast announced.
		if (SessionData.getInstance().isChatroomListBroadcastMissed()) {
			SessionData.getInstance().setChatroomListBroadcastMissed(false);
			showChatrooms();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
	}

	void showChatrooms() {
		adapter.clear();
		adapter.addAll(Chatroom.getAllChatrooms());
	}

	/** Joins the chatroom with a progress dialog up until the server answers. */
	void joinChatroom(Chatroom chatroom, String password) {
		ProgressDialog dialog = ProgressDialog.show(getActivity(), "", JsonPhp.getInstance().getLang().getMobile().get30());
		ChatroomManager.joinChatroom(chatroom.chatroomId, chatroom.name, password, 0, getActivity(), new ChatroomJoinDialogCallback(dialog));
	}
}
