/*
 * Extends the chatroom's message window by one page per tap until the reloaded list comes back
 * shorter or longer than requested. The running count is saved in preferences and the adapter is
 * refilled from ChatroomMessage. The list is then scrolled so the rows already shown stay in view.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.TextView;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.LocalConfig;

class LoadEarlierClickListener2 implements View.OnClickListener {
    final ChatroomActivity activity;
    final TextView textView;

    LoadEarlierClickListener2(ChatroomActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        if (!activity.noMoreMessages) {
            activity.messageLimit = LocalConfig.getMessageLimit();
            // The count grows by one page per tap; a count of 20 with a limit of 10 becomes 30.
            activity.loadEarlierCount = activity.loadEarlierCount + activity.messageLimit;
            PreferenceHelper.save("LOAD_EARLIER_COUNT_CHAROOM", activity.loadEarlierCount);

            activity.messages = ChatroomMessage.getAllMessages(activity.chatroomId);

            activity.messageAdapter.clear();
            activity.messageAdapter.addAll(activity.messages);

            // Selects the first of the previously shown rows: 30 rows with a count of 30 and a
            // limit of 10 give 30 - (30 - 10) = 10.
            activity.messageListView.setSelection(activity.messageAdapter.getCount()
                    - (activity.loadEarlierCount - activity.messageLimit));
            // Any size other than the requested count marks the history as exhausted, after which
            // later taps do nothing.
            if (activity.messages.size() != activity.loadEarlierCount) {

                activity.noMoreMessages = true;


                if (activity.lang != null && activity.lang.getMobile() != null &&
                        activity.lang.getMobile().get184() != null) {
                    textView.setText(activity.lang.getMobile().get184());
                } else {
                    // Used when the localized label is absent at any level of the language object.
                    textView.setText("No more messages");
                }
            }
        }

    }
}
