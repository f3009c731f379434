package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.OneOnOneMessage;

import org.json.JSONArray;

/**
 * Keeps the messages of the conversation the server holds that the device lacks, and has the
 * chat show them.
 */
class ChatHistoryCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;

    ChatHistoryCallback(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONArray history = new JSONArray(response);
            for (int i = 0; i < history.length(); i++) {
                OneOnOneMessage.storeMessage(history.getJSONObject(i), activity.sessionData.getId());
            }
            activity.sendBroadcast(new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE").putExtra("NEW_MESSAGE", 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
    }
}
