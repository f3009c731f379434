/*
 * Keeps one lazily created singleton that sends add-buddy requests, whose replies
 * AddBuddyReplyCallback turns into calls on the caller's callbacks.
 */
package com.solberix.helpers;

import android.content.Context;

import com.solberix.factories.URLFactory;
import com.solberix.interfaces.CometchatCallbacks;

/**
 * Asks the server on behalf of the user's chats.
 */
public class MessageHelper {
	private static MessageHelper instance;

	public static synchronized MessageHelper getInstance() {
		// Synchronized so two threads calling at once cannot create two instances.
		if (instance == null) {
			instance = new MessageHelper();
		}
		return instance;
	}

	/** Makes the user a buddy on the server and stores the buddy; then the callbacks are told. */
	public void addNewBuddy(Long userId, Context context, CometchatCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getAddBuddyURL(), new AddBuddyReplyCallback(callbacks));
		volleyHelper.addNameValuePair("id", userId);
		volleyHelper.sendAjax();
	}
}
