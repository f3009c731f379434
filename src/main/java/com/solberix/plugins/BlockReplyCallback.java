/*
 * Turns the block request's reply into a plain success or failure; a transport failure and a
 * malformed reply look the same to the caller.
 */
package com.solberix.plugins;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

/**
 * The server's reply to a block: {"id" of the blocked buddy} is success, anything else failure.
 */
class BlockReplyCallback implements VolleyAjaxCallbacks {

	final CometchatCallbacks callbacks;

	BlockReplyCallback(CometchatCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void successCallback(String response) {
		try {
			new JSONObject(response).getLong("id");
		} catch (Exception e) {
			callbacks.failCallback();
			return;
		}
		// Called outside the try, so an exception from the caller's success handler is not turned
		// into a failure call.
		callbacks.successCallback();
	}

	@Override
	public void failCallback(String response, boolean isAborted) {
		callbacks.failCallback();
	}
}
