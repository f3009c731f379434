/*
 * Handles the server reply to sending a chatroom message. On success it pulls the JSON object out
 * of the response, copies the server id, timestamp and text into the pending message and hands it
 * to the activity. On failure it shows a toast only for network errors.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.Logger;

import org.json.JSONObject;

class SendMessageCallback implements VolleyAjaxCallbacks {

	final ChatroomActivity activity;
	final ChatroomMessage message;

	SendMessageCallback(ChatroomActivity activity, ChatroomMessage message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void successCallback(String dataString) {
		try {
			// Keeps only the text from the first "{" to the last "}", so "cb({...})" becomes
			// "{...}"; a reply with no braces throws here and lands in the catch below.
			dataString = dataString.substring(dataString.indexOf("{"), dataString.lastIndexOf("}") + 1);
			JSONObject jobj = new JSONObject(dataString);
			Long statusCode = jobj.getLong("id");
			// An id of -1 is only logged, and the message is never pushed to the activity.
			if (statusCode == -1L) {
				Logger.error("you are banned by other user");
			} else {
				message.remoteId = statusCode;
				if (jobj.has("sent")) {
					message.sentTimestamp = jobj.getLong("sent");
				} else {
					// Without a server "sent" value, the device clock in milliseconds is used
					// instead.
					message.sentTimestamp = System.currentTimeMillis();
				}
				// The displayed text is replaced by the server's "m" value, not kept as typed.
				message.message = jobj.getString("m");
				activity.pushMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void failCallback(String errorMessage, boolean networkError) {
		// Non-network failures are ignored, and the English text is used when the activity has no
		// language data.
		if (networkError) {
			Toast.makeText(activity.getApplicationContext(),
					(null == activity.lang) ? "Please check your internet connection" : activity.lang.getMobile().get24(),
					Toast.LENGTH_SHORT).show();
		}
	}
}
