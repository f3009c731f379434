/*
 * Per-buddy debounce. setTimer stores this instance in the static map, cancels whichever instance
 * held that buddy, and posts itself TIMEOUT ms later on the main looper. run removes the entry and
 * calls successCallback with an empty string. Example: notices at 0 s and 5 s give a single
 * callback at 12 s.
 */
package com.solberix.utils;

import android.os.Handler;
import android.os.Looper;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import java.util.HashMap;
import java.util.Map;

/**
 * A buddy's typing timer: the callback runs once the buddy sent no typing notice for the
 * timeout; a new timer for the same buddy replaces the one running.
 */
public class TimerClass implements Runnable {

    static final long TIMEOUT = 7000;
    /**
     * At most one pending timer per buddy id; an entry stays until its timer fires or another
     * timer replaces it.
     */
    private static final Map<Long, TimerClass> running = new HashMap<Long, TimerClass>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long buddyId;
    private VolleyAjaxCallbacks callbacks;

    public TimerClass(long buddyId) {
        this.buddyId = buddyId;
    }

    public void setTimer(VolleyAjaxCallbacks callbacks) {
        this.callbacks = callbacks;
        TimerClass old = running.put(buddyId, this);
        if (old != null) {
            old.handler.removeCallbacks(old);
        }
        handler.postDelayed(this, TIMEOUT);
    }

    @Override
    public void run() {
        // The entry is removed before the callback, so a setTimer made inside the callback
        // registers as new.
        running.remove(buddyId);
        callbacks.successCallback("");
    }
}
