/*
 * Loads an older page of the conversation on each click until everything is shown: it grows
 * loadEarlierCount by the configured page size, saves it, reloads the messages and refills the
 * adapter.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.TextView;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.LocalConfig;

class LoadEarlierClickListener implements View.OnClickListener {

    final SingleChatActivity activity;
    final TextView statusView;

    LoadEarlierClickListener(SingleChatActivity activity,
                             TextView statusView) {

        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {
        if (!activity.allMessagesLoaded) {
            activity.messageLimit = LocalConfig.getMessageLimit();
            activity.loadEarlierCount += activity.messageLimit;
            PreferenceHelper.save(
                    "LOAD_EARLIER_COUNT",
                    activity.loadEarlierCount);
            activity.messageList =
                    OneOnOneMessage.getAllMessages(
                            activity.sessionData.getId(), activity.buddyId);
            activity.messageAdapter.clear();
            activity.messageAdapter.addAll(activity.messageList);
            // With 40 rows after the reload, loadEarlierCount 40 and a limit of 20, row 40 - (40 -
            // 20) = 20 is selected.
            activity.messageListView.setSelection((activity.messageAdapter.getCount() - (activity.loadEarlierCount - activity.messageLimit)));
            // A row count different from loadEarlierCount, e.g. 35 against 40, sets
            // allMessagesLoaded, which makes later clicks do nothing, and shows get184 when
            // available or No more messages.
            if (activity.messageList.size() != activity.loadEarlierCount) {
                activity.allMessagesLoaded = true;
                if (activity.language != null && activity.language.getMobile() != null &&
                        activity.language.getMobile().get184() != null) {
                    statusView.setText(activity.language.getMobile().get184());
                } else {
                    statusView.setText("No more messages");
                }

            }

        }

    }
}
