/*
 * Turns the server's reply to an add-buddy request into a stored buddy, and then into a plain
 * success or failure for the caller.
 */
package com.solberix.helpers;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

/**
 * The server's answer to adding a buddy: the new buddy is stored as the heartbeat stores one; a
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
			HeartbeatCallback.storeBuddy(new JSONObject(response));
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
