/*
 * On click, posts one request per selected user to the AV broadcast invite URL, each carrying the
 * activity's group id. It then clears the selection and closes the screen right after the loop,
 * without waiting on any reply. With no users selected it shows a toast from the chatroom language
 * strings instead. A null adapter makes the click do nothing.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.Logger;

/**
 * Sends invite to all users which is listed in the invitation list.
 *
 */
class InviteAVBroadcastSendListener implements View.OnClickListener {
    final InviteAVBroadcastUsers activity;

    InviteAVBroadcastSendListener(InviteAVBroadcastUsers activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (activity.inviteAdapter != null) {
                // The dialog is shown before the count check so that both branches can hide it.
                activity.showProgressDialog();
                if (activity.inviteAdapter.getInvitedUsersCount() > 0) {
                    VolleyHelper helper;
                    // For example, three selected users give three separate requests, each with a
                    // single invite[] entry.
                    for (String userId : activity.inviteAdapter.getInviteUsersList()) {
                        helper = new VolleyHelper(activity.getApplicationContext(),
                                URLFactory.getAVBroadcastInviteURL());
                        helper.addNameValuePair("grp", activity.groupId);
                        helper.addNameValuePair("invite[]", userId);
                        helper.sendCallBack(false);
                        helper.sendAjax();
                    }
                    // Clearing the selection before finishing leaves the adapter empty if it is
                    // reused.
                    activity.inviteAdapter.clearInviteList();
                    activity.hideProgressDialog();
                    activity.finish();
                } else {
                    activity.hideProgressDialog();
                    Toast.makeText(activity.getApplicationContext(), JsonPhp.getInstance().getLang().getChatrooms().get21(), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged and printed; the click does not rethrow.
            Logger.error("InviteuserActivity.java: inviteButtononClick exception =" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
