/*
 * Sends one unblock request per checked user, then closes the screen without waiting for replies.
 * Each request has its own UnblockResultCallback sharing this listener's message, so each
 * qualifying reply shows its own toast. An empty list or no selection shows a toast and keeps the
 * screen open.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

import java.util.ArrayList;

class UnblockClickListener implements View.OnClickListener {
    final UnblockuserActivity activity;
    final String message;

    UnblockClickListener(UnblockuserActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(final View v) {
        if (activity.adapter.getCount() > 0) {
            final ArrayList<String> userIds = activity.adapter.getCheckedUsersList();
            if (userIds.size() == 0) {
                Toast.makeText(activity.getApplicationContext(), activity.lang.getMobile().get67(), Toast.LENGTH_SHORT).show();
            } else {
                for (String userId : userIds) {
                    VolleyHelper vh = new VolleyHelper(activity.getApplicationContext(), URLFactory.getUnblockUserURL(), new UnblockResultCallback(this));
                    vh.addNameValuePair("to", userId);
                    vh.sendAjax();
                }
                // finish runs right after queueing, so replies may arrive after the activity is
                // gone; their toasts use the application context.
                activity.finish();
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.noBlockedUsersText.getText(), Toast.LENGTH_SHORT).show();
        }
    }
}
