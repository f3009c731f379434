/*
 * Reacts to broadcasts for the chatroom screen according to which extra the intent carries. A
 * new-message broadcast reloads the chatroom's full message list from ChatroomMessage and scrolls
 * to the last row. A downloaded-smiley broadcast only redraws the existing rows.
 */
package com.solberix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.models.ChatroomMessage;
import com.solberix.utils.SessionData;

class ChatroomMessageReceiver extends BroadcastReceiver {
    final ChatroomActivity activity;

    ChatroomMessageReceiver(ChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Cleared first on every broadcast, whatever extra it carries.
            SessionData.getInstance().setChatroomBroadcastMissed(false);
            if (intent.hasExtra("NEW_MESSAGE")) {


                        activity.messages = ChatroomMessage.getAllMessages(activity.chatroomId);
                        activity.messageAdapter.clear();
                        activity.messageAdapter.addAll(activity.messages);
                        // Selecting count - 1 shows the newest message; with 12 messages that is
                        // row 11.
                        activity.messageListView.setSelection(activity.messageAdapter.getCount() - 1);

            } else if (intent.hasExtra("IMAGE_SENDING")) {

            } else if (intent.hasExtra("UNSUPPORTED_SMILEY_DOWNLOADED")) {
                activity.messageAdapter.notifyDataSetChanged();
            } else if (intent.hasExtra("VIDEO_SENDING")) {

            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so a failed reload leaves the list as it
            // was.
            e.printStackTrace();
        }
    }
}
