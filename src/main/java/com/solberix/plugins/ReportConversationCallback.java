/*
 * Sends a conversation report after the request this callback is attached to succeeds. That
 * request's reply is sent on as "rand", together with the conversation id and the issue text, to
 * the report-conversation URL.
 */
package com.solberix.plugins;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

final class ReportConversationCallback implements VolleyAjaxCallbacks {
	final Long conversationId;
	final String issue;
	ReportConversationCallback(Long conversationId, String issue) {
	    this.conversationId = conversationId;
	    this.issue = issue;
    }
	@Override
	public void successCallback(String ajaxResponse) {
		// No callback is passed to this request, so its outcome is not observed here.
		VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getReportConversationURL());
		volleyHelper.addNameValuePair("id", conversationId);
		volleyHelper.addNameValuePair("issue", issue);
		volleyHelper.addNameValuePair("rand", ajaxResponse);
		volleyHelper.sendAjax();
	}
	/**
	 * If the first request fails, no report is sent.
	 */
	@Override
	public void failCallback(String failMessage, boolean dismissDialogs) {
	}
}
