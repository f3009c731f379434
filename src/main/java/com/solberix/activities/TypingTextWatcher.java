/*
 * Watches the message input to swap the send and empty-input buttons and to send typing-start
 * notices to the buddy. The buttons swap on each change when VERSION_CODE_VALUE is at least 564.
 * After a change, a notice goes out over the configured transport only while canSendTyping is
 * true; the flag is cleared on sending and a TypingResetTask sets it back after five seconds, so
 * at most one notice goes out per five seconds.
 */
package com.solberix.activities;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.transports.CometserviceOneOnOne;
import com.solberix.transports.WebsyncOneOnOne;
import com.solberix.utils.CommonUtils;

import java.util.Timer;

class TypingTextWatcher implements TextWatcher {

    final SingleChatActivity activity;
    final ImageButton button;


    TypingTextWatcher(SingleChatActivity activity,
                      ImageButton button) {

        this.activity = activity;
        this.button = button;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // With VERSION_CODE_VALUE missing or below 564, the buttons are left as they are.
        if (!TextUtils.isEmpty(PreferenceHelper.get("VERSION_CODE_VALUE"))
                && Integer
                .parseInt(PreferenceHelper.get("VERSION_CODE_VALUE")) >= 564) {
            // Non-empty input shows the send button and hides the empty-input one; INVISIBLE keeps
            // both buttons' layout space, so the row does not shift.
            if (activity.messageInput.getText().toString().length() > 0) {
                activity.emptyInputButton.setVisibility(View.INVISIBLE);
                button.setVisibility(View.VISIBLE);
            } else {
                activity.emptyInputButton.setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!activity.suppressStatusMessages &&
                activity.config
                        .gettypingEnabled() != null &&
                activity.config
                        .gettypingEnabled()
                        .equals("1") &&
                activity.canSendTyping) {
            // Cleared before sending, so keystrokes within the window skip the notice.
            activity.canSendTyping = false;
            try {
                // The notice goes only to a buddy with a comet id; the transport setting picks
                // CometserviceOneOnOne or WebsyncOneOnOne, and any other value sends nothing.
                if (!TextUtils
                        .isEmpty(SingleChatActivity.buddy.cometid)) {
                    String transport = activity.config.getTRANSPORT();
                    if (transport.equals("cometservice")) {
                        CometserviceOneOnOne
                                .sendMessage(
                                        SingleChatActivity.buddy.cometid,
                                        CommonUtils
                                                .getTypingStartMessage());
                    } else if (transport.equals("cometservice-selfhosted")) {
                        WebsyncOneOnOne
                                .getInstance()
                                .publish(SingleChatActivity.buddy.cometid,
                                        CommonUtils
                                                .getTypingStartMessage());
                    }
                    // A new Timer per notice runs TypingResetTask once after 5000 ms; e.g. a
                    // keystroke at 0 s sends, keystrokes until 5 s send nothing, and the first one
                    // after that sends again.
                    Timer timer = new Timer();
                    timer.schedule(new TypingResetTask(this),
                            5000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
