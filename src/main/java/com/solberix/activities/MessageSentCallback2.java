/*
 * Handles the server reply to a sent message, filling in the message from it and adding it to the
 * activity's list, while an id of -1 is only logged. It differs from MessageSaveCallback by
 * cutting the JSON out of surrounding text and by taking the message body from the reply's m
 * field.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;

import org.json.JSONObject;

/**
 * Default callback for sending message
 */
class MessageSentCallback2 implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;
    final OneOnOneMessage message;

    MessageSentCallback2(SingleChatActivity activity,
                         OneOnOneMessage message) {

        this.activity = activity;
        this.message = message;
    }

    @Override
    public void successCallback(String result) {
        try {
            // Takes the text from the first { through the last }, so a reply like
            // cb({"id":5,"m":"hi"}) parses as the inner object; with no brace the substring throws
            // and the exception is printed.
            JSONObject object = new JSONObject(
                    result.substring(result.indexOf("{"),
                            result.lastIndexOf("}") + 1));
            long remoteId = object.getLong("id");
            if (remoteId == -1L) {
                Logger.error("you are banned by other user");

            } else {
                message.remoteId = remoteId;
                if (object.has("sent")) {
                    message.sentTimestamp = object
                            .getLong("sent");

                } else {
                    message.sentTimestamp = System
                            .currentTimeMillis();
                }
                // The body is replaced by the server's m text; a missing m throws before the
                // message is added.
                message.message = object.getString("m");
                activity.addMessageToList(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String result, boolean showError) {
        if (showError)
            Toast.makeText(
                    activity.getApplicationContext(),
                    (activity.language == null ? "Please check your internet connection"
                            : activity.language.getMobile().get24()),
                    Toast.LENGTH_SHORT).show();
    }
}
