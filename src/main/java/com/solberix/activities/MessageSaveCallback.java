/*
 * Handles the server reply to a sent message: the reply's id becomes the message's remote id and
 * its sent time, or the local clock when absent, becomes the timestamp before the message is added
 * to the chat list. An id of -1 is only logged and the message is not added; a failed request
 * shows a toast when asked to.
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
class MessageSaveCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;
    final OneOnOneMessage message;

    MessageSaveCallback(SingleChatActivity activity,
                        OneOnOneMessage message) {

        this.activity = activity;
        this.message = message;
    }

    @Override
    public void successCallback(String result) {
        try {
            Logger.error("ressult =" + result);
            // The whole reply must be one JSON object; a parse error or missing id is printed and
            // nothing is added.
            JSONObject object = new JSONObject(result);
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
                activity.addMessageToList(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String result, boolean showError) {
        // With no language loaded the fixed English text is shown, otherwise get24.
        if (showError)
            Toast.makeText(
                    activity.getApplicationContext(),
                    (activity.language == null ? "Please check your internet connection"
                            : activity.language.getMobile().get24()),
                    Toast.LENGTH_SHORT).show();
    }
}
