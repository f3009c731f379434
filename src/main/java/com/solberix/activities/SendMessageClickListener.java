package com.solberix.activities;

import android.util.SparseBooleanArray;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

/**
 * Sends the field's text to the ticked buddies; nothing goes out without a text and a buddy.
 */
class SendMessageClickListener implements View.OnClickListener {

    final BroadcastMessageActivity activity;

    SendMessageClickListener(BroadcastMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        StringBuilder ids = new StringBuilder();
        SparseBooleanArray ticked = activity.buddyList.getCheckedItemPositions();
        for (int i = 0; i < activity.buddies.size(); i++) {
            if (ticked.get(i)) {
                ids.append(ids.length() == 0 ? "" : ",").append(activity.buddies.get(i).buddyId);
            }
        }
        String message = activity.messageField.getText().toString().trim();
        if (ids.length() == 0 || message.length() == 0) {
            return;
        }
        activity.sendButton.setEnabled(false);
        VolleyHelper helper = new VolleyHelper(activity, URLFactory.getBroadcastMessageURL(), new OfflineMessageCallback(this));
        helper.addNameValuePair("to", ids.toString());
        helper.addNameValuePair("message", message);
        helper.sendAjax();
    }
}
