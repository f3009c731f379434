/*
 * Runs a polling loop on the main thread. start posts run at once, and each run sends one
 * heartbeat request whose reply goes to a HeartbeatCallback that holds this helper. next queues
 * the following run after INTERVAL. run never reschedules itself, so the loop continues only
 * through next. stop clears the running flag and any queued run.
 */
package com.solberix.helpers;

import android.os.Handler;
import android.os.Looper;

import com.solberix.factories.URLFactory;
import com.solberix.interfaces.NoInternetCallback;
import com.solberix.utils.SessionData;

/**
 * While the user is logged in, asks the server every few seconds what changed since its last
 * answer: buddies, messages, chatrooms and announcements. HeartbeatCallback stores the changes
 * and tells the screens.
 */
public class HeartbeatHelper implements Runnable {

    /**
     * In milliseconds, as postDelayed takes them, and counted from each call to next rather than
     * from when the previous request went out.
     */
    static final long INTERVAL = 5000;

    final Handler handler = new Handler(Looper.getMainLooper());
    final NoInternetCallback noInternetCallback;
    private boolean running;

    public HeartbeatHelper(NoInternetCallback noInternetCallback) {
        this.noInternetCallback = noInternetCallback;
    }

    public void start() {
        running = true;
        handler.post(this);
    }

    public void stop() {
        running = false;
        // Only queued runs are removed; a request already sent still gets its reply, and the
        // cleared flag makes a later next call do nothing.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // The server answers with the changes after the count it gave last ("" asks for all).
        VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getHeartbeatURL(),
                new HeartbeatCallback(this, SessionData.getInstance().getCurrentChatroom()));
        volleyHelper.addNameValuePair("timestamp", PreferenceHelper.get("HEARTBEAT_TIMESTAMP"));
        // The chatroom on screen, whose members the answer then holds when they changed
        volleyHelper.addNameValuePair("currentroom", SessionData.getInstance().getCurrentChatroom());
        volleyHelper.sendAjax();
    }

    /** Asks again after the interval, unless stopped meanwhile. */
    void next() {
        if (running) {
            handler.postDelayed(this, INTERVAL);
        }
    }
}
