package com.solberix.helpers;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Buddy;

import org.json.JSONObject;

/**
 * The server's answer to adding a buddy: the new buddy ({"id", "n", "s", "m"}) is stored; a
 * refusal ({"error"}) fails.
 */
class AddBuddyReplyCallback implements VolleyAjaxCallbacks {

	final CometchatCallbacks callbacks;

	AddBuddyReplyCallback(CometchatCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void successCallback(String response) {
		try {
			JSONObject json = new JSONObject(response);
			Buddy buddy = new Buddy();
			buddy.buddyId = json.getLong("id");
			buddy.name = json.getString("n");
			buddy.status = json.getString("s");
			buddy.statusMessage = json.getString("m");
			buddy.save();
			callbacks.successCallback();
		} catch (Exception e) {
			callbacks.failCallback();
		}
	}

	@Override
	public void failCallback(String response, boolean isAborted) {
		callbacks.failCallback();
	}
}
