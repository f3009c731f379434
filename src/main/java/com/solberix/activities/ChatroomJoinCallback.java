/*
 * Handles the server reply to a chatroom-creation request. It reads the new room's id from the
 * response and, if the id is usable, joins that room through ChatroomManager with the password run
 * through EncryptionHelper.encodeIntoShaOne. A ChatroomJoinResultCallback then closes the
 * activity. A zero id or a failed request shows a toast and hides the activity's progress dialog
 * instead.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.helpers.EncryptionHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.plugins.ChatroomManager;

import org.json.JSONObject;

/**
 * The call back for the chatroom creation request; joins the new chatroom on success.
 *
 */

class ChatroomJoinCallback implements VolleyAjaxCallbacks {
    /**
     * The activity whose progress dialog, language strings and lifecycle both callbacks act on;
     * ChatroomJoinResultCallback reaches it through this field.
     */
    final CreateChatroomActivity activity;

    /**
     * Kept from creation time because only the id is read from the response.
     */
    final String chatroomName, password;

    ChatroomJoinCallback(CreateChatroomActivity activity, String chatroomName,
                         String password) {
        this.activity = activity;
        this.chatroomName = chatroomName;
        this.password = password;
    }

    @Override
    public void successCallback(String response) {
        long chatroomId;
        // The response may be a JSON object with an id or a bare number. If neither parses,
        // the id is treated as 0.
        try {
            JSONObject json = new JSONObject(response);
            // For example, {"id":42} gives 42, while a bare "42" throws here and falls through to
            // parseLong.
            chatroomId = json.getLong("id");
        } catch (Exception e) {
            try {
                chatroomId = Long.parseLong(response);
            } catch (NumberFormatException nfe) {
                // A body such as "error" ends with id 0.
                chatroomId = 0;
            }
        }
        // Zero doubles as the failure marker, so a server id of 0 is also reported as an error.
        if (chatroomId == 0) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.chatroomLang.get38(), Toast.LENGTH_SHORT).show();
            activity.hideProgressDialog();
        } else {
            try {
                // The progress dialog stays up on this path until ChatroomJoinResultCallback hides
                // it.
                ChatroomManager.joinChatroom(chatroomId,
                        this.chatroomName,
                        EncryptionHelper.encodeIntoShaOne(password), 1, activity,
                        new ChatroomJoinResultCallback(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void failCallback(String string, boolean isDueToConnectionError) {
        // Connection errors get a short toast and other failures a long one; the dialog is hidden
        // in both cases.
        if (isDueToConnectionError) {
            Toast.makeText(activity.getApplicationContext(),
                    "Please check your internet connection", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(activity, "An error occured. Please contact the website administrator.", Toast.LENGTH_LONG).show();
        }
        activity.hideProgressDialog();
    }
}
