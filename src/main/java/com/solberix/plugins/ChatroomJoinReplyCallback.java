/*
 * Turns the server's reply to a join request into app state. On success it records the chatroom's
 * id, name and password in the shared SessionData, saves the member list to preferences, opens
 * ChatroomActivity and then tells the caller. An error reply, unparsable JSON, a missing field or
 * a network failure ends in the caller's failCallback instead.
 */
package com.solberix.plugins;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solberix.activities.ChatroomActivity;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a join: the joined chatroom becomes the current one, its members the shown ones, and it opens; a refusal
 * ({"error"}) is shown.
 */
class ChatroomJoinReplyCallback implements VolleyAjaxCallbacks {

	final Context context;
	final long chatroomId;
	final String chatroomName;
	final CometchatCallbacks callbacks;

	ChatroomJoinReplyCallback(Context context, long chatroomId, String chatroomName, CometchatCallbacks callbacks) {
		this.context = context;
		this.chatroomId = chatroomId;
		this.chatroomName = chatroomName;
		this.callbacks = callbacks;
	}

	@Override
	public void successCallback(String response) {
		try {
			JSONObject reply = new JSONObject(response);
			// A reply with an "error" key stops here: its text is toasted and the session is left
			// as it was.
			if (reply.has("error")) {
				Toast.makeText(context, reply.getString("error"), Toast.LENGTH_SHORT).show();
				callbacks.failCallback();
				return;
			}
			SessionData sessionData = SessionData.getInstance();
			sessionData.setCurrentChatroom(chatroomId);
			sessionData.setCurrentChatroomName(chatroomName);
			sessionData.setCurrentChatroomPassword(reply.getString("password"));
			// The members are kept as the JSON array's text under "CHATROOM_MEMBERS", so whoever
			// reads them back must parse them again.
			PreferenceHelper.save("CHATROOM_MEMBERS", reply.getJSONArray("members").toString());
			context.startActivity(new Intent(context, ChatroomActivity.class));
			callbacks.successCallback();
		} catch (JSONException e) {
			callbacks.failCallback();
		}
	}

	@Override
	public void failCallback(String response, boolean isAborted) {
		callbacks.failCallback();
	}
}
