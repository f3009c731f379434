package com.solberix.activities;

import android.app.AlertDialog;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.adapters.UnbanChatroomUserAdapter;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.pojos.ChatroomMembers;
import com.solberix.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's list of the users banned from the chatroom, shown to its creator with a check box
 * each; the unban button lets the checked ones back.
 */
class BannedUsersCallback implements VolleyAjaxCallbacks {

	final ChatroomActivity activity;

	BannedUsersCallback(ChatroomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void successCallback(String response) {
		try {
			JSONArray users = new JSONObject(response).getJSONArray("users");
			ArrayList<ChatroomMembers> banned = new ArrayList<ChatroomMembers>();
			for (int i = 0; i < users.length(); i++) {
				banned.add(new ChatroomMembers(users.getJSONObject(i)));
			}
			UnbanChatroomUserAdapter adapter = new UnbanChatroomUserAdapter(activity, banned);
			ListView listView = new ListView(activity);
			listView.setAdapter(adapter);
			new AlertDialog.Builder(activity)
					.setTitle(R.string.unban_users)
					.setView(listView)
					.setPositiveButton(R.string.unban, new UnbanClickListener(activity, adapter))
					.setNegativeButton(R.string.cancel, new NoOpDialogListener())
					.show();
		} catch (Exception e) {
			Logger.error("banned users: " + e.getMessage());
		}
	}

	@Override
	public void failCallback(String response, boolean isAborted) {
	}
}
