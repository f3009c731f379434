/*
 * On click, sends a chatroom invitation to each selected user through the chatroom invite URL.
 * Each request carries the room id, the session's current chatroom password as inviteid, the
 * Base64-encoded room name and one invite[] user id. The listener then clears the selection and
 * closes the screen. With nothing selected it shows a toast instead, and a null adapter makes the
 * click do nothing.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

/*
* Sends invite to all users which is listed in the invitation list
* And it will also clean up the UI once after the invitation is send to the user
* by clearing all the invitation list
*
*/
class InviteUserSendListener implements View.OnClickListener {
    final InviteUserActivity activity;

    InviteUserSendListener(InviteUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (activity.inviteAdapter != null) {
                if (activity.inviteAdapter.getInvitedUsersCount() > 0) {
                    // The name is encoded once before the loop and stored back on the activity, so
                    // every request carries the same Base64 text; trim removes any whitespace
                    // around the encoded output.
                    activity.chatroomName = new String(CommonUtils.encodeBase64(activity.chatroomName), "UTF-8").trim();
                    VolleyHelper helper;
                    // For example, two selected users give two requests that differ only in their
                    // invite[] value.
                    for (String userId : activity.inviteAdapter.getInviteUsersList()) {
                        helper = new VolleyHelper(activity.getApplicationContext(),
                                URLFactory.getChatroomInviteURL());
                        helper.addNameValuePair("roomid", activity.chatroomId);
                        // The inviteid parameter is filled from the session's chatroom password,
                        // not from the room id.
                        helper.addNameValuePair("inviteid", SessionData.getInstance().getCurrentChatroomPassword());
                        helper.addNameValuePair("roomname", activity.chatroomName);
                        helper.addNameValuePair("invite[]", userId);
                        helper.sendCallBack(false);
                        helper.sendAjax();
                    }
                    activity.inviteAdapter.clearInviteList();
                    activity.finish();
                } else {
                    Toast.makeText(activity.getApplicationContext(), JsonPhp.getInstance().getLang().getChatrooms().get21(), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Exceptions, such as a failure while decoding the encoded bytes, are logged and the
            // screen stays open.
            Logger.error("InviteuserActivity.java: inviteButtononClick exception =" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
