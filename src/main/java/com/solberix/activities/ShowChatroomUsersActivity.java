package com.solberix.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.adapters.ChatroomUsersListAdapter;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.pojos.ChatroomMembers;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;
import com.solberix.utils.SuperActivity;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The members of the current chatroom, as the heartbeat last stored them (CHATROOM_MEMBERS);
 * refreshed by its broadcasts, and read again when the screen comes back. A tapped member opens the settings (oneself) or a chat.
 */
public class ShowChatroomUsersActivity extends SuperActivity {

	ArrayList<ChatroomMembers> members = new ArrayList<ChatroomMembers>();
	private ChatroomUsersListAdapter adapter;
	private ChatroomMembersReceiver receiver;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_chatroom_users);
		setActionBarTitle(SessionData.getInstance().getCurrentChatroomName());
		adapter = new ChatroomUsersListAdapter(this, members);
		ListView listView = (ListView) findViewById(R.id.listViewChatroomMembers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ChatroomMemberClickListener(this));
		receiver = new ChatroomMembersReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.registerReceiver(this, receiver, "CHATROOM_HEARTBEAT_UPDATAION");
		populateMembers(PreferenceHelper.get("CHATROOM_MEMBERS"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/** Shows the members that the list (a JSON array of the change feed's members) names. */
	void populateMembers(String list) {
		adapter.clear();
		try {
			JSONArray json = new JSONArray(TextUtils.isEmpty(list) ? "[]" : list);
			for (int i = 0; i < json.length(); i++) {
				adapter.add(new ChatroomMembers(json.getJSONObject(i)));
			}
		} catch (Exception e) {
			Logger.error("chatroom members: " + e.getMessage());
		}
	}

	void showProgressDialog() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
	}

	void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
