/*
 * Handles the server reply to sending one message from the send screen. On success, if the
 * activity keeps sent messages, each object in a JSON array reply is stored as a one-on-one
 * message with the reply's id and from fields and the typed text. A broadcast then asks the buddy
 * list to refresh. In all success cases the keyboard is hidden, the field cleared and the activity
 * finished. On failure, onSendFailed runs and a connection toast may appear.
 */
package com.solberix.activities;

import android.content.Intent;
import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class OfflineMessageCallback implements VolleyAjaxCallbacks {

	private final SendMessageClickListener owner;

	OfflineMessageCallback(SendMessageClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void successCallback(String result) {
		if (owner.activity.saveSentMessages) {
			try {
				// nextValue checks the reply's shape first; a JSON object or plain text reply is
				// skipped without saving anything.
				Object json = new JSONTokener(result).nextValue();
				if (json instanceof JSONArray) {
					try {
						long id = SessionData.getInstance().getId();
						long time = System.currentTimeMillis();
						// The text is read before the field is cleared below, so every saved row
						// holds the same message and the same timestamp.
						String message = owner.activity.messageField.getText().toString();
						JSONArray array = new JSONArray(result);
						int length = array.length();
						for (int i = 0; i < length; i++) {
							JSONObject object = array.getJSONObject(i);
							long from = object.getLong("from");
							new OneOnOneMessage(object.getLong("id"), id, from, message, time, 1, 1, "0", "",
									1, 1).save();
						}
						// The refresh broadcast is sent only when at least one row was saved.
						if (length > 0) {
							Intent broadCastIntent = new Intent("ONE_ON_ONE_HEARTBEAT_UPDATAION");
							broadCastIntent.putExtra("REFRESH_FULL_BUDDY_LIST_FRAGMENT", 1);
							owner.activity.sendBroadcast(broadCastIntent);
							SessionData.getInstance().setBuddyListBroadcastMissed(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		owner.activity.hideKeyboard();
		owner.activity.messageField.setText("");
		owner.activity.finish();
	}

	@Override
	public void failCallback(String reason, boolean dayChange) {
		owner.activity.onSendFailed();
		if (dayChange) {
			Toast.makeText(owner.activity.getApplicationContext(),
					(JsonPhp.getInstance().getLang() == null) ? "Please check your internet connection" : JsonPhp.getInstance()
							.getLang().getMobile().get24(), Toast.LENGTH_SHORT).show();
		}
	}
}
