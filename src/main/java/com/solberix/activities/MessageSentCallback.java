/*
 * Handles the server reply to a sent chatroom message: on success it stores the returned id and
 * sent time on the message and passes the message to the activity; when the server cannot be
 * reached it shows a toast.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.ChatroomMessage;

import org.json.JSONObject;

class MessageSentCallback implements VolleyAjaxCallbacks
{
	final ChatroomActivity activity;

	final ChatroomMessage message;

	MessageSentCallback (final ChatroomActivity chatroomActivity, final ChatroomMessage m) {
		activity = chatroomActivity;
		message = m;
	}

	@Override
	public void successCallback (String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			message.remoteId = jsonObject.getLong("id");

			if (jsonObject.has("sent")) {
				message.sentTimestamp = jsonObject.getLong("sent");
			} else {
				message.sentTimestamp = System.currentTimeMillis();
			}

			activity.onMessageSent(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void failCallback (String url, boolean serverNotReachedError) {
		// Failures where the server was reached show nothing.
		if (serverNotReachedError) {
			Toast.makeText(activity.getApplicationContext(), activity.lang.getMobile().get24(), Toast.LENGTH_SHORT).show();
		}
	}
}
