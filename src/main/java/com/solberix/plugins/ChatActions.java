/*
 * Sends the user's actions on a one-to-one chat to the server as form posts through VolleyHelper,
 * each with its own reply callback. Blocking posts the buddy's id as "to" and hands the reply,
 * through BlockReplyCallback, to the caller's callbacks. Reporting posts the id as "id" and leaves
 * everything after the reply to ReportConversationCallback.
 */
package com.solberix.plugins;

import android.content.Context;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;

/**
 * What the user can do about a one-to-one chat on the server: block the buddy, report the
 * conversation.
 */
public class ChatActions {

	/** Blocks the buddy: the server refuses the buddy's messages from now on. */
	public static void blockUser(Context context, long buddyId, CometchatCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getBlockUserURL(), new BlockReplyCallback(callbacks));
		volleyHelper.addNameValuePair("to", buddyId);
		volleyHelper.sendAjax();
	}

	/** Reports the conversation with the buddy for the issue, with the token the server gives first. */
	public static void reportConversation(Context context, long buddyId, String issue) {
		// The issue is not among this post's pairs; only the callback holds it, together with the
		// buddy id.
		VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getReportConversationURL(),
				new ReportConversationCallback(buddyId, issue));
		volleyHelper.addNameValuePair("id", buddyId);
		volleyHelper.sendAjax();
	}
}
