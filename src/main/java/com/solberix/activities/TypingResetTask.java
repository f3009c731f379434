/*
 * Timer task that re-enables typing notices by setting the activity's canSendTyping flag back to
 * true when it runs.
 */
package com.solberix.activities;

import java.util.TimerTask;

class TypingResetTask extends TimerTask {

    final TypingTextWatcher watcher;


    TypingResetTask(TypingTextWatcher watcher) {

        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.activity.canSendTyping = true;

    }
}
